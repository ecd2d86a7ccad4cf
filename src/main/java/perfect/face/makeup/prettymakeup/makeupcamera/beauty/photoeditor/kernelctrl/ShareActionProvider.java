/*
 * Builds the list of destinations a saved photo or video can be shared to, and launches the one
 * the user picks. Each concrete provider fixes a MIME type, a package filter and an ordered list
 * of ShareActionType entries, and the base constructor reads all three once. getShareTargets puts
 * the supported action entries first, in list order, then the system's other send activities for
 * that MIME type, sorted by label. ShareTarget.share records points and hands off to
 * ShareActionType.share, which runs the entry's tracking and then its launch. Two static fields
 * hold shared state: the Facebook callback manager, and lookBuilder, which story shares read to
 * attach a look deeplink that ShareLookInfo builds on an IO thread.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.PointActionSetting;
import com.cyberlink.beautycircle.utility.PointHelper;
import com.cyberlink.beautycircle.utility.ShareUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.UriUtils;
import com.pf.common.utility.StreamUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.MakeupCamKernel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.CrossType;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKAfterSavePhotoEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKShareToEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.TemplateUpdateRequest;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.facade.KernelFacade;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.CameraRedirectPageUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.OverlayController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.Analytics;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivityForIntent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.IbonWebViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.WebPageDownloader;

import ui.dialogs.AlertDialog;
import ui.dialogs.BackPressListener;

public abstract class ShareActionProvider {
    /**
     * Read from string resources when the class is first used, so Globals.getInstance must already
     * return a usable instance at that point.
     */
    public static final String wechatAppId = Globals.getInstance().getResources().getString(R.string.share_wechat_app_id);
    /**
     * One manager is shared by every provider. As usual with the Facebook SDK, share-dialog
     * callbacks registered on it fire only when the hosting activity forwards its onActivityResult
     * to this manager.
     */
    public static final CallbackManager callbackManager = CallbackManager.Factory.create();
    private final Activity activity;
    private final String mimeType;
    /**
     * Fixed at construction from getShareActionTypes. getActionTargets walks it in order, so its
     * order is the on-screen order of the app's own entries.
     */
    protected final List<ShareActionType> actionTypes;
    /**
     * Built once by createPackageFilter and exposed through getPackageFilter. getShareTargets
     * filters by the array its caller passes in, not by this field.
     */
    private final String[] packageFilter;
    public static ShareLookInfo.ShareLookInfoBuilder lookBuilder;

    /**
     * The constructor calls the three abstract hooks, so the overrides run before any subclass
     * field initialisers and must not depend on subclass state. The shown subclasses return
     * constants or call static helpers.
     */
    public ShareActionProvider(Activity activity) {
        this.activity = activity;
        this.mimeType = getMimeType();
        this.actionTypes = getShareActionTypes();
        this.packageFilter = createPackageFilter();
    }

    /**
     * Returns the app's own supported entries, followed by other installed activities that accept
     * a send of this provider's MIME type. targetCount only picks the send action for the query.
     * shared lists package names to leave out of the second part, compared without case, and must
     * not be null when any activity resolves.
     */
    public List<ShareTarget> getShareTargets(int targetCount, String[] shared) {
        Intent intent = new Intent();
        intent.setType(mimeType);
        // Example: sharing three photos queries ACTION_SEND_MULTIPLE, so apps that only accept
        // single sends drop out; a count of 0 or 1 queries ACTION_SEND.
        intent.setAction(targetCount > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        List<ResolveInfo> resolveInfos = Globals.getInstance().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        List<ShareTarget> targets = new ArrayList<>();
        List<ShareTarget> otherTargets = new ArrayList<>();

        // Action entries are added before the sort below, so they keep their getShareActionTypes
        // order and always lead the list.
        targets.addAll(getActionTargets());

        if (!resolveInfos.isEmpty()) {
            for (ResolveInfo resolveInfo : resolveInfos) {
                // Both sides are lowercased with Locale.US. A filter entry "com.WhatsApp"
                // therefore still hides package "com.whatsapp", and locale-specific case rules
                // cannot change the match.
                String pkgName = resolveInfo.activityInfo.packageName.toLowerCase(Locale.US);
                boolean shouldFiltered = false;
                for (String name : shared) {
                    if (pkgName.equals(name.toLowerCase(Locale.US))) {
                        shouldFiltered = true;
                        break;
                    }
                }
                // In consultation mode every resolved activity is skipped, so the result holds
                // only the action entries.
                if (!shouldFiltered && !QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
                    // Generic entries store their resolved label here because OTHERS throws from
                    // getLabel; ShareTarget.getLabel returns this stored value for them.
                    ShareTarget target = new ShareTarget(resolveInfo, ShareActionType.OTHERS, resolveInfo.loadLabel(Globals.getInstance().getPackageManager()));
                    otherTargets.add(target);
                }
            }
        }

        // Only the generic entries are sorted, by label, using the collator in
        // ShareTargetComparator.
        Collections.sort(otherTargets, new ShareTargetComparator());
        targets.addAll(otherTargets);
        return targets;
    }

    private List<ShareTarget> getActionTargets() {
        List<ShareTarget> results = new ArrayList<>();
        for (ShareActionType type : actionTypes) {
            if (type.isSupported(this)) {
                results.add(new ShareTarget(type.findActivity(this), type));
            }
        }
        return results;
    }

    /**
     * Shares with this provider's MIME type and the default YMK_SHARE cross type. The generic
     * entries use it, as do the enum entries that launch a found send activity.
     */
    public void shareToActivity(ActivityInfo activityInfo, List<Uri> targets) {
        shareToComponent(activityInfo.packageName, activityInfo.name, mimeType, targets);
    }

    public void shareToComponent(String pkgName, String activityName, String mimeType, List<Uri> targets) {
        shareToComponentAs(pkgName, activityName, mimeType, targets, CrossType.YMK_SHARE);
    }

    /**
     * Sends the given uris to one explicit activity with the given MIME type. targets must hold at
     * least one uri: a single uri goes out as one shareable stream, and more than one go out as a
     * list under ACTION_SEND_MULTIPLE. Any throwable from building or starting the intent is
     * logged and shown to the user as a failure dialog instead of propagating.
     */
    public void shareToComponentAs(String pkgName, String activityName, String mimeType, List<Uri> targets, CrossType as) {
        try {
            Intent intent = new Intent();
            intent.setType(mimeType);
            intent.setClassName(pkgName, activityName);

            if (targets.size() > 1) {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                // Reuses the caller's list when it is already an ArrayList, the type putExtra
                // needs for a list of uris; otherwise it copies the list.
                ArrayList<Uri> tentaTharget = targets instanceof ArrayList
                        ? (ArrayList<Uri>) targets
                        : new ArrayList<Uri>(targets);
                intent.putExtra(Intent.EXTRA_STREAM, tentaTharget);
            } else {
                intent.setAction(Intent.ACTION_SEND);
                // A single uri is converted by UriUtils.toShareableUri before it goes out. The
                // caption extras below are added only in this single-item branch.
                intent.putExtra(Intent.EXTRA_STREAM, UriUtils.toShareableUri(targets.get(0)));
                // Two package groups get a caption from string resources, prefixed with "/":
                // com.twitter.android gets one resource and the two weibo packages get another.
                // Every other package gets no text extra.
                if (StringUtils.isEqual(pkgName, "com.twitter.android")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "/" + activity.getResources().getString(R.string.share_created_by));
                } else if (StringUtils.isEqual(pkgName, "com.sina.weibo")
                        || StringUtils.isEqual(pkgName, "com.weico.international")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "/" + activity.getResources().getString(R.string.share_created_4_weibo));
                }

            }
            // The cross type value travels under the "CrossType" key. The read grant lets the
            // receiving app open the streamed content uris.
            intent.putExtra("CrossType", as.getType()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Throwable throwable) {
            Log.e("ShareActionProvider", "Something wrong when sharing: " + throwable);
            new AlertDialog.AlertDialogBuilder(activity)
                    .setDefaultTheme()
                    .setMessage(R.string.fail_to_share)
                    .setPositiveButton(R.string.dialog_Ok, null)
                    .show()
                    .setCancelable(false);
        }
    }

    /**
     * Resolves an optional look deeplink and then opens the story share. The activity must be a
     * BaseFragmentActivity. An empty session stays open while the deeplink is resolved and is
     * closed in doFinally, whether resolution succeeds or fails.
     */
    private static void shareLookToStories(final Activity activity, final Uri shareTarget, final String mimeType) {
        BaseFragmentActivity baseFragmentActivity = (BaseFragmentActivity) activity;
        final Session session = baseFragmentActivity.openEmptySession();
        // A look deeplink is built only for images and only when lookBuilder is set. Videos, and
        // images with no builder, go straight on with an empty string, which sendToInstagramStory
        // treats as no deeplink.
        Single<String> source = "image/*".equals(mimeType)
                && ShareActionProvider.lookBuilder != null
                ? ShareLookInfo.createLookShare(activity, ShareActionProvider.lookBuilder.build())
                : Single.just("");
        // Results move to the main thread before the activity is started, and the subscription is
        // handed to the activity so it is disposed along with it. Errors from building or
        // uploading the look are only logged, so in that case the story share does not open.
        baseFragmentActivity.addDisposable(source.observeOn(AndroidSchedulers.mainThread()).doFinally(new Action() {
            @Override
            public void run() throws Exception {
                session.close();
            }
        }).subscribe(new Consumer<String>() {
            @Override
            public void accept(String deeplink) throws Exception {
                sendToInstagramStory(shareTarget, mimeType, activity, deeplink);
            }
        }, new Consumer<Throwable>() {
            @Override public void accept(Throwable throwable) throws Exception {
                logShareError(throwable);
            }
        }));
    }

    /**
     * Launches the story add action with the file as a shareable uri of the given type. A
     * non-empty deeplink is also shown as a toast and attached as the "content_url" extra.
     */
    private static void sendToInstagramStory(Uri shareTarget,
                                             String mimeType,
                                             Activity activity,
                                             String deeplink) throws Exception {
        Uri imageUri = UriUtils.toShareableUri(shareTarget);
        Intent intent = new Intent("com.instagram.share.ADD_TO_STORY");
        // setFlags replaces any existing flags rather than adding to them, leaving only the read
        // grant the receiving app needs to open the uri. The launch below uses request code 0.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(imageUri, mimeType);
        if (!TextUtils.isEmpty(deeplink)) {
            ToastUtils.showMessage(deeplink);
            intent.putExtra("content_url", deeplink);
        }
        activity.startActivityForResult(intent, 0);
    }

    /**
     * Logs at debug level only. The throws clause lets it be called from an RxJava Consumer.
     */
    private static void logShareError(Throwable throwable) throws Exception {
        Log.d("ShareActionProvider", "Something wrong happened, throwable: " + throwable);
    }

    /**
     * Returns the array built once in the constructor, not a copy, so every caller shares the same
     * instance.
     */
    public String[] getPackageFilter() {
        return packageFilter;
    }

    /**
     * Return share target package name filter.
     * If a package is contained in the filter list, share activities in this package will not show in the share list.
     *
     * @return package name filter.
     */
    protected abstract String[] createPackageFilter();

    /**
     * Return share target MIME type.
     *
     * @return MIME type string.
     */
    protected abstract String getMimeType();

    /**
     * Returns the ordered action entries this provider offers. Entries whose isSupported is false
     * are left out of getShareTargets.
     */
    protected abstract List<ShareActionType> getShareActionTypes();

    public static class ReportPhotoShareProvider extends ShareActionProvider {
        public ReportPhotoShareProvider(Activity activity) {
            super(activity);
        }

        @Override
        protected String[] createPackageFilter() {
            return new String[]{
                    "com.facebook.katana",
                    "perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor",
                    "xxxxxxxxxxxxxx",
                    "com.tencent.mm",
                    "com.sina.weibo",
                    "xxxxxxxxxxxxxx",
                    "xxxxxxxxxxxxxx",
                    "com.whatsapp",
                    "com.instagram.android",
                    "jp.naver.line.android",
                    "com.twitter.android",
                    "com.android.email",
                    "com.google.android.gm",
                    "com.android.mms",};
        }

        @Override
        protected String getMimeType() {
            return "image/*";
        }

        @Override
        protected List<ShareActionType> getShareActionTypes() {
            // Called from the base constructor, so the list is fixed to whatever
            // ConsultationModeUnit returns when the provider is created.
            return ConsultationModeUnit.getInstance().getShareActionTypes();
        }
    }

    /**
     * Image provider whose entries include I_BON and the app's own targets. Its filter hides the
     * packages that have dedicated entries, so they do not appear twice.
     */
    public static class IbonImageShareProvider extends ShareActionProvider {

        public IbonImageShareProvider(Activity activity) {
            super(activity);
        }

        @Override
        protected String[] createPackageFilter() {
            return new String[]{
                    "com.facebook.katana",
                    "perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor",
                    "xxxxxxxxxxxxxx",
                    "com.tencent.mm",
                    "com.sina.weibo",
                    "xxxxxxxxxxxxxx",
                    "xxxxxxxxxxxxxx",
                    "com.whatsapp",
                    "com.instagram.android",
                    "jp.naver.line.android"
            };
        }

        @Override
        protected String getMimeType() {
            return "image/*";
        }

        @Override
        protected List<ShareActionType> getShareActionTypes() {
            // This order is the on-screen order of the action entries. Entries drop out where
            // isSupported is false: for YOU_CAM_PERFECT_EDIT that is every time, and for I_BON it
            // is whenever no URL is stored.
            return Arrays.asList(
                    ShareActionType.BEAUTY_CIRCLE,
                    ShareActionType.I_BON,
                    ShareActionType.FACEBOOK,
                    ShareActionType.WHATS_APP,
                    ShareActionType.INSTAGRAM,
                    ShareActionType.INSTAGRAM_STORIES,
                    ShareActionType.WECHAT,
                    ShareActionType.WECHAT_MOMENT,
                    ShareActionType.LINE,
                    ShareActionType.U,
                    ShareActionType.WEIBO,
                    ShareActionType.YOU_CAM_PERFECT_EDIT,
                    ShareActionType.YOU_CAM_PERFECT_COLLAGE
            );
        }
    }

    /**
     * The plain image provider: shares "image/*" to the social, mail and message targets, without
     * I_BON and the app's own targets.
     */
    public static class ImageShareProvider extends ShareActionProvider {

        public ImageShareProvider(Activity activity) {
            super(activity);
        }

        @Override
        protected String[] createPackageFilter() {
            return new String[]{
                    "com.facebook.katana",
                    "perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor",
                    "com.tencent.mm",
                    "com.sina.weibo",
                    "com.whatsapp",
                    "com.instagram.android",
                    "jp.naver.line.android",
                    "com.twitter.android"
            };
        }

        @Override
        protected String getMimeType() {
            return "image/*";
        }

        @Override
        protected List<ShareActionType> getShareActionTypes() {
            return Arrays.asList(
                    ShareActionType.FACEBOOK,
                    ShareActionType.WHATS_APP,
                    ShareActionType.INSTAGRAM,
                    ShareActionType.INSTAGRAM_STORIES,
                    ShareActionType.WECHAT,
                    ShareActionType.WECHAT_MOMENT,
                    ShareActionType.LINE,
                    ShareActionType.WEIBO,
                    ShareActionType.TWITTER,
                    ShareActionType.EMAIL,
                    ShareActionType.MESSAGES
            );
        }
    }

    /**
     * Video provider that shares "video/mp4". Every findActivity lookup and generic query matches
     * that exact type, and entries with an image check, such as the file test in
     * INSTAGRAM_STORIES, take their video branch.
     */
    public static class VideoShareProvider extends ShareActionProvider {

        public VideoShareProvider(Activity activity) {
            super(activity);
        }

        @Override
        protected String[] createPackageFilter() {
            return new String[]{
                    "com.facebook.katana",
                    "perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor",
                    "xxxxxxxxxxxxxx",
                    "com.tencent.mm",
                    "com.sina.weibo",
                    "xxxxxxxxxxxxxx",
                    "xxxxxxxxxxxxxx",
                    "com.whatsapp",
                    "com.instagram.android",
                    "jp.naver.line.android",
            };
        }

        @Override
        protected String getMimeType() {
            return "video/mp4";
        }

        @Override
        protected List<ShareActionType> getShareActionTypes() {
            return Arrays.asList(
                    ShareActionType.BEAUTY_CIRCLE,
                    ShareActionType.FACEBOOK,
                    ShareActionType.WHATS_APP,
                    ShareActionType.INSTAGRAM,
                    ShareActionType.INSTAGRAM_STORIES,
                    ShareActionType.WECHAT,
                    ShareActionType.WECHAT_MOMENT,
                    ShareActionType.LINE,
                    ShareActionType.U
            );
        }
    }

    /**
     * Each entry bundles one destination's support check, activity lookup, icon and label,
     * analytics tracking and launch. Callers go through share, which tracks before it launches.
     * OTHERS stands for generic system activities and throws from every method it overrides except
     * isSupported, so ShareTarget handles it instead.
     */
    public enum ShareActionType {
        BEAUTY_CIRCLE {
            @Override
            public boolean isSupported(ShareActionProvider provider) {
                return true;
            }

            @Override
            public CharSequence getLabel(ShareActionProvider provider) {
                return Globals.getInstance().getText(R.string.youcam_community);
            }

            @Override
            public Drawable getIcon(ShareActionProvider provider) {
                return Globals.getInstance().getResources().getDrawable(R.drawable.ico_share_youcam_blk);
            }

            @Override
            public ActivityInfo findActivity(ShareActionProvider provider) {
                return null;
            }

            @Override
            void trackShare(ShareActionProvider provider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.BeautyCircle)
                        .send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Beauty Circle")
                        .send();

            }

            @Override
            ListenableFuture<?> shareTo(ShareActionProvider provider, final List<Uri> targets) {
                final Intent intent = new Intent()
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .setAction(Intent.ACTION_SEND)
                        .setType(provider.mimeType)
                        .putExtra(Intent.EXTRA_STREAM, UriUtils.toShareableUri(targets.get(0)))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .putExtra("SOURCE_APP", "ymk")
                        .putExtra("media", "image/*".equals(provider.mimeType) ? "photo" : "video");

                ShareUtils.startShare(provider.activity, intent);
                return SettableFuture.create();
            }
        },
        /**
         * Offered only while PreferenceHelper holds a non-empty URL. Sharing ignores the uris: it
         * downloads the page at that URL together with the collage templates, then either
         * redirects within the camera flow or opens the page in IbonWebViewActivity.
         */
        I_BON {
            @Override
            public boolean isSupported(ShareActionProvider provider) {
                return !TextUtils.isEmpty(PreferenceHelper.getIbonUrl());
            }

            @Override
            public ActivityInfo findActivity(ShareActionProvider provider) {
                return null;
            }

            @Override
            public Drawable getIcon(ShareActionProvider provider) {
                return Globals.getInstance().getResources().getDrawable(R.drawable.icon_share_ibon);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider provider) {
                return Globals.getInstance().getResources().getText(R.string.share_list_title_ibon);
            }

            @Override
            void trackShare(ShareActionProvider provider) {
            }

            @Override
            ListenableFuture<?> shareTo(final ShareActionProvider provider, List<Uri> targets) {
                // The activity must be a BaseFragmentActivity. The session is cast to
                // OverlayController below so a visible overlay shows while the downloads run.
                final Session session = ((BaseFragmentActivity) provider.activity).openEmptySession();
                // zip waits for both sources and keeps only the page string; the template list
                // result is discarded. The whole wait is capped at 30 seconds, after which a
                // TimeoutException reaches the error consumer. The session closes on success, on
                // error or on dispose.
                final Disposable disposable = Single.zip(
                        WebPageDownloader.downloadIbonPage(PreferenceHelper.getIbonUrl()),
                        TemplateUpdateRequest.loadCollageTemplates(),
                        new BiFunction<String, List<File>, String>() {
                            @Override
                            public String apply(String s, List<File> files) throws Exception {
                                return s;
                            }
                        })
                        .timeout(30L, TimeUnit.SECONDS)
                        .doFinally(new Action() {
                            @Override
                            public void run() throws Exception {
                                session.close();
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String urlContent) throws Exception {
                                Log.d("ShareActionProvider", "download page finish.");
                                // When the current image id is -7 and the status manager's current
                                // status is not initialized, the page from the activity's intent
                                // is shown through CameraRedirectPageUnit instead of the web view.
                                // Dismissing that page notifies BeautifierManager of the current
                                // image.
                                if (StatusManager.getCurrent().getImageId() == -7L
                                        && !KernelFacade.statusManager.getCurrentStatus().isInitialized()) {
                                    final CameraRedirectPageUnit.Page page = CameraRedirectPageUnit.Page.fromIntent(provider.activity.getIntent()
                                    );
                                    DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            BeautifierManager.getInstance().onImageChanged(KernelFacade.statusManager.getImageId());
                                        }
                                    };
                                    // Live camera intents have the live effect applied before the
                                    // page shows; other intents just show the page.
                                    if (CameraCtrl.isLiveCamIntent(provider.activity.getIntent())) {
                                        CameraRedirectPageUnit.applyLiveEffectAndShow(page, provider.activity, MakeupCamKernel.instance, true, onDismissListener);
                                    } else {
                                        CameraRedirectPageUnit.showPage(page, provider.activity, onDismissListener);
                                    }
                                } else {
                                    // Opens the web view at WebPageDownloader.getIbonPageUrl with
                                    // its top bar hidden, and uses the resource-named extra to
                                    // tell it to finish when going back.
                                    Intent intent = new Intent(provider.activity, IbonWebViewActivity.class)
                                            .putExtra(provider.activity.getResources().getString(R.string.BACK_TARGET_FINISH), true)
                                            .putExtra("HideTopBar", true)
                                            .putExtra("RedirectUrl", WebPageDownloader.getIbonPageUrl());
                                    provider.activity.startActivity(intent);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                logError(throwable);
                            }

                            public void logError(Throwable throwable) throws Exception {
                                // Only a timeout produces a dialog, a network-off message; any
                                // other error is just printed.
                                if (throwable instanceof TimeoutException) {
                                    new AlertDialog.AlertDialogBuilder(provider.activity)
                                            .setDefaultTheme()
                                            .setMessage(R.string.bc_error_network_off)
                                            .setPositiveButton(R.string.dialog_Ok, null)
                                            .show();
                                }
                                throwable.printStackTrace();
                            }
                        }
                        );
                ((BaseFragmentActivity) provider.activity).addDisposable(disposable);
                // A back press while the overlay is up disposes the zip chain, and doFinally then
                // closes the session; the listener returns false.
                OverlayController overlayController = (OverlayController) session;
                overlayController.setVisible(true);
                overlayController.setDialog(new BackPressListener() {
                    @Override
                    public boolean onBackPressed() {
                        disposable.dispose();
                        return false;
                    }
                });
                return SettableFuture.create();
            }
        },
        /**
         * Sharing goes through ShareDialog. Its future completes with the dialog result, is
         * cancelled when the user cancels or the network is off, and fails with the SDK's
         * exception on error.
         */
        FACEBOOK {
            @Override
            public boolean isSupported(ShareActionProvider provider) {
                // Support is checked against SharePhotoContent even when this provider shares
                // video. Facebook's dialog needs the SDK set up with the app's Facebook id, which
                // this build has not (no com.facebook.sdk.ApplicationId in the manifest).
                return FacebookSdk.isInitialized() && ShareDialog.canShow(SharePhotoContent.class);
            }

            @Override
            public Drawable getIcon(ShareActionProvider provider) {
                return Globals.getInstance().getResources().getDrawable(R.drawable.icon_share_fb);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider provider) {
                return Globals.getInstance().getText(R.string.share_Facebook) + getSuffix();
            }

            // Appends " (malfunction on beta)" to the label when the fixed beta package string
            // ends with the provider-authorities resource; otherwise it falls back to the enum's
            // empty suffix.
            @Override
            public String getSuffix() {
                String failShareFacebookPackage = Globals.getInstance().getResources().getString(R.string.share_facebook_provider_authorities);
                if ("perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorbeta.no.facebook".endsWith(failShareFacebookPackage)) {
                    return " (malfunction on beta)";
                } else {
                    return super.getSuffix();
                }
            }

            @Override
            public ActivityInfo findActivity(ShareActionProvider provider) {
                return PackageUtils.findActivity(
                        Globals.getInstance().getPackageManager()
                        , "com.facebook.katana"
                        , Intent.ACTION_SEND
                        , Intent.CATEGORY_DEFAULT
                        , provider.mimeType
                );
            }

            @Override
            void trackShare(ShareActionProvider provider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.Share)
                        .send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Facebook")
                        .send();

            }

            @Override
            public ListenableFuture<?> shareTo(ShareActionProvider provider, List<Uri> targets) {
                final SettableFuture<Object> future = SettableFuture.create();
                // For a BaseFragmentActivity, a session is opened and an adapter bound to the
                // future closes it in onFinally. Other activities get neither a session nor an
                // adapter.
                if (provider.activity instanceof BaseFragmentActivity) {
                    final Session session = ((BaseFragmentActivity) provider.activity).openEmptySession();
                    CallbackBinder.bind(future, new CallbackAdapter() {
                        @Override
                        public void onFinally() {
                            session.close();
                        }

                        @Override
                        public void onSuccess(Object value) {
                            handleResult((Sharer.Result) value);
                        }

                        public void handleResult(Sharer.Result result) {
                        }
                    });
                }

                // With no network, the user gets a toast and the future is cancelled before any
                // dialog is built.
                if (!YMKNetworkAPI.isNetworkAvailable()) {
                    new ToastUtils.ToastBuilder().withDefaults().setText(AppContext.get().getResources().getText(R.string.network_not_available)).show();
                    future.cancel(false);
                    return future;
                }

                final ShareDialog shareDlg = new ShareDialog(provider.activity);
                // Registered on the shared static callbackManager. A success records a SharePhoto
                // point action before completing the future, which is why ShareTarget.share does
                // not record one for this entry.
                shareDlg.registerCallback(callbackManager, new FacebookCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        handleResult((Sharer.Result) data);
                    }

                    public void handleResult(Sharer.Result result) {
                        PointHelper.INSTANCE.recordAction(PointActionSetting.SharePhoto, System.currentTimeMillis(), false);
                        future.set(result);
                    }

                    @Override
                    public void onCancel() {
                        future.cancel(false);

                    }

                    @Override
                    public void onError(FacebookException exception) {
                        future.setException(exception);
                    }
                });
                boolean isImage = provider.mimeType.equals("image/*") ? true : false;
                ShareContent<?, ?> content = isImage ? buildPhotoContent(targets).build() : buildVideoContent(targets).build();

                shareDlg.show(content);
                return future;
            }

            // Adds one SharePhoto per uri, so a multi-select share sends every image in a single
            // dialog.
            private SharePhotoContent.Builder buildPhotoContent(List<Uri> targets) {
                SharePhotoContent.Builder photoContent = new SharePhotoContent.Builder();
                for (Uri target : targets) {
                    SharePhoto photo = new SharePhoto.Builder().setImageUrl(target).build();
                    photoContent.addPhoto(photo);
                }
                return photoContent;
            }

            // Uses only the first uri and ignores the rest; an empty list throws from get(0).
            private ShareVideoContent.Builder buildVideoContent(List<Uri> targets) {
                ShareVideoContent.Builder photoContent = new ShareVideoContent.Builder();
                ShareVideo video = new ShareVideo.Builder().setLocalUrl(targets.get(0)).build();
                photoContent.setVideo(video);
                return photoContent;
            }
        },
        WHATS_APP {
            @Override
            public boolean isSupported(ShareActionProvider provider) {
                // Requires the package to be installed and to have a default-category send
                // activity for the provider's MIME type. shareTo launches that same activity.
                return PackageUtils.isInstalled(Globals.getInstance(), "com.whatsapp") && findActivity(provider) != null;
            }

            @Override
            public ActivityInfo findActivity(ShareActionProvider provider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.whatsapp", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, provider.mimeType);
            }

            @Override
            ListenableFuture<?> shareTo(ShareActionProvider provider, List<Uri> targets) {
                // shareToActivity uses the found activity's package and class, so all uris go to
                // that activity with YMK_SHARE as the cross type.
                provider.shareToActivity(findActivity(provider), targets);
                return SettableFuture.create();
            }

            @Override
            void trackShare(ShareActionProvider provider) {
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "WhatsApp").send();
            }
        },
        INSTAGRAM {
            @Override
            public boolean isSupported(ShareActionProvider provider) {
                // Same check as WHATS_APP, for the Instagram package's plain send activity rather
                // than its story action.
                return PackageUtils.isInstalled(Globals.getInstance(), "com.instagram.android") && findActivity(provider) != null;
            }

            @Override
            ListenableFuture<?> shareTo(ShareActionProvider provider, List<Uri> targets) {
                provider.shareToActivity(findActivity(provider), targets);
                return SettableFuture.create();
            }

            @Override
            void trackShare(ShareActionProvider provider) {
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Instagram").send();
            }

            @Override
            public ActivityInfo findActivity(ShareActionProvider provider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.instagram.android", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, provider.mimeType);
            }
        },
        /**
         * Listed when the story add action resolves in that package for the MIME type; there is no
         * separate install check.
         */
        INSTAGRAM_STORIES {
            @Override
            public boolean isSupported(ShareActionProvider provider) {
                return findActivity(provider) != null;
            }

            @Override
            public ActivityInfo findActivity(ShareActionProvider provider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.instagram.android", "com.instagram.share.ADD_TO_STORY", Intent.CATEGORY_DEFAULT, provider.mimeType);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider provider) {
                return ResourceUtils.getText(R.string.share_instagram_stories);
            }

            @Override
            void trackShare(ShareActionProvider provider) {
            }

            // Returns an uncompleted future on every path. Only a single, non-null uri with a
            // non-empty path goes on. For images the path must also exist on disk; otherwise a
            // toast showing the path appears and nothing is launched.
            @Override
            ListenableFuture<?> shareTo(ShareActionProvider provider, List<Uri> targets) {
                SettableFuture<Object> future = SettableFuture.create();
                if (targets.size() != 1) return future;
                Uri shareTarget = targets.get(0);
                if (shareTarget == null) return future;
                if (TextUtils.isEmpty(shareTarget.getPath())) return future;
                if (!new File(shareTarget.getPath()).exists() && "image/*".equals(provider.getMimeType())) {
                    ToastUtils.show((CharSequence) (AppContext.get().getString(R.string.Message_Dialog_File_Not_Found)
                            + " path=" + shareTarget.getPath()));
                    return future;
                }
                // The story starts asynchronously, after any look deeplink resolves, so the future
                // returned here does not follow it.
                shareLookToStories(provider.activity, shareTarget, provider.mimeType);
                return future;
            }

        },
        /**
         * Listed when the package is installed and has a default send activity for the MIME type.
         * The launch itself goes through WeChatShareHelper, with false as its last argument where
         * WECHAT_MOMENT passes true.
         */
        WECHAT {
            @Override
            public boolean isSupported(ShareActionProvider provider) {
                return PackageUtils.isInstalled(Globals.getInstance(), "com.tencent.mm") && findActivity(provider) != null;
            }

            @Override
            public CharSequence getLabel(ShareActionProvider provider) {
                return Globals.getInstance().getText(R.string.share_wechat);
            }

            @Override
            public ActivityInfo findActivity(ShareActionProvider provider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.tencent.mm", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, provider.mimeType);
            }

            @Override
            void trackShare(ShareActionProvider provider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.Share)
                        .send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "WeChat")
                        .send();
            }

            @Override
            ListenableFuture<?> shareTo(ShareActionProvider provider, final List<Uri> targets) {
                SettableFuture<Object> future = SettableFuture.create();
                // Any count other than exactly one uri does nothing and returns the pending
                // future.
                if (targets.size() != 1) return future;
                if (provider.mimeType.equals("image/*")) {
                    shareImageToWeChat(provider, targets.get(0));
                } else {
                    WeChatShareHelper.shareVideo(provider.activity, targets.get(0), false);
                }
                return future;
            }

            // Resolves the uri to a file path only to warn. A missing file, or a path that cannot
            // be resolved and so becomes the empty path, shows a toast, and the image is still
            // handed to WeChatShareHelper.
            private void shareImageToWeChat(ShareActionProvider provider, Uri target) {
                String uriPath = StreamUtils.getPath(provider.activity, target);
                if (uriPath == null) {
                    uriPath = "";
                }
                if (!new File(uriPath).exists()) {
                    ToastUtils.show((CharSequence) (provider.activity.getString(R.string.Message_Dialog_File_Not_Found) + " path = " + uriPath));
                }
                WeChatShareHelper.shareImage(provider.activity, target, false);
            }
        },
        /**
         * Reuses WECHAT's support check and lookup target, with its own icon, label and tracking.
         */
        WECHAT_MOMENT {
            @Override
            public boolean isSupported(ShareActionProvider provider) {
                return WECHAT.isSupported(provider);
            }

            @Override
            public Drawable getIcon(ShareActionProvider provider) {
                return Globals.getInstance().getResources().getDrawable(R.drawable.icon_share_wechat_moment);
            }

            @Override
            public ActivityInfo findActivity(ShareActionProvider provider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.tencent.mm", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, provider.mimeType);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider provider) {
                return Globals.getInstance().getText(R.string.share_Wechat_Moment);
            }

            @Override
            void trackShare(ShareActionProvider provider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.Share)
                        .send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "WeChatMoment")
                        .send();
            }

            @Override
            ListenableFuture<?> shareTo(ShareActionProvider provider, List<Uri> targets) {
                SettableFuture<Object> future = SettableFuture.create();
                if (targets.size() != 1) return future;
                String uriPath = StreamUtils.getPath(provider.activity, targets.get(0));
                if (uriPath == null) {
                    uriPath = "";
                }
                // Unlike WECHAT, a missing file stops the share here after the toast, for images
                // and videos alike.
                if (!new File(uriPath).exists()) {
                    ToastUtils.show((CharSequence) (provider.activity.getString(R.string.Message_Dialog_File_Not_Found) + " path = " + uriPath));
                    return future;
                }
                if (provider.mimeType.equals("image/*")) {
                    WeChatShareHelper.shareImage(provider.activity, targets.get(0), true);
                } else {
                    WeChatShareHelper.shareVideo(provider.activity, targets.get(0), true);
                }
                return future;
            }
        },
        /**
         * Listed when the package is installed and has a default send activity for the MIME type;
         * shareTo sends every uri to that activity.
         */
        LINE {
            @Override
            public boolean isSupported(ShareActionProvider provider) {
                return PackageUtils.isInstalled(Globals.getInstance(), "jp.naver.line.android") && findActivity(provider) != null;
            }

            @Override
            public ActivityInfo findActivity(ShareActionProvider provider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "jp.naver.line.android", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, provider.mimeType);
            }

            @Override
            void trackShare(ShareActionProvider provider) {
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Line")
                        .send();
            }

            @Override
            ListenableFuture<?> shareTo(ShareActionProvider provider, List<Uri> targets) {
                provider.shareToActivity(findActivity(provider), targets);
                return SettableFuture.create();
            }
        },
        /**
         * Always listed. Its icon comes from the found activity when there is one, and from a
         * bundled drawable otherwise.
         */
        U {
            @Override
            public boolean isSupported(ShareActionProvider provider) {
                return true;
            }

            @Override
            public Drawable getIcon(ShareActionProvider provider) {
                ActivityInfo activityInfo = findActivity(provider);
                return activityInfo != null
                        ? activityInfo.loadIcon(Globals.getInstance().getPackageManager())
                        : Globals.getInstance().getResources().getDrawable(R.drawable.icon_share_u);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider provider) {
                return Globals.getInstance().getText(R.string.share_list_title_U);
            }

            @Override
            public ActivityInfo findActivity(ShareActionProvider provider) {
                // Two lookups are tried in turn with the same send action and MIME type; the
                // second runs only when the first finds nothing.
                ActivityInfo activityInfo = PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "xxxxxxxxxxxxxxxxxx", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, provider.mimeType);
                if (activityInfo == null) {
                    return activityInfo = PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "xxxxxxxxxxxxxxxxxx", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, provider.mimeType);
                } else {
                    return activityInfo;
                }
            }

            @Override
            ListenableFuture<?> shareTo(ShareActionProvider provider, List<Uri> targets) {
                ActivityInfo activityInfo = findActivity(provider);
                // When no activity is found, the store page opens instead of a share.
                if (activityInfo != null) {
                    String pkgName = activityInfo.packageName;
                    String className = activityInfo.name;
                    Intent intent = new Intent();
                    intent.setClassName(pkgName, className);
                    intent.setType(provider.mimeType);
                    intent.setAction(Intent.ACTION_SEND);
                    // Only the first uri is attached. A null or empty list still opens the
                    // activity with no stream, and the "ProductName" extra is added either way.
                    if (targets != null && !targets.isEmpty()) {
                        intent.putExtra(Intent.EXTRA_STREAM, UriUtils.toShareableUri(targets.get(0)));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    intent.putExtra("ProductName", "ddCropMakeup");
                    provider.activity.startActivity(intent);
                } else {
                    Analytics.openStorePage(provider.activity, "xxxxxxxxxxxxxxxxxx", "ymk", "share");
                }
                return SettableFuture.create();
            }

            @Override
            void trackShare(ShareActionProvider provider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.U)
                        .send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "U")
                        .send();

            }
        },
        /**
         * Listed when the package is installed and has a default send activity for the MIME type.
         */
        WEIBO {
            @Override
            public boolean isSupported(ShareActionProvider provider) {
                return PackageUtils.isInstalled(Globals.getInstance(), "com.sina.weibo") && findActivity(provider) != null;
            }

            @Override
            public ActivityInfo findActivity(ShareActionProvider provider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.sina.weibo", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, provider.mimeType);
            }

            @Override
            void trackShare(ShareActionProvider provider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.Share)
                        .send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Weibo")
                        .send();

            }

            @Override
            ListenableFuture<?> shareTo(ShareActionProvider provider, List<Uri> targets) {
                // Passes only the first uri, as a string, to Intents.shareToWeibo together with
                // the MIME type.
                Intents.shareToWeibo(provider.activity, provider.mimeType, targets.get(0).toString());
                return SettableFuture.create();
            }
        },
        /**
         * isSupported is fixed at false, so getActionTargets never lists this entry. shareTo still
         * runs if called directly: it opens a store page when the edit action is not found, and
         * otherwise sends with the YMK_RESULT_PAGE cross type.
         */
        YOU_CAM_PERFECT_EDIT {
            @Override
            public boolean isSupported(ShareActionProvider provider) {
                return false;
            }

            @Override
            public Drawable getIcon(ShareActionProvider provider) {
                return Globals.getInstance().getResources().getDrawable(R.drawable.btn_share_ycp_edit_n);
            }

            @Override
            public ActivityInfo findActivity(ShareActionProvider provider) {
                // Looks up the activity by action and category alone, without a MIME type.
                return PackageUtils.findActionActivity(Globals.getInstance().getPackageManager(), "xxxxxxxxxxxxxxxxxx", "xxxxxxxxxxxxxxxxxx.action.EDIT", Intent.CATEGORY_DEFAULT);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider provider) {
                return Globals.getInstance().getText(R.string.share_ycp_edit);
            }

            @Override
            ListenableFuture<?> shareTo(ShareActionProvider provider, List<Uri> targets) {
                ActivityInfo activityInfo = findActivity(provider);
                if (activityInfo == null) {
                    Analytics.openStorePage(provider.activity, "xxxxxxxxxxxxxxxxxx", "ymk", "share");
                } else {
                    provider.shareToComponentAs(activityInfo.packageName, activityInfo.name, provider.mimeType, targets, CrossType.YMK_RESULT_PAGE);
                }
                return SettableFuture.create();
            }

            @Override
            void trackShare(ShareActionProvider provider) {

            }
        },
        /**
         * Listed for any non-null provider whose activity is not EditViewActivityForIntent. There
         * is no install check, so tapping it when the collage action is missing opens the store
         * page.
         */
        YOU_CAM_PERFECT_COLLAGE {
            @Override
            public boolean isSupported(ShareActionProvider provider) {
                return provider != null && !(provider.activity instanceof EditViewActivityForIntent);
            }

            @Override
            public Drawable getIcon(ShareActionProvider provider) {
                return Globals.getInstance().getResources().getDrawable(R.drawable.btn_share_ycp_collage_n);
            }

            @Override
            public ActivityInfo findActivity(ShareActionProvider provider) {
                return PackageUtils.findActionActivity(Globals.getInstance().getPackageManager(), "xxxxxxxxxxxxxxxxxx", "xxxxxxxxxxxxxxxxxx.action.COLLAGE", Intent.CATEGORY_DEFAULT);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider provider) {
                return Globals.getInstance().getText(R.string.share_ycp_collage);
            }

            @Override
            ListenableFuture<?> shareTo(ShareActionProvider provider, List<Uri> targets) {
                ActivityInfo activityInfo = findActivity(provider);
                if (activityInfo == null) {
                    Analytics.openStorePage(provider.activity, "xxxxxxxxxxxxxxxxxx", "ymk", "share");
                } else {
                    // Unlike YOU_CAM_PERFECT_EDIT, this goes through shareToComponent and so
                    // carries the default YMK_SHARE cross type.
                    provider.shareToComponent(activityInfo.packageName, activityInfo.name, provider.mimeType, targets);
                }
                return SettableFuture.create();
            }

            @Override
            void trackShare(ShareActionProvider provider) {
                new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.ddCropMakeupCollage)
                        .send();
                new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Face Makeup ")
                        .send();

            }
        },
        /**
         * Launches through shareToActivity, where a single send to this package gets the caption
         * extra; trackShare sends nothing.
         */
        TWITTER {
            @Override
            public boolean isSupported(ShareActionProvider provider) {
                return PackageUtils.isInstalled(Globals.getInstance(), "com.twitter.android") && findActivity(provider) != null;
            }

            @Override
            public ActivityInfo findActivity(ShareActionProvider provider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.twitter.android", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, provider.mimeType);
            }

            @Override
            ListenableFuture<?> shareTo(ShareActionProvider provider, List<Uri> targets) {
                provider.shareToActivity(findActivity(provider), targets);
                return SettableFuture.create();
            }

            @Override
            void trackShare(ShareActionProvider provider) {
            }
        },
        /**
         * Targets the first app that answers a mailto SENDTO query, rather than a send of the MIME
         * type. The subject and body come from query parameters of the shared uri itself.
         */
        EMAIL {
            @Override
            public boolean isSupported(ShareActionProvider provider) {
                // Needs both a resolved mail activity and an installed package for it.
                ActivityInfo activityInfo = findActivity(provider);
                return activityInfo != null && PackageUtils.isInstalled(Globals.getInstance(), activityInfo.packageName);
            }

            @Override
            ListenableFuture<?> shareTo(ShareActionProvider provider, List<Uri> targets) {
                Uri targetUri = targets.get(0);
                // Example: a uri ending in ?EMAIL_SUBJECT=Hi&EMAIL_CONTENT=a%0Ab yields subject
                // "Hi" and body "a\nb". A missing parameter becomes an empty string below.
                String emailSubJect = targetUri.getQueryParameter("EMAIL_SUBJECT");
                String emailBody = targetUri.getQueryParameter("EMAIL_CONTENT");
                // A single empty address, so the mail app opens with no recipient filled in.
                String emailAddress[] = {""};

                ActivityInfo gmail = findActivity(provider);

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setClassName(gmail.packageName, gmail.name);
                intent.setData(Uri.parse("mailto:"));
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, emailAddress);
                intent.putExtra(Intent.EXTRA_SUBJECT, TextUtils.isEmpty(emailSubJect) ? "" : emailSubJect);
                // Newlines become <br /> before Html.fromHtml, which turns them back into line
                // breaks and strips any other markup. "a\nb" stays two lines, and "<b>x</b>"
                // becomes plain "x".
                intent.putExtra(Intent.EXTRA_TEXT, StringUtils.isNullOrEmpty(emailBody) ? "" : Html.fromHtml(emailBody.replace("\n", "<br />")).toString());
                intent.putExtra(Intent.EXTRA_STREAM, UriUtils.toShareableUri(targetUri));
                // Starts the mail app in a new task, clearing any existing task of that app, with
                // read access to the attached stream.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);

                provider.activity.startActivity(intent);
                return SettableFuture.create();
            }

            @Override
            public ActivityInfo findActivity(ShareActionProvider provider) {
                return findMailActivity();
            }

            private ActivityInfo findMailActivity() {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                ActivityInfo activityInfo = null;
                PackageManager pm = Globals.getInstance().getPackageManager();
                if (pm != null) {
                    // The first resolver wins, so with several mail apps the choice follows the
                    // package manager's order; an empty result leaves null.
                    List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
                    if (!CollectionUtils.isEmpty((Collection<?>) resolveInfoList)) {
                        activityInfo = resolveInfoList.get(0).activityInfo;
                    }
                }
                return activityInfo;
            }

            @Override
            void trackShare(ShareActionProvider provider) {
            }
        },
        /**
         * Listed when the messaging package is installed and has a default send activity for the
         * MIME type.
         */
        MESSAGES {
            @Override
            public boolean isSupported(ShareActionProvider provider) {
                return PackageUtils.isInstalled(Globals.getInstance(), "com.android.mms") && findActivity(provider) != null;
            }

            @Override
            public ActivityInfo findActivity(ShareActionProvider provider) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.android.mms", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, provider.mimeType);
            }

            @Override
            void trackShare(ShareActionProvider provider) {
            }

            @Override
            ListenableFuture<?> shareTo(ShareActionProvider provider, List<Uri> targets) {
                ActivityInfo activityInfo = findActivity(provider);
                Uri targetUri = targets.get(0);
                // Reads the subject and body from the uri's query parameters in the same way as
                // EMAIL.
                String emailSubJect = targetUri.getQueryParameter("EMAIL_SUBJECT");
                String emailBody = targetUri.getQueryParameter("EMAIL_CONTENT");

                final Intent intent = new Intent(Intent.ACTION_SEND);
                // The class is set from targetActivity, which is the real target of an alias, or
                // from the activity name when the activity is not an alias.
                intent.setClassName("com.android.mms", activityInfo.targetActivity != null ? activityInfo.targetActivity : activityInfo.name);
                // The intent type becomes the messaging type here; the provider's MIME type served
                // only to find the activity.
                intent.setType("vnd.android-dir/mms-sms");
                // The address is left empty, and the subject and the HTML-stripped body go out
                // under the messaging app's "subject" and "sms_body" keys.
                intent.putExtra("address", "");
                intent.putExtra("subject", TextUtils.isEmpty(emailSubJect) ? "" : emailSubJect);
                intent.putExtra("sms_body", StringUtils.isNullOrEmpty(emailBody) ? "" : Html.fromHtml(emailBody.replace("\n", "<br />")).toString());
                intent.putExtra(Intent.EXTRA_STREAM, UriUtils.toShareableUri(targetUri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                provider.activity.startActivity(intent);

                return SettableFuture.create();
            }
        },
        /**
         * Stands for the generic system activities built in getShareTargets. It is never listed as
         * an action entry, and ShareTarget routes it to shareToActivity before any of these
         * throwing methods is reached.
         */
        OTHERS {
            @Override
            public boolean isSupported(ShareActionProvider provider) {
                return false;
            }

            @Override
            public ActivityInfo findActivity(ShareActionProvider provider) {
                throw new UnsupportedOperationException("OTHERS type is not support this function");
            }

            @Override
            void trackShare(ShareActionProvider provider) {
                throw new UnsupportedOperationException("OTHERS type is not support this function");
            }

            @Override
            public Drawable getIcon(ShareActionProvider provider) {
                throw new UnsupportedOperationException("OTHERS type is not support this function");
            }

            @Override
            public CharSequence getLabel(ShareActionProvider provider) {
                throw new UnsupportedOperationException("OTHERS type is not support this function");
            }

            @Override
            ListenableFuture<?> shareTo(ShareActionProvider provider, List<Uri> targets) {
                throw new UnsupportedOperationException("OTHERS type is not support this function");
            }
        };

        /**
         * Decides whether getActionTargets lists the entry for a given provider.
         */
        public abstract boolean isSupported(ShareActionProvider provider);

        /**
         * May return null; getShareTargets stores the result as the target's activity either way.
         */
        public abstract ActivityInfo findActivity(ShareActionProvider provider);

        /**
         * Sends analytics for the share; share calls it before shareTo.
         */
        abstract void trackShare(ShareActionProvider provider);

        /**
         * Among the enum entries, only FACEBOOK completes or cancels the future it returns; the
         * others return a new SettableFuture that this code leaves unset.
         */
        abstract ListenableFuture<?> shareTo(ShareActionProvider provider, List<Uri> targets);

        /**
         * Default icon: the found activity's icon, or null when none is found. Entries with no
         * activity override it.
         */
        public Drawable getIcon(ShareActionProvider provider) {
            ActivityInfo activityInfo = findActivity(provider);
            return (activityInfo != null) ? activityInfo.loadIcon(Globals.getInstance().getPackageManager()) : null;
        }

        /**
         * Default label: the found activity's label, or null when none is found.
         */
        public CharSequence getLabel(ShareActionProvider provider) {
            ActivityInfo activityInfo = findActivity(provider);
            return (activityInfo != null) ? activityInfo.loadLabel(Globals.getInstance().getPackageManager()) : null;
        }

        /**
         * Among the entries, only FACEBOOK appends a suffix to its label, and it uses this empty
         * default as its fallback.
         */
        public String getSuffix() {
            return "";
        }

        /**
         * Final, so every entry's share runs tracking before the launch; a throw from trackShare,
         * as in OTHERS, stops the launch.
         */
        public final ListenableFuture<?> share(ShareActionProvider provider, List<Uri> targets) {
            trackShare(provider);
            return shareTo(provider, targets);
        }
    }

    /**
     * Orders generic targets by label using the default-locale collator at primary strength, which
     * ignores case and accents. "line" and "Line" compare equal and keep their existing order,
     * because Collections.sort is stable.
     */
    static class ShareTargetComparator implements Comparator {
        private final Collator collator;

        @Override
        public int compare(Object obj0, Object obj1) {
            return compareTargets((ShareTarget) obj0, (ShareTarget) obj1);
        }

        ShareTargetComparator() {
            collator = Collator.getInstance();
            collator.setStrength(Collator.PRIMARY);
        }

        /**
         * Both labels must be non-null; generic targets get theirs from loadLabel in
         * getShareTargets.
         */
        public final int compareTargets(ShareTarget target0, ShareTarget target1) {
            CharSequence label0 = target0.label;
            CharSequence label1 = target1.label;
            return collator.compare(label0.toString(), label1.toString());
        }
    }

    /**
     * An inner class, so icon and label lookups go through the enclosing provider. A generic
     * OTHERS target keeps its resolved activity and label. An action target keeps its enum entry
     * and whatever its findActivity returned, which may be null.
     */
    public final class ShareTarget {
        private final ActivityInfo activityInfo;
        private ResolveInfo resolveInfo;
        private CharSequence label;
        private final ShareActionType actionType;

        /**
         * Constructor for generic entries: the activity comes from the resolve result, and the
         * label is fixed now.
         */
        public ShareTarget(ResolveInfo resolveInfo, ShareActionType actionType, CharSequence label) {
            this.resolveInfo = resolveInfo;
            this.activityInfo = resolveInfo.activityInfo;
            this.actionType = actionType;
            this.label = label;
        }

        /**
         * Constructor for action entries. resolveInfo and label stay null, and getLabel asks the
         * enum entry instead.
         */
        public ShareTarget(ActivityInfo activityInfo, ShareActionType actionType) {
            this.activityInfo = activityInfo;
            this.actionType = actionType;
        }

        public Drawable getIcon() {
            return actionType == ShareActionType.OTHERS
                    ? activityInfo.loadIcon(Globals.getInstance().getPackageManager())
                    : actionType.getIcon(ShareActionProvider.this);
        }

        public CharSequence getLabel() {
            return actionType == ShareActionType.OTHERS ? label : actionType.getLabel(ShareActionProvider.this);
        }

        /**
         * Generic targets go straight to their activity and get a future already set to null.
         * Action targets first record a SharePhoto point, except BEAUTY_CIRCLE and FACEBOOK
         * (FACEBOOK records its own on success), and then go through ShareActionType.share.
         */
        public final Future<?> share(ShareActionProvider provider, List<Uri> targets) {
            if (actionType == ShareActionType.OTHERS) {
                provider.shareToActivity(activityInfo, targets);
                SettableFuture<Object> future = SettableFuture.create();
                future.set(null);
                PointHelper.INSTANCE.recordAction(PointActionSetting.SharePhoto, System.currentTimeMillis(), false);
                return future;
            }
            if (!(actionType == ShareActionType.BEAUTY_CIRCLE || actionType == ShareActionType.FACEBOOK)) {
                PointHelper.INSTANCE.recordAction(PointActionSetting.SharePhoto, System.currentTimeMillis(), false);
            }
            return actionType.share(provider, targets);
        }

        /**
         * Action targets always count as available; a generic target is available while its
         * package is still installed. Example: an OTHERS target whose app was removed after the
         * list was built returns false.
         */
        public boolean isAvailable() {
            return actionType != ShareActionType.OTHERS || activityInfo == null || PackageUtils.isInstalled(Globals.getInstance(), activityInfo.packageName);
        }
    }

    /**
     * Describes the look to attach to a story share: where it came from, and the edit state that
     * holds its guid. createLookShare turns it into a deeplink string: empty for an original look,
     * an upload-backed link for a user-made look, and otherwise the source's link with the guid
     * appended.
     */
    public static class ShareLookInfo {
        private final ShareSource source;
        private final DataEditCenter look;

        ShareLookInfo(ShareLookInfoBuilder builder) {
            this.source = builder.source;
            this.look = builder.look;
        }

        /**
         * A null or empty guid, or "default_original_looks" in any case, counts as no look.
         */
        private static boolean isOriginalLook(String lookGuid) {
            return TextUtils.isEmpty(lookGuid)
                    || "default_original_looks".equalsIgnoreCase(lookGuid);
        }

        private static boolean isUserMadeLook(String lookGuid) {
            PanelDataCenter.LookType lookType = PanelDataCenter.getLookType(lookGuid);
            return lookType == PanelDataCenter.LookType.USERMADE;
        }

        /**
         * Runs the resolution on the IO scheduler, so exporting and uploading stay off the main
         * thread; the result is delivered wherever the caller observes it.
         */
        static Single<String> createLookShare(final Activity activity, final ShareLookInfo info) {
            return Single.just(info)
                    .flatMap(new Function<ShareLookInfo, SingleSource<String>>() {
                        @Override public SingleSource<String> apply(ShareLookInfo emitted) throws Exception {
                            return resolveLookShare(info, activity, emitted);
                        }
                    })
                    .subscribeOn(Schedulers.io());
        }

        /**
         * The checks run in order, so the original-look test wins over the user-made test.
         * Example: for source EDIT_ROOM and guid g, the result is that source's deeplink with a
         * Guid=g query parameter added after its existing ones.
         */
        private static SingleSource resolveLookShare(ShareLookInfo info,
                                          Activity activity,
                                          ShareLookInfo info1) throws Exception {
            if (isOriginalLook(info.look.getLookGuid())) {
                Log.d("ShareActionProvider", "Look is original");
                return Single.just("");
            }

            if (isUserMadeLook(info.look.getLookGuid())) {
                Log.d("ShareActionProvider", "Look is user-made, LookGuid: " + info.look.getLookGuid());
                return uploadUserMadeLook(activity, info);
            }

            Uri deeplinkUri = Uri.parse(info.source.deeplink);
            String deeplink = deeplinkUri.buildUpon()
                    .appendQueryParameter("Guid", info.look.getLookGuid())
                    .build()
                    .toString();
            Log.d("ShareActionProvider", "Look share deeplink: " + deeplink);
            return Single.just(deeplink);
        }

        /**
         * Exports the look for all support modes and returns the path that is then uploaded.
         */
        private static String exportLookZip(ShareLookInfo info) throws Exception {
            return TemplateUtils.exportLook(info.look, PanelDataCenter.SupportMode.ALL, null);
        }

        /**
         * Export, upload and deeplink building run one after another on the IO scheduler. A
         * failure at any step ends the Single with that error, which shareLookToStories only logs.
         */
        private static Single<String> uploadUserMadeLook(final Activity activity, final ShareLookInfo info) {
            return Single.fromCallable(new Callable<String>() {
                @Override public String call() throws Exception {
                    return exportLookZip(info);
                }
            })
                    .flatMap(new Function<String, SingleSource<NetworkFile.UploadFileResult>>() {
                        @Override public SingleSource<NetworkFile.UploadFileResult> apply(String contentZip) throws Exception {
                            return uploadContentZip(activity, contentZip);
                        }
                    })
                    .map(new Function<NetworkFile.UploadFileResult, String>() {
                        @Override public String apply(NetworkFile.UploadFileResult uploadResult) throws Exception {
                            return buildUserMadeDeeplink(info, uploadResult);
                        }
                    })
                    .subscribeOn(Schedulers.io());
        }

        /**
         * Fails with IllegalArgumentException when the local file cannot be created or
         * PermissionChecker does not pass for the activity.
         */
        private static SingleSource uploadContentZip(Activity activity, String contentZip) throws Exception {
            Log.d("ShareActionProvider", "contentZip: " + contentZip);

            FileMetadata metadata = new FileMetadata();
            NetworkFile.LocalFile file = NetworkFile.createLocalFile(contentZip, metadata);

            if (file == null || !PermissionChecker.forActivity(activity).pass()) {
                throw new IllegalArgumentException("The contentZip is null or activity has been destroyed");
            }

            // The upload uses the signed-in user id as a string, or null when no user id is set.
            String uid = AccountManager.getUserId() != null ? String.valueOf(AccountManager.getUserId()) : null;
            return NetworkFile.upload(uid, NetworkFile.FileType.Share, file).toSource();
        }

        /**
         * Builds the share-look link from a fixed base plus four query parameters: the template
         * version, the look guid, the uploaded file's original url (empty when the upload returned
         * none) and the edit mode name from the source.
         */
        private static String buildUserMadeDeeplink(ShareLookInfo info,
                                                    NetworkFile.UploadFileResult uploadResult) throws Exception {
            String url = "https://m.app-host.example/ap/ymk/action_getShareLook/?appName=ymk&bts=1&SourceType=ig_stories";
            Uri uri = Uri.parse(url).buildUpon()
                    .appendQueryParameter("version", String.valueOf(TemplateUtils.VERSION))
                    .appendQueryParameter("guid", info.look.getLookGuid())
                    .appendQueryParameter("downloadurl",
                            uploadResult.originalUrl != null
                                    ? Uri.encode(uploadResult.originalUrl.toString())
                                    : "")
                    .appendQueryParameter("editMode", info.source.sourceName)
                    .build();
            String deeplink = uri.toString();
            Log.d("ShareActionProvider", "The user-made share look, deeplink: " + deeplink);
            return deeplink;
        }

        /**
         * Each source pairs the base deeplink used for looks that are not user-made with the name
         * sent as editMode for user-made ones: "Edit" for the edit room and "Live" for the makeup
         * cam.
         */
        public enum ShareSource {
            EDIT_ROOM("https://m.app-host.example/ap/ymk/action/trylooks/?appName=ymk&bts=1&SourceType=ig_stories", "Edit"),
            MAKEUP_CAM("https://m.app-host.example/ap/ymk/action/trymakeupcamlooks/?appName=ymk&bts=1&SourceType=ig_stories", "Live"),;
            final String deeplink;
            final String sourceName;

            ShareSource(String url, String sourceName) {
                this.deeplink = url;
                this.sourceName = sourceName;
            }
        }

        /**
         * source is fixed at construction. setLook must be called before the built info is shared,
         * because resolveLookShare reads the look's guid.
         */
        public static class ShareLookInfoBuilder {
            final ShareSource source;
            private DataEditCenter look;

            public ShareLookInfoBuilder(ShareSource source) {
                this.source = source;
            }

            public ShareLookInfoBuilder setLook(DataEditCenter look) {
                this.look = look;
                return this;
            }

            /**
             * Each call makes a new ShareLookInfo that holds the builder's current look.
             */
            public ShareLookInfo build() {
                return new ShareLookInfo(this);
            }
        }
    }
}
