/*
 * Shares a makeup look as a post to a contest. shareLookToContest fetches contest info for the
 * contest id held in the activity's intent and copies its post description into the intent as
 * ContestDescription. onComplete then either shows the EventUnit share dialog for a valid BC
 * contest event, or signs in through loginAndShare. Once an account token arrives,
 * ShareAccountCallback stores the look template, may upload the look effect to get a download URL,
 * and opens the share-in screen with values read from the intent and the template. Each step opens
 * a session and closes it when it ends, so the activity must implement SessionFactory, and must be
 * a BaseFragmentActivity for template loading.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.ShareInActivity;
import com.cyberlink.beautycircle.model.Contest;
import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.network.NetworkContest;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.android.ActivityWatcher;
import com.pf.common.futures.Callback;
import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.facade.KernelFacade;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.LookTemplateLoader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.LookTemplateLoader.LookTemplateResult;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SessionFactory;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.SaveMyLookCollageShareDialog;

public class ContestShare {
    /**
     * The session opened here stays open across the asynchronous contest-info fetch and is only
     * closed in onComplete, after dispatchContestShare has run.
     */
    public static void shareLookToContest(final Activity activity, final String lookGuid, final PanelDataCenter.LookType lookType) {
        final Session session = ((SessionFactory) activity).openSession(0, 0);

        fetchContestInfo(activity, new CallbackAdapter<Contest.ContestInfoResult>() {
            @Override
            public void onSuccess(Contest.ContestInfoResult contestInfoResult) {
                applyDescription(contestInfoResult);
            }

            // Copies every extra of the current intent into a fresh Intent, adds
            // ContestDescription, and installs it as the activity's intent so shareToContest can
            // read it later. A null result or a null result.result leaves the intent unchanged,
            // and the post then has a null description.
            void applyDescription(Contest.ContestInfoResult contestInfoResult) {
                // Set description from BC server
                if (contestInfoResult != null && contestInfoResult.result != null) {
                    Intent intent = new Intent();
                    intent.putExtras(activity.getIntent())
                            .putExtra("ContestDescription", contestInfoResult.result.descriptionForPost);
                    activity.setIntent(intent);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // The flow continues in onComplete() either way
            }

            @Override
            public void onComplete() {
                dispatchContestShare(activity, lookGuid, lookType);
                session.close();
            }
        });
    }

    /**
     * Chooses the share path from the event in the activity's intent. A BC contest event whose
     * isValid() holds gets the EventUnit share dialog in BC_CONTEST mode, which calls
     * EventUnit.onDialogDismissed when dismissed. Anything else goes straight to sign-in and
     * posting. The session opened here only brackets this synchronous choice.
     */
    private static void dispatchContestShare(final Activity activity, final String lookGuid, final PanelDataCenter.LookType look) {
        final Session session = ((SessionFactory) activity).openSession(0, 0);

        if (isBcContestEvent(activity)) {
            //go to EventUnit
            EventUnit.getInstance();
            EventUnit.showShareDialog(activity, look, SaveMyLookCollageShareDialog.Mode.BC_CONTEST, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    EventUnit.onDialogDismissed();
                }
            });
        } else {
            loginAndShare(activity, lookGuid, look);
        }

        session.close();
    }

    /**
     * Posts the look to the contest once the user gave the picture and title (in the activity's
     * intent): signs in and shares, as {@link #loginAndShare}.
     */
    public static void submit(final Activity activity, final String lookGuid, final PanelDataCenter.LookType lookType) {
        loginAndShare(activity, lookGuid, lookType);
    }

    /**
     * Requests an account token and passes the result to a ShareAccountCallback, which carries the
     * look GUID and type on to template loading. The session opened here is not closed in this
     * method; it is left to the watcher below.
     */
    public static void loginAndShare(final Activity activity, final String lookGuid, final PanelDataCenter.LookType lookType) {
        final Session session = ((SessionFactory) activity).openSession(0, 0);

        // Closes the session once the watcher fires
        new ActivityWatcher(activity) {
            @Override
            protected void onTriggered() {
                // stopWatching runs before closing so the watcher is detached as soon as it has
                // fired.
                stopWatching();
                session.close();
            }
        };

        AccountManager.requestAccountToken(activity, new ShareAccountCallback(activity, lookGuid, lookType));
    }

    /**
     * True only when the intent's event has type BC_CONTEST and reports itself valid. The same
     * test also lets a loaded template skip the upload and go straight to shareToContest.
     */
    private static boolean isBcContestEvent(final Activity activity) {
        EventUnit.Event event = EventUnit.getEvent(activity.getIntent());
        return (event.getType() == EventUnit.Event.Type.BC_CONTEST && event.isValid());
    }

    /**
     * Delegates to the current data edit center. When this is true, a loaded template is posted
     * without uploading the look effect first.
     */
    public static boolean isFeatureEnabled() {
        return KernelFacade.getCurrentDataEditCenter().isFeatureEnabled();
    }

    /**
     * A null or empty GUID, or "default_original_looks" in any letter case, counts as the default
     * look; for example "DEFAULT_ORIGINAL_LOOKS" returns true. Such looks are posted without the
     * upload.
     */
    public static boolean isDefaultLook(String lookGuid) {
        return (TextUtils.isEmpty(lookGuid) || "default_original_looks".equalsIgnoreCase(lookGuid));
    }

    /**
     * Public variant for callers that already know the contest id. The callback is wrapped with a
     * permission checker built from the fragment instead of an activity.
     */
    public static void fetchContestInfo(Fragment fragment, long contestId, Callback<Contest.ContestInfoResult> callback) {
        ListenableFuture<Contest.ContestInfoResult> future = requestContestInfo(contestId);
        CallbackBinder.bind(future, PermissionChecker.wrap(PermissionChecker.of(fragment), callback));
    }

    /**
     * Reads the contest id from the intent's event. An empty id fails the callback at once without
     * sending a request, and onComplete is not called on that path. Otherwise the id string is
     * parsed as a long, so a non-numeric id throws NumberFormatException here instead of reaching
     * the callback.
     */
    private static void fetchContestInfo(Activity activity, Callback<Contest.ContestInfoResult> callback) {
        EventUnit.Event event = EventUnit.getEvent(activity.getIntent());

        if (TextUtils.isEmpty(event.getContest().getId())) {
            callback.onFailure(new Throwable("activity no Event or no contest id"));
            return;
        }

        ListenableFuture<Contest.ContestInfoResult> future = requestContestInfo(Long.parseLong(event.getContest().getId()));
        CallbackBinder.bind(future, PermissionChecker.wrap(PermissionChecker.of(activity), callback));
    }

    /**
     * Adapts the PromisedTask-based network call into a Guava ListenableFuture, so that
     * CallbackBinder can bind it like the other futures in this file.
     */
    private static ListenableFuture<Contest.ContestInfoResult> requestContestInfo(long contestId) {
        final SettableFuture<Contest.ContestInfoResult> future = SettableFuture.create();
        // The future is set when a result arrives, and it fails when the request reports an error.
        NetworkContest.getContestInfo(contestId).then(new PromisedTask.ResultHandler<Contest.ContestInfoResult>() {
            @Override
            protected void onResult(Contest.ContestInfoResult contestInfoResult) {
                setResult(contestInfoResult);
            }

            protected void setResult(Contest.ContestInfoResult v) {
                future.set(v);
            }

            @Override
            public void onError(int code) {
                super.onError(code);
                // The error code is kept in the exception message; for example, code 500 gives
                // "getContestInfo error: 500".
                future.setException(new Exception("getContestInfo error: " + code));
            }
        });
        return future;
    }

    /**
     * Receives the outcome of the account-token request and drives the post. accountToken is set
     * by onAccountToken and template is set when the template loads. uploadLookEffect and
     * shareToContest read both fields, so they must not run until both are set. Subclasses
     * override the protected steps and the empty hooks.
     */
    public static class ShareAccountCallback implements AccountManager.AccountTokenCallback {
        protected final Activity activity;
        protected final String lookGuid;
        protected final PanelDataCenter.LookType lookType;
        protected String accountToken;
        protected LookTemplateResult template;

        protected ShareAccountCallback(Activity activity, String lookGuid, PanelDataCenter.LookType lookType) {
            this.activity = activity;
            this.lookGuid = lookGuid;
            this.lookType = lookType;
        }

        @Override
        public void onAccountToken(String accountToken) {
            this.accountToken = accountToken;
            onTokenReady();
        }

        @Override
        public void onAccountTokenFailed() {
            // Failure and cancel only log and call their hooks, which are empty here, so the flow
            // stops without a post.
            Log.d("BCContestUnit", "Get AccountToken Fail");
            onTokenFail();
        }

        @Override
        public void onAccountTokenCancelled() {
            Log.info("BCContestUnit", "Get AccountToken Cancel");
            onTokenCancel();
        }

        /** The account token is there (in accountToken): loads the look template and posts it. */
        public void onTokenReady() {
            loadTemplateAndPost();
        }

        /** Getting the account token failed. */
        public void onTokenFail() {
        }

        /** The user cancelled getting the account token. */
        public void onTokenCancel() {
        }

        /**
         * Loads the look template for lookGuid and lookType in the current data edit center. The
         * activity must be a BaseFragmentActivity for the empty session, which is closed in
         * onComplete. A load failure is only logged and nothing is posted.
         */
        protected void loadTemplateAndPost() {
            final Session session = ((BaseFragmentActivity) activity).openEmptySession();
            ListenableFuture<LookTemplateResult> future = LookTemplateLoader.loadTemplate(lookGuid, lookType, activity, KernelFacade.getCurrentDataEditCenter());

            CallbackBinder.bind(future, PermissionChecker.wrap(PermissionChecker.of(activity), new CallbackAdapter<LookTemplateResult>() {
                @Override
                public void onSuccess(LookTemplateResult result) {
                    applyTemplate(result);
                }

                void applyTemplate(LookTemplateResult result) {
                    template = result;
                    // Three cases skip the upload and post without a look URL: a valid BC contest
                    // event, the feature being enabled, or the default look. In every other case
                    // the template is uploaded first, and shareToContest receives the upload's
                    // URL.
                    if (isBcContestEvent(activity) || isFeatureEnabled() || isDefaultLook(lookGuid)) {
                        shareToContest(null);
                    } else {
                        uploadLookEffect();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e("BCContestUnit", "makeLookPost", t);
                }

                @Override
                public void onComplete() {
                    session.close();
                }
            }));
        }

        /**
         * Uploads template.template as a LookEffect file using the stored account token. If no
         * upload parameters can be built, it returns and nothing is posted. A non-null upload
         * result's originalUrl becomes the external look URL. An error or a null result leads to
         * no post.
         */
        protected void uploadLookEffect() {
            FileMetadata fileMetadata = new FileMetadata();
            NetworkFile.UploadParam param = NetworkFile.createUploadParam(template.template, fileMetadata);
            if (param == null) {
                return;
            }

            NetworkFile.uploadFile(accountToken, NetworkFile.FileType.LookEffect, param)
                    .then(new PromisedTask<NetworkFile.UploadFileResult, Void, NetworkFile.UploadFileResult>() {
                        @Override
                        public NetworkFile.UploadFileResult process(NetworkFile.UploadFileResult uploadFileResult) {
                            if (uploadFileResult != null) {
                                shareToContest(uploadFileResult.originalUrl);
                            }
                            return uploadFileResult;
                        }

                        @Override
                        public void onError(int code) {
                            super.onError(code);
                        }
                    });
        }

        /**
         * Builds the share-in parameters. The intent's ContestTitle and ImageURI extras win over
         * the event title and the template image when they are non-empty. The description is the
         * ContestDescription extra set by shareLookToContest. With a look URL the post becomes
         * YMK_LOOK with look and product detail images; without one it stays NORMAL with an empty
         * sub-image list.
         */
        protected void shareToContest(Uri extLookUrl) {
            EventUnit.Event event = EventUnit.getEvent(activity.getIntent());
            final String imageURI = activity.getIntent().getStringExtra("ImageURI");
            final String contestTitle = activity.getIntent().getStringExtra("ContestTitle");
            final String contestDescription = activity.getIntent().getStringExtra("ContestDescription");

            ShareInActivity.ShareInParam param = new ShareInActivity.ShareInParam();
            param.title = TextUtils.isEmpty(contestTitle) ? event.getTitle() : contestTitle;
            param.description = contestDescription;
            param.imageUri = TextUtils.isEmpty(imageURI) ? template.imageUrl : imageURI;
            param.subImageUriList = new ArrayList<>();
            param.postType = "NORMAL";

            if (extLookUrl != null) {
                addSubImage(param, template.lookDetailsUrl);
                addSubImage(param, template.productDetailsUrl);
                param.extLookUrl = buildLookUrl(extLookUrl);
                param.postType = "YMK_LOOK";
            }

            param.categoryType = "SELFIE";
            // A missing or non-numeric contest id falls back to 0 instead of stopping the share.
            try {
                param.contestId = Long.valueOf(event.getContest().getId());
            } catch (Throwable ex) {
                param.contestId = 0L;
            }

            param.noResizeSubPost = true;
            param.backToLauncher = true;

            Intents.openShareIn(activity, null, param);
        }

        /**
         * Adds the URL only when it is non-empty, so the list holds zero to two entries, with look
         * details before product details.
         */
        protected static void addSubImage(ShareInActivity.ShareInParam metaData, String imgUrl) {
            if (!TextUtils.isEmpty(imgUrl)) {
                metaData.subImageUriList.add(Uri.parse(imgUrl).toString());
            }
        }

        /**
         * Builds the deep link stored as extLookUrl. A purchased template gives a tryMKCollection
         * link. For example, product id P and look L give guid=P&LkGuid=L&MkVer=, then the
         * template version, &CoVer=4.0, and &DlUrl= with the URL encoded by Uri.encode. Any other
         * template gives an action_getShareLook link with the version, the guid and the encoded
         * download URL.
         */
        protected String buildLookUrl(Uri downloadUrl) {
            if (template.purchased) {
                String deeplink = "ymk://action/tryMKCollection?";
                if (!TextUtils.isEmpty(template.productId)) {
                    deeplink += "guid=" + template.productId + "&";
                }
                deeplink += "LkGuid=" + lookGuid + "&";
                deeplink += "MkVer=" + TemplateUtils.VERSION + "&";
                deeplink += "CoVer=4.0";
                if (downloadUrl != null) {
                    deeplink += "&DlUrl=" + Uri.encode(downloadUrl.toString());
                }
                return deeplink;
            } else {
                return "ymk://action_getShareLook/?version=" + TemplateUtils.VERSION
                        + "&guid=" + lookGuid
                        + "&downloadurl=" + Uri.encode(downloadUrl.toString());
            }
        }
    }

}
