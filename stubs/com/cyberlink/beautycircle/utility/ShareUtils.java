// Stand-in for the social (beauty circle) SDK ShareUtils (not rebuilt): posts shared into the service; with no service nothing is posted.
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public final class ShareUtils {
    private ShareUtils() {
    }

    /** Where a share goes. */
    public enum Target {
        FACEBOOK_ME, INSTAGRAM, U, WECHAT, WECHAT_MOMENT, TWITTER, WEIBO, EMAIL
    }

    /** What is shared. */
    public static final class ShareData {
        final Uri imageUri;
        final Target target;
        final String text;
        final String caption;

        ShareData(Builder b) {
            imageUri = b.imageUri;
            target = b.target;
            text = b.text;
            caption = b.caption;
        }

        public static final class Builder {
            Uri imageUri;
            Target target;
            String text;
            String caption;

            public Builder setImageUri(Uri uri) {
                imageUri = uri;
                return this;
            }

            public Builder setTarget(Target target) {
                this.target = target;
                return this;
            }

            public Builder setText(String text) {
                this.text = text;
                return this;
            }

            public Builder setCaption(String caption) {
                this.caption = caption;
                return this;
            }

            public ShareData build() {
                return new ShareData(this);
            }
        }
    }

    /** Hands the data to the apps on the device that take a shared image, through the system chooser. */
    public static void share(Activity activity, ShareData data) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*");
        if (data.imageUri != null) {
            send.putExtra(Intent.EXTRA_STREAM, data.imageUri);
        }
        if (data.text != null) {
            send.putExtra(Intent.EXTRA_TEXT, data.text);
        }
        if (data.caption != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, data.caption);
        }
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, null));
    }

    /** Whether the intent shares content into the service (a send action). */
    public static boolean isShareIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        String action = intent.getAction();
        return Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
    }

    public static void handleShareIntent(Activity activity, Intent intent) {
        if (isShareIntent(intent)) {
            Log.d("ShareUtils", "handleShareIntent: no service to post to");
        }
    }

    public static void startShare(Activity activity, Intent intent) {
        Log.d("ShareUtils", "startShare: no service to post to");
    }
}
