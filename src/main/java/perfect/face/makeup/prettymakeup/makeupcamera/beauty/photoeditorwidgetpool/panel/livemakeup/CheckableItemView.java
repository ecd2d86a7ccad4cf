/*
 * Base for checkable list items that store the checked state as the view's activated state, so
 * activated-state drawables show the check. Subclasses provide the new-icon and color display.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import android.content.Context;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

/**
 * Common view to show that item can be checked, normally it is used in panel list.
 */
@Deprecated
public abstract class CheckableItemView extends FrameLayout implements Checkable {
    public CheckableItemView(Context context) {
        super(context);
    }

    @Override
    public void setChecked(boolean checked) {
        // Checked and activated are one flag, and setActivated also refreshes the view's drawable
        // state.
        setActivated(checked);
    }

    @Override
    public boolean isChecked() {
        return isActivated();
    }

    @Override
    public void toggle() {
        setActivated(!isActivated());
    }

    public abstract void setNewIconVisible(boolean isNew);

    public abstract void setColors(List<YMKPrimitiveData.Color> colors);
}
