package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.push;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pf.common.utility.Log;

/**
 * Glide target that posts the notification once the large icon has loaded, or without the icon if
 * loading fails, so a notification is posted either way.
 */
class PushListener$1$1 extends SimpleTarget<Bitmap>
{
    final PushListener$1 outer;

    PushListener$1$1(PushListener$1 parent)
    {
        super();
        outer = parent;
    }

    @Override
    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition)
    {
        Log.debug("PushListener", "PushListener load image succeed");
        if (outer.manager != null)
        {
            // A fresh id for every post, so earlier notifications stay and are not replaced.
            outer.manager.notify(PushIdGenerator.nextId(), outer.builder.setLargeIcon(resource).build());
        }
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable)
    {
        Log.e("PushListener", "PushListener load image failed");
        if (outer.manager != null)
        {
            outer.manager.notify(PushIdGenerator.nextId(), outer.builder.build());
        }
    }
}
