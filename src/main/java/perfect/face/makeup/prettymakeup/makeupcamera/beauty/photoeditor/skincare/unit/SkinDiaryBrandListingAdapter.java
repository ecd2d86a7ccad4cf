/*
 * Recycler adapter that shows brand icons between a blank spacer row at the top and one at the
 * bottom. The constructor computes the spacer heights into static fields, and the ViewType
 * factories read those fields when they create spacer views, so the adapter built last sets the
 * heights for every instance. buildItems, which setBrands reruns, lays out the rows as top spacer,
 * one row per brand, then bottom spacer. When bound, a brand row loads its icon with Glide, shows
 * the indicator only when selected, and picks a border drawable from the item's score.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pf.common.utility.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.ListAdapter;

/**
 * Adapter for rendering brand listing
 */

public final class SkinDiaryBrandListingAdapter extends ListAdapter<SkinDiaryBrandListingAdapter.BrandItem, SkinDiaryBrandListingAdapter.BaseViewHolder> {
    /**
     * Static, so every adapter instance shares these heights; they are read each time a spacer
     * view is created.
     */
    private static int paddingTop;
    private static int paddingBottom;

    @Override
    public final void onBindViewHolder(SkinDiaryBrandListingAdapter.BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // Spacer rows use the empty bind of BaseViewHolder, so their null score is never read.
        holder.bind(
                SkinDiaryBrandListingAdapter.this.getActivity(),
                getItem(position),
                getSelectedPosition() == position);
    }

    /**
     * The paddings must be set before buildItems, because the spacer views read them once they are
     * created.
     */
    public SkinDiaryBrandListingAdapter(Activity activity, Iterable<SkinCareBrand> brands, ScreenMetrics metrics, SkinCareDaily.Score score) {
        super(activity, Arrays.asList(ViewType.values()));
        // For example, a status bar of 72 px with a toolbar of 56 px gives a top spacer of 16 px.
        paddingTop = metrics.statusBarHeight - metrics.toolbarHeight;
        int windowHeight = Globals.getContext().getResources().getDisplayMetrics().heightPixels;
        float bottomBarHeight = ResourceUtils.getDimension(R.dimen.t70dp);
        // The rest of the window below the status bar, the 70dp bar and the bottom bar. For
        // example, 1920 - 72 - 210 - 144 gives a bottom spacer of 1494 px.
        paddingBottom = Math.round(
                windowHeight - metrics.statusBarHeight - bottomBarHeight - metrics.bottomBarHeight);

        buildItems(brands, score);
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal matches the type's index in the ViewType.values() list passed to super.
        return getItem(position).viewType.ordinal();
    }

    /**
     * With the spacer row at position 0, brand i sits at adapter position i + 1. Both spacer items
     * are shared static instances.
     */
    private void buildItems(Iterable<SkinCareBrand> brands, SkinCareDaily.Score score) {
        List<BrandItem> items = new ArrayList<>();

        items.add(SkinDiaryBrandListingAdapter.BrandItem.topPaddingItem);

        for (SkinCareBrand brand : brands) {
            items.add(new SkinDiaryBrandListingAdapter.BrandItem(SkinDiaryBrandListingAdapter.ViewType.BRAND, brand, score));
        }

        items.add(SkinDiaryBrandListingAdapter.BrandItem.bottomPaddingItem);

        // Replaces the whole item list, so the brands from the previous call are dropped.
        replaceItems(items);
    }

    public void setBrands(Iterable<SkinCareBrand> brands, SkinCareDaily.Score score) {
        buildItems(brands, score);
    }


