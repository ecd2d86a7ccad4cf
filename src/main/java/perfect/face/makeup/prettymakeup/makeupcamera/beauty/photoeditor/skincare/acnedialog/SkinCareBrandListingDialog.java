/*
 * Dialog with a vertical brand list that snaps to a selection line at initialTranslation, and a
 * horizontal product strip beneath it. When scrolling settles, the brand nearest the line becomes
 * selected, and its products are filtered by the current score type; if none match, the score
 * falls back to ALL and the list and border colour are refreshed. Tapping a brand selects it and
 * scrolls it onto the line, while a tap on the full page passes the selection to the activity and
 * closes the dialog. Two counter maps record brands that newly came into view and every change of
 * selected brand, and callers read them back through the getters.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.acnedialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ClickThrottle;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.SkinCareDailyActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.BrandCounter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.Product;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.ProductMenuAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.SkinCareBrand;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.SkinCareBrandCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.SkinCareDaily;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.SkinDiaryBrandListingAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.VisibleItemTracker;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import ui.dialogs.BaseDialog;

public final class SkinCareBrandListingDialog extends BaseDialog {
    /**
     * Holds a copy of the constructor's collection; its order defines the brand rows, and the
     * selected brand's adapter position is its index here plus one.
     */
    private final List<SkinCareBrand> brands = new ArrayList<>();
    /**
     * Incremented once for each brand row that the visible-item tracker reports as newly visible.
     */
    private final Map<String, BrandCounter> brandProducts;
    /**
     * Incremented each time the selection moves to a brand other than the one already selected.
     */
    private final Map<String, BrandCounter> currentProducts;
    /**
     * scoreChanged is true only when the dialog had to switch the score to ALL because the
     * selected brand had no products for the previous score.
     */
    public interface OnBrandSelectedListener {
        void onBrandSelected(SkinCareBrand brand, boolean scoreChanged);
    }

    private final OnBrandSelectedListener callback;
    private RecyclerView brandsRecyclerView;
    private RecyclerView productsRecyclerView;
    private View selectedBrandBorder;
    private SkinCareBrand selectedBrand;
    private SkinCareDaily.Score score;
    private final SkinCareBrandCenter brandCenter;

    private final FinalViewSnapHelper snapHelper = new FinalViewSnapHelper();
    private SkinDiaryBrandListingAdapter brandListingAdapter;
    private VisibleItemTracker visibleItemTracker;
    private final int initialTranslation;
    private int initialTopPadding;
    private final int listHeight;
    private final int dividerHeight;
    private int listTopPadding;
    private int bottomPadding;
    /**
     * Adapter position of the highlighted row, starting at -1 so that the first real position is
     * never skipped as a repeat.
     */
    private int selectedPosition = -1;
    /**
     * True only while the user drags the list; programmatic snaps are skipped during that time.
     */
    private boolean isScrolling;

    private final ClickThrottle clickThrottle = new ClickThrottle();
    /**
     * ClickThrottle wraps the handler, and the cast requires the host activity to be a
     * SkinCareDailyActivity. The tracker is reset before dismissing.
     */
    private final View.OnClickListener dismissListener = clickThrottle.wrap(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SkinCareDailyActivity skinCareDailyActivity = (SkinCareDailyActivity) getActivity();
                    skinCareDailyActivity.selectBrand(selectedBrand);
                    visibleItemTracker.reset();
                    dismiss();
                }
            }
    );
    private final SkinCareDaily.SkinRecord skinRecord;

    public SkinCareBrandListingDialog(
            Activity activity,
            Collection<SkinCareBrand> brands,
            SkinCareBrand selectedBrand,
            SkinCareBrandCenter brandCenter,
            SkinCareDaily.Score score,
            SkinCareDaily.SkinRecord skinRecord,
            int initialTranslation,
            Map<String, BrandCounter> brandProducts,
            Map<String, BrandCounter> currentProducts,
            OnBrandSelectedListener callback) {

        super(activity, R.layout.dialog_skin_care_brand_product_listing);
        // Rounded product of t70dp and 4.7 plus five t10dp; for example, with t70dp = 210 px and
        // t10dp = 30 px this gives 987 + 150 = 1137 px.
        this.listHeight = (int) (Math.round(ResourceUtils.getDimensionPixelSize(R.dimen.t70dp) * 4.7d) + ResourceUtils.getDimensionPixelSize(R.dimen.t10dp) * 5);
        this.dividerHeight = ResourceUtils.getDimensionPixelSize(R.dimen.t1dp);
        this.brands.addAll(brands);
        setSelectedBrand(selectedBrand);
        this.initialTranslation = initialTranslation;

        this.brandCenter = brandCenter;
        this.skinRecord = skinRecord;

        this.score = score;
        this.callback = callback;
        this.brandProducts = brandProducts;
        this.currentProducts = currentProducts;
    }

    private void setSelectedBrand(SkinCareBrand selectedBrand) {
        this.selectedBrand = selectedBrand;
    }

    private void syncBrandProducts() {
        if (visibleItemTracker == null) {
            return;
        }
        // Only rows of type BRAND are counted, so other rows that come into view leave the map
        // unchanged.
        for (Integer position : visibleItemTracker.collectNewlyVisible()) {
            SkinDiaryBrandListingAdapter.BrandItem item = brandListingAdapter.getItem(position.intValue());
            if (item.getViewType() == SkinDiaryBrandListingAdapter.ViewType.BRAND) {
                BrandCounter.increment(this.brandProducts, item.getBrand());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        brandsRecyclerView = (RecyclerView) findViewById(R.id.brandsRecyclerView);
        // The tracker must exist before any scroll becomes idle, because syncBrandProducts returns
        // early while it is null.
        visibleItemTracker = new VisibleItemTracker(brandsRecyclerView);
        productsRecyclerView = (RecyclerView) findViewById(R.id.productsRecyclerView);
        selectedBrandBorder = findViewById(R.id.skinCareSelectedBrandBorder);

        // Must run before the adapter is built, since it computes the initialTopPadding that is
        // passed to ScreenMetrics.
        setupLayout();

        brandListingAdapter = new SkinDiaryBrandListingAdapter(
                getActivity(),
                brands,
                new SkinDiaryBrandListingAdapter.ScreenMetrics(
                        initialTranslation,
                        initialTopPadding,
                        bottomPadding
                ),
                score);
        brandsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        brandsRecyclerView.setAdapter(brandListingAdapter);
        setupBrandClickListener(brandListingAdapter);

        setupScrollListener();
        // Needs brandListingAdapter, which is set just above. If selectedBrand is not in brands,
        // indexOf gives -1 and position 0 is selected.
        changeItemPosition(brands.indexOf(selectedBrand) + 1);

        List<Product> products = filterProductsForBrand(selectedBrand);
        showProducts(products);

        findViewById(R.id.fullPage).setOnClickListener(dismissListener);

    }

    private void setupLayout() {
        // Space left above the list when the selection line sits lower than one list height; for
        // example, a translation of 900 and a list height of 700 give 200, while a translation of
        // 500 gives 0.
        initialTopPadding = initialTranslation > listHeight ? (initialTranslation - listHeight) : 0;
        findViewById(R.id.skinCareProductDivider).setTranslationY(this.initialTranslation);
        productsRecyclerView.setTranslationY(this.initialTranslation);

        // Lifted by one divider height so that the border lines up with the snap offset, which
        // subtracts the same amount.
        selectedBrandBorder.setTranslationY(this.initialTranslation - dividerHeight);
        updateBorderColor();

        // listen for layout updates and set the brand list view top/bottom padding
        getContentView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom > 0) {
                    // Removed on the first layout with a positive bottom, so the paddings are
                    // computed only once.
                    getContentView().removeOnLayoutChangeListener(this);
                    // The adapter's bottom padding row lets the last brand scroll up to the
                    // selection line; this padding only adds to it and never goes below zero. For
                    // example, a height of 1600, a translation of 900 and a list height of 700
                    // give a list top padding of 1400 and a bottom padding of 0.
                    listTopPadding = listHeight + ((bottom - top) - initialTranslation);
                    bottomPadding = Math.max(0, (bottom - top) - initialTopPadding - listTopPadding);
                    brandsRecyclerView.setPadding(0, initialTopPadding, 0, bottomPadding);
                    brandsRecyclerView.requestLayout();
                }
            }
        });
    }

    private void setupScrollListener() {
        snapHelper.attachToRecyclerView(brandsRecyclerView);
        // Snap line at the border's top plus half of t72dp; for example, 900 - 3 + 216 / 2 = 1005.
        snapHelper.setOffset(initialTranslation - dividerHeight + (ResourceUtils.getDimensionPixelSize(R.dimen.t72dp) / 2));

        brandsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, final int newState) {
                // Selection and visibility counting run only once the list settles, not on every
                // frame of a fling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    notifyBrandSelected();

                    syncBrandProducts();
                }

                // Set after the idle handling, so that handling still sees the previous state.
                isScrolling = newState == RecyclerView.SCROLL_STATE_DRAGGING;
            }

            private void notifyBrandSelected() {
                RecyclerView.ViewHolder holder = findCenterHolder();
                if (holder == null) {
                    return;
                }
                final int selectedPosition = holder.getAdapterPosition();
                changeItemPosition(selectedPosition);

                boolean scoreChanged = false;
                List<Product> products = filterProductsForBrand(selectedBrand);
                // If the brand has no products for the current score, the score becomes ALL and
                // the products are fetched again. The brand list and border colour are then
                // refreshed, and the change is reported to the callback.
                if (CollectionUtils.isEmpty(products)) {
                    scoreChanged = true;
                    score = SkinCareDaily.Score.ALL;
                    products = filterProductsForBrand(selectedBrand);
                    brandListingAdapter.setBrands(brands, score);
                    updateBorderColor();
                }

                showProducts(products);
                callback.onBrandSelected(selectedBrand, scoreChanged);
            }

            RecyclerView.ViewHolder findCenterHolder() {
                View centerView = snapHelper.findSnapView(brandsRecyclerView.getLayoutManager());
                return centerView != null ? brandsRecyclerView.getChildViewHolder(centerView) : null;
            }
        });
    }

    private List<Product> filterProductsForBrand(SkinCareBrand selectedBrand) {
        List<Product> products = Collections.emptyList();
        // score must be non-null, because a switch on a null enum throws. The result stays the
        // empty list only if score matches none of the cases.
        switch(score) {
            case SPOT:
                products = brandCenter.getProductsByScore(selectedBrand.getBrandId(), Product.Type.SPOT, skinRecord.skinAge, skinRecord.spot);
                break;
            case WRINKLE:
                products = brandCenter.getProductsByScore(selectedBrand.getBrandId(), Product.Type.WRINKLE, skinRecord.skinAge, skinRecord.wrinkle);
                break;
            case TEXTURE:
                products = brandCenter.getProductsByScore(selectedBrand.getBrandId(), Product.Type.TEXTURE, skinRecord.skinAge, skinRecord.texture);
                break;
            case DARK_CIRCLE:
                products = brandCenter.getProductsByScore(selectedBrand.getBrandId(), Product.Type.DARK_CIRCLE, skinRecord.skinAge, skinRecord.darkCircle);
                break;
            case ALL:
                products = brandCenter.getRecommendedProducts(selectedBrand.getBrandId(), skinRecord.skinAge, skinRecord.spot, skinRecord.wrinkle, skinRecord.texture, skinRecord.darkCircle);
                break;
        }
        return products;
    }

    private void showProducts(List<Product> products) {
        // A new adapter and layout manager are built on every call, which replaces the previous
        // product list entirely.
        ProductMenuAdapter brandListingAdapter = new ProductMenuAdapter(getActivity(), products, false, score, null, null);
        productsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        productsRecyclerView.setAdapter(brandListingAdapter);
    }

    private void setupBrandClickListener(SkinDiaryBrandListingAdapter adapter) {
        adapter.setTriggerListener(SkinDiaryBrandListingAdapter.ViewType.BRAND.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder holder) {
                // A tapped brand row goes through the same path as a settled scroll, which also
                // scrolls the row onto the selection line.
                changeItemPosition(holder.getAdapterPosition());
                return true;
            }
        });
    }

    private void changeItemPosition(final int clickedPosition) {
        Log.debug("SkinCareBrandListingDialog", "changeItemPosition, pos: " + clickedPosition);
        // Negative positions and re-selecting the current row are ignored, so repeated idle events
        // cause no extra counting or scrolling.
        if (clickedPosition < 0 || clickedPosition == selectedPosition) {
            return;
        }
        selectedPosition = clickedPosition;
        brandListingAdapter.setSelectedPosition(clickedPosition);
        SkinCareBrand brand = brandListingAdapter.getSelectedItem().getBrand();
        // The brands are compared by reference, so the counter grows only when a different brand
        // object is selected.
        if (selectedBrand != brand) {
            BrandCounter.increment(currentProducts, brand);
        }
        setSelectedBrand(brand);
        scrollToBrand(clickedPosition);
    }

    private void scrollToBrand(int position) {
        if (isScrolling) {
            return;
        }
        // Any running fling is stopped first, so it cannot move the list after the snap's jump.
        brandsRecyclerView.stopScroll();
        snapHelper.snapToPosition(position);
    }

    private void updateBorderColor() {
        switch(score) {
            case SPOT:
                selectedBrandBorder.setBackgroundResource(R.drawable.skin_care_selected_brand_red_border);
                break;
            case WRINKLE:
                selectedBrandBorder.setBackgroundResource(R.drawable.skin_care_selected_brand_green_border);
                break;
            case TEXTURE:
                selectedBrandBorder.setBackgroundResource(R.drawable.skin_care_selected_brand_purple_border);
                break;
            case DARK_CIRCLE:
                selectedBrandBorder.setBackgroundResource(R.drawable.skin_care_selected_brand_yellow_border);
                break;
            case ALL:
                selectedBrandBorder.setBackgroundResource(R.drawable.skin_care_selected_brand_light_green_border);
                break;
        }
    }

    public Map<String, BrandCounter> getBrandProducts() {
        return brandProducts;
    }

    public Map<String, BrandCounter> getCurrentProducts() {
        return currentProducts;
    }
}
