package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.push;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.bumptech.glide.Glide;

/**
 * Starts the large icon download for a push notification; the notification is posted from the
 * Glide target's callback.
 */
class PushListener$1 implements Runnable
{
    final PushListener listener;
    final Context context;
    final com.pf.common.push.PushMessage.Data data;
    final NotificationManager manager;
    final NotificationCompat.Builder builder;

    PushListener$1(PushListener listener, Context context, com.pf.common.push.PushMessage.Data data, NotificationManager manager, NotificationCompat.Builder builder)
    {
        this.listener = listener;
        this.context = context;
        this.data = data;
        this.manager = manager;
        this.builder = builder;
    }

    @Override
    public void run()
    {
        // The builder and manager are read later in PushListener$1$1, so they must stay unchanged
        // until the load ends.
        Glide.with(context).asBitmap().load(data.getImageUrl()).into(new PushListener$1$1(this));
    }
}
