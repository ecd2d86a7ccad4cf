package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.makeupmenu;

import android.view.View;

import com.pf.ymk.model.MakeupMode;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;

/**
 * A top-level button of the makeup menu: either the button of a makeup mode (looks), shown as
 * current while that mode is on, or a promotion button that never is.
 */
public class ButtonItem extends ActionItem {

    private final MakeupMode makeupMode;
    private final boolean promotion;

    /**
     * Constructor for a makeup mode's button; such a button is never a promotion.
     */
    public ButtonItem(int iconRes, int textRes, View.OnClickListener clickListener, MakeupMode makeupMode) {
        super(iconRes, textRes, clickListener);
        this.makeupMode = makeupMode;
        this.promotion = false;
    }

    public ButtonItem(int iconRes, int textRes, View.OnClickListener clickListener, boolean promotion) {
        super(iconRes, textRes, clickListener);
        // UNDEFINED keeps isCurrent false for this button whatever mode is on.
        this.makeupMode = MakeupMode.UNDEFINED;
        this.promotion = promotion;
    }

    public MakeupMode getMakeupMode() {
        return makeupMode;
    }

    public boolean isPromotion() {
        return promotion;
    }

    @Override
    protected boolean isCurrent() {
        // The UNDEFINED check keeps a button without a mode from showing as current while the
        // status mode is UNDEFINED too.
        return !promotion && makeupMode != MakeupMode.UNDEFINED
                && StatusManager.getCurrent().getMakeupMode() == makeupMode;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.unit_makeup_menu_button_item;
    }
}
