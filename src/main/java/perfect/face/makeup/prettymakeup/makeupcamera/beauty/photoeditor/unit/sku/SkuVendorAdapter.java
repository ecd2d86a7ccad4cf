/*
 * A RecyclerView adapter for vendor (SkuInfo3) rows, with two variants. sortVendors puts vendors
 * whose localized name is in ProductListHelper's product-name list first, in that list's order,
 * and the rest after them alphabetically. Live shows vendors as fixed-size grid pages: it pads the
 * last page with a shared hidden dummy item, remaps each adapter position to the item drawn there,
 * and sizes each row to one column of the grid width. Edit builds a flat list: an optional
 * "perfect" entry, then luxury and ordinary vendors, with a layout chosen by each item's class.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ImageHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ExclusiveModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CustomerLogoFetcher;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ModifiedDateCacheUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ProductListHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.GridHolders;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.ListAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

/**
 * Subclasses differ in how an adapter position maps to the item drawn there, which is why
 * getDisplayedItem is abstract.
 */
abstract class SkuVendorAdapter extends ListAdapter<SkuVendorAdapter.VendorItem, SkuVendorAdapter.VendorViewHolder> {
    /**
     * The subclasses PerfectItem and LuxuryItem add no state; they only act as tags that
     * instanceof checks read when choosing bold text and Edit's view type.
     */
    static class VendorItem implements ListAdapter.ListItem {
        private final SkuInfo3 vendor;

        VendorItem(SkuInfo3 vendor) {
            this.vendor = vendor;
        }

        public SkuInfo3 getVendor() {
            return vendor;
        }
    }

    static class VendorViewHolder extends BaseRecyclerAdapter.BaseViewHolder {
        final TextView nameView;
        final View dividerView;
        final Typeface defaultTypeface;
        final View checkmarkView;

        VendorViewHolder(View itemView) {
            super(itemView);
            nameView = findView(R.id.skuItemVendorName);
            dividerView = findView(R.id.skuVendorItemBottomDivider);
            // Keeps the typeface the layout was inflated with, so bind can restore it on a
            // recycled row that was made bold earlier; it is null when the layout has no name
            // view.
            defaultTypeface = nameView != null ? nameView.getTypeface() : null;
            checkmarkView = findView(R.id.checkmarkIcon);
        }

