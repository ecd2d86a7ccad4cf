/*
 * Drives the face contour tool area. A ViewFlipper shows an SKU preview image and name in child 0,
 * and one- or two-color palettes in children 1 and 2. Two brand palette buttons mirror the same
 * colors. The constructor looks up every view from the panel at once, so the panel's layout must
 * already be inflated and attached to an activity. Callers switch the flipper through showSkuInfo
 * or showColorChoices, and swap the brand palette with the tool image through showBrandPalette.
 * Subclasses react to brand palette clicks through onPaletteClick. The panel is held weakly, and
 * startShimmer does nothing once the panel has been collected.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.facecontour;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.pf.common.check.Preconditions;
import com.pf.common.utility.FragmentUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ImageLoader2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.SkuTemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.ColorChooserPanel;

abstract class FaceContourViews {

    /**
     * Weak, so this helper does not keep the panel alive; only startShimmer reads it back.
     */
    private final WeakReference<EditingSessionPanel> panelRef;
    private final ImageLoader2 imageLoader;
    private final ViewFlipper viewFlipper;
    /**
     * Entry k is the palette for k + 1 colors and lives in flipper child k + 1.
     */
    private final List<ColorChooserPanel> colorPalettes;
    private final ImageView paletteImage;
    private final TextView paletteText;
    private final View brandNumberIndicator;
    private final TextView brandNumberText;

    private final ColorChooserPanel brandPalette;
    private final View brandPaletteWithSkuView;
    private final ColorChooserPanel brandPaletteWithSku;
    private final View toolViewImage;
    private final View shimmerView;

    FaceContourViews(FaceContourPanel panel) {
        panelRef = new WeakReference<>(panel);
        imageLoader = ImageLoader2.forActivity(Preconditions.checkNotNull(panel.getActivity()));
        viewFlipper = (ViewFlipper) panel.findViewById(R.id.customToolView);
        paletteImage = viewFlipper.findViewById(R.id.palette_image);
        paletteText = viewFlipper.findViewById(R.id.palette_text);
        brandNumberIndicator = viewFlipper.findViewById(R.id.brandNumberIndicator);
        brandNumberText = viewFlipper.findViewById(R.id.brandNumberIndicatorText);

        final Drawable drawable = panel.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);

        final ImmutableList.Builder<ColorChooserPanel> b = ImmutableList.builder();
        // With i = 0, child 1 gets one color id and text ratio 0.4. With i = 1, child 2 gets two
        // color ids and ALPHAS.get(1), which is also 0.4.
        for (int i = 0; i < 2; i++) {
            final View child = viewFlipper.getChildAt(i + 1);
            final ColorChooserPanel colorPalette = new ColorChooserPanel.Builder(child)
                    .setColorIds(ColorChooserPanel.COLOR_CHOOSER_IDS.subList(0, i + 1))
                    .setArrowIds(Collections.<Integer>emptyList())
                    .enableSelection()
                    .setTextRatio(ALPHAS.get(i))
                    .setInactiveDrawable(drawable)
                    .build();
            b.add(colorPalette);
        }
        colorPalettes = b.build();

        final View perfectBrandPaletteButton = panel.findViewById(R.id.perfectBrandPalette);

        // The brand palette always has two color slots, so it can show either a one- or a
        // two-color choice.
        brandPalette = new ColorChooserPanel.Builder(perfectBrandPaletteButton)
                .setColorIds(ColorChooserPanel.COLOR_CHOOSER_IDS.subList(0, 2))
                .setArrowIds(Collections.<Integer>emptyList())
                .enableSelection()
                .setTextRatio(ALPHAS.get(1))
                .setInactiveDrawable(drawable).build();
        perfectBrandPaletteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPaletteClick();
            }
        });

        brandPaletteWithSkuView = panel.findViewById(R.id.perfectBrandPaletteWithSku);
        brandPaletteWithSku = new ColorChooserPanel.Builder(brandPaletteWithSkuView)
                .setColorIds(ColorChooserPanel.COLOR_CHOOSER_IDS.subList(0, 2))
                .setArrowIds(Collections.<Integer>emptyList())
                .enableSelection()
                .setTextRatio(ALPHAS.get(1))
                .setInactiveDrawable(drawable).build();
        toolViewImage = panel.findViewById(R.id.toolViewImage);

        // The shimmer stays hidden until startShimmer makes it visible.
        shimmerView = perfectBrandPaletteButton.findViewById(R.id.shimmer_animation);
        shimmerView.setVisibility(View.INVISIBLE);
    }

    final void showSkuInfo(final SkuController skuController) {
        viewFlipper.setDisplayedChild(0);
        final SkuMetadata skuMetadata = skuController.getSelectedSku();

        final String skuGuid = skuMetadata.getGuid();
        String skuFeatureTypename;
        // For color SKUs, the type name comes from the SKU's template, or is empty when no
        // template exists. Other feature types use their own name. The result chooses which
        // preview is looked up.
        if (SkuController.ColorSku.featureType == skuController.getFeatureType()) {
            skuFeatureTypename = (SkuTemplateUtils.getTemplate(skuGuid) != null) ? Preconditions.checkNotNull(SkuTemplateUtils.getTemplate(skuGuid)).getTypeName() : "";
        } else {
            skuFeatureTypename = skuController.getFeatureType().getName();
        }

        // Fall back to another preview if the selected color has none
        String previewUrl = SkuManager2.getInstance().getPreviewUri(skuGuid, skuFeatureTypename, SkuController.isInWhiteList(skuGuid));
        if (TextUtils.isEmpty(previewUrl)) {
            previewUrl = SkuManager2.getInstance().getFallbackPreviewUri(skuGuid, skuFeatureTypename, SkuController.isInWhiteList(skuGuid));
        }

        ImageLoader2.show(paletteImage, previewUrl);
        paletteImage.setVisibility(View.VISIBLE);
        // The SKU name is shown, or the text view is hidden when the name is empty.
        setTextOrHide(paletteText, skuMetadata.getName());

        updateBrandNumber(skuController);
    }

    /**
     * Hidden with INVISIBLE rather than GONE, so the indicator keeps its space in the layout.
     */
    final void updateBrandNumber(SkuController skuController) {
        if (skuController.hasBrandNumber()) {
            brandNumberText.setVisibility(View.VISIBLE);
            brandNumberIndicator.setVisibility(View.VISIBLE);
            brandNumberText.setText(String.valueOf(skuController.getBrandNumber()));
        } else {
            brandNumberText.setVisibility(View.INVISIBLE);
            brandNumberIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * One or two colors show the matching palette. For example, two colors display flipper child 2
     * and fill colorPalettes.get(1). Zero colors, or more than two, fall back to child 0 with the
     * image and text hidden. In that case the brand palettes keep their previous colors.
     */
    final void showColorChoices(final List<? extends YMKPrimitiveData.Color> colors) {
        int size = colors.size();
        if (colors.isEmpty() || size > 2) {
            paletteImage.setVisibility(View.GONE);
            viewFlipper.setDisplayedChild(0);
            setTextOrHide(paletteText, "");
            return;
        }
        viewFlipper.setDisplayedChild(size);
        colorPalettes.get(size - 1).setColors(colors);
        brandPalette.setColors(colors);
        brandPaletteWithSku.setColors(colors);
    }

    /**
     * The text is set even when the view is hidden, so an empty string also clears any old text.
     */
    private static void setTextOrHide(TextView textView, CharSequence text) {
        textView.setVisibility(TextUtils.isEmpty(text) ? View.INVISIBLE : View.VISIBLE);
        textView.setText(text);
    }

    /**
     * The brand palette with SKU and the tool image are shown one at a time, never both.
     */
    final void showBrandPalette(boolean show) {
        brandPaletteWithSkuView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        toolViewImage.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Called when the brand palette button is clicked.
     */
    abstract void onPaletteClick();

    /**
     * The pulse animation is tied to the panel's fragment, so it needs the panel to still be
     * reachable.
     */
    final void startShimmer() {
        EditingSessionPanel panel = panelRef.get();
        if (panel == null) {
            return;
        }

        shimmerView.setVisibility(View.VISIBLE);
        new SkuPanel.PulseAnimator(shimmerView, FragmentUtils.from(panel)).pulse();
    }

    /**
     * Text ratios indexed by palette slot; the constructor reads only indices 0 and 1.
     */
    private static final List<Float> ALPHAS = ImmutableList.of(0.4f, 0.4f, 0.6f, 0.7f, 0.8f);

    private final String featureType = BeautyMode.FACE_CONTOUR.getFeatureType().toString();
}
