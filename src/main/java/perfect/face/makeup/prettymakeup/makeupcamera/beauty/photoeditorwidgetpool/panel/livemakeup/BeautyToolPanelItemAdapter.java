/*
 * Base adapter for color palette lists, with a leading "none" row at position 0 and one row per
 * palette after it. The constructor loads the palettes for the mode and lets addPanelData append
 * the camera's current palette. It then records each palette's id in panelIds and its first color
 * in colorItems, so the two lists share an index that is one less than the list position. A single
 * bitmap, image, is set by loadBitmap and shared by every color row; it is rescaled whenever a
 * row's layout width changes.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;

/*package*/ class BeautyToolPanelItemAdapter extends SelectionAdapter {
    /**
     * Width of the row the shared image was last scaled to, compared in onLayoutChange.
     */
    private int imageWidth;

    private boolean enabled = true;

    /*package*/ final List<YMKPrimitiveData.Color> colorItems = new ArrayList<>();

    /*package*/ final List<String> panelIds = new ArrayList<>();

    protected Bitmap image;

    final List<YMKPrimitiveData.Palette> panelData;

    @Override
    public Object getItem(int position) {
        return getColorItem(position);
    }

    /*package*/ BeautyToolPanelItemAdapter(Context context, BeautyMode beautyMode, int panelItemCount) {
        super(context);
        this.panelData = PanelDataCenter.getPalettes(beautyMode, panelItemCount);

        // addPanelData can be overridden and runs here, before a subclass's field initializers and
        // constructor body have run.
        this.addPanelData(this.panelData, beautyMode);
        for (YMKPrimitiveData.Palette data : this.panelData) {
            addPanelItem(data);
        }
    }

    /*package*/ BeautyToolPanelItemAdapter(Context context, BeautyMode beautyMode) {
        this(context, beautyMode, 1);
    }

    /**
     * Appends the camera's chosen palette unless its id is already in panelIds, PanelDataCenter
     * lacks it, or a listed palette has the same colors and count according to
     * SkuController.isSameColors.
     */
    protected void addPanelData(final List<YMKPrimitiveData.Palette> panelDataList, final BeautyMode beautyMode) {
        final String mainSkuId = MakeupCameraManager.getInstance().getPaletteId(beautyMode);
        if (this.panelIds.contains(mainSkuId)) {
            return;
        }

        if (!PanelDataCenter.hasPalette(mainSkuId)) {
            return;
        }

        YMKPrimitiveData.Palette mainPalette = PanelDataCenter.getPalette(mainSkuId);
        final List<YMKPrimitiveData.Color> colorsOfMainSku = PanelDataCenter.getColors(mainPalette);
        for (YMKPrimitiveData.Palette palette : panelDataList) {
            if (SkuController.isSameColors(PanelDataCenter.getColors(palette), palette.getColorCount(),
                    colorsOfMainSku, mainPalette.getColorCount())) {
                return;
            }
        }

        panelDataList.add(mainPalette);
    }


    /**
     * A palette with no colors gets Color(0), so colorItems stays aligned with panelIds.
     */
    private void addPanelItem(YMKPrimitiveData.Palette panelData) {
        final List<YMKPrimitiveData.Color> colors = PanelDataCenter.getColors(panelData);

        final YMKPrimitiveData.Color color = !colors.isEmpty() ? colors.get(0) : new YMKPrimitiveData.Color(0);

        this.panelIds.add(panelData.getId());
        this.colorItems.add(color);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LiveHairPaletteItemView itemView = null;
        if (convertView != null) {
            itemView = (LiveHairPaletteItemView) convertView;
        } else {
            itemView = new LiveHairPaletteItemView(context);
            // Position 0 gets only the "none" background; getItemViewType gives it its own type,
            // so its view is not recycled into a color row.
            if (position == 0) {
                itemView.findViewById(R.id.nullItemBackground).setBackgroundResource(R.drawable.texture_contact_none);
            } else {
                final LiveHairPaletteItemView finalItemView = itemView;
                // After layout, when the row has its real size, rescales the shared image if the
                // row's width differs from the last scaled width, then rebinds.
                itemView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                            int oldRight, int oldBottom) {

                        if (image == null) {
                            return;
                        }

                        if (imageWidth != v.getWidth()) {
                            image = Bitmap.createScaledBitmap(image, v.getWidth(), v.getHeight(), true);
                            imageWidth = v.getWidth();
                        }
                        bindImage(finalItemView, position);
                    }
                });
            }
        }

        if (position == 0) {
            return itemView;
        }

        YMKPrimitiveData.Color color = getColorItem(position);
        itemView.setColor(color);
        bindImage(itemView, position);

        return itemView;
    }

    protected void bindImage(LiveHairPaletteItemView itemView, int position) {
        if (image != null) {
            itemView.setImage(image);
        }
    }

    public void loadBitmap(String fileName) {
        if (fileName == null) {
            return;
        }

        InputStream is = null;
        try {
            if (fileName.indexOf("assets://") == 0) {
                is = new BufferedInputStream(context.getAssets().open(fileName.substring(9)));
                image = BitmapFactory.decodeStream(is);
            } else {
                image = BitmapFactory.decodeFile(fileName);
            }
            imageWidth = 0; // force update
        } catch (IOException e) {
            Log.e("BeautyToolPanelItemAdapter", e.toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (java.io.IOException e) {
                    Log.e("BeautyToolPanelItemAdapter", e.toString());
                }
            }
        }
    }


    @Override
    public boolean areAllItemsEnabled() {
        return enabled;
    }


    @SuppressWarnings("unused")
    /*package*/ String getPanelId(int position) {
        // Position 0 gives null for the "none" row; position p reads panelIds[p - 1].
        return (panelIds != null && position > 0) ? panelIds.get(position - 1) : null;
    }

    @Override
    public int getCount() {
        // One more than the palette count to make room for the "none" row, so 4 palettes give 5
        // rows.
        return colorItems != null ? colorItems.size() + 1 : 0;
    }

    @SuppressWarnings("unused")
    public YMKPrimitiveData.Color getColorItem(int position) {
        return (colorItems != null && position > 0) ? colorItems.get(position - 1) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Two view types stop the list from handing a "none" row view to a color row, or the other
        // way round, when it recycles views.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

}
