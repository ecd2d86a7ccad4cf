package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker;

import android.view.View;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Objects;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;

/**
 * Connects the adjuster to the colors held by a DataEditCenter: while a center is bound, the
 * multi-color blender is shown in place of the adjuster pages, and the listener is told to
 * refresh from the bound data.
 */
final class ColorDataBinder {
    interface ColorDataListener {
        /**
         * A no-op listener held until one is set, so the field is never null.
         */
        ColorDataListener EMPTY = new ColorDataListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onColorDataChanged(YMKPrimitiveData.ColorValue colorData) {
            }
        };

        void onRefresh();

        void onColorDataChanged(YMKPrimitiveData.ColorValue colorData);
    }

    private final View blenderView;
    private DataEditCenter dataEditCenter;
    private ColorDataListener listener = ColorDataListener.EMPTY;

    ColorDataBinder(View rootView) {
        // Null when the layout has no blender; the binder then only holds the center.
        this.blenderView = rootView.findViewById(R.id.color_picker_multi_color_blender);
    }

    DataEditCenter getDataEditCenter() {
        return dataEditCenter;
    }

    void setDataEditCenter(DataEditCenter dataEditCenter) {
        // The blender is shown exactly while a center is bound. Binding a center does not call the
        // listener.
        this.dataEditCenter = dataEditCenter;
        if (blenderView != null) {
            blenderView.setVisibility(dataEditCenter != null ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A listener set while a center is bound is refreshed at once.
     */
    void setColorDataListener(ColorDataListener listener) {
        // Null is refused with a NullPointerException; to stop listening, set
        // ColorDataListener.EMPTY.
        this.listener = Objects.requireNonNull(listener);
        if (dataEditCenter != null) {
            this.listener.onRefresh();
        }
    }
}
