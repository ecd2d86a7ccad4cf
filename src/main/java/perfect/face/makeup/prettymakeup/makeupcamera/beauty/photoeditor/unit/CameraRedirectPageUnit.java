package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.pf.common.AppContext;

import java.util.concurrent.Executor;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event.EventUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.SaveMyLookCollageShareDialog;

/**
 * The page a camera photo goes to once taken: the collage share page (normal, brand campaign or
 * contest, as the intent asks), shown over the camera or the landscape share screen.
 */
public final class CameraRedirectPageUnit {
    /** The intent extra (boolean) telling that the camera's photo goes to the share page. */
    public static final String EXTRA_REDIRECT_PAGE = "CAMERA_REDIRECT_PAGE";

    private static final String SHARE_PAGE_TAG = "SaveMyLookCollageShareDialog";

    private CameraRedirectPageUnit() {
    }

    /** The share page to show: its mode. */
    public static final class Page {
        private final SaveMyLookCollageShareDialog.Mode mode;

        private Page(SaveMyLookCollageShareDialog.Mode mode) {
            this.mode = mode;
        }

        /** The page the intent asks for: the mode whose key is set in its extras, else the normal page. */
        public static Page fromIntent(Intent intent) {
            if (intent != null) {
                // The first mode, in declaration order, whose key is true wins; if the intent sets
                // several, the later ones are ignored.
                for (SaveMyLookCollageShareDialog.Mode mode : SaveMyLookCollageShareDialog.Mode.values()) {
                    if (intent.getBooleanExtra(mode.getKey(), false)) {
                        return new Page(mode);
                    }
                }
            }
            return new Page(SaveMyLookCollageShareDialog.Mode.NORMAL);
        }

        public SaveMyLookCollageShareDialog.Mode getMode() {
            return mode;
        }
    }

    /** Whether the share page is on screen over the activity. */
    public static boolean isSharePageShowing(Activity activity) {
        if (!(activity instanceof FragmentActivity)) {
            return false;
        }
        final Fragment page = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(SHARE_PAGE_TAG);
        // A fragment still found by tag while its removal is under way counts as closed.
        return page != null && page.isAdded() && !page.isRemoving();
    }

    /** Whether the activity's intent sends its photo to the share page, or the page is already up. */
    public static boolean isRedirectPending(Activity activity) {
        // A null activity or intent means no redirect; a share page already on screen counts even
        // without the extra.
        return activity != null && activity.getIntent() != null
                && (activity.getIntent().getBooleanExtra(EXTRA_REDIRECT_PAGE, false) || isSharePageShowing(activity));
    }

    /** Shows the share page over the activity; the listener is told when it closes. */
    public static void showPage(Page page, Activity activity, DialogInterface.OnDismissListener dismissListener) {
        EventUnit.showSaveMyLookDialog(activity, PanelDataCenter.LookType.NONE, page.getMode(), dismissListener);
    }

    /**
     * Shows the share page of a live camera photo once the kernel (its executor) has finished
     * applying the live effect to the photo. fromLiveCamera: the photo comes from the live camera
     * screen itself (else from a screen opened from it).
     */
    public static void applyLiveEffectAndShow(Page page, Activity activity, Executor kernel, boolean fromLiveCamera,
                                              DialogInterface.OnDismissListener dismissListener) {
        // The page waits behind the kernel's queued work, then moves to the main thread for the
        // UI; an activity finishing by then gets no page.
        kernel.execute(() -> AppContext.runOnMainThread(() -> {
            if (!activity.isFinishing()) {
                showPage(page, activity, dismissListener);
            }
        }));
    }
}
