/*
 * Shows up to five palette colors in one checkable item through a ColorChooserPanel, with a
 * toggleable "new" badge and a close icon that stays hidden.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.ColorChooserPanel;

/**
 * Palette View which can contain 5 colors
 */
public final class MultiColorPaletteView extends CheckableItemView {
    /**
     * Loaded once, when the class is first used, and shared as the inactive drawable by every
     * instance.
     */
    private static final Drawable shineDrawable = Globals.getInstance().getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
    private final ColorChooserPanel colorPalette;

    private final View newIcon;

    public MultiColorPaletteView(Context context) {
        super(context);

        inflate(context, R.layout.item_palette_color_camera_multi_color, this);
        // Takes the first five color slot ids and no arrows, so at most five colors appear.
        colorPalette = new ColorChooserPanel.Builder(this)
                .setColorIds(ColorChooserPanel.COLOR_CHOOSER_IDS.subList(0, 5))
                .setArrowIds(Collections.emptyList())
                .enableSelection()
                .setInactiveDrawable(shineDrawable)
                .build();

        newIcon = findViewById(R.id.panel_beautify_template_new_icon);
        // INVISIBLE keeps the icon's space in the layout, unlike GONE.
        findViewById(R.id.panel_beautify_template_close_icon).setVisibility(View.INVISIBLE);
    }

    @Override
    public void setColors(List<YMKPrimitiveData.Color> colors) {
        colorPalette.setColors(colors);
    }

    @Override
    public void setNewIconVisible(boolean isNew) {
        // The badge is hidden rather than removed, so toggling it does not shift the layout.
        int isNewVisible = isNew ? View.VISIBLE : View.INVISIBLE;
        newIcon.setVisibility(isNewVisible);
    }
}