        /**
         * Does nothing for layouts without a checkmark view, such as those Edit inflates.
         */
        void setCheckmarkVisible(boolean visible) {
            if (checkmarkView != null) {
                checkmarkView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * This needs both nameView and dividerView to be present in the layout. The typeface is
         * set on every bind, not just made bold, so a reused holder drops bold styling it no
         * longer needs. INVISIBLE keeps the divider's space, so rows with and without a divider
         * stay the same height.
         */
        public void bind(@NonNull VendorItem item, boolean withDivider) {
            nameView.setText(item.getVendor().getLocalizedName());
            nameView.setTypeface(isLuxuryActivated(item) ? Typeface.DEFAULT_BOLD : defaultTypeface);
            dividerView.setVisibility(withDivider ? View.VISIBLE : View.INVISIBLE);
        }

        private boolean isLuxuryActivated(@NonNull VendorItem item) {
            // Bold needs two things: the item is a LuxuryItem and the row view is in the activated
            // state.
            return (item instanceof LuxuryItem) && itemView.isActivated();
        }
    }

    /**
     * Because the constructor is private, only the nested Live and Edit classes can extend the
     * adapter.
     */
    private SkuVendorAdapter(Activity context, List<? extends BaseRecyclerAdapter.ViewTypeFactory<VendorViewHolder>> types) {
        super(context, types);
    }

    /**
     * This reorders the given collection in place, so the collection must support clear and
     * addAll. Example: with product names [Beta, Alpha] and vendors Alpha, delta, Beta, Carl, the
     * result is Beta, Alpha, Carl, delta. A vendor is treated as enabled only on an exact,
     * case-sensitive match of its localized name.
     */
    static void sortVendors(Collection<SkuInfo3> skuVenders) {
        final List<SkuInfo3> enableVendors = new ArrayList<>();
        final List<SkuInfo3> disableVendors = new ArrayList<>();
        List<String> sortNameList = ProductListHelper.getInstance().getProductNames();

        for (SkuInfo3 skuInfo : skuVenders) {
            if (sortNameList.contains(skuInfo.getLocalizedName())) {
                enableVendors.add(skuInfo);
            } else {
                disableVendors.add(skuInfo);
            }
        }
        // The vendors are copied into the two lists before the collection is cleared, so nothing
        // is lost when it is refilled.
        skuVenders.clear();
        // By construction, every enabled vendor's name is in sortNameList, so the explicit
        // ordering never meets a value it does not know, which would make it throw. The list
        // itself must not hold duplicate names, which Ordering.explicit rejects.
        List<SkuInfo3> sortedEnableVendors = sortByOrder(enableVendors, sortNameList);
        sortByName(disableVendors);
        skuVenders.addAll(sortedEnableVendors);
        skuVenders.addAll(disableVendors);
    }

    /**
     * Sorts the list in place by localized name, ignoring case.
     */
    private static void sortByName(List<SkuInfo3> vendors) {
        Collections.sort(vendors, new Comparator<SkuInfo3>() {
            @Override
            public int compare(SkuInfo3 left, SkuInfo3 right) {
                return left.getLocalizedName().compareToIgnoreCase(right.getLocalizedName());
            }
        });
    }

    private static List<SkuInfo3> sortByOrder(List<SkuInfo3> vendors, List<String> sortNameList) {

        // Each vendor's rank is the index of its localized name in sortNameList; the sorted result
        // is a new immutable list, and the input list is left as it was.
        return Ordering.explicit(sortNameList).onResultOf(new Function<SkuInfo3, String>() {
            @Override
            public String apply(SkuInfo3 input) {
                return input.getLocalizedName();
            }
        }).immutableSortedCopy(vendors);
    }

    /**
     * A linear scan in stored item order that returns the first exact name match, or -1 when there
     * is none; Live overrides it to work in displayed positions.
     */
    public int indexOfVendor(String vendorName) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i).getVendor().getLocalizedName().equals(vendorName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Maps an adapter position to the item drawn at that position.
     */
    public abstract VendorItem getDisplayedItem(int position);

    static class Live extends SkuVendorAdapter {
        /**
         * getItemViewType returns ordinals of this enum, and the constructor passes values() to
         * the base class in declaration order, so reordering the constants changes which factory
         * each view type uses.
         */
        enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<VendorViewHolder> {
            VENDOR {
                @Override
                public VendorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return createVendor(inflater, parent);
                }

                @NonNull
                public LiveVendorViewHolder createVendor(LayoutInflater inflater, ViewGroup parent) {
                    // The row is inflated from the parent's context rather than the given
                    // inflater, and the accessibility layout is chosen when the holder is created.
                    // Inflating unattached, with the RecyclerView as root, gives the row the
                    // layout params that adjustWidth casts.
                    View row = LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isAccessibilityMode()
                            ? R.layout.item_sku_vendor_live_accessibility : R.layout.item_sku_vendor_live, parent, false);

                    return new LiveVendorViewHolder(row, parent);
                }
            },

            DUMMY {
                @Override
                public VendorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return createDummy(inflater, parent);
                }

                @NonNull
                public VendorViewHolder createDummy(LayoutInflater inflater, ViewGroup parent) {
                    ViewGroup row = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(ConsultationModeUnit.isAccessibilityMode()
                            ? R.layout.item_sku_vendor_live_accessibility : R.layout.item_sku_vendor_live, parent, false);
                    // The padding row uses the same layout as a real row but is hidden, so it
                    // takes a grid slot without being drawn.
                    row.setVisibility(View.GONE);
                    return new LiveVendorViewHolder(row, parent);
                }
            },
        }

