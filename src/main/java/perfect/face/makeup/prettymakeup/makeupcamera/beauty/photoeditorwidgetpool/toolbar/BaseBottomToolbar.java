package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.MakeupMode;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;

/**
 * Base of the editor's bottom toolbars: inflates the toolbar's layout, tells it of makeup mode
 * changes and gives it the top bar, the tip and busy sessions.
 */
public abstract class BaseBottomToolbar extends EditViewActivity.EditToolbarFragment {

    /**
     * The observer is kept in a field so that onDestroy removes the same instance that onCreate
     * added.
     */
    private final StatusManager.MakeupModeObserver makeupModeObserver = new StatusManager.MakeupModeObserver() {
        @Override
        public void onMakeupModeChange(MakeupMode makeupMode) {
            // Mode changes that arrive while the fragment is not attached are dropped.
            if (isAdded()) {
                onMakeupModeChanged(makeupMode);
            }
        }
    };

    private TipView tipView;

    /**
     * The layout of the toolbar.
     */
    protected abstract int getLayoutId();

    /**
     * The makeup mode (looks, mouth, eye ...) was changed.
     */
    protected void onMakeupModeChanged(MakeupMode mode) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The observer is added here and removed in onDestroy. A subclass overriding either method
        // must call super to keep the two paired.
        StatusManager.getCurrent().addMakeupModeObserver(makeupModeObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onDestroy() {
        StatusManager.getCurrent().removeMakeupModeObserver(makeupModeObserver);
        super.onDestroy();
    }

    /**
     * The editor's top bar; throws when the toolbar is no longer in an activity.
     */
    protected TopToolBar requireTopToolBar() {
        FragmentActivity activity = getActivity();
        if (activity == null || !isAdded()) {
            throw new IllegalStateException("Toolbar " + this + " not attached to an activity.");
        }
        return TopToolBar.of(activity);
    }

    /**
     * Shows the busy indicator until the session closes.
     */
    protected Session openBusySession() {
        EditViewActivity activity = getEditViewActivity();
        // Outside the editor activity this returns Session.NONE instead of null, so callers can
        // always close what they get.
        return activity != null ? activity.openSession() : Session.NONE;
    }

    /**
     * The tip bubble over the toolbar.
     */
    protected TipView getTipView() {
        // The lookup is redone while no bubble was found. A call made before the layout holds the
        // bubble is therefore retried on the next call.
        if (tipView == null || tipView.view == null) {
            FragmentActivity activity = getActivity();
            tipView = new TipView(activity != null ? activity.findViewById(R.id.tipBubble) : null);
        }
        return tipView;
    }

    /**
     * The tip bubble that points at a toolbar button; hidden once the user acted on it.
     */
    public static final class TipView {
        final View view;

        TipView(View view) {
            this.view = view;
        }

        public void hide() {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        public boolean isHidden() {
            // A missing bubble counts as hidden.
            return view == null || view.getVisibility() != View.VISIBLE;
        }
    }
}
