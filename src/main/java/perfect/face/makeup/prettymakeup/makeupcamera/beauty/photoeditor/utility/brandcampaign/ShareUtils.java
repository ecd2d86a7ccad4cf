/*
 * Turns a share request into the launch of one social, mail or messaging app. Callers map a
 * ShareActionProvider action type to a Target with getTarget, fill a ShareData through its builder
 * and pass it to share, which switches on the target. E-mail and messages add a subject and body
 * to the image URI before handing it to a provider, and Twitter and Instagram get a direct
 * ACTION_SEND intent pinned to the app. WeChat, Weibo, Facebook and U check that the target
 * package can receive an image before sharing through a provider, with Facebook and U able to stop
 * first with a toast. When no matching installed activity is found, openMarket opens the store
 * page for the target's package instead.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.brandcampaign;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.ImmutableMap;
import com.pf.common.utility.Log;
import com.pf.common.utility.UriUtils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ShareActionProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ActionUrlHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationLogger;

public class ShareUtils {

    /**
     * Holds one share request. It has no setters and is filled only from a builder: text serves as
     * the e-mail subject, caption as the message body or intent text, and imageUri is what every
     * sharing route sends.
     */
    public static class ShareData {
        private final Target target;
        private String text = "";
        private String caption = "";
        private final Uri imageUri;

        /**
         * Copies the builder's values at build time, so changing the builder afterwards does not
         * affect this object.
         */
        private ShareData(ShareDataBuilder builder) {
            this.target = builder.target;
            this.text = builder.text;
            this.caption = builder.caption;
            this.imageUri = builder.imageUri;
        }

        /**
         * Collects share fields with defaults of empty text, empty caption and an empty Uri.
         * target has no default, so it must be set before share is called: share switches on it,
         * and a switch on a null enum throws NullPointerException.
         */
        public static class ShareDataBuilder {
            private Target target;
            private String text = "";
            private String caption = "";
            private Uri imageUri = new Uri.Builder().build();

            public ShareDataBuilder setTarget(Target target) {
                this.target = target;
                return this;
            }

            public ShareDataBuilder setText(String text) {
                this.text = text;
                return this;
            }

            public ShareDataBuilder setCaption(String caption) {
                this.caption = caption;
                return this;
            }

            public ShareDataBuilder setImageUri(Uri imageUri) {
                this.imageUri = imageUri;
                return this;
            }
            /** The subject (e-mail title) is the share text. */
            public ShareDataBuilder setSubject(String subject) {
                return setText(subject);
            }

            /** The content is the share caption. */
            public ShareDataBuilder setContent(String content) {
                return setCaption(content);
            }

            public ShareDataBuilder setUri(Uri uri) {
                return setImageUri(uri);
            }

            /**
             * Each call makes a new ShareData from the builder's current values, so one builder
             * can produce several requests.
             */
            public ShareData build() {
                return new ShareData(this);
            }
        }

        /** The same builder under its short name; its setters hand it back as a Builder. */
        public static class Builder extends ShareDataBuilder {
            @Override
            public Builder setTarget(Target target) {
                super.setTarget(target);
                return this;
            }

            @Override
            public Builder setText(String text) {
                super.setText(text);
                return this;
            }

            @Override
            public Builder setCaption(String caption) {
                super.setCaption(caption);
                return this;
            }

            @Override
            public Builder setImageUri(Uri imageUri) {
                super.setImageUri(imageUri);
                return this;
            }
        }
    }

    /**
     * Looks the action type up in TARGET_BY_TYPE; any type without an entry comes back as NONE,
     * which share ignores.
     */
    public static Target getTarget(ShareActionProvider.ShareActionType shareActionType) {
        Target target = TARGET_BY_TYPE.get(shareActionType);
        return target == null ? Target.NONE : target;
    }

    public static void share(Activity activity, ShareData shareData) {
        // Twitter and both Instagram targets share one direct-intent path. WeChat and WeChat
        // Moments share another path, and shareWeChat picks the provider action by target.
        switch (shareData.target) {
            case FACEBOOK_ME:
                shareFacebook(activity, shareData);
                break;
            case TWITTER:
            case INSTAGRAM:
            case INSTAGRAM_STORIES:
                shareWithIntent(activity, shareData);
                break;
            case WECHAT:
            case WECHAT_MOMENT:
                shareWeChat(activity, shareData);
                break;
            case WEIBO:
                shareWeibo(activity, shareData);
                break;
            case EMAIL:
                shareEmail(activity, shareData);
                break;
            case MESSAGES:
                shareMessages(activity, shareData);
                break;
            case U:
                shareUTarget(activity, shareData);
                break;
            case NONE:
            default:
                // Do nothing.
        }
    }

    /**
     * Each target carries the package name that findResolver matches as a prefix of installed
     * activities' package names and that openMarket puts into the store link. The two Instagram
     * targets share one package, and so do the two WeChat targets.
     */
    public enum Target {
        FACEBOOK_ME("com.facebook.katana"),
        TWITTER("com.twitter.android"),
        INSTAGRAM("com.instagram.android"),
        INSTAGRAM_STORIES("com.instagram.android"),
        WECHAT("com.tencent.mm"),
        WECHAT_MOMENT("com.tencent.mm"),
        WEIBO("com.sina.weibo"),
        EMAIL("com.android.email"),
        MESSAGES("com.android.mms"),
        U("xxxxxxxxxxxxxxxxxx"),
        NONE("");
        private final String packageName;

        Target(String packageName) {
            this.packageName = packageName;
        }
    }

    /**
     * Maps share menu actions to targets. OTHERS maps to NONE explicitly, and ImmutableMap keeps
     * the table fixed once the class is initialized.
     */
    private static final Map<ShareActionProvider.ShareActionType, Target> TARGET_BY_TYPE =
            ImmutableMap.<ShareActionProvider.ShareActionType, Target>builder()
                    .put(ShareActionProvider.ShareActionType.FACEBOOK, Target.FACEBOOK_ME)
                    .put(ShareActionProvider.ShareActionType.TWITTER, Target.TWITTER)
                    .put(ShareActionProvider.ShareActionType.INSTAGRAM, Target.INSTAGRAM)
                    .put(ShareActionProvider.ShareActionType.INSTAGRAM_STORIES, Target.INSTAGRAM_STORIES)
                    .put(ShareActionProvider.ShareActionType.WECHAT, Target.WECHAT)
                    .put(ShareActionProvider.ShareActionType.WECHAT_MOMENT, Target.WECHAT_MOMENT)
                    .put(ShareActionProvider.ShareActionType.EMAIL, Target.EMAIL)
                    .put(ShareActionProvider.ShareActionType.MESSAGES, Target.MESSAGES)
                    .put(ShareActionProvider.ShareActionType.WEIBO, Target.WEIBO)
                    .put(ShareActionProvider.ShareActionType.U, Target.U)
                    .put(ShareActionProvider.ShareActionType.OTHERS, Target.NONE)
                    .build();

    /**
     * Puts the text as subject and the caption as content onto the image URI through
     * addEmailExtras, then lets the EMAIL action of an ImageShareProvider share that single URI.
     */
    private static void shareEmail(Activity activity, ShareData shareData) {
        ShareActionProvider.ImageShareProvider imageShareProvider =
                new ShareActionProvider.ImageShareProvider(activity);
        Uri imageUri = addEmailExtras(shareData.imageUri, shareData.text, shareData.caption);
        ShareActionProvider.ShareActionType.EMAIL.share(imageShareProvider,
                Collections.singletonList(imageUri));
    }

    /**
     * Same path as shareEmail but with the MESSAGES action: subject and content travel on the
     * image URI as query parameters.
     */
    private static void shareMessages(Activity activity, ShareData shareData) {
        ShareActionProvider.ImageShareProvider imageShareProvider =
                new ShareActionProvider.ImageShareProvider(activity);
        Uri imageUri = addEmailExtras(shareData.imageUri, shareData.text, shareData.caption);
        ShareActionProvider.ShareActionType.MESSAGES.share(imageShareProvider,
                Collections.singletonList(imageUri));
    }

    private static Uri addEmailExtras(Uri imageUri, String title, String content) {
        if(imageUri.getQueryParameter("EMAIL_SUBJECT") == null) {
            return imageUri
                    .buildUpon()
                    .appendQueryParameter("EMAIL_SUBJECT", title)
                    .appendQueryParameter("EMAIL_CONTENT", content)
                    .build();
        }
        return imageUri;
    }

    /**
     * Checks for an activity in the WeChat package that accepts an image ACTION_SEND in the
     * default category. It shares through an IbonImageShareProvider only when one exists, and
     * otherwise opens the store page.
     */
    private static void shareWeChat(Activity activity, ShareData shareData) {
        Intent intentChat = new Intent(Intent.ACTION_SEND);
        intentChat.addCategory(Intent.CATEGORY_DEFAULT);
        intentChat.setType("image/*");
        ResolveInfo info = findResolver(intentChat, shareData);
        if (info == null) {
            openMarket(activity, shareData);
            return;
        }
        ShareActionProvider.IbonImageShareProvider ibonImageShareProvider = new ShareActionProvider.IbonImageShareProvider(activity);
        // share sends only WECHAT and WECHAT_MOMENT here, so the default branch is reached only by
        // Moments.
        switch (shareData.target) {
            case WECHAT:
                ShareActionProvider.ShareActionType.WECHAT.share(ibonImageShareProvider,
                        Collections.singletonList(shareData.imageUri));
                break;

            case WECHAT_MOMENT:
            default:
                ShareActionProvider.ShareActionType.WECHAT_MOMENT.share(ibonImageShareProvider,
                        Collections.singletonList(shareData.imageUri));
                break;
        }
    }

    /**
     * Same check-then-share pattern as shareWeChat, using the Weibo package and the WEIBO action.
     */
    private static void shareWeibo(Activity activity, ShareData shareData) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("image/*");
        ResolveInfo info = findResolver(intent, shareData);
        if (info == null) {
            openMarket(activity, shareData);
            return;
        }
        ShareActionProvider.IbonImageShareProvider ibonImageShareProvider = new ShareActionProvider.IbonImageShareProvider(activity);
        ShareActionProvider.ShareActionType.WEIBO.share(ibonImageShareProvider, Collections.singletonList(shareData.imageUri));
    }

    private static void shareFacebook(Activity activity, ShareData shareData) {
        // A non-empty FACEBOOK suffix is shown as a toast and stops the share before any intent is
        // built. In that case the activity must be a BaseFragmentActivity, or the cast throws
        // ClassCastException.
        if(!TextUtils.isEmpty(ShareActionProvider.ShareActionType.FACEBOOK.getSuffix())) {
            ((BaseFragmentActivity)activity).showToastAsync(ShareActionProvider.ShareActionType.FACEBOOK.getSuffix());
            return;
        }
        // This check intent adds no DEFAULT category, but findResolver still limits the query to
        // MATCH_DEFAULT_ONLY activities.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("image/*");
        ResolveInfo info = findResolver(i, shareData);
        if (info == null) {
            openMarket(activity, shareData);
            return;
        }
        ShareActionProvider.IbonImageShareProvider ibonImageShareProvider = new ShareActionProvider.IbonImageShareProvider(activity);
        ShareActionProvider.ShareActionType.FACEBOOK.share(ibonImageShareProvider, Collections.singletonList(shareData.imageUri));
    }

    /**
     * Mirrors shareFacebook for the U target: a suffix toast, then a check for the U package, then
     * either sharing through the U action or opening the store.
     */
    private static void shareUTarget(Activity activity, ShareData shareData) {
        if(!TextUtils.isEmpty(ShareActionProvider.ShareActionType.U.getSuffix())) {
            ((BaseFragmentActivity)activity).showToastAsync(ShareActionProvider.ShareActionType.U.getSuffix());
            return;
        }
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("image/*");
        ResolveInfo info = findResolver(i, shareData);
        if (info == null) {
            openMarket(activity, shareData);
            return;
        }
        ShareActionProvider.IbonImageShareProvider ibonImageShareProvider = new ShareActionProvider.IbonImageShareProvider(activity);
        ShareActionProvider.ShareActionType.U.share(ibonImageShareProvider, Collections.singletonList(shareData.imageUri));
    }


    /**
     * Sends the image straight to the target app, with the caption in EXTRA_TEXT and the image,
     * converted to a content URI, in EXTRA_STREAM.
     */
    private static void shareWithIntent(Activity activity, ShareData shareData) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, shareData.caption);
        intent.putExtra(Intent.EXTRA_STREAM, UriUtils.toContentUri(shareData.imageUri));
        // Lets the receiving app read the content URI; without this flag it may be refused access
        // to the image.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/*");
        ResolveInfo info = findResolver(intent, shareData);
        if (info != null) {
            // Pinning the package sends the intent to the matched app, rather than letting another
            // image receiver handle it or asking the user to choose one.
            intent.setPackage(info.activityInfo.packageName);
            activity.startActivity(intent);
        } else {
            openMarket(activity, shareData);
        }
    }

    /**
     * Returns the first activity, in PackageManager's order, whose lower-cased package name starts
     * with the target's package name; com.instagram.android matches INSTAGRAM, for example. Gives
     * null when none matches or the query returns no activities.
     */
    private static ResolveInfo findResolver(Intent intent, ShareData shareData) {
        List<ResolveInfo> lst = Globals.getInstance().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : lst) {
            // Locale.US keeps the lower-casing independent of the device language.
            if (info.activityInfo.packageName.toLowerCase(Locale.US).startsWith(shareData.target.packageName)) {
                return info;
            }
        }
        return null;
    }

    private static void openMarket(Activity activity, ShareData shareData) {
        String url;
        url = "market://details?id=" + shareData.target.packageName;

        try {
            ActionUrlHelper.startActivityByActionUrl(url, activity, new Intent());
        } catch (Throwable e) {
            Log.debug("ShareUtils", "ActionUrlHelper.startActivityByActionUrl failed", e);
            ConsultationLogger.log("ShareUtils", "ActionUrlHelper.startActivityByActionUrl failed", e);
            ActionUrlHelper.showMessageDialog(activity,
                    R.string.Message_Dialog_unsupported_deeplink,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
    }

}
