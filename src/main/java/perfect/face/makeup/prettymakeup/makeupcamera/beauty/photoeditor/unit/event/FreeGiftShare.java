/*
 * Shares a look as a free-gift event post, reusing ContestShare's sign-in callback.
 * loginAndShareFreeGift requests an account token with a FreeGiftShareCallback. Its overrides load
 * the look template, upload the look effect when needed, and open the share-in screen. Unlike the
 * contest flow, loading stops early when the permission check fails, a contest event does not let
 * the post skip the upload, and the post carries an event id instead of a contest id and leaves
 * backToLauncher unset.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.ShareInActivity;
import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.util.concurrent.ListenableFuture;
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
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;

public class FreeGiftShare {
    /**
     * Unlike ContestShare.loginAndShare, no session is opened and no activity watcher is set up
     * before the token request.
     */
    public static void loginAndShareFreeGift(Activity activity, String lookGuid, PanelDataCenter.LookType lookType) {
        AccountManager.requestAccountToken(activity, new FreeGiftShareCallback(activity, lookGuid, lookType));
    }

    /**
     * Inherits the token handling, so onTokenReady reaches this class's loadTemplateAndPost. The
     * accountToken and template fields are the ones declared in the base class.
     */
    static class FreeGiftShareCallback extends ContestShare.ShareAccountCallback {

        private FreeGiftShareCallback(Activity activity, String lookGuid, PanelDataCenter.LookType lookType) {
            super(activity, lookGuid, lookType);
        }

        @Override
        protected void loadTemplateAndPost() {
            // Returns before opening a session or loading anything when the activity's permission
            // check does not pass, so no post is made.
            if (!PermissionChecker.of(activity).pass()) {
                return;
            }
            final Session session = ((BaseFragmentActivity) activity).openEmptySession();
            ListenableFuture<LookTemplateResult> future = LookTemplateLoader.loadTemplate(lookGuid, lookType, activity, KernelFacade.getCurrentDataEditCenter());

            CallbackBinder.bind(future, PermissionChecker.wrap(PermissionChecker.of(activity), new CallbackAdapter<LookTemplateResult>() {
                @Override
                public void onSuccess(LookTemplateResult result) {
                    applyTemplate(result);
                }

                void applyTemplate(LookTemplateResult result) {
                    template = result;
                    // Only the feature flag and the default look skip the upload here; a valid BC
                    // contest event does not, unlike the base class.
                    if (ContestShare.isFeatureEnabled() || ContestShare.isDefaultLook(lookGuid)) {
                        shareToContest(null);
                    } else {
                        uploadLookEffect();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e("FreeGiftUnit", "makeLookPost", t);
                }

                @Override
                public void onComplete() {
                    session.close();
                }
            }));
        }

        /**
         * Same upload as the base class. Missing upload parameters, an error, or a null result
         * mean no post. A result's originalUrl is passed on as the look URL, which turns the post
         * into a YMK_LOOK post.
         */
        @Override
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
         * Reads the same intent extras as the contest post, with the same fallbacks to the event
         * title and the template image, but fills an event id instead of a contest id.
         */
        @Override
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

            // A missing or non-numeric event id is logged, eventId is left at its default, and the
            // share still goes ahead.
            try {
                param.eventId = Integer.parseInt(event.getEventId());
            } catch (Exception ex) {
                Log.e("FreeGiftUnit", "eventID =" + event.getEventId() + " parse to int failed");
            }

            if (extLookUrl != null) {
                addSubImage(param, template.lookDetailsUrl);
                addSubImage(param, template.productDetailsUrl);
                param.extLookUrl = buildLookUrl(extLookUrl);
                param.postType = "YMK_LOOK";
            }

            param.categoryType = "SELFIE";

            // No contestId is set and backToLauncher is left at its default; these are the only
            // fields that differ from the contest post.
            param.noResizeSubPost = true;

            Intents.openShareIn(activity, null, param);
        }
    }


}