    /**
     * Type of the items
     */
    @SuppressWarnings("WeakerAccess")
    public enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<SkinDiaryBrandListingAdapter.BaseViewHolder> {
        PADDING_TOP {
            @Override
            public SkinDiaryBrandListingAdapter.BaseViewHolder createViewHolder(
                    LayoutInflater inflater, ViewGroup parent) {
                return new SkinDiaryBrandListingAdapter.PaddingViewHolder(createTopPaddingView(parent));
            }

            // The plain View has no content; its height comes from paddingTop.
            private View createTopPaddingView(ViewGroup parent) {
                View view = new View(parent.getContext());
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        SkinDiaryBrandListingAdapter.paddingTop
                );
                view.setLayoutParams(lp);
                return view;
            }
        },
        BRAND {
            @Override
            public SkinDiaryBrandListingAdapter.BaseViewHolder createViewHolder(
                    LayoutInflater inflater, ViewGroup parent) {
                return new SkinDiaryBrandListingAdapter.BrandViewHolder(createBrandView(parent, inflater));
            }

            // The inflater parameter is not used. attachToRoot is false because the RecyclerView
            // attaches the row view itself.
            private View createBrandView(ViewGroup parent, LayoutInflater inflater) {
                return LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_skin_care_brand_image, parent, false);
            }
        },
        PADDING_BOTTOM {
            @Override
            public SkinDiaryBrandListingAdapter.BaseViewHolder createViewHolder(
                    LayoutInflater inflater, ViewGroup parent) {
                return new SkinDiaryBrandListingAdapter.PaddingViewHolder(createTopPaddingView(parent));
            }

            // Despite its name, this method sets the spacer height to paddingBottom.
            private View createTopPaddingView(ViewGroup parent) {
                View view = new View(parent.getContext());
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        SkinDiaryBrandListingAdapter.paddingBottom);
                view.setLayoutParams(lp);
                return view;
            }
        }
    }

    /**
     * Item of the brand listing
     */
    public static class BrandItem implements ListAdapter.ListItem {
        /**
         * Spacer items carry NULL_BRAND and a null score; neither is read, because spacer holders
         * do not override bind.
         */
        private static final SkinDiaryBrandListingAdapter.BrandItem topPaddingItem =
                new SkinDiaryBrandListingAdapter.BrandItem(SkinDiaryBrandListingAdapter.ViewType.PADDING_TOP, SkinCareBrand.NULL_BRAND, null);
        private static final SkinDiaryBrandListingAdapter.BrandItem bottomPaddingItem =
                new SkinDiaryBrandListingAdapter.BrandItem(SkinDiaryBrandListingAdapter.ViewType.PADDING_BOTTOM, SkinCareBrand.NULL_BRAND, null);

        private final SkinDiaryBrandListingAdapter.ViewType viewType;
        private final SkinCareBrand brand;
        private final SkinCareDaily.Score score;

        private BrandItem(SkinDiaryBrandListingAdapter.ViewType viewType, SkinCareBrand brand, SkinCareDaily.Score score) {
            this.viewType = viewType;
            this.brand = brand;
            this.score = score;
        }

        /**
         * Returns the brand's description, which bind parses as the icon URI.
         */
        public String getBrandId() {
            return brand.getDescription();
        }

        public SkinCareBrand getBrand() {
            return brand;
        }

        public SkinCareDaily.Score getScore() {
            return score;
        }

        public SkinDiaryBrandListingAdapter.ViewType getViewType() {
            return viewType;
        }
    }

    static class BrandViewHolder extends SkinDiaryBrandListingAdapter.BaseViewHolder {
        /**
         * Field initializers run after super(view), so itemView is already set when these lookups
         * run.
         */
        final ImageView iconView = (ImageView) findViewById(R.id.brandIcon);
        final View indicatorView = findViewById(R.id.brandIndicator);
        final View borderView = findViewById(R.id.brandBorder);

        @Override
        public void bind(Activity activity, SkinDiaryBrandListingAdapter.BrandItem item, boolean isSelected) {
            // Glide ties the load to the activity's lifecycle and loads into the same ImageView on
            // every bind.
            Glide.with(activity)
                    .load(Uri.parse(item.getBrandId()))
                    .into(iconView);

            indicatorView.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            applyBorder(item);
        }

        private void applyBorder(SkinDiaryBrandListingAdapter.BrandItem brandItem) {
            // A score without a case leaves the border background as it was.
            switch (brandItem.getScore()) {
                case SPOT: {
                    borderView.setBackgroundResource(R.drawable.unit_skincare_brand_border);
                    break;
                }
                case WRINKLE: {
                    borderView.setBackgroundResource(R.drawable.unit_skincare_wrinkles_border);
                    break;
                }
                case TEXTURE: {
                    borderView.setBackgroundResource(R.drawable.unit_skincare_texture_border);
                    break;
                }
                case DARK_CIRCLE: {
                    borderView.setBackgroundResource(R.drawable.unit_skincare_darkcircle_border);
                    break;
                }
                case ALL: {
                    borderView.setBackgroundResource(R.drawable.unit_skincare_light_green_border);
                    break;
                }
            }
        }

        BrandViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Dummy holder for the item padding
     */
    static class PaddingViewHolder extends SkinDiaryBrandListingAdapter.BaseViewHolder {
        PaddingViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Shared base for the rows; the default bind does nothing, which is all the spacer rows need.
     */
    static class BaseViewHolder extends BaseRecyclerAdapter.BaseViewHolder {
        BaseViewHolder(View view) {
            super(view);
        }

        /** The view of the id in the row. */
        final View findViewById(int id) {
            return itemView.findViewById(id);
        }

        public void bind(Activity activity, SkinDiaryBrandListingAdapter.BrandItem item, boolean isSelected) {
        }
    }

    /**
     * Pixel heights that the adapter constructor reads to size the two spacer rows.
     */
    public static class ScreenMetrics {
        int statusBarHeight;
        int toolbarHeight;
        int bottomBarHeight;

        public ScreenMetrics(int statusBarHeight, int toolbarHeight, int bottomBarHeight) {
            this.statusBarHeight = statusBarHeight;
            this.toolbarHeight = toolbarHeight;
            this.bottomBarHeight = bottomBarHeight;
        }
    }
}
