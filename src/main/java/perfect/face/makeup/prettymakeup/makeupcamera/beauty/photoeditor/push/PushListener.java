package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.push;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pf.common.push.PushMessage;
import com.pf.common.utility.Log;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.NotificationClicks;

/**
 * Posts the notifications of received push messages and records the taps on them. The push's
 * ids travel in the click intent's extras, under the names the analytics events use.
 */
public class PushListener
{
    private static final String TAG = "PushListener";

    /** The extras of a push notification's click intent. */
    public static final String EXTRA_NID = "Nid";
    /**
     * These names are written into posted click intents and read back by getNId, getProvider and
     * getIId. Renaming one means the taps on notifications already posted are no longer
     * recognised.
     */
    public static final String EXTRA_PROVIDER = "Provider";
    public static final String EXTRA_IID = "initial_id";

    /** Set on a click intent once its tap is recorded, so that it is recorded only once. */
    private static final String EXTRA_CLICK_RECORDED = "PushListener.CLICK_RECORDED";

    private static final String PREFS = "PushListener";
    private static final String KEY_PUSH_ID = "PUSH_ID";

    /** Why a received notification was not shown (NONE: it was shown). */
    public enum FilteredReason
    {
        /**
         * The strings, not the constant names, are what gets logged, so renaming a constant
         * changes nothing in the events but changing a string does.
         */
        NONE("none"),
        IN_BRAND_MODE("in_brand_mode"),
        NOTIFICATION_OFF("notification_off");

        private final String value;

        FilteredReason(String value)
        {
            this.value = value;
        }

        /** The reason as the analytics events log it. */
        public String getValue()
        {
            return value;
        }
    }

    /** The id this device is reached by for push messages, "" before one is received. */
    public static String getPushId()
    {
        // Read from the preferences on every call, so a newly stored id is seen at once. apply()
        // in onPushIdReceived updates the in-memory copy right away, even before the disk write
        // ends.
        return Globals.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PUSH_ID, "");
    }

    /** Keeps the id the push service gave this device. */
    public static void onPushIdReceived(String pushId)
    {
        Globals.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_PUSH_ID, pushId).apply();
    }

    /** The service the push came through, from its click intent (null when not a push). */
    public static String getProvider(Intent intent)
    {
        return intent == null ? null : intent.getStringExtra(EXTRA_PROVIDER);
    }

    /** The push's initial id, from its click intent (null when not a push). */
    public static String getIId(Intent intent)
    {
        return intent == null ? null : intent.getStringExtra(EXTRA_IID);
    }

    /** The push's notification id, from its click intent (null when not a push). */
    public static String getNId(Intent intent)
    {
        return intent == null ? null : intent.getStringExtra(EXTRA_NID);
    }

    /** Records the tap on a push notification (once per click intent). */
    public static void onNotificationClick(Intent intent)
    {
        // The push check comes before the mark, so an intent that is not a push is never marked.
        // The mark lives only on this Intent object.
        if (intent == null || intent.getBooleanExtra(EXTRA_CLICK_RECORDED, false) || !isPushIntent(intent))
        {
            return;
        }
        // Marked before sending, so a second call with the same intent returns early. For example,
        // handlePushIntent after an earlier onNotificationClick records nothing more.
        intent.putExtra(EXTRA_CLICK_RECORDED, true);
        Log.debug(TAG, "onNotificationClick nid=" + getNId(intent));
        new NotificationClicks(getNId(intent), getProvider(intent), getIId(intent)).send();
    }

    /**
     * Handles an intent that opened a deep link: when it is a push notification's click intent
     * whose tap was not recorded on the way, the tap is recorded now.
     */
    public static void handlePushIntent(Intent intent)
    {
        onNotificationClick(intent);
    }

    private static boolean isPushIntent(Intent intent)
    {
        // An intent counts as a push when either the provider or the notification id is non-empty;
        // an initial id alone is not enough.
        return !TextUtils.isEmpty(getProvider(intent)) || !TextUtils.isEmpty(getNId(intent));
    }

    /**
     * Posts the notification of a push message; when the message has a picture, the picture is
     * loaded first and shown as the large icon (the notification is posted without it when the
     * load fails).
     */
    public void notify(final Context context, final PushMessage.Data data, final NotificationManager manager, final NotificationCompat.Builder builder)
    {
        // Without a manager nothing is posted, not even the text-only notification.
        if (manager == null)
        {
            return;
        }
        // No picture: posted at once on the caller's thread, with no image load and no hop to the
        // main thread.
        if (TextUtils.isEmpty(data.getImageUrl()))
        {
            manager.notify(PushIdGenerator.nextId(), builder.build());
            return;
        }
        // Glide targets must be set on the main thread.
        Globals.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The builder and manager are read later in the target, so they must stay unchanged
                // until the load ends.
                Glide.with(context).asBitmap().load(data.getImageUrl()).into(new SimpleTarget<Bitmap>()
                {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition)
                    {
                        Log.debug(TAG, "PushListener load image succeed");
                        // A fresh id for every post, so earlier notifications stay and are not replaced.
                        manager.notify(PushIdGenerator.nextId(), builder.setLargeIcon(resource).build());
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable)
                    {
                        Log.e(TAG, "PushListener load image failed");
                        manager.notify(PushIdGenerator.nextId(), builder.build());
                    }
                });
            }
        });
    }
}
