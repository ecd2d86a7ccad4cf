/*
 * Drives a ViewFlipper for the eye-shadow custom tool, whose first child shows a palette picture
 * with a label and whose children 1 to 5 each hold a read-only color chooser for that many colors.
 * The constructor builds the five choosers once, and all of them share one shine drawable. bindSku
 * switches back to the picture child and loads the selected SKU's palette image. setColors
 * switches to the chooser that matches the color count, or blanks the picture child when no
 * chooser fits.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyeshadow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.pf.common.utility.StringNormalizer;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ImageLoader2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.ColorChooserPanel;

final class CustomToolView {

    /**
     * Ratio for the chooser showing i+1 colors, read by index i in the constructor loop; its five
     * entries match the five choosers.
     */
    private static final List<Float> RATIOS = ImmutableList.of(0.4f, 0.4f, 0.6f, 0.7f, 0.8f);

    private final ImageLoader2 imageLoader;
    private final ViewFlipper flipper;
    private final ImageView paletteImage;
    private final TextView paletteText;
    private final String featureType = BeautyMode.EYE_SHADOW.getFeatureType().toString();
    private final List<ColorChooserPanel> items;

    CustomToolView(EyeShadowPanel panel) {
        imageLoader = ImageLoader2.createFor(StringNormalizer.from(panel.getActivity()));
        flipper = (ViewFlipper) panel.findView(R.id.customToolView);
        paletteImage = (ImageView) flipper.findViewById(R.id.palette_image);
        paletteText = (TextView) flipper.findViewById(R.id.palette_text);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 decodes the shine image at half width and half height, so a quarter
        // of the pixels are kept in memory.
        options.inSampleSize = 2;
        final Bitmap bitmap = BitmapFactory.decodeResource(panel.getResources(), R.drawable.colorbtn_eyeshadow_color_shine, options);
        final BitmapDrawable highlight = new BitmapDrawable(panel.getResources(), bitmap);

        // Child 0 shows the palette image; child n shows a chooser for n colors.
        final ImmutableList.Builder<ColorChooserPanel> builder = ImmutableList.builder();
        // Builds items so that items.get(n-1) drives flipper child n; for example i=2 wraps child
        // 3, uses the first three color view ids and ratio 0.6f. The flipper must have at least
        // six children.
        for ( int i = 0; i < 5; ++i ) {
            final View container = flipper.getChildAt(i + 1);
            final ColorChooserPanel chooserPanel = new ColorChooserPanel.Builder(container)
                    .setColorViewIds(ColorChooserPanel.COLOR_VIEW_IDS.subList(0, i+1))
                    .setPositions(Collections.<Float>emptyList())
                    .setReadOnly().setRatio(RATIOS.get(i))
                    .setShineDrawable(highlight)
                    .build();
            builder.add(chooserPanel);
        }
        items = builder.build();
    }

    public final void bindSku( SkuController sku ) {
        flipper.setDisplayedChild(0);
        final SkuMetadata metadata = sku.getSelectedSku();
        final String skuGuid = metadata.getGuid();
        // When the default color has no guid, the first color with a non-empty id is used instead,
        // or "" when there is none.
        String colorItemGuid = sku.getDefaultColor().getGuid();
        if ( TextUtils.isEmpty( colorItemGuid ) ) {
            colorItemGuid = firstNonEmptyName(sku);
        }
        // A local palette image path is preferred; the URL is asked for only when the path comes
        // back empty, and both calls get the same whitelist flag.
        String result = SkuManager.getInstance().getPaletteImagePath( skuGuid, colorItemGuid, SkuController.isInWhiteList( skuGuid ) );
        if ( TextUtils.isEmpty( result ) ) {
            result = SkuManager.getInstance().getPaletteImageUrl( skuGuid, colorItemGuid, SkuController.isInWhiteList( skuGuid ) );
        }
        imageLoader.loadUrlInto(result, paletteImage);
        final String label = metadata.getName();
        setLabel(paletteText, label);
    }

    private String firstNonEmptyName( SkuController sku ) {
        for (SkuController.ColorSku item : sku.getColors()) {
            if ( !TextUtils.isEmpty( item.getId() ) ) {
                return item.getId();
            }
        }
        return "";
    }

    public final void setColors( List<YMKPrimitiveData.Color> colors ) {
        final int count = colors.size();
        // Zero colors or more than five has no matching chooser, so the picture child is shown
        // with its image cleared and its label hidden.
        if ( colors.isEmpty() || count > 5 ) {
            flipper.setDisplayedChild(0);
            paletteImage.setImageDrawable(null);
            setLabel(paletteText, "");
        } else {
            // For example, 3 colors show flipper child 3 and fill items.get(2).
            flipper.setDisplayedChild(count);
            final ColorChooserPanel panel = items.get(count - 1);
            panel.setColors(colors);
        }
    }

    /**
     * INVISIBLE keeps the label's layout space, so the palette picture does not shift when the
     * text is empty.
     */
    private static void setLabel(final TextView label, final CharSequence text) {
        label.setVisibility(TextUtils.isEmpty(text) ? View.INVISIBLE : View.VISIBLE);
        label.setText(text);
    }
}
