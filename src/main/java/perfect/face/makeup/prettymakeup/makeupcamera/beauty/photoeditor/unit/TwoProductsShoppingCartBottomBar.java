/*
 * Shows a bottom bar with up to two products from the current SKU set, each drawn as a color ball
 * bitmap that opens its shop action when tapped. It is built through Builder, which always keeps a
 * non-null bitmap source, and show makes the bar visible and refreshes it. The refresh pairs the
 * first two bitmaps from the source with SKU metadata looked up for the first two palette IDs of
 * the set's first pattern. It keeps only products that have a shopping URI and hands the list to
 * the main thread. Two products fill both slots, one fills the first slot, and none or any error
 * hides the bar.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import java.net.URI;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.skuset.SkuSetSupportedPattern;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuActionListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuSetUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.ShopActionHandler;

@SuppressWarnings("squid:S1170")
public final class TwoProductsShoppingCartBottomBar {
    private final Activity activity;
    private final View bottomBar;
    private final SkuSetUnit productSource;
    private final BitmapDataSource dataSource;
    private final BeautyMode beautyMode;

    private View firstSubProductView;
    private View secondSubProductView;
    private ImageView firstColorBall;
    private ImageView secondColorBall;
    /**
     * Holds the running refresh subscription. It starts already disposed so the first refreshData
     * can dispose it without a null check.
     */
    private io.reactivex.disposables.Disposable disposable = io.reactivex.disposables.Disposables.disposed();

    @FunctionalInterface
    public interface BitmapDataSource {
        /**
         * Emits nothing, so the refresh ends with an empty list and the bar is hidden.
         */
        BitmapDataSource EMPTY = io.reactivex.Observable::empty;

        /**
         * Supplies the bitmaps shown as the products' color balls.
         * A list with fewer than 2 bitmaps, or an error, hides the bar.
         * @return Source that will emit the bitmaps or an error.
         */
        io.reactivex.Observable<List<Bitmap>> updateData();
    }

    private TwoProductsShoppingCartBottomBar(Builder builder) {
        activity = builder.activity;
        final View v = builder.view;
        bottomBar = v.findViewById(R.id.twoProductsShoppingCartBottomBar);
        productSource = builder.productSource;
        dataSource = builder.dataSource;
        beautyMode = builder.beautyMode;

        // Without the bar view the product views stay null, and show and hide check bottomBar and
        // do nothing.
        if (bottomBar == null) {
            return;
        }

        firstSubProductView = bottomBar.findViewById(R.id.firstSubProduct);
        secondSubProductView = bottomBar.findViewById(R.id.secondSubProduct);

        firstColorBall = bottomBar.findViewById(R.id.firstSubProductColorBall);
        secondColorBall = bottomBar.findViewById(R.id.secondSubProductColorBall);
    }

    public static final class Builder {
        private final Activity activity;
        private final View view;
        private final SkuSetUnit productSource;
        private final BeautyMode beautyMode;
        private BitmapDataSource dataSource = BitmapDataSource.EMPTY;

        public Builder(Activity activity, View view, SkuSetUnit skuSetUnit, BeautyMode beautyMode) {
            this.activity = activity;
            this.view = view;
            this.productSource = skuSetUnit;
            this.beautyMode = beautyMode;
        }

        public Builder setDataSource(BitmapDataSource dataSource) {
            // A null source falls back to EMPTY so refreshData can always call updateData.
            if (dataSource == null) {
                this.dataSource = BitmapDataSource.EMPTY;
            } else {
                this.dataSource = dataSource;
            }
            return this;
        }

        /** The source of the products' color balls; {@link #setDataSource(BitmapDataSource)}. */
        public Builder setColorsProvider(BitmapDataSource colorsProvider) {
            return setDataSource(colorsProvider);
        }

        public TwoProductsShoppingCartBottomBar build() {
            return new TwoProductsShoppingCartBottomBar(this);
        }
    }

    public void show() {
        if (bottomBar != null) {
            bottomBar.setVisibility(View.VISIBLE);
            refreshData();
        }
    }

    public void hide() {
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }
    }

    private static boolean isValidUri(URI uri) {
        return uri != null && !uri.toString().isEmpty();
    }

    private void refreshData() {
        // Cancels a refresh still in flight so its late result can't overwrite the new one.
        disposable.dispose();

        // Only the set's first pattern is used. If there is none, the bar is hidden and no query
        // starts.
        final SkuSetSupportedPattern pattern = productSource.getCurrentSkuSetData().getFirstPattern();
        if (pattern == null) {
            hide();
        } else {
            disposable = dataSource.updateData()
                    .concatMapIterable(bitmaps -> {
                        if (bitmaps.size() < 2) {
                            throw new IllegalArgumentException("The size of bitmaps is less than 2");
                        }
                        return bitmaps;
                    })
                    .take(2L)
                    .zipWith(fetchProducts(pattern), SkuBitmap::new)
                    .filter(material -> isValidUri(material.metadata.getShoppingUri()))
                    .toList()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(this::showProducts, this::showError);
        }
    }

    private void showProducts(List<SkuBitmap> materials) throws Exception {
        final SkuActionListener shopActionHandler = new ShopActionHandler();
        if (CollectionUtils.isEmpty(materials)) {
            hide();
        } else if (materials.size() == 1) {
            firstSubProductView.setVisibility(View.VISIBLE);
            secondSubProductView.setVisibility(View.GONE);

            firstColorBall.setImageBitmap(materials.get(0).bitmap);

            firstSubProductView.setOnClickListener(v -> onSingleProductClick(shopActionHandler, materials, v));
        } else {
            firstSubProductView.setVisibility(View.VISIBLE);
            secondSubProductView.setVisibility(View.VISIBLE);

            firstColorBall.setImageBitmap(materials.get(0).bitmap);
            secondColorBall.setImageBitmap(materials.get(1).bitmap);

            firstSubProductView.setOnClickListener(v -> onFirstSubProductClick(shopActionHandler, materials, v));
            secondSubProductView.setOnClickListener(v -> onSecondSubProductClick(shopActionHandler, materials, v));
        }
    }

    private void onSingleProductClick(SkuActionListener shopActionHandler, List<SkuBitmap> materials, View v) {
        shopActionHandler.onProductClick(activity, materials.get(0).metadata);
    }

    private void onFirstSubProductClick(SkuActionListener shopActionHandler, List<SkuBitmap> materials, View v) {
        shopActionHandler.onProductClick(activity, materials.get(0).metadata);
    }

    private void onSecondSubProductClick(SkuActionListener shopActionHandler, List<SkuBitmap> materials, View v) {
        shopActionHandler.onProductClick(activity, materials.get(1).metadata);
    }

    /**
     * Logs the failure and hides the bar. This is reached when there are too few bitmaps or
     * palette IDs, or on any source or lookup error.
     */
    private void showError(Throwable throwable) throws Exception {
        Log.e("TwoProductsShoppingCartBottomBar", "Something wrong when TwoProductsShoppingCartBottomBar update data.", throwable);
        hide();
    }

    private io.reactivex.Observable<SkuController.ColorSku> fetchProducts(SkuSetSupportedPattern pattern) {
        // Runs per subscription. It reads the palette GUIDs from the pattern, errors if there are
        // fewer than two, and looks up metadata for the first two in order.
        return io.reactivex.Single.just(pattern)
                .map(SkuSetUnit.SkuSetData::getPaletteGuids)
                .flattenAsObservable(paletteIDs -> {
                    if (paletteIDs.size() < 2) {
                        throw new IllegalArgumentException("The size of paletteIDs is less than 2");
                    }
                    return paletteIDs;
                })
                .take(2L)
                .map(this::loadSkuMetadata);
    }

    /**
     * Looks up the SKU metadata of a palette for the current feature type.
     */
    private SkuController.ColorSku loadSkuMetadata(String paletteId) throws Exception {
        // Queries by the beauty mode's feature type name and the palette ID. A lookup that throws
        // takes the error path, which hides the bar.
        SkuMetadata skuMetadata = SkuManager2
                .getInstance()
                .querySkuMetadata(beautyMode.getFeatureType().toString(), paletteId, SkuController.getQueryOption());
        return new SkuController.ColorSku(skuMetadata, paletteId);
    }

    private static final class SkuBitmap {
        Bitmap bitmap;
        SkuController.ColorSku metadata;
        SkuBitmap(Bitmap bitmap, SkuController.ColorSku metadata) {
            this.bitmap = bitmap;
            this.metadata = metadata;
        }
    }
}
