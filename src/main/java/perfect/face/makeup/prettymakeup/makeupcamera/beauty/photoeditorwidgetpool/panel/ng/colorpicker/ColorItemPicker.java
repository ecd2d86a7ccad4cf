package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

/**
 * The row of the palette's colours in the colour picker (the picker view's color_picker_block):
 * one swatch per colour, one of them selected. With activation enabled, tapping the selected
 * swatch again reports it as activated.
 */
final class ColorItemPicker {
    /**
     * Selection value meaning no swatch is selected.
     */
    static final int NO_SELECTION = -1;

    interface OnSelectListener {
        void onSelect(int index, boolean isActivated);
    }

    static final class Builder {
        private final View pickerView;
        private OnSelectListener listener;
        private boolean activation;

        Builder(View pickerView) {
            this.pickerView = pickerView;
        }

        Builder setOnSelectListener(OnSelectListener listener) {
            this.listener = listener;
            return this;
        }

        Builder enableActivation() {
            this.activation = true;
            return this;
        }

        ColorItemPicker build() {
            final View block = pickerView.findViewById(R.id.color_picker_block);
            // Without a swatch container (layouts that have none) the picker keeps only its
            // selection.
            return new ColorItemPicker(block instanceof ViewGroup ? (ViewGroup) block : null, listener, activation);
        }
    }

    private final ViewGroup container;
    private final OnSelectListener listener;
    private final boolean activation;
    private int selection = NO_SELECTION;

    private ColorItemPicker(ViewGroup container, OnSelectListener listener, boolean activation) {
        this.container = container;
        this.listener = listener;
        this.activation = activation;
    }

    int getSelection() {
        return selection;
    }

    /**
     * Selects the swatch as a tap does: the listener hears it, activated when the swatch was
     * already selected and activation is enabled.
     */
    void select(int index) {
        // Negative indexes are ignored. Without a container any index from 0 up is accepted, since
        // there are no swatches to count.
        if (index < 0 || (container != null && index >= container.getChildCount())) {
            return;
        }
        // Read before markSelected overwrites the selection. A second tap on the same swatch is
        // activated; the first tap is not.
        final boolean activated = activation && index == selection;
        markSelected(index);
        if (listener != null) {
            listener.onSelect(index, activated);
        }
    }

    /** Shows the swatch as selected without telling the listener. */
    void markSelected(int index) {
        selection = index;
        // Without a container only the index is kept.
        if (container == null) {
            return;
        }
        for (int i = 0; i < container.getChildCount(); i++) {
            container.getChildAt(i).setSelected(i == index);
        }
    }

    /** One swatch per colour; the selection is kept while it still names a colour. */
    void setColors(List<YMKPrimitiveData.Color> colors) {
        if (container == null) {
            return;
        }
        container.removeAllViews();
        // Half the platform app icon size, e.g. an icon size of 96 px gives 48 px square swatches.
        final int size = container.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size) / 2;
        for (int i = 0; i < colors.size(); i++) {
            final int index = i;
            final View swatch = new View(container.getContext());
            swatch.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            // Each swatch captures its own index, and a tap goes through select, so the listener
            // hears it.
            swatch.setOnClickListener(v -> select(index));
            container.addView(swatch);
        }
        // A selection past the new list is dropped. One inside it stays, even if it now names a
        // different colour.
        if (selection >= colors.size()) {
            selection = NO_SELECTION;
        }
        updateStates(colors);
    }

    /** Repaints each swatch with its colour, at its intensity, and marks the selected one. */
    void updateStates(List<YMKPrimitiveData.Color> colors) {
        if (container == null) {
            return;
        }
        // Stops at the shorter of the swatches and the colours, so a longer list paints no extra
        // swatches.
        for (int i = 0; i < container.getChildCount() && i < colors.size(); i++) {
            final YMKPrimitiveData.Color c = colors.get(i);
            final View swatch = container.getChildAt(i);
            swatch.setBackgroundColor(Color.rgb(c.getRed(), c.getGreen(), c.getBlue()));
            // Intensity is clamped to 0..100 and mapped to alpha 0.3..1.0. For example, 50 gives
            // 0.65, and zero intensity still shows at 0.3.
            swatch.setAlpha(0.3f + 0.7f * Math.max(0, Math.min(100, c.getIntensity())) / 100f);
            swatch.setSelected(i == selection);
        }
    }
}
