/*
 * The "none" entry of an eye shadow list: a fixed layout with no colors and no badge, so both
 * display methods do nothing.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import android.content.Context;
import android.view.LayoutInflater;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

/**
 * Implementation of none view for Eye Shadow View List
 */
public final class NoneEyeShadowView extends CheckableItemView {
    public NoneEyeShadowView(Context context) {
        super(context);
        // Inflating with this as the root attaches the layout as this view's child.
        LayoutInflater.from(context).inflate(R.layout.view_item_live_eye_shadow_none_btn, this);
    }

    @Override
    public void setNewIconVisible(boolean isNew) {
        // NOP
    }

    @Override
    public void setColors(List<YMKPrimitiveData.Color> colors) {
        // NOP
    }
}
