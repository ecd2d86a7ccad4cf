package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.BeautifierTaskProvider;

/**
 * The editor's top bar (back, compare, save ...) as the panels and toolbars see it: it knows the
 * open panel and turns the editing tools on and off. One per activity.
 */
public class TopToolBar {

    /**
     * Keyed weakly, so a finished activity and its bar can be collected; the bar itself must hold
     * the activity only weakly, or the map's value would keep its own key alive.
     */
    private static final Map<FragmentActivity, TopToolBar> BARS = new WeakHashMap<>();

    private final WeakReference<FragmentActivity> activityRef;

    /** The mode of a panel editing the photo: the top bar's tools serve the panel. */
    public static final int MODE_PANEL = 0;

    /**
     * Tools start on; isBusy is always the inverse of this flag.
     */
    private boolean enabled = true;
    private int mode = MODE_PANEL;
    @Nullable
    private WeakReference<BeautifierTaskProvider> attachedPanel;

    /**
     * The top bar of the activity, made the first time it is asked for.
     */
    public static synchronized TopToolBar of(FragmentActivity activity) {
        // The method is synchronized because WeakHashMap is not thread-safe, so two callers cannot
        // make two bars for one activity.
        TopToolBar toolBar = BARS.get(activity);
        if (toolBar == null) {
            toolBar = new TopToolBar(activity);
            BARS.put(activity, toolBar);
        }
        return toolBar;
    }

    private TopToolBar(FragmentActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    private FragmentActivity getActivity() {
        return activityRef.get();
    }

    /**
     * The panel open in the editor's panel area, or null.
     */
    public BeautifierTaskProvider getCurrentPanel() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        // A provider fragment in the panel container wins over the attached panel, which is used
        // only when the container holds none.
        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.editViewPanelContainer);
        if (panel instanceof BeautifierTaskProvider) {
            return (BeautifierTaskProvider) panel;
        }
        return attachedPanel != null ? attachedPanel.get() : null;
    }

    /**
     * The panel now editing the photo; the top bar's tools act for it.
     */
    public void attach(BeautifierTaskProvider panel) {
        // Held weakly so the bar never keeps a closed panel alive.
        attachedPanel = new WeakReference<>(panel);
        setMode(MODE_PANEL);
    }

    /**
     * Sets what the top bar serves ({@link #MODE_PANEL} for the panel editing the photo) and
     * redraws the editor's buttons for it.
     */
    public void setMode(int mode) {
        this.mode = mode;
        EditViewActivity activity = getEditViewActivity();
        // If the activity is gone or not an EditViewActivity, only the field changes and no
        // buttons are redrawn.
        if (activity != null) {
            activity.refreshButtons();
        }
    }

    public int getMode() {
        return mode;
    }

    /**
     * The open panel's edits being applied to the photo; cancelled when no panel is open.
     */
    public ListenableFuture<BeautifierTaskInfo> getBeautifyFuture() {
        BeautifierTaskProvider panel = getCurrentPanel();
        // Callers get a cancelled future rather than null, so they can always attach callbacks.
        return panel != null ? panel.loadTaskInfo() : Futures.<BeautifierTaskInfo>immediateCancelledFuture();
    }

    /**
     * Turns the editing tools of the top bar on or off, e.g. while a panel loads an item.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        EditViewActivity activity = getEditViewActivity();
        if (activity != null) {
            activity.setEditingToolsEnabled(enabled);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Whether the top bar is turned off for work in progress.
     */
    public boolean isBusy() {
        return !enabled;
    }

    /**
     * Back to the normal state after another app or page was shown over the editor.
     */
    public void restore() {
        setEnabled(true);
        EditViewActivity activity = getEditViewActivity();
        if (activity != null) {
            activity.setInteractionEnabled(true);
            activity.restoreBottomBar();
        }
    }

    private EditViewActivity getEditViewActivity() {
        FragmentActivity activity = getActivity();
        return activity instanceof EditViewActivity ? (EditViewActivity) activity : null;
    }
}