        /**
         * Both values are static and set once, when the class is initialised, so a later change of
         * consultation display mode does not affect them. Display mode 1 gives 4 columns and 4
         * items, a single row; any other case gives 3 columns and 6 items, two rows.
         */
        private static final int columns = getColumnCount();
        /**
         * The number of slots on one page, always a whole multiple of columns; it is fixed in the
         * constructor from the vendor count.
         */
        private final int pageSize;
        private static final int maxItems = getMaxItems();
        /**
         * One shared sentinel used for every padding slot; getItemViewType recognises it by
         * identity, not by content.
         */
        private static final VendorItem dummyItem = new VendorItem(new SkuInfo3("", -1L, "", ""));

        private static int getColumnCount() {
            if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
                return ConsultationModeUnit.getInstance().getDisplayMode() == 1 ? 4 : 3;
            }
            return 3;
        }

        private static int getMaxItems() {
            if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
                return ConsultationModeUnit.getInstance().getDisplayMode() == 1 ? 4 : 6;
            }
            return 6;
        }

        @Override
        public final void onBindViewHolder(@NonNull VendorViewHolder vh, int position) {
            super.onBindViewHolder(vh, position);
            // The holder is bound to the displayed item for this position, not to
            // getItem(position), so the grid remapping is respected; the checkmark compares the
            // raw position with the selected position.
            vh.bind(getDisplayedItem(position), false);
            vh.setCheckmarkVisible(position == getSelectedPosition());
        }

        public Live(Activity context, List<SkuInfo3> vendors) {
            super(context, Arrays.asList(ViewType.values()));
            int end = vendors.size();
            // Examples with 3 columns and a maximum of 6: 7 vendors give a pageSize of 6; 4 give
            // 3*ceil(4/3)=6; 2 give 3; 0 give max(0,3)=3. With 4 columns and a maximum of 4, 3
            // vendors give a pageSize of 4.
            if (end >= maxItems) {
                pageSize = maxItems;
            } else {
                pageSize = Math.max(columns * (int) Math.ceil((double) vendors.size() / columns), columns);
            }
            // setVendors sorts the caller's list in place before wrapping the vendors in items.
            setVendors(vendors);
        }

        private void setVendors(List<SkuInfo3> vendors) {
            sortVendors(vendors);
            List<VendorItem> result = new ArrayList<>();
            for (SkuInfo3 vendor : vendors) {
                result.add(new VendorItem(vendor));
            }

            // Pad the last page with hidden dummy items.
            int dummyItems = (pageSize - vendors.size() % pageSize) % pageSize;
            // Example with pageSize 6: 7 vendors give (6-7%6)%6=5 dummies, 12 items and two full
            // pages; 6 vendors give (6-0)%6=0. The outer modulo stops an already full page from
            // gaining a whole page of dummies. After padding, the item count is always a multiple
            // of pageSize.
            for (int i = 0; i < dummyItems; i++) result.add(dummyItem);
            replaceItems(result);
        }

        // Within a page, positions run column by column, starting from the bottom row.
        public int toGridPosition(int position) {
            // Example with pageSize 6, 3 columns and 2 rows: positions 0 to 5 map to items 3, 0,
            // 4, 1, 5, 2. The mapping is a permutation within each page, so each stored item is
            // shown exactly once.
            int rows = pageSize / columns;
            int page = position / pageSize;
            int subIndex = position % pageSize;
            int subPosition = columns * (rows - 1 - subIndex % rows) + subIndex / rows;
            return page * pageSize + subPosition;
        }

        @Override
        public VendorItem getDisplayedItem(int position) {
            // Every Live lookup by adapter position goes through this remapping, including the
            // view type, the bound item and the vendor search.
            return getItem(toGridPosition(position));
        }

        public int getPageCount() {
            // The division is exact because setVendors pads the items to whole pages.
            return getItemCount() / pageSize;
        }

        public int getRowCount() {
            return pageSize / columns;
        }

        /**
         * Static, and measured in maxItems rather than this instance's pageSize, so it can be
         * called without an adapter instance.
         */
        public static boolean isPageStart(int position) {
            return position % maxItems == 0;
        }

        public static int getPageIndex(int position) {
            return position / maxItems;
        }

        @Override
        public int getItemViewType(int position) {
            // The identity comparison with the shared dummy means only padding slots get the
            // hidden DUMMY layout.
            ViewType type = (getDisplayedItem(position) != dummyItem) ?
                    ViewType.VENDOR : ViewType.DUMMY;
            return type.ordinal();
        }

        @Override
        public int indexOfVendor(String vendorName) {
            for (int i = 0; i < getItemCount(); i++) {
                if (getDisplayedItem(i).getVendor().getLocalizedName().equals(vendorName)) {
                    return i;
                }
            }
            return -1;
        }

        static class LiveVendorViewHolder extends VendorViewHolder {
            private final ImageView logoView;
            private final TextView vendorTextView;
            /**
             * The listener removes itself on its first callback, so the width is fixed once after
             * the grid gets its size; the view it receives is the grid it was registered on.
             */
            View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int leftWas, int topWas, int rightWas, int bottomWas) {
                    view.removeOnLayoutChangeListener(this);
                    adjustWidth(view);
                }
            };

            LiveVendorViewHolder(View itemView, ViewGroup grid) {
                super(itemView);
                // The width is set as soon as the holder is created, before the child views are
                // looked up; if the grid has not been laid out yet, this is deferred through
                // layoutListener.
                adjustWidth(grid);
                logoView = findView(R.id.sku_vendor_image);
                vendorTextView = findView(R.id.sku_vendor_text);
            }

            @Override
            public void bind(VendorItem item, boolean withDivider) {
                if (itemView != null) {
                    // The spoken description is the vendor's localized name followed by the
                    // accessibility button suffix.
                    itemView.setContentDescription(item.getVendor().getLocalizedName() + Globals.getInstance().getString(R.string.accessibility_button));
                }
                // The primary candidate is the series logo, looked up only when the vendor has a
                // description; the backup is the customer logo looked up by the vendor's order
                // value. Both paths are passed through nullToEmpty so that the File constructor
                // never receives null.
                File imagePath = getImageFilePath(!TextUtils.isEmpty(item.getVendor().getDescription())
                        ? nullToEmpty(CustomerLogoFetcher.getSkuSeriesImagePath(CustomerLogoFetcher.SkuSeriesType.CONSULTATION,
                        item.getVendor().getDescription(), QuickLaunchPreferenceHelper.QuickLaunchDefaults.getSeriesLogoQualifier()))
                        : "",
                        nullToEmpty(CustomerLogoFetcher.getImagePath(CustomerLogoFetcher.Type.CONSULTATION, item.getVendor().getOrder(),
                        QuickLaunchPreferenceHelper.QuickLaunchDefaults.getLogoQualifier())));
                // Exactly one of the logo and the text is visible. INVISIBLE keeps both views'
                // space, so the row size does not depend on which one is shown.
                vendorTextView.setVisibility(imagePath != null ? View.INVISIBLE : View.VISIBLE);
                logoView.setVisibility(imagePath != null ? View.VISIBLE : View.INVISIBLE);
                if (imagePath != null) {
                    ImageHelper.display(logoView, imagePath.getPath());
                } else {
                    // The fallback text uses the vendor's name field, not its localized name.
                    vendorTextView.setText(item.getVendor().name);
                }
            }

            /**
             * The primary file wins whenever it exists; the backup is used only when the primary
             * is missing, and null means neither exists, which makes bind show text.
             */
            private static File getImageFilePath(@NonNull String primary, @NonNull String backup) {
                File primaryFile = new File(primary);
                File backupFile = new File(backup);

                if (primaryFile.exists()) {
                    return primaryFile;
                }

                if (backupFile.exists()) {
                    return backupFile;
                }
                return null;
            }

            void adjustWidth(View grid) {
                // A width of 0 means the grid has not been measured yet, so the calculation waits
                // for its next layout.
                if (grid.getWidth() == 0) {
                    grid.addOnLayoutChangeListener(layoutListener);
                } else {
                    RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                    // Each row takes one column of the grid's inner width. Example: a width of
                    // 1080 with 30 padding on each side gives (1080-60)/3 = 340 per row.
                    lp.width = (grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight()) / columns;
                    itemView.setLayoutParams(lp);
                }
            }

            private static String nullToEmpty(String value) {
                return value == null ? "" : value;
            }
        }
    }

    private static class PerfectItem extends VendorItem {
        PerfectItem(SkuInfo3 vendor) {
            super(vendor);
        }
    }

    private static class LuxuryItem extends VendorItem {
        LuxuryItem(SkuInfo3 vendor) {
            super(vendor);
        }
    }

    static class Edit extends SkuVendorAdapter {
        /**
         * This list is static, so every Edit instance shares it; each constructor clears and
         * reloads it, and splitByLuxury reads whatever the most recent load left.
         */
        static List<Long> luxuryIds = new ArrayList<>();

        private final String luxuryKey;

        private void loadLuxuryIds() {
            // If there is no cache, the method returns early and the id list stays empty, so no
            // vendor counts as luxury.
            JSONObject object = ModifiedDateCacheUtils.LUXURY_STATUS.loadCache();
            if (object == null) {
                return;
            }

            try {
                // A missing key throws JSONException, which is logged; ids parsed before a failure
                // stay in the list. A non-numeric entry throws NumberFormatException, which is not
                // caught here.
                JSONArray list = object.getJSONArray(luxuryKey);
                if ((list != null) && (list.length() > 0)) {
                    for (int i = 0; i < list.length(); i++) {
                        String value = list.get(i).toString();
                        luxuryIds.add(Long.parseLong(value));
                    }
                }
            } catch (JSONException e) {
                Log.e("getLuxuryBrands", "error: " + e);
            }
        }

        enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<VendorViewHolder> {
            PERFECT {
                @Override
                public VendorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return createPerfect(inflater, parent);
                }

                @NonNull
                public VendorViewHolder createPerfect(LayoutInflater inflater, ViewGroup parent) {
                    View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sku_vendor_perfect, parent, false);
                    return new VendorViewHolder(row);
                }
            },

            LUXURY {
                @Override
                public VendorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return createLuxury(inflater, parent);
                }

                @NonNull
                public VendorViewHolder createLuxury(LayoutInflater inflater, ViewGroup parent) {
                    View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sku_vendor_luxury, parent, false);
                    return new VendorViewHolder(row);
                }
            },

            VENDOR {
                @Override
                public VendorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return createVendor(inflater, parent);
                }

                @NonNull
                public VendorViewHolder createVendor(LayoutInflater inflater, ViewGroup parent) {
                    View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sku_vendor, parent, false);
                    return new VendorViewHolder(row);
                }
            },
        }

        @Override
        public final void onBindViewHolder(@NonNull VendorViewHolder vh, int position) {
            super.onBindViewHolder(vh, position);
            // Every row except the last gets a divider.
            boolean withDivider = position < getItemCount() - 1;
            vh.bind(getItem(position), withDivider);
        }

        @Override
        public VendorItem getDisplayedItem(int position) {
            return getItem(position);
        }

        public Edit(Activity context, List<SkuInfo3> vendors) {
            super(context, Arrays.asList(ViewType.values()));
            // The key is set first because loadLuxuryIds reads it, and the ids must be loaded
            // before buildItems, which reads luxuryIds through splitByLuxury.
            luxuryKey = "luxuryCustomerIds";
            luxuryIds.clear();
            loadLuxuryIds();
            buildItems(vendors);
        }

        private void buildItems(Collection<SkuInfo3> vendors) {
            List<SkuInfo3> luxuryVendors = new ArrayList<>();
            List<SkuInfo3> normalVendors = new ArrayList<>();
            List<VendorItem> result = new ArrayList<>();
            List<String> sortNameList = ProductListHelper.getInstance().getProductNames();
            List<String> enableNameList = ProductListHelper.getInstance().getEnabledProductNames();
            // Without a product-name list, luxury is decided by the cached luxury ids and each
            // group is sorted by name. With a list, the order comes from sortVendors, and a vendor
            // becomes a LuxuryItem when its name is in the enabled-name list; the cached ids are
            // not consulted on that path.
            if (CollectionUtils.isEmpty(sortNameList)) {
                splitByLuxury(vendors, luxuryVendors, normalVendors);
                result.addAll(getPerfectItems());
                result.addAll(luxuryItems(luxuryVendors));
                result.addAll(vendorItems(normalVendors));
            } else {
                // This reorders the caller's collection in place before items are built from it.
                sortVendors(vendors);
                result.addAll(getPerfectItems());
                for (SkuInfo3 vendor : vendors) {
                    if (enableNameList.contains(vendor.getLocalizedName())) {
                        result.add(new LuxuryItem(vendor));
                    } else {
                        result.add(new VendorItem(vendor));
                    }
                }
            }
            replaceItems(result);
        }

        private static void splitByLuxury(Iterable<SkuInfo3> vendors, List<SkuInfo3> luxuryVendors, List<SkuInfo3> normalVendors) {
            for (SkuInfo3 vendor : vendors) {
                boolean isLuxury = false;
                for (Long id : luxuryIds) {
                    // A vendor is luxury when its getOrder() value equals any cached id; the loop
                    // stops at the first match, so a vendor is added only once.
                    if (vendor.getOrder() == id) {
                        luxuryVendors.add(vendor);
                        isLuxury = true;
                        break;
                    }
                }
                if (!isLuxury) {
                    normalVendors.add(vendor);
                }
            }
            sortByName(luxuryVendors);
            sortByName(normalVendors);
        }

        @NonNull
        private static Collection<VendorItem> getPerfectItems() {
            Collection<VendorItem> perfects = new ArrayList<>();
            if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
                if (ConsultationModeUnit.getInstance().isPerfectVendorShown()) {
                    perfects.add(new PerfectItem(SkuInfo3.DEFAULT));
                }
            } else if (!ExclusiveModeUnit.isActive() && !VideoConsultationUtility.isEnabled()) {
                perfects.add(new PerfectItem(SkuInfo3.DEFAULT));
            }
            return perfects;
        }

        @NonNull
        private static Collection<VendorItem> luxuryItems(Iterable<SkuInfo3> vendors) {
            Collection<VendorItem> result = new ArrayList<>();
            for (SkuInfo3 vendor : vendors) {
                result.add(new LuxuryItem(vendor));
            }
            return result;
        }

        @NonNull
        private static Collection<VendorItem> vendorItems(Iterable<SkuInfo3> vendors) {
            Collection<VendorItem> result = new ArrayList<>();
            for (SkuInfo3 vendor : vendors) {
                result.add(new VendorItem(vendor));
            }
            return result;
        }

        @Override
        public int getItemViewType(int position) {
            // The three item classes do not overlap, so the view type follows directly from the
            // item's class, with plain VendorItem as the fallback.
            VendorItem item = getItem(position);
            ViewType type;
            if (item instanceof PerfectItem) {
                type = ViewType.PERFECT;
            } else if (item instanceof LuxuryItem) {
                type = ViewType.LUXURY;
            } else {
                type = ViewType.VENDOR;
            }
            return type.ordinal();
        }
    }
}
