/*
 * Shows or hides a "new" badge on toolbar buttons, driven by one boolean preference per button.
 * Each enum constant names a view id and a preference key. The constructor indexes the constants
 * by view id and refreshes every badge. onButtonClicked maps a clicked view back to its constant,
 * hides that badge and stores false, so the badge stays hidden on later refreshes.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import android.util.SparseArray;
import android.view.View;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;

public class NewIconCtrl {
    /**
     * Keyed by view id; if two constants shared an id, SparseArray.put would keep only the later
     * one.
     */
    private final SparseArray<ButtonControl> buttonsById = new SparseArray();
    private final View rootView;

    private enum ButtonControl {
        NONE {
            @Override
            protected int getViewId() {
                return 0;
            }

            @Override
            protected String getPreferenceKey() {
                return "none";
            }
        };

        protected abstract String getPreferenceKey();

        protected abstract int getViewId();

        protected void updateNewIcon(View rootView) {
            // A key that was never written reads as true, so a badge shows until dismissNewIcon
            // stores false.
            boolean needDisplayNewIcon = PreferenceHelper.getBoolean(getPreferenceKey(), true);
            View buttonView = rootView.findViewById(getViewId());
            // Buttons absent from rootView are skipped instead of failing.
            if (buttonView != null) {
                // Invisible keeps the badge's layout
                // space.
                setNewIconVisibility(buttonView, needDisplayNewIcon ? View.VISIBLE : View.INVISIBLE);
            }
        }

        protected void setNewIconVisibility(View button, int visibility) {
            button.findViewById(R.id.bottomToolBarNewIcon).findViewById(R.id.bottomToolBarNewIcon).setVisibility(visibility);
        }

        protected void dismissNewIcon(View button) {
            setNewIconVisibility(button, View.INVISIBLE);
            // Storing false is what keeps the badge hidden through later refreshVisibility calls.
            PreferenceHelper.setBoolean(getPreferenceKey(), false);
        }
    }

    public NewIconCtrl(View rootView) {
        this.rootView = rootView;
        for (ButtonControl btn : ButtonControl.values()) {
            this.buttonsById.put(btn.getViewId(), btn);
        }
        refreshVisibility();
    }

    public void refreshVisibility() {
        for (ButtonControl btn : ButtonControl.values()) {
            btn.updateNewIcon(this.rootView);
        }
    }

    public void onButtonClicked(View button) {
        if (button != null) {
            // Null views and ids that match no constant are ignored.
            ButtonControl btn = this.buttonsById.get(button.getId());
            if (btn != null) {
                this.buttonsById.get(button.getId()).dismissNewIcon(button);
            }
        }
    }
}
