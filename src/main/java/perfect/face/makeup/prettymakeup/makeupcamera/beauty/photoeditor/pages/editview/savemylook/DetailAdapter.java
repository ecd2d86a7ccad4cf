/*
 * Builds the two-section list shown for a saved makeup look. The first section has product rows
 * for the applied features that carry a product; the second has detail rows showing each feature's
 * pattern, colors and intensities. The constructor walks the beauty modes of a DataEditCenter
 * obtained from the caller's center. It wraps each mode in a DetailItem subclass that reads that
 * mode's data, and wraps the item in an ItemHolder tagged with a ViewType. Each ViewType constant
 * inflates its own layout and DetailViewHolder subclass, and onBindViewHolder hands the ItemHolder
 * to that holder's bind, which reads everything through the DetailItem interface. A hair dye with
 * several colors gets a nested list of per-shade product rows, whose taps send a page event and
 * open a shop, cart, more-info or free-sample action.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.editview.savemylook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.AppContext;
import com.pf.common.rx.RxSubscribers;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ListUtil;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKDetailPageEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.HairDyeCache;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ImageLoader2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.VenusHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SkuSetProductItemInfoUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuActionListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuSetUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.ShopActionHandler;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.BitmapUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ProductInfoProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.ListAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.ColorChooserPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.hair.drawable.ShadeBitmapPair;

import ui.MultiColorView;
import ui.RoundedColorView;
import ui.TintableImageView;
import ui.TwoColorGradientView;

/**
 * Rows are ItemHolder objects and holders are DetailViewHolder subclasses. getItemViewType returns
 * a ViewType ordinal, which is that constant's position in the ViewType.values() list given to the
 * super constructor.
 */
public class DetailAdapter extends ListAdapter<DetailAdapter.ItemHolder, DetailAdapter.DetailViewHolder>
{
    /**
     * The fifteen feature view types in a fixed order. The two section headers and the PRODUCT and
     * PRODUCTS types are not in it.
     */
    public static final List<ViewType> VIEW_TYPE_ORDER = ImmutableList.of(ViewType.GENERAL_FEATURE, ViewType.EYE_SHADOW, ViewType.EYE_BROW, ViewType.EYE_CONTACT, ViewType.EYE_LINES, ViewType.EYE_LASHES, ViewType.FOUNDATION, ViewType.HAIR_DYE, ViewType.WIG, ViewType.FACE_ART, ViewType.FACE_CONTOUR_PATTERN, ViewType.ACCESSORY, ViewType.BLUSH, ViewType.DOUBLE_EYELID, ViewType.LIPSTICK);

    /**
     * Rows of the product section. Once the constructor ends and the list is not empty, index 0
     * holds the SECTION_PRODUCT header. isLastInSection compares rows against its last element by
     * identity.
     */
    private final List<ItemHolder> productHolders = new ArrayList<>();
    /**
     * Rows of the detail section, with the SECTION_DETAIL header at index 0 whenever the list is
     * not empty. The last element is the row that loses its divider.
     */
    private final List<ItemHolder> detailHolders = new ArrayList<>();
    /**
     * Applied to each row's itemView on bind, except PRODUCT rows, which set their own enabled
     * state from the visibility of their buttons.
     */
    private boolean itemsEnabled = true;
    /** Dims the detail rows (not the product rows) under a translucent overlay. */
    private boolean showOverlay;

    /**
     * Same as the three-argument constructor with bFindLookProductsOnly false, so both the product
     * and the detail sections are shown.
     */
    public DetailAdapter(Activity activity, final DataEditCenter dataEditCenter)
    {
        this(activity, dataEditCenter, false);
    }

    /**
     * Builds every row once, here; later calls only change flags and rebind. With
     * bFindLookProductsOnly true, only the product section becomes the adapter's list, though
     * detailHolders is still filled.
     */
    public DetailAdapter(Activity activity, final DataEditCenter dataEditCenter, final boolean bFindLookProductsOnly)
    {
        // All nineteen ViewType constants are passed as view holder factories, so any row type can
        // be created.
        super(activity, Arrays.asList(ViewType.values()));

        // The items built below read only decPico, never the caller's center directly. With no
        // center given, a new DataEditCenter is used, so the mode list comes from that fresh
        // center.
        final DataEditCenter decPico;
        if (dataEditCenter == null)
        {
            decPico = new DataEditCenter();
        }
        else
        {
            // Consultation mode picks getConsultationCopy(); otherwise getCopy() is used. The same
            // flag also decides which mode list is read just below.
            decPico = QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() ? dataEditCenter.getConsultationCopy() : dataEditCenter.getCopy();
        }

        // Consultation mode reads getConsultationModes(), other modes read getBeautyModes(). Each
        // mode in the list produces at most one DetailItem kind.
        final List<BeautyMode> modeList = QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() ? decPico.getConsultationModes() : decPico.getBeautyModes();

        // Outside consultation mode, when the caller's center has a hair dye mode, its hair dye
        // state is set on decPico through setHairDye. This happens before any item is built, so
        // HairDyeItem and the nested products row read that state.
        if (!QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() && dataEditCenter != null)
        {
            if (dataEditCenter.hasMode(BeautyMode.HAIR_DYE))
            {
                decPico.setHairDye(dataEditCenter.getHairDye());
            }
        }

        // Each mode builds one DetailItem and one ItemHolder. FACE_CONTOUR is the exception and
        // can build two, contour and highlight. A mode without a case throws
        // IllegalArgumentException, so any new BeautyMode that can reach this list needs a case.
        for (final BeautyMode bm : modeList)
        {
            DetailItem item;
            final List<ItemHolder> detailItems = new ArrayList<>();
            // Maps each mode to its row type. SKIN_TONER becomes FOUNDATION, MUSTACHE becomes
            // GENERAL_FEATURE, and the five accessory modes (eye wear, hair band, necklace,
            // earrings, hat) all share ACCESSORY.
            switch (bm)
            {
                case HAIR_DYE:
                    item = new HairDyeItem(decPico);
                    detailItems.add(new ItemHolder(item.getName(), item, ViewType.HAIR_DYE, this));
                    break;
                case EYE_SHADOW:
                    item = new EyeShadowItem(decPico);
                    detailItems.add(new ItemHolder(item.getName(), item, ViewType.EYE_SHADOW, this));
                    break;
                case WIG:
                    item = new WigItem(decPico);
                    detailItems.add(new ItemHolder(item.getName(), item, ViewType.WIG, this));
                    break;
                case EYE_BROW:
                    item = new EyeBrowItem(decPico);
                    detailItems.add(new ItemHolder(item.getName(), item, ViewType.EYE_BROW, this));
                    break;
                case EYE_CONTACT:
                    item = new EyeContactItem(decPico);
                    detailItems.add(new ItemHolder(item.getName(), item, ViewType.EYE_CONTACT, this));
                    break;
                case EYE_LINES:
                    item = new EyeLinesItem(decPico);
                    detailItems.add(new ItemHolder(item.getName(), item, ViewType.EYE_LINES, this));
                    break;
                case EYE_LASHES:
                    item = new EyeLashesItem(decPico);
                    detailItems.add(new ItemHolder(item.getName(), item, ViewType.EYE_LASHES, this));
                    break;
                case LIP_STICK:
                    item = new LipstickItem(decPico);
                    detailItems.add(new ItemHolder(item.getName(), item, ViewType.LIPSTICK, this));
                    break;
                case BLUSH:
                    item = new BlushItem(decPico);
                    detailItems.add(new ItemHolder(item.getName(), item, ViewType.BLUSH, this));
                    break;
                case SKIN_TONER:
                    item = new SkinTonerItem(decPico);
                    detailItems.add(new ItemHolder(item.getName(), item, ViewType.FOUNDATION, this));
                    break;
                case DOUBLE_EYELID:
                    item = new DoubleEyelidItem(decPico);
                    detailItems.add(new ItemHolder(item.getName(), item, ViewType.DOUBLE_EYELID, this));
                    break;
                case FACE_ART:
                    item = new FaceArtItem(decPico);
                    detailItems.add(new ItemHolder(item.getName(), item, ViewType.FACE_ART, this));
                    break;
                case MUSTACHE:
                    item = new MustacheItem(decPico);
                    detailItems.add(new ItemHolder(item.getName(), item, ViewType.GENERAL_FEATURE, this));
                    break;
                // Contour and highlight each get a FACE_CONTOUR_PATTERN row only when their
                // ColorItem exists on decPico. With both present there are two rows, contour
                // first.
                case FACE_CONTOUR:
                    DetailItem faceContourItem = null;
                    final DataEditCenter.ColorItem faceContourCi = decPico.getContour();
                    if (faceContourCi != null)
                    {
                        item = new FaceContourItem(decPico);//face contour
                        faceContourItem = item;
                        detailItems.add(new ItemHolder(item.getName(), item, ViewType.FACE_CONTOUR_PATTERN, this));

                    }
                    final DataEditCenter.ColorItem highlightCi = decPico.getHighlight();
                    if (highlightCi != null)
                    {
                        item = new FaceHighlightItem(decPico);//highlight
                        faceContourItem = item;
                        detailItems.add(new ItemHolder(item.getName(), item, ViewType.FACE_CONTOUR_PATTERN, this));
                    }
                    // item becomes the last face contour item built, the highlight when both
                    // exist. When neither exists it stays null and the null check after the
                    // product loop throws. Both item kinds report FACE_CONTOUR, so either serves
                    // the section decision.
                    item = faceContourItem;
                    break;
                case EYE_WEAR:
                    item = new EyeWearItem(decPico);
                    detailItems.add(new ItemHolder(item.getName(), item, ViewType.ACCESSORY, this));
                    break;
                case HAIR_BAND:
                    item = new HairBandItem(decPico);
                    detailItems.add(new ItemHolder(item.getName(), item, ViewType.ACCESSORY, this));
                    break;
                case NECKLACE:
                    item = new NecklaceItem(decPico);
                    detailItems.add(new ItemHolder(item.getName(), item, ViewType.ACCESSORY, this));
                    break;
                case EARRINGS:
                    item = new EarringsItem(decPico);
                    detailItems.add(new ItemHolder(item.getName(), item, ViewType.ACCESSORY, this));
                    break;
                case HAT:
                    item = new HatItem(decPico);
                    detailItems.add(new ItemHolder(item.getName(), item, ViewType.ACCESSORY, this));
                    break;
                default:
                    throw new IllegalArgumentException();
            }

            // Copies each non-perfect-SKU holder into the product section as a new ItemHolder that
            // shares the same DetailItem, so a feature can have both a product row and a detail
            // row.
            for (final ItemHolder holder : detailItems)
            {
                if (holder.item.isPerfectSku()) { continue; } // perfect sku go to detail

                switch (holder.item.getBeautyMode())
                {
                    // Hair dye always becomes a product row, because HairDyeItem.getProduct never
                    // returns null. With more than one color it is a PRODUCTS row holding a nested
                    // list; for example, two colors give a PRODUCTS row. With zero or one color it
                    // is a single PRODUCT row.
                    case HAIR_DYE:
                        if (holder.item.getColorItems().size() > 1)
                        {
                            productHolders.add(new ItemHolder(holder.title, holder.item, ViewType.PRODUCTS, this));
                        }
                        else
                        {
                            productHolders.add(new ItemHolder(holder.title, holder.item, ViewType.PRODUCT, this));
                        }
                        break;
                    default:
                        // Other modes need a product. MustacheItem, FaceArtItem and
                        // DoubleEyelidItem return null from getProduct, so they never get a
                        // product row.
                        if (holder.item.getProduct() != null)
                        {
                            productHolders.add(new ItemHolder(holder.title, holder.item, ViewType.PRODUCT, this));
                        }
                }
            }

            // Reached with null only through FACE_CONTOUR when neither contour nor highlight
            // exists. A mode with no case has already thrown in the switch above.
            if (item == null)
            {
                throw new IllegalArgumentException();
            }

            // Decides whether this mode's holders join the detail section. Face art joins only
            // when at least one of its patterns yields a bitmap. A non-perfect-SKU mode whose
            // isAccessory() is true is left out. Every other mode joins.
            switch (item.getBeautyMode())
            {
                case FACE_ART:
                    if (!item.getBitmaps().isEmpty())
                    {
                        detailHolders.addAll(detailItems);
                    }
                    break;
                default:
                    if (!item.isPerfectSku() && item.getBeautyMode().isAccessory())
                    {
                        break;
                    }
                    detailHolders.addAll(detailItems);
                    break;
            }
        }

        // The header goes in only when the section has rows, so an empty section shows no header
        // and hasProductSection reports false.
        if (!productHolders.isEmpty())
        {
            productHolders.add(0, new ItemHolder(Globals.getContext().getString(R.string.details_product), null, ViewType.SECTION_PRODUCT, this));
        }

        if (!detailHolders.isEmpty())
        {
            // The detail header text is the shop-the-look string when
            // VideoConsultationUtility.isEnabled() is true, and the look-details string otherwise.
            detailHolders.add(0, new ItemHolder(VideoConsultationUtility.isEnabled() ? AppContext.get().getString(R.string.shop_the_look) : AppContext.get().getString(R.string.look_details), null, ViewType.SECTION_DETAIL, this));
        }

        // The product section always comes first. The detail section is appended only when the
        // caller did not ask for products alone.
        if (bFindLookProductsOnly)
        {
            this.replaceItems(ListUtil.concat(productHolders));
        }
        else
        {
            this.replaceItems(ListUtil.concat(productHolders, detailHolders));
        }
    }

    @Override
    public int getItemViewType(final int position)
    {
        // Uses the ordinal, which matches the index of the ViewType factory in the list given to
        // the super constructor.
        return this.getItem(position).viewType.ordinal();
    }

    @Override
    public void onBindViewHolder(DetailViewHolder holder, int position)
    {
        // The holder's viewType and item fields are set before bind, so callers that take a holder
        // from getViewHolder can read which row it shows.
        super.onBindViewHolder(holder, position);
        holder.viewType = this.getItem(position).viewType;
        holder.item = this.getItem(position).item;
        holder.bind(this.getItem(position));
        // Hides the divider on the last row of each section. Section headers ignore the call,
        // because the base setDividerVisible does nothing.
        holder.setDividerVisible(!this.isLastInSection(position));
        // PRODUCT rows are skipped because SingleProductViewHolder.bind has already enabled or
        // disabled the row by whether a button is shown. Applying itemsEnabled here would
        // overwrite that.
        if (this.getItem(position).viewType != ViewType.PRODUCT)
        {
            holder.itemView.setEnabled(itemsEnabled);
        }
        // Alpha 0.5 applies to every row whose type is not PRODUCT when the overlay is on, which
        // includes both section headers and PRODUCTS rows. All other rows are drawn at full alpha.
        holder.itemView.setAlpha(showOverlay && this.getItem(position).viewType != ViewType.PRODUCT ? 0.5f : 1.0f);
    }

    /**
     * Stores the flag read by onBindViewHolder and calls refresh(). Rows take the new alpha when
     * they are next bound.
     */
    public void setShowOverlay(final boolean showOverlay)
    {
        this.showOverlay = showOverlay;
        refresh();
    }

    /**
     * Stores the flag that onBindViewHolder applies to non-PRODUCT rows, then calls refresh() so
     * bound rows can pick it up.
     */
    public void setItemsEnabled(boolean isEnabled)
    {
        itemsEnabled = isEnabled;
        refresh();
    }

    /**
     * Scans the shown rows for the product header. The header exists exactly when productHolders
     * had rows, and the product section is always part of the list.
     */
    public boolean hasProductSection()
    {
        for (int i = 0; i < getItemCount(); i++)
        {
            if (getItem(i).viewType == ViewType.SECTION_PRODUCT)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A read-only list (editable false) has its rows disabled, so they take no taps; same as
     * setItemsEnabled.
     */
    public void setEditable(boolean editable)
    {
        setItemsEnabled(editable);
    }

    /**
     * Reads productHolders directly, header included. Because the product section is always shown,
     * this agrees with hasProductSection.
     */
    public boolean hasProducts()
    {
        return !productHolders.isEmpty();
    }

    /**
     * Builds and binds a view holder for the row at position, outside any RecyclerView, so
     * callers can read the row's view type and item.
     */
    public DetailViewHolder getViewHolder(final int position)
    {
        // The new FrameLayout is only the parent used for inflating and is never shown. The holder
        // is created and bound exactly as the list would do it.
        final DetailViewHolder holder = onCreateViewHolder(new FrameLayout(getActivity()), getItemViewType(position));
        onBindViewHolder(holder, position);
        return holder;
    }

    /**
     * Scans the shown rows for the detail header. It is false when the adapter was built with
     * bFindLookProductsOnly, even if detailHolders has rows.
     */
    public boolean hasDetailSection()
    {
        for (int i = 0; i < getItemCount(); i++)
        {
            if (getItem(i).viewType == ViewType.SECTION_DETAIL)
            {
                return true;
            }
        }
        return false;
    }

    /** Whether the product section is shown (same as hasProductSection). */
    public boolean hasProductDetails()
    {
        return hasProductSection();
    }

    /** Whether the look detail section is shown (same as hasDetailSection). */
    public boolean hasLookDetails()
    {
        return hasDetailSection();
    }

    /** The number of shown rows, headers included. */
    public int getDataItemCount()
    {
        return getItemCount();
    }

    /** The shown row at position. */
    public ItemHolder getDataItem(int position)
    {
        return getItem(position);
    }

    /** A view holder of the view type, made outside any RecyclerView. */
    public DetailViewHolder createDetailHolder(ViewGroup parent, int viewType)
    {
        return onCreateViewHolder(parent, viewType);
    }

    /** Binds the row at position to the holder, as the list does. */
    public void bindDetailHolder(DetailViewHolder holder, int position)
    {
        onBindViewHolder(holder, position);
    }

    /**
     * True only for the final row of either section. For example, with a product section of
     * [header, A, B] and a detail section of [header, C], only B and C return true. A header is
     * never last, because it is added only to a section that has rows.
     */
    private boolean isLastInSection(final int position)
    {
        final ItemHolder holder = getItem(position);

        // Compares by reference, so the check depends on the shown list holding the very
        // ItemHolder objects stored in the two fields.
        if (!productHolders.isEmpty() && holder == productHolders.get(productHolders.size() - 1))
        {
            return true;
        }
        if (!detailHolders.isEmpty() && holder == detailHolders.get(detailHolders.size() - 1))
        {
            return true;
        }

        return false;
    }

    /**
     * One row of the list. item is null for the two section headers, and title is the text bind
     * writes into the name or header view.
     */
    public static class ItemHolder implements ListAdapter.ListItem
    {
        private final String title;
        public final DetailItem item;
        public final ViewType viewType;
        /**
         * Lets nested holders reach the adapter's Activity, for example to build the products
         * sub-adapter or to load lipstick masks.
         */
        private final DetailAdapter adapter;

        private ItemHolder(final String title, final DetailItem item, final ViewType viewType, final DetailAdapter adapter)
        {
            this.title = title;
            this.item = item;
            this.viewType = viewType;
            this.adapter = adapter;
        }
    }

    /**
     * Each constant creates its own view holder and layout. Several feature types share
     * view_item_detail_parameter and differ only in how their holder fills it.
     */
    public enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<DetailViewHolder>
    {
        /**
         * Shares its layout and holder with SECTION_DETAIL. The two types are kept apart so that
         * hasProductSection and hasDetailSection can tell the headers apart.
         */
        SECTION_PRODUCT
                {
                    @Override
                    public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        return new DetailViewHolder.SectionViewHolder(inflater.inflate(R.layout.view_item_detail_section, parent, false));
                    }
                },
        /**
         * Header of the detail section; see SECTION_PRODUCT.
         */
        SECTION_DETAIL
                {
                    @Override
                    public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        return new DetailViewHolder.SectionViewHolder(inflater.inflate(R.layout.view_item_detail_section, parent, false));
                    }
                },
        /**
         * One product row showing brand, name, shade, color swatches and a purchase or more-info
         * button.
         */
        PRODUCT
                {
                    @Override
                    public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        return new DetailViewHolder.SingleProductViewHolder(inflater.inflate(R.layout.view_item_detail_product, parent, false));
                    }
                },
        /**
         * A row holding a nested RecyclerView with one product row per hair dye shade.
         */
        PRODUCTS
                {
                    @Override
                    public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        return new DetailViewHolder.ProductsViewHolder(inflater.inflate(R.layout.view_item_detail_products, parent, false));
                    }
                },
        /**
         * Used for mustache rows, with the plain parameter layout.
         */
        GENERAL_FEATURE
                {
                    @Override
                    public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        return new DetailViewHolder.ParameterViewHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
                    }
                },
        EYE_SHADOW
                {
                    @Override
                    public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        return new DetailViewHolder.EyeShadowViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_eyeshadow, parent, false));
                    }
                },
        EYE_BROW
                {
                    @Override
                    public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        return new DetailViewHolder.EyeBrowViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_eyebrow, parent, false));
                    }
                },
        /**
         * Eye contact rows use the shape layout, which adds a second strength image and value.
         */
        EYE_CONTACT
                {
                    @Override
                    public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        return new DetailViewHolder.EyeContactViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_shape, parent, false));
                    }
                },
        EYE_LINES
                {
                    @Override
                    public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        return new DetailViewHolder.EyeLinesViewHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
                    }
                },
        EYE_LASHES
                {
                    @Override
                    public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        return new DetailViewHolder.EyeLashesViewHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
                    }
                },
        /**
         * Skin toner rows; the holder swaps in a fixed foundation pattern image.
         */
        FOUNDATION
                {
                    @Override
                    public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        return new DetailViewHolder.FoundationViewHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
                    }
                },
        WIG
                {
                    @Override
                    public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        return new DetailViewHolder.WigViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_wig, parent, false));
                    }
                },
        FACE_ART
                {
                    @Override
                    public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        return new DetailViewHolder.FaceArtViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_face_art, parent, false));
                    }
                },
        FACE_CONTOUR_PATTERN
                {
                    @Override
                    public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        return new DetailViewHolder.FaceContourViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_face_contour, parent, false));
                    }
                },
        HAIR_DYE
                {
                    @Override
                    public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        return new DetailViewHolder.HairDyeViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_hair_dye, parent, false));
                    }
                },
        /**
         * Shared by the five accessory modes. Detail rows are built for them only when the item is
         * a perfect SKU.
         */
        ACCESSORY
                {
                    @Override
                    public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        return new DetailViewHolder.AccessoryViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_accessory, parent, false));
                    }
                },
        BLUSH
                {
                    @Override
                    public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        return new DetailViewHolder.BlushViewHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
                    }
                },
        DOUBLE_EYELID
                {
                    @Override
                    public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        return new DetailViewHolder.DoubleEyelidViewHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
                    }
                },
        LIPSTICK
                {
                    @Override
                    public DetailViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        return new DetailViewHolder.LipstickViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_lipstick, parent, false));
                    }
                },;

    }

    /**
     * Base holder. bind and setDividerVisible do nothing here, so each subclass fills only the
     * views its layout has.
     */
    public static class DetailViewHolder extends BaseRecyclerAdapter.BaseViewHolder
    {
        /**
         * The row this holder was last bound to; set by the adapter's onBindViewHolder.
         */
        public ViewType viewType;
        /**
         * The DetailItem of the row last bound, or null for a section header.
         */
        public DetailItem item;

        public DetailViewHolder(final View itemView)
        {
            super(itemView);
        }

        /**
         * Called by onBindViewHolder after viewType and item are set. Subclasses read holder.item
         * through the DetailItem interface.
         */
        void bind(final ItemHolder holder)
        {
        }

        /**
         * Called after bind with false for the last row of a section.
         */
        void setDividerVisible(boolean isVisible)
        {
        }

        /**
         * Shows holder.title. Header rows carry no DetailItem.
         */
        static class SectionViewHolder extends DetailViewHolder
        {
            final TextView sectionTitle;

            public SectionViewHolder(final View itemView)
            {
                super(itemView);
                this.sectionTitle = (TextView) itemView.findViewById(R.id.details_section_title);
            }

            @Override
            void bind(final ItemHolder holder)
            {
                this.sectionTitle.setText(holder.title);
            }
        }

        /**
         * Field initializers run after super(itemView) has returned, so findView can already
         * search the inflated view.
         */
        static class FeatureViewHolder extends DetailViewHolder
        {
            final View divider = this.findView(R.id.details_divider);
            final TextView nameText = (TextView) this.findView(R.id.details_feature_name);

            public FeatureViewHolder(final View itemView)
            {
                super(itemView);
            }

            @Override
            void setDividerVisible(boolean isVisible)
            {
                // GONE rather than INVISIBLE, so the last row of a section takes no divider space.
                this.divider.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Fills the single product layout from the DetailItem's SKU data.
         */
        static class SingleProductViewHolder extends FeatureViewHolder
        {
            final ImageView brandImage = (ImageView) this.findView(R.id.details_brand_image);
            final TextView brandName = (TextView) this.findView(R.id.details_brand_name);
            final TextView productName = (TextView) this.findView(R.id.details_product_long_name);
            final TextView shadeNameTop = (TextView) this.findView(R.id.details_shade_long_name_top);
            final TextView shadeName = (TextView) this.findView(R.id.details_shade_long_name);
            final View purchaseButton = this.findView(R.id.details_purchase);
            final View moreInfoButton = this.findView(R.id.details_more_info);

            SingleProductViewHolder(final View itemView)
            {
                super(itemView);
            }

            @Override
            void bind(final ItemHolder holder)
            {
                this.nameText.setText(holder.title);

                this.brandImage.setImageBitmap(holder.item.getBitmap());
                this.brandName.setText(holder.item.getBrandName());
                this.productName.setText(holder.item.getProductName());

                // Both shade texts get the same text. Which one shows is chosen further down by
                // the number of colors.
                this.shadeNameTop.setText(holder.item.getDetailText());
                this.shadeName.setText(holder.item.getDetailText());

                // Not null here, because PRODUCT rows are made only for items with a product or
                // for hair dye, whose getProduct always builds a ColorSku.
                final SkuController.SkuProduct<?> sp = holder.item.getProduct();
                // Purchase shows when there is a shopping cart and no shop. More info shows only
                // when purchase does not, and when there is more info, a free sample or a shop.
                // For example, cart plus shop hides purchase and shows more info.
                boolean isPurchaseVisible = sp.hasShoppingCart() && !sp.hasShop();
                boolean isMoreInfoVisible = !isPurchaseVisible && (sp.hasMoreInfo() || sp.hasFreeSample() || sp.hasShop());
                // In consultation mode both buttons also need shopping to be enabled for the
                // consultation session; otherwise both are hidden.
                if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode())
                {
                    final boolean isConsultationEnabled = ConsultationModeUnit.getInstance().isShoppingEnabled();
                    isPurchaseVisible &= isConsultationEnabled;
                    isMoreInfoVisible &= isConsultationEnabled;
                }
                this.purchaseButton.setVisibility(isPurchaseVisible ? View.VISIBLE : View.GONE);
                this.moreInfoButton.setVisibility(isMoreInfoVisible ? View.VISIBLE : View.GONE);
                // A row with neither button visible is disabled, and onBindViewHolder leaves that
                // state alone for PRODUCT rows.
                final boolean shouldEnable = this.purchaseButton.getVisibility() == View.VISIBLE || this.moreInfoButton.getVisibility() == View.VISIBLE;
                this.itemView.setEnabled(shouldEnable);

                final List<YMKPrimitiveData.Color> colors = holder.item.getColorItems();
                // With no colors this whole block is skipped, so the swatches and shade-text
                // visibility keep whatever the layout or a previous bind left.
                if (!CollectionUtils.isEmpty(colors))
                {
                    // Swatch slots follow COLOR_CHOOSER_IDS. The first colors.size() slots are
                    // shown with their colors and the rest are hidden; for example, two colors
                    // show slots 0 and 1. Ids missing from this layout are skipped.
                    for (int i = 0; i < ColorChooserPanel.COLOR_CHOOSER_IDS.size(); i++)
                    {
                        final View colorViewHolder = this.findView(ColorChooserPanel.COLOR_CHOOSER_IDS.get(i));
                        if (colorViewHolder != null)
                        {
                            if (i < colors.size())
                            {
                                colorViewHolder.setVisibility(View.VISIBLE);
                                ((RoundedColorView) colorViewHolder.findViewById(R.id.colorView)).setColor(colors.get(i).getColor());
                            } else
                            {
                                colorViewHolder.setVisibility(View.GONE);
                            }
                        }
                    }
                    // Several colors show the upper shade text. A single color shows the lower
                    // one.
                    if (colors.size() > 1)
                    {
                        this.shadeNameTop.setVisibility(View.VISIBLE);
                        this.shadeName.setVisibility(View.GONE);
                    }
                    else
                    {
                        this.shadeNameTop.setVisibility(View.GONE);
                        this.shadeName.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        /**
         * Shows the hair dye's shades as a nested list. Each row resolves its own SKU data and
         * opens its own shop action.
         */
        static class ProductsViewHolder extends FeatureViewHolder
        {
            final RecyclerView productsList = (RecyclerView) this.findView(R.id.details_products_recycler_view);
            /**
             * Both are created on the holder's first bind and reused on every later bind of this
             * holder.
             */
            ListAdapter<ProductItem, ProductViewHolder> productAdapter;
            List<ProductItem> productItems;

            public ProductsViewHolder(View itemView)
            {
                super(itemView);
            }

            @Override
            void bind(final ItemHolder holder)
            {
                this.nameText.setText(holder.title);

                // Built only once per holder. Later binds reattach the same adapter and do not
                // rebuild productItems.
                if (this.productAdapter == null)
                {
                    // Has a single factory, and getItemViewType always returns 0 so that factory
                    // is used for every row.
                    this.productAdapter = new ListAdapter<ProductItem, ProductViewHolder>(holder.adapter.getActivity(), Lists.<BaseRecyclerAdapter.ViewTypeFactory<ProductViewHolder>>newArrayList(
                            new BaseRecyclerAdapter.ViewTypeFactory<ProductViewHolder>() {
                                @Override
                                public ProductViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                                    return createProductViewHolder(inflater, parent);
                                }
                            }))
                    {
                        @Override
                        public void onBindViewHolder(final ProductViewHolder holder, int index)
                        {
                            super.onBindViewHolder(holder, index);
                            // Passes only the index; ProductViewHolder looks the row up in
                            // productItems itself.
                            holder.bind(index);
                        }

                        @Override
                        public int getItemViewType(int position)
                        {
                            return 0;
                        }
                    };
                    this.productAdapter.setTriggerListener(triggerListener);

                    this.productItems = new ArrayList<>();

                    // Only hair dye fills the list, with one ProductItem per guid in the hair
                    // dye's palette sequence. For example, guids [g1, g2] give two rows, each
                    // pairing the shared DetailItem with key (HAIR_DYE, gN). Any other mode gets
                    // an empty list.
                    switch (holder.item.getBeautyMode())
                    {
                        case HAIR_DYE:
                            final List<String> skuSequence = holder.item.getDataEditCenter().getHairDye().getPaletteGuids();
                            if (!CollectionUtils.isEmpty(skuSequence))
                            {
                                for (final String p : skuSequence)
                                {
                                    productItems.add(new ProductItem(holder.item, new SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ItemInfo(new SkuSetProductItemInfoUnit.SkuItemKey(holder.item.getBeautyMode(), p))));
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    // Stored status starts out as whatever ItemInfo holds. ProductViewHolder.bind
                    // replaces it when it is EMPTY.
                    this.productAdapter.replaceItems(this.productItems);
                }
                this.productsList.setAdapter(this.productAdapter);
            }

            private ProductViewHolder createProductViewHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return new ProductViewHolder(inflater.inflate(R.layout.detail_product_item, parent, false));
            }

            /**
             * A tap is handled only when a purchase or more-info button is visible, with purchase
             * checked first. Otherwise it returns false and the tap is not consumed.
             */
            private final BaseRecyclerAdapter.TriggerListener triggerListener = new BaseRecyclerAdapter.TriggerListener() {
                @Override
                public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder viewHolder) {
                    final YMKDetailPageEvent.PageEventBuilder eventBuilder;
                    if (isVisible(viewHolder, R.id.details_purchase)) {
                        eventBuilder = new YMKDetailPageEvent.PageEventBuilder(YMKDetailPageEvent.Operation.PURCHASE);
                    } else if (isVisible(viewHolder, R.id.details_more_info)) {
                        eventBuilder = new YMKDetailPageEvent.PageEventBuilder(YMKDetailPageEvent.Operation.MORE_INFO);
                    } else {
                        return false;
                    }

                    final ProductItem productItem = productAdapter.getItem(viewHolder.getItemPosition());
                    // Uses the status stored by ProductViewHolder.bind, since a row is bound
                    // before it can be tapped. The event is sent with this ColorSku's id before
                    // any action opens.
                    SkuController.ColorSku product = new SkuController.ColorSku(productItem.itemInfo.getStatus().getSkuMetadata(), productItem.itemInfo.getKey().skuId);
                    eventBuilder.setItemId(product.getId()).send();

                    final SkuActionListener skuActionListener = new ShopActionHandler();

                    // Picks one action, in the order shop, shopping cart, more info, free sample.
                    // This order differs from the button rules, so a SKU that has a shop opens the
                    // shop even when the more-info button was the one shown.
                    if (product.canShop()) {
                        skuActionListener.openShop(productAdapter.getActivity(), product);
                    } else if (product.isPurchasable()) {
                        skuActionListener.openShoppingCart(productAdapter.getActivity(), product);
                    } else if (product.hasMoreInfo()) {
                        skuActionListener.openMoreInfo(productAdapter.getActivity(), product);
                    } else if (product.canGetFreeSample()) {
                        skuActionListener.openFreeSample(productAdapter.getActivity(), product);
                    }
                    return true;
                }

                // Checks the view's visibility only, so a view that is found but GONE or INVISIBLE
                // counts as not visible.
                boolean isVisible(BaseRecyclerAdapter.BaseViewHolder viewHolder, int viewId) {
                    View view = viewHolder.itemView.findViewById(viewId);
                    return view != null && view.getVisibility() == View.VISIBLE;
                }
            };

            /**
             * An inner class, so bind can read productItems of the enclosing ProductsViewHolder by
             * position.
             */
            class ProductViewHolder extends BaseRecyclerAdapter.BaseViewHolder
            {
                final ImageView brandImage = (ImageView) this.findView(R.id.details_brand_image);
                final TextView brandName = (TextView) this.findView(R.id.details_brand_name);
                final TextView productLongName = (TextView) this.findView(R.id.details_product_long_name);
                final TextView shadeNameTop = (TextView) this.findView(R.id.details_shade_long_name_top);
                final TextView shadeName = (TextView) this.findView(R.id.details_shade_long_name);
                final View purchaseButton = this.findView(R.id.details_purchase);
                final View moreInfoButton = this.findView(R.id.details_more_info);
                final View divider = this.findView(R.id.details_product_divider);

                ProductViewHolder(View itemView)
                {
                    super(itemView);
                    itemView.setBackgroundResource(R.drawable.image_selector_detail_item);
                }

                void bind(final int position)
                {
                    // The divider is hidden on the last row; for example, with three shades only
                    // the row at position 2 has none.
                    this.divider.setVisibility(position != productItems.size() - 1 ? View.VISIBLE : View.GONE);

                    final ProductItem item = productItems.get(position);
                    ProductInfoProvider.ProductInfo status = item.itemInfo.getStatus();
                    // SKU data is resolved lazily on first bind, by comparing against the EMPTY
                    // sentinel by identity. The result is stored in the ItemInfo so later binds
                    // and taps reuse it. A SKU missing from the ready list is logged but still
                    // stored.
                    if (status == ProductInfoProvider.ProductInfo.EMPTY)
                    {
                        status = ProductInfoProvider.getProductInfo(item.itemInfo.getKey().beautyMode, item.itemInfo.getKey().skuId);
                        if (status.getSkuMetadata() == SkuManager2.EMPTY_METADATA)
                        {
                            final String msg = "The sku id " + item.itemInfo.getKey().skuId + " not in ready Sku.";
                            Log.warn("DetailAdapter", msg, new IllegalArgumentException());
                        }
                        item.itemInfo.setStatus(status);
                    }

                    // The image is cropped to its top 75 percent; a bitmap 200 pixels tall is
                    // shown 150 pixels tall. When the path is empty or the view is missing, the
                    // image keeps its previous state.
                    String imagePath = SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.resolveImagePath(status.getSkuMetadata(), item.itemInfo.getKey().beautyMode);
                    if (this.brandImage != null && !TextUtils.isEmpty(imagePath))
                    {
                        final Bitmap bitmap = AssetUtils.loadBitmap(imagePath);
                        if (bitmap != null)
                        {
                            this.brandImage.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), (int) ((double) bitmap.getHeight() * 0.75)));
                            this.brandImage.setVisibility(View.VISIBLE);
                        } else
                        {
                            this.brandImage.setVisibility(View.GONE);
                        }
                    }
                    if (!TextUtils.isEmpty(status.getBrandName()))
                    {
                        this.brandName.setText(status.getBrandName());
                        this.brandName.setVisibility(View.VISIBLE);
                    } else
                    {
                        this.brandName.setVisibility(View.GONE);
                    }
                    if (!TextUtils.isEmpty(status.getProductName()))
                    {
                        this.productLongName.setText(status.getProductName());
                        this.productLongName.setVisibility(View.VISIBLE);
                    } else
                    {
                        this.productLongName.setVisibility(View.GONE);
                    }
                    if (!TextUtils.isEmpty(status.getShadeName()))
                    {
                        this.shadeNameTop.setText(status.getShadeName());
                        this.shadeName.setText(status.getShadeName());
                    } else
                    {
                        // Cleared rather than left alone, so a reused row does not show the
                        // previous shade.
                        this.shadeNameTop.setText("");
                        this.shadeName.setText("");
                    }

                    // Reads the status just stored above, so the buttons follow the same SKU data
                    // as the texts.
                    final SkuController.ColorSku sp = new SkuController.ColorSku(item.itemInfo.getStatus().getSkuMetadata(), item.itemInfo.getKey().skuId);
                    // The same button rules as SingleProductViewHolder, expressed with the
                    // ColorSku checks: purchasable and not shoppable shows purchase, otherwise
                    // more info, free sample or shop shows more info.
                    boolean isPurchaseVisible = sp.isPurchasable() && !sp.canShop();
                    boolean isMoreInfoVisible = !isPurchaseVisible && (sp.hasMoreInfo() || sp.canGetFreeSample() || sp.canShop());
                    if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode())
                    {
                        final boolean isConsultationEnabled = ConsultationModeUnit.getInstance().isShoppingEnabled();
                        isPurchaseVisible &= isConsultationEnabled;
                        isMoreInfoVisible &= isConsultationEnabled;
                    }
                    this.purchaseButton.setVisibility(isPurchaseVisible ? View.VISIBLE : View.GONE);
                    this.moreInfoButton.setVisibility(isMoreInfoVisible ? View.VISIBLE : View.GONE);
                    final boolean shouldEnable = this.purchaseButton.getVisibility() == View.VISIBLE || this.moreInfoButton.getVisibility() == View.VISIBLE;
                    this.itemView.setEnabled(shouldEnable);

                    // The row at position N shows color N of the item's color list in the first
                    // swatch slot. For example, colors [c0, c1] put c1 on row 1. A position past
                    // the list leaves the swatch as it was.
                    if (position < item.detailItem.getColorItems().size()) {
                        YMKPrimitiveData.Color ci = item.detailItem.getColorItems().get(position);
                        int id = ColorChooserPanel.COLOR_CHOOSER_IDS.get(0);
                        View colorViewHolder = this.findView(id);
                        if (colorViewHolder != null) {
                            colorViewHolder.setVisibility(View.VISIBLE);
                            ((RoundedColorView) colorViewHolder.findViewById(R.id.colorView))
                                    .setColor(ci.getColor());
                        }
                    }

                    // Nested rows always use the lower shade text, whatever the number of colors.
                    this.shadeNameTop.setVisibility(View.GONE);
                    this.shadeName.setVisibility(View.VISIBLE);
                }
            }

            /**
             * Pairs the hair dye DetailItem with one shade's SKU key and its lazily resolved
             * status.
             */
            public final class ProductItem implements ListAdapter.ListItem
            {
                private final DetailItem detailItem;
                private final SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ItemInfo itemInfo;

                public ProductItem(final DetailItem detailItem, final SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ItemInfo itemInfo)
                {
                    this.detailItem = detailItem;
                    this.itemInfo = itemInfo;
                }
            }
        }

        /**
         * Generic detail row: name, preview pattern, color swatches and one intensity text.
         * Subclasses override parts of bind or getIntensityText.
         */
        static class ParameterViewHolder extends FeatureViewHolder
        {
            final TextView intensityText = (TextView) this.findView(R.id.details_intensity);
            final ImageView patternImage = (ImageView) this.findView(R.id.details_pattern_image);
            final MultiColorView colorsView = (MultiColorView) this.findView(R.id.details_colors);
            final TwoColorGradientView gradientView = (TwoColorGradientView) this.findView(R.id.details_gradient_colors);
            /**
             * The list last passed to setColors, which getColorAt indexes into.
             */
            List<YMKPrimitiveData.Color> colors;

            public ParameterViewHolder(final View itemView)
            {
                super(itemView);
            }

            @Override
            void bind(final ItemHolder holder)
            {
                final DetailItem item = holder.item;
                this.nameText.setText(holder.title);
                // The preview may be null; then the image view is cleared.
                this.patternImage.setImageBitmap(item.getPreviewBitmap());
                setColors(item.getColorItems());
                this.intensityText.setText(this.getIntensityText(item));
            }

            String getIntensityText(final DetailItem item)
            {
                // Uses the first entry of getColors(), not getColorItems(). For example, an
                // intensity of 60 gives "60%", and no colors gives "0%".
                return !item.getColors().isEmpty() ? item.getColors().get(0).getIntensity() + "%" : 0 + "%";
            }

            int getColorAt(int index)
            {
                return colors.get(index).getColor();
            }

            void setColors(final List<YMKPrimitiveData.Color> colors)
            {
                this.colors = colors;

                // One color fills the view's background, while two to four colors use the matching
                // setColors overload. Any other count, zero or more than four, only logs a warning
                // and leaves colorsView as it was.
                switch (colors.size())
                {
                    case 1:
                        this.colorsView.setBackgroundColor(getColorAt(0));
                        break;
                    case 2:
                        this.colorsView.setColors(getColorAt(0), getColorAt(1));
                        break;
                    case 3:
                        this.colorsView.setColors(getColorAt(0), getColorAt(1), getColorAt(2), 0.7f);
                        break;
                    case 4:
                        this.colorsView.setColors(getColorAt(0), getColorAt(1), getColorAt(2), getColorAt(3));
                        break;
                    default:
                        Log.warn("DetailAdapter", "colors is empty", new IllegalArgumentException());
                        break;
                }
            }

            void setGradientColors(int color1, int color2)
            {
                this.gradientView.setColors(color1, color2);
            }

            void setGradientVisible(boolean isVisible)
            {
                // INVISIBLE keeps the gradient's space in the layout, so the row's height does not
                // change.
                this.gradientView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            }

            /**
             * The gradient shows only with at least two colors and a style that is not
             * single-color; for example, [red, pink] in a multi-color style runs from red to pink.
             * Fewer colors or a single-color style hide it.
             */
            void bindGradient(final List<YMKPrimitiveData.Color> colorItems, YMKPrimitiveData.LipstickStyle.Style style)
            {
                if (colorItems.size() < 2)
                {
                    setGradientVisible(false);
                } else if (!style.isSingleColor())
                {
                    setGradientColors(colorItems.get(0).getColor(), colorItems.get(1).getColor());
                    setGradientVisible(true);
                }
                else
                {
                    setGradientVisible(false);
                }
            }
        }

        /**
         * Adds a second strength image and text for shape-based rows. The main intensity comes
         * from the item's getIntensity rather than from its first color.
         */
        static class ShapeViewHolder extends ParameterViewHolder
        {
            final ImageView shapeImage = (ImageView) this.findView(R.id.details_shape_image);
            final TextView shapeIntensityText = (TextView) this.findView(R.id.details_shape_intensity);

            public ShapeViewHolder(final View itemView)
            {
                super(itemView);
            }

            @Override
            void bind(final ItemHolder holder)
            {
                this.nameText.setText(holder.title);
                this.patternImage.setImageBitmap(holder.item.getPreviewBitmap());
                setColors(holder.item.getColorItems());
                this.intensityText.setText(this.getIntensityText(holder.item));
            }

            @Override
            String getIntensityText(final DetailItem item)
            {
                // For example, an intensity of 45 gives "45%". Items that do not override
                // getIntensity throw UnsupportedOperationException here.
                return item.getIntensity() + "%";
            }
        }

        /**
         * Shows hair dye colors as texture thumbnails in twoColorView instead of plain swatches.
         */
        static class HairDyeViewHolder extends ParameterViewHolder
        {
            private final View twoColorView = this.findView(R.id.twoColorView);
            private final View colorsContainer = this.findView(R.id.details_colors_container);

            public HairDyeViewHolder(final View itemView)
            {
                super(itemView);
            }

            @Override
            void bind(ItemHolder holder)
            {
                // super.bind calls the setColors override below, so the thumbnail path runs
                // instead of the multi-color view, which is then hidden.
                super.bind(holder);
                colorsContainer.setVisibility(View.GONE);

                final List<YMKPrimitiveData.Color> colors = holder.item.getColorItems();
                // Several colors hide the intensity text; with one color it stays as super.bind
                // set it.
                if (!CollectionUtils.isEmpty(colors) && colors.size() > 1)
                {
                    intensityText.setVisibility(View.GONE);
                }
            }

            @Override
            void setColors(List<YMKPrimitiveData.Color> colors)
            {
                // Null or empty colors leave twoColorView unchanged. When every color's thumbnail
                // already has a cache path, they are drawn at once without generating.
                if (!CollectionUtils.isEmpty(colors))
                {
                    if (allHaveThumbnails(colors))
                    {
                        setBackgroundThumbnails(colors);
                    } else
                    {
                        // thumbnails are generated first, then shown on the main thread
                        final HairDyeViewHolder self = this;
                        // doFinally draws after success and after error alike. When thumbnails are
                        // missing after an error, the decodes return null and the background is
                        // left unchanged.
                        VenusHelper.getInstance().createHairDyeThumbnails(colors)
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnError(throwable -> {
                                    Log.e("DetailAdapter", "initHairDyeColorThumbnails failed: ", throwable);
                                })
                                .doFinally(() -> {
                                    self.setBackgroundThumbnails(colors);
                                })
                                .subscribe(RxSubscribers.onSuccess(aBoolean -> {
                                    Log.debug("DetailAdapter", "initHairDyeColorThumbnails success: "
                                            + aBoolean);
                                }));
                    }
                }
            }

            /**
             * True when every color has a non-empty cached thumbnail path. An empty input gives
             * true, but setColors checks for an empty list first.
             */
            static boolean allHaveThumbnails(Iterable<YMKPrimitiveData.Color> colors)
            {
                for (YMKPrimitiveData.Color c : colors)
                {
                    final String cacheId = c.getTextureId();
                    if (TextUtils.isEmpty(HairDyeCache.getThumbPath(cacheId, c.getTextureName())))
                    {
                        return false;
                    }
                }
                return true;
            }

            /**
             * One color uses the same bitmap for both halves; two colors go left and right. Any
             * other count, or a failed decode, leaves the background unchanged.
             */
            void setBackgroundThumbnails(List<YMKPrimitiveData.Color> colors)
            {
                Bitmap leftBmp;

                switch (colors.size())
                {
                    case 1:
                        leftBmp = BitmapFactory.decodeFile(HairDyeCache.getThumbPath(colors.get(0).getTextureId(), colors.get(0).getTextureName()));
                        if (leftBmp != null)
                        {
                            twoColorView.setBackground(new ShadeBitmapPair(leftBmp, leftBmp));
                        }
                        break;
                    case 2:
                        leftBmp = BitmapFactory.decodeFile(HairDyeCache.getThumbPath(colors.get(0).getTextureId(), colors.get(0).getTextureName()));
                        Bitmap rightBmp = BitmapFactory.decodeFile(HairDyeCache.getThumbPath(colors.get(1).getTextureId(), colors.get(1).getTextureName()));
                        if (leftBmp != null && rightBmp != null)
                        {
                            twoColorView.setBackground(new ShadeBitmapPair(leftBmp, rightBmp));
                        }
                        break;
                }
            }
        }

        /**
         * Binds like the generic row, then replaces the pattern with a fixed foundation asset and
         * the intensity with the item's own intensity.
         */
        static class FoundationViewHolder extends ParameterViewHolder
        {
            public FoundationViewHolder(final View itemView)
            {
                super(itemView);
            }

            @Override
            void bind(final ItemHolder holder)
            {
                super.bind(holder);
                patternImage.setImageBitmap(AssetUtils.loadBitmap("assets://makeup/skintoner/pattern_foundation.png"));
                intensityText.setText(holder.item.getIntensity() + "%");
            }
        }

        /**
         * The intensity comes from the edit item's intensity rather than from the first color's.
         */
        static class BlushViewHolder extends ParameterViewHolder
        {
            public BlushViewHolder(final View itemView)
            {
                super(itemView);
            }

            @Override
            void bind(final ItemHolder holder)
            {
                super.bind(holder);
                intensityText.setText(holder.item.getIntensity() + "%");
            }
        }

        /**
         * The intensity comes from the edit item's intensity. The row has no product, so it
         * appears only in the detail section.
         */
        static class DoubleEyelidViewHolder extends ParameterViewHolder
        {
            public DoubleEyelidViewHolder(final View itemView)
            {
                super(itemView);
            }

            @Override
            void bind(final ItemHolder holder)
            {
                super.bind(holder);
                intensityText.setText(holder.item.getIntensity() + "%");
            }
        }

        /**
         * Adds a lipstick mask, a gloss overlay and a two-color gradient to the generic row.
         */
        static class LipstickViewHolder extends ParameterViewHolder
        {
            private final TintableImageView maskView = (TintableImageView) this.findView(R.id.colorItemMask);
            private final View glossView = this.findView(R.id.colorGlossMask);

            public LipstickViewHolder(final View itemView)
            {
                super(itemView);
            }

            @Override
            void bind(final ItemHolder holder)
            {
                super.bind(holder);
                final DetailItem item = holder.item;
                this.patternImage.setImageBitmap(item.getPreviewBitmap());
                this.intensityText.setText(holder.item.getIntensity() + "%");
                bindGradient(holder.item.getColorItems(), holder.item.getLipstickStyle());
                // Safe to cast, because the LIPSTICK row type is created only for LipstickItem.
                final LipstickItem lipstickItem = (LipstickItem) item;
                bindLipstick(lipstickItem.getDataEditItem().getPaletteGuid(), lipstickItem.getDataEditItem().getPatternGuid(), holder);
            }

            /**
             * Returns early when the color or pattern guid is empty, leaving mask and gloss as
             * before. A holographic style with a mask gets a tinted mask and the gloss overlay.
             * Every other case hides the gloss and shows an untinted mask, possibly without a
             * bitmap.
             */
            void bindLipstick(final String colorId, final String lpStyle, final ItemHolder holder)
            {
                final Activity activity = holder.adapter.getActivity();
                if (TextUtils.isEmpty(colorId) || TextUtils.isEmpty(lpStyle))
                {
                    return;
                }
                final YMKPrimitiveData.LipstickType lpt = YMKPrimitiveData.LipstickType.fromName(lpStyle);
                final String lpDrawableId = lpt.getMaskId();
                final BitmapDrawable mask = ImageLoader2.forActivity(activity).getDrawable(lpDrawableId);
                if (YMKPrimitiveData.isHolographic(lpStyle) && mask != null)
                {
                    final ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData cachedColor = PanelDataCenter.getLipstickColor(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getName(), colorId);
                    // Falls back to YMKPrimitiveData.DEFAULT_COLOR when no cached holographic
                    // color exists for this palette.
                    int color = cachedColor != ColorPatternRepository.ColorCacheEntryHolder.EMPTY ? cachedColor.getColor() : YMKPrimitiveData.DEFAULT_COLOR;
                    setMaskBitmap(mask.getBitmap(), color);
                    final BitmapDrawable glossDrawable = ImageLoader2.forActivity(activity).getDrawable(YMKPrimitiveData.getGlossMaskId());
                    setGlossBitmap(glossDrawable != null ? glossDrawable.getBitmap() : null);
                }
                else
                {
                    hideGloss();
                    setMaskDrawable(mask != null ? mask.getBitmap() : null);
                }
            }

            void setMaskBitmap(Bitmap bitmap, int colorRgb)
            {
                if (this.maskView != null)
                {
                    this.maskView.setImageBitmap(bitmap);
                    // Tints the mask with a single color for every view state.
                    this.maskView.setColorFilter(ColorStateList.valueOf(colorRgb));
                }
            }

            void setMaskDrawable(Bitmap bitmap)
            {
                if (this.maskView != null)
                {
                    this.maskView.setImageDrawable(new BitmapDrawable(this.maskView.getContext().getResources(), bitmap));
                    // Clears any earlier tint, so a reused row that last showed a holographic
                    // lipstick is drawn untinted.
                    this.maskView.clearTint();
                }
            }

            void setGlossBitmap(Bitmap bitmap)
            {
                if (this.glossView != null)
                {
                    this.glossView.setBackground(new BitmapDrawable(this.glossView.getContext().getResources(), bitmap));
                    this.glossView.setVisibility(View.VISIBLE);
                }
            }

            void hideGloss()
            {
                if (this.glossView != null)
                {
                    this.glossView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Shows colors through a ColorChooserPanel with up to five intensity texts. panel is built
         * in a field initializer that calls createPanelBuilder, so an override runs before its own
         * class's fields are set and may use only itemView and inherited fields.
         */
        abstract static class ColorPanelViewHolder extends ParameterViewHolder
        {
            /**
             * Five slots, so the intensities of the sixth color onward are not shown.
             */
            static final List<Integer> intensityIds = ImmutableList.of(R.id.colorIntensity1, R.id.colorIntensity2, R.id.colorIntensity3, R.id.colorIntensity4, R.id.colorIntensity5);

            final List<TextView> intensityTexts = new ArrayList<>();
            final View intensityContainer = this.findView(R.id.intensity_text_container);
            final ColorChooserPanel panel = createPanelBuilder().build();

            public ColorPanelViewHolder(View itemView)
            {
                super(itemView);
                for (Integer id : intensityIds)
                {
                    intensityTexts.add((TextView) findView(id));
                }
            }

            @Override
            void bind(final ItemHolder holder)
            {
                final DetailItem item = holder.item;

                this.nameText.setText(holder.title);
                this.patternImage.setImageBitmap(item.getPreviewBitmap());

                // This bind does not call super.bind, so intensityText is not set. Eye shadow
                // shows intensities only for a perfect SKU; otherwise the panel gets the colors
                // and the intensity container is hidden.
                switch (item.getBeautyMode()) {
                    case HAIR_DYE:
                    case EYE_SHADOW:
                        if (holder.item.isPerfectSku())
                        {
                            setColors(holder.item.getColorItems());
                            intensityContainer.setVisibility(View.VISIBLE);
                        } else
                        {
                            panel.setColors(holder.item.getColorItems());
                            intensityContainer.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        setColors(holder.item.getColorItems());
                        intensityContainer.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            void setColors(List<YMKPrimitiveData.Color> colors)
            {
                panel.setColors(colors);
                // Each slot shows the matching color's intensity or is hidden. For example, three
                // colors at 40, 60 and 80 show "40%", "60%" and "80%", while slots 4 and 5 are
                // hidden with "0%".
                for (int i = 0; i < intensityTexts.size(); i++)
                {
                    intensityTexts.get(i).setVisibility(i < colors.size() ? View.VISIBLE : View.GONE);
                    intensityTexts.get(i).setText((i < colors.size() ? colors.get(i).getIntensity() : 0) + "%");
                }
            }

            /**
             * Called once per holder, from a field initializer, before the subclass constructor
             * body runs.
             */
            abstract ColorChooserPanel.Builder createPanelBuilder();
        }

        static class EyeShadowViewHolder extends ColorPanelViewHolder
        {
            public EyeShadowViewHolder(View itemView)
            {
                super(itemView);
            }

            @Override
            ColorChooserPanel.Builder createPanelBuilder()
            {
                // Selection is on, with distinct active and inactive swatch drawables and no
                // arrows.
                final Drawable inactive = itemView.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
                final Drawable active = itemView.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color);

                return new ColorChooserPanel.Builder(itemView)
                    .enableSelection()
                    .setActiveDrawable(active)
                    .setInactiveDrawable(inactive)
                    .setArrowIds(Collections.<Integer>emptyList());
            }
        }

        static class FaceContourViewHolder extends ColorPanelViewHolder
        {
            FaceContourViewHolder(View itemView)
            {
                super(itemView);
            }

            @Override
            ColorChooserPanel.Builder createPanelBuilder()
            {
                // Only the inactive drawable is set and selection is not enabled, so the panel
                // just displays contour colors.
                final Drawable inactive = itemView.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
                return new ColorChooserPanel.Builder(itemView)
                        .setInactiveDrawable(inactive)
                        .setArrowIds(Collections.<Integer>emptyList());
            }
        }

        /**
         * Adds the pattern label and the arch, shape and thickness values used in advanced mode.
         */
        static class EyeBrowViewHolder extends ShapeViewHolder
        {
            final TextView patternText = (TextView) this.findView(R.id.details_pattern_text);
            final TextView archText = (TextView) this.findView(R.id.arch_intensity);
            final TextView shapeText = (TextView) this.findView(R.id.shape_intensity);
            final TextView thickText = (TextView) this.findView(R.id.thick_intensity);

            public EyeBrowViewHolder(View itemView)
            {
                super(itemView);
            }

            @SuppressLint("SetTextI18n")
            @Override
            void bind(final ItemHolder holder)
            {
                super.bind(holder);
                final EyeBrowItem item = (EyeBrowItem) holder.item;
                // A general eyebrow shows no pattern image and the "original" label instead. Any
                // other eyebrow shows its preview with an empty label.
                patternImage.setImageBitmap(item.isGeneralEyebrow() ? null : holder.item.getPreviewBitmap());
                patternText.setText(item.isGeneralEyebrow() ? AppContext.get().getString(R.string.common_original) : "");
                shapeImage.setImageBitmap(AssetUtils.loadBitmap("assets://makeup/misc/strenth_eyebrowahape.png"));
                shapeIntensityText.setText(item.getMainIntensity() + "%");

                archText.setText(AppContext.get().getString(R.string.eyebrow_arch) + " " + item.getArchIntensity() + "%");
                shapeText.setText(AppContext.get().getString(R.string.beautifier_shape) + " " + item.getShapeIntensity() + "%");
                thickText.setText(AppContext.get().getString(R.string.eyebrow_thickness) + " " + item.getThicknessIntensity() + "%");

                // Advanced mode shows the three separate arch, shape and thickness texts and hides
                // the single strength image and value; the non-advanced mode does the reverse.
                shapeImage.setVisibility(item.isAdvancedMode() ? View.GONE : View.VISIBLE);
                shapeIntensityText.setVisibility(item.isAdvancedMode() ? View.GONE : View.VISIBLE);
                archText.setVisibility(item.isAdvancedMode() ? View.VISIBLE : View.GONE);
                shapeText.setVisibility(item.isAdvancedMode() ? View.VISIBLE : View.GONE);
                thickText.setVisibility(item.isAdvancedMode() ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * The secondary intensity goes into the shape strength text; the main intensity is written
         * again from the edit item.
         */
        static class EyeContactViewHolder extends ShapeViewHolder
        {
            public EyeContactViewHolder(final View itemView)
            {
                super(itemView);
            }

            @Override
            void bind(final ItemHolder holder)
            {
                super.bind(holder);
                final DetailItem item = holder.item;

                shapeImage.setImageBitmap(AssetUtils.loadBitmap("assets://makeup/misc/strenth_eyecontact.png"));
                shapeIntensityText.setText(item.getSecondaryIntensity() + "%");
                intensityText.setText(item.getIntensity() + "%");
            }
        }

        static class EyeLinesViewHolder extends ParameterViewHolder
        {
            public EyeLinesViewHolder(View itemView)
            {
                super(itemView);
            }

            @Override
            void bind(final ItemHolder holder)
            {
                super.bind(holder);
                intensityText.setText(holder.item.getIntensity() + "%");
            }
        }

        static class EyeLashesViewHolder extends ParameterViewHolder
        {
            public EyeLashesViewHolder(View itemView)
            {
                super(itemView);
            }

            @Override
            void bind(final ItemHolder holder)
            {
                super.bind(holder);
                intensityText.setText(holder.item.getIntensity() + "%");
            }
        }

        /**
         * Hides color swatches for colored wig models and shows inverted intensity.
         */
        static class WigViewHolder extends ParameterViewHolder
        {
            private View colorsContainer = this.findView(R.id.details_colors_container);
            private View intensityPlaceHolder = this.findView(R.id.details_intensity_place_holder);

            public WigViewHolder(final View itemView)
            {
                super(itemView);
            }

            @Override
            void bind(final ItemHolder holder)
            {
                super.bind(holder);
                intensityText.setText(getIntensityText(holder.item));
                bindWigMode(holder);
            }

            @Override
            String getIntensityText(final DetailItem item)
            {
                // Shows 100 minus the intensity; for example, 30 gives "70%". The subtraction
                // happens before the string concatenation because both operators are evaluated
                // left to right.
                return 100 - item.getIntensity() + "%";
            }

            /**
             * A product that is not PatternData is logged and PatternData.EMPTY is used. A colored
             * model hides the swatch container and shows the intensity placeholder; any other
             * model does the opposite.
             */
            private void bindWigMode(final ItemHolder holder)
            {
                SkuController.PatternData sp = SkuController.PatternData.EMPTY;
                try
                {
                    sp = (SkuController.PatternData) holder.item.getProduct();
                }
                catch (Exception e)
                {
                    final String msg = "Wig data item should be a pattern!!!";
                    Log.warn("DetailAdapter", msg, e);
                }
                final YMKPrimitiveData.WigModelMode wmm = (sp.getData()).getWigModelMode();
                boolean isColoredModel = wmm == YMKPrimitiveData.WigModelMode.COLORED;
                colorsContainer.setVisibility(isColoredModel ? View.GONE : View.VISIBLE);
                intensityPlaceHolder.setVisibility(isColoredModel ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Shows up to three pattern thumbnails instead of one pattern image, and does not call
         * super.bind, so colors and intensity are not set.
         */
        static class FaceArtViewHolder extends ParameterViewHolder
        {
            final ImageView patternImage1 = (ImageView) this.findView(R.id.details_pattern_image1);
            final ImageView patternImage2 = (ImageView) this.findView(R.id.details_pattern_image2);
            final ImageView patternImage3 = (ImageView) this.findView(R.id.details_pattern_image3);
            final List<ImageView> patternImages = Arrays.asList(patternImage1, patternImage2, patternImage3);

            public FaceArtViewHolder(final View itemView)
            {
                super(itemView);
            }

            @Override
            void bind(final ItemHolder holder)
            {
                final List<Bitmap> bitmaps = holder.item.getBitmaps();
                nameText.setText(holder.title);
                // Shows up to three thumbnails. Thumbnails beyond three are not shown. Image
                // slots past the bitmap count keep their previous state.
                for (int i = 0; i < Math.min(bitmaps.size(), patternImages.size()); i++)
                {
                    setPatternImage(i, bitmaps.get(i));
                }
            }

            /**
             * Makes the slot visible before setting the image, so a slot hidden by the layout
             * shows once it gets a bitmap.
             */
            void setPatternImage(int index, Bitmap bitmap)
            {
                patternImages.get(index).setVisibility(View.VISIBLE);
                patternImages.get(index).setImageBitmap(bitmap);
            }
        }

        /**
         * Sets only the name and preview image; swatches and intensity keep their layout defaults.
         */
        static class AccessoryViewHolder extends ParameterViewHolder
        {
            public AccessoryViewHolder(final View itemView)
            {
                super(itemView);
            }

            @Override
            void bind(final ItemHolder holder)
            {
                final DetailItem item = holder.item;

                nameText.setText(holder.title);
                patternImage.setImageBitmap(item.getPreviewBitmap());
            }
        }
    }

    /**
     * Hair dye data for both its product row and its detail row; it reads the hair dye edit item
     * for its beauty mode.
     */
    private static final class HairDyeItem extends BaseDetailItem
    {

        HairDyeItem(final DataEditCenter dec)
        {
            super(dec);
        }

        @Override
        public String getName()
        {
            // Locale.US keeps the upper-casing the same on every device, so a Turkish locale, for
            // example, does not change how letters like i are upper-cased.
            return this.getString(R.string.beautifier_hair_color).toUpperCase(Locale.US);
        }

        @Override
        public SkuController.SkuProduct<?> getProduct()
        {
            // Never null, which is why hair dye always gets a product row.
            return new SkuController.ColorSku(this.getSkuMetadata(), this.getDataEditItem().getPaletteGuid());
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.HAIR_DYE;
        }

        @Override
        public String getImagePath()
        {
            // Uses the product image path when it is non-empty, and otherwise the hair menu icon.
            if (!TextUtils.isEmpty(super.getImagePath()))
            {
                return super.getImagePath();
            }

            return SkuSetUnit.hairMenuIcon;
        }

        @Override
        public Bitmap getPreviewBitmap()
        {
            final Bitmap b = AssetUtils.loadBitmap(SkuSetUnit.hairMenuIcon);
            // Always cropped here, because isCropped is true; a 120-pixel icon is kept at its top
            // 90 pixels.
            return this.isCropped() && (b != null) ? Bitmap.createBitmap(b, 0, 0, b.getWidth(), (int) ((double) b.getHeight() * 0.75D)) : b;
        }

        @Override
        protected boolean isCropped()
        {
            return true;
        }
    }

    /**
     * Contour half of FACE_CONTOUR. It overrides getDataEditItem because contour and highlight
     * share one beauty mode.
     */
    private static final class FaceContourItem extends BaseDetailItem
    {
        FaceContourItem(final DataEditCenter dec)
        {
            super(dec);
        }

        @Override
        public String getName()
        {
            return this.getString(R.string.beautifier_contour_face).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.FACE_CONTOUR;
        }

        @Override
        public SkuController.SkuProduct<?> getProduct()
        {
            return new SkuController.ColorSku(this.getSkuMetadata(), this.getDataEditItem().getPaletteGuid());
        }

        @Override
        public Bitmap getBitmap()
        {
            final Bitmap b = AssetUtils.loadBitmap(this.getImagePath());
            // Keeps the top 70 percent, matching getGradient's end point at 0.7; a 200-pixel image
            // becomes 140 pixels tall.
            return (b != null) ? Bitmap.createBitmap(b, 0, 0, b.getWidth(), (int) ((double) b.getHeight() * 0.7D)) : null;
        }

        @Override
        public Pair<PointF, PointF> getGradient()
        {
            // The rectangle in fractions of the image, from top-left (0, 0) to full width and 70
            // percent height. getCropRule returns the same pair.
            return new Pair(new PointF(0, 0), new PointF(1, 0.7F));
        }

        @Override
        public String getImagePath()
        {
            return SkuManager2.getInstance().getPaletteImagePath(this.getSkuMetadata().getGuid(), this.getProduct().getItemId(), SkuController.isInWhiteList(this.getSkuMetadata().getGuid()));
        }

        @Override
        public String getDetailText()
        {
            // An unknown palette gives "". Otherwise the result is the palette's shade long name,
            // or the product's shade long name when that is empty.
            final YMKPrimitiveData.Palette ci = PanelDataCenter.getPalette(this.getDataEditItem().getPaletteGuid());
            if (ci == null) { return ""; }
            final String styleDetail = SkuManager2.getInstance().getShadeLongName(ci.getSkuGuid(), ci.getId(), SkuController.isInWhiteList(ci.getSkuGuid()));
            return TextUtils.isEmpty(styleDetail) ? SkuManager2.getInstance().getProductShadeLongName(this.getSkuMetadata().getGuid(), this.getProduct().getItemId(), SkuController.isInWhiteList(this.getSkuMetadata().getGuid())) : styleDetail;
        }

        @Override
        public ItemSubType getItemSubType() {
            return ItemSubType.CONTOUR;
        }

        @Override
        public DataEditCenter.DataEditItem getDataEditItem() {
            return this.dataEditCenter.getContour();
        }

        @Override
        public List<YMKPrimitiveData.Color> getColorItems() {
            final DataEditCenter.ColorItem ci = dataEditCenter.getContour();
            List<YMKPrimitiveData.Color> ciList = new ArrayList<>();
            // Returns only the selected color, with bounds checked. For example, three colors with
            // selected index 1 give [colors[1]], while index -1 or 3 gives an empty list.
            if (!CollectionUtils.isEmpty(ci.getColors()) && ci.getSelectedIndex() > -1 && ci.getColors().size() > ci.getSelectedIndex())
            {
                ciList.add(ci.getColors().get(ci.getSelectedIndex()));
            }
            return ciList;
        }
    }

    /**
     * Highlight half of FACE_CONTOUR; it mirrors FaceContourItem but reads the highlight edit
     * item.
     */
    private static final class FaceHighlightItem extends BaseDetailItem
    {
        FaceHighlightItem(final DataEditCenter dec)
        {
            super(dec);
        }

        @Override
        public String getName()
        {
            return this.getString(R.string.beautifier_face_highlight).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.FACE_CONTOUR;
        }

        @Override
        public SkuController.SkuProduct<?> getProduct()
        {
            return new SkuController.ColorSku(this.getSkuMetadata(), this.getDataEditItem().getPaletteGuid());
        }

        @Override
        public Bitmap getBitmap()
        {
            final Bitmap b = AssetUtils.loadBitmap(this.getImagePath());
            return (b != null) ? Bitmap.createBitmap(b, 0, 0, b.getWidth(), (int) ((double) b.getHeight() * 0.7D)) : null;
        }

        @Override
        public String getImagePath()
        {
            return SkuManager2.getInstance().getPaletteImagePath(this.getSkuMetadata().getGuid(), this.getProduct().getItemId(), SkuController.isInWhiteList(this.getSkuMetadata().getGuid()));
        }

        @Override
        public String getDetailText()
        {
            final YMKPrimitiveData.Palette ci = PanelDataCenter.getPalette(this.getDataEditItem().getPaletteGuid());
            if (ci == null) { return ""; }
            final String styleDetail = SkuManager2.getInstance().getShadeLongName(ci.getSkuGuid(), ci.getId(), SkuController.isInWhiteList(ci.getSkuGuid()));
            return TextUtils.isEmpty(styleDetail) ? SkuManager2.getInstance().getProductShadeLongName(this.getSkuMetadata().getGuid(), this.getProduct().getItemId(), SkuController.isInWhiteList(this.getSkuMetadata().getGuid())) : styleDetail;
        }

        @Override
        public ItemSubType getItemSubType() {
            return ItemSubType.HIGHLIGHT;
        }

        @Override
        public DataEditCenter.DataEditItem getDataEditItem() {
            return this.dataEditCenter.getHighlight();
        }

        @Override
        public List<YMKPrimitiveData.Color> getColorItems() {
            final DataEditCenter.ColorItem ci = dataEditCenter.getHighlight();
            List<YMKPrimitiveData.Color> ciList = new ArrayList<>();
            // Same selected-color rule as the contour item: one entry when the index is inside the
            // list, none otherwise.
            if (!CollectionUtils.isEmpty(ci.getColors()) && ci.getSelectedIndex() > -1 && ci.getColors().size() > ci.getSelectedIndex())
            {
                ciList.add(ci.getColors().get(ci.getSelectedIndex()));
            }
            return ciList;
        }
    }

    /**
     * Has no product, so mustache appears only as a GENERAL_FEATURE detail row.
     */
    private static final class MustacheItem extends BaseDetailItem
    {
        MustacheItem(final DataEditCenter dec)
        {
            super(dec);
        }

        @Override
        public String getName()
        {
            return this.getString(R.string.beautifier_mustache).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.MUSTACHE;
        }

        @Override
        public SkuController.SkuProduct<?> getProduct()
        {
            return null;
        }
    }

    /**
     * Face art has no product; its detail row is kept only when getBitmaps is not empty.
     */
    private static final class FaceArtItem extends BaseDetailItem
    {
        FaceArtItem(final DataEditCenter dec)
        {
            super(dec);
        }

        @Override
        public String getName()
        {
            return this.getString(R.string.beautifier_face_art).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.FACE_ART;
        }

        @Override
        public List<Bitmap> getBitmaps()
        {
            final List<Bitmap> ret = new ArrayList<>();
            // One thumbnail per pattern guid, in order. Patterns that cannot be found, or that are
            // marked hidden in room, are skipped.
            for (String id : this.dataEditCenter.getFaceArt().getPatternGuids())
            {
                final YMKPrimitiveData.Pattern pi = PanelDataCenter.getPattern(id);
                if (null != pi && pi.getHiddenInRoom() != YMKPrimitiveData.HiddenInRoom.YES)
                {
                    ret.add(AssetUtils.loadBitmap(pi.getThumbnail()));
                }
            }

            return ret;
        }

        @Override
        public SkuController.SkuProduct<?> getProduct()
        {
            return null;
        }
    }

    /**
     * Colors come from the SKU's plain colors rather than the edit item's colors, while getColors
     * still returns the edit item's.
     */
    private static final class BlushItem extends BaseDetailItem
    {
        BlushItem(final DataEditCenter dec)
        {
            super(dec);
        }

        @Override
        public String getName()
        {
            return this.getString(R.string.beautifier_complexion).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.BLUSH;
        }

        @Override
        public List<YMKPrimitiveData.Color> getColorItems() {
            // Builds a new ColorSku on each call, from the current SKU metadata and palette guid.
            return new SkuController.ColorSku(this.getSkuMetadata(), this.getDataEditItem().getPaletteGuid())
                    .getPlainColors();
        }

        @Override
        public SkuController.SkuProduct<?> getProduct()
        {
            return new SkuController.ColorSku(this.getSkuMetadata(), this.getDataEditItem().getPaletteGuid());
        }

        @Override
        public int getIntensity()
        {
            return this.getDataEditItem().getIntensity();
        }

        @Override
        protected boolean isCropped()
        {
            return true;
        }
    }

    /**
     * Shown with the FOUNDATION row type; its intensity comes from the edit item.
     */
    private static final class SkinTonerItem extends BaseDetailItem
    {
        SkinTonerItem(final DataEditCenter dec)
        {
            super(dec);
        }

        @Override
        public String getName()
        {
            return this.getString(R.string.beautifier_skin_whiten).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.SKIN_TONER;
        }

        @Override
        public SkuController.SkuProduct<?> getProduct()
        {
            return new SkuController.ColorSku(this.getSkuMetadata(), this.getDataEditItem().getPaletteGuid());
        }

        @Override
        public int getIntensity()
        {
            return this.getDataEditItem().getIntensity();
        }

        @Override
        protected boolean isCropped()
        {
            return true;
        }
    }

    /**
     * Has no product, so it appears only in the detail section.
     */
    private static final class DoubleEyelidItem extends BaseDetailItem
    {
        DoubleEyelidItem(final DataEditCenter dec)
        {
            super(dec);
        }

        @Override
        public String getName()
        {
            return this.getString(R.string.beautifier_eyelid).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.DOUBLE_EYELID;
        }

        @Override
        public int getIntensity()
        {
            return this.getDataEditItem().getIntensity();
        }

        @Override
        public SkuController.SkuProduct<?> getProduct()
        {
            return null;
        }
    }

    /**
     * Supplies colors, intensity and lipstick style for LipstickViewHolder.
     */
    private static final class LipstickItem extends BaseDetailItem
    {
        LipstickItem(final DataEditCenter dec)
        {
            super(dec);
        }

        @Override
        public String getName()
        {
            return this.getString(R.string.beautifier_lip_stick).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.LIP_STICK;
        }

        @Override
        public SkuController.SkuProduct<?> getProduct()
        {
            return new SkuController.ColorSku(this.getSkuMetadata(), this.getDataEditItem().getPaletteGuid());
        }

        @Override
        public int getIntensity()
        {
            return this.getDataEditItem().getIntensity();
        }

        @Override
        public List<YMKPrimitiveData.Color> getColorItems() {
            return new SkuController.ColorSku(this.getSkuMetadata(), this.getDataEditItem().getPaletteGuid())
                    .getPlainColors();
        }

        @Override
        public YMKPrimitiveData.LipstickStyle.Style getLipstickStyle()
        {
            // The style is looked up by palette guid. A missing style passes "" to Style.fromName,
            // whose result decides whether the gradient shows.
            final YMKPrimitiveData.LipstickStyle ls = PanelDataCenter.getLipstickStyle(this.getDataEditItem().getPaletteGuid());
            final String style = null != ls ? ls.getName() : "";
            return YMKPrimitiveData.LipstickStyle.Style.fromName(style);
        }

        @Override
        protected boolean isCropped()
        {
            return true;
        }
    }

    /**
     * Eye liner data; its intensity comes from the edit item and its image is cropped.
     */
    private static final class EyeLinesItem extends BaseDetailItem
    {
        EyeLinesItem(final DataEditCenter dec)
        {
            super(dec);
        }

        @Override
        public String getName()
        {
            return this.getString(R.string.beautifier_eye_lines).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.EYE_LINES;
        }

        @Override
        public SkuController.SkuProduct<?> getProduct()
        {
            return new SkuController.ColorSku(this.getSkuMetadata(), this.getDataEditItem().getPaletteGuid());
        }

        @Override
        public int getIntensity()
        {
            return this.getDataEditItem().getIntensity();
        }

        @Override
        protected boolean isCropped()
        {
            return true;
        }
    }

    /**
     * Eye lash data; its intensity comes from the edit item and its image is cropped.
     */
    private static final class EyeLashesItem extends BaseDetailItem
    {
        EyeLashesItem(final DataEditCenter dec)
        {
            super(dec);
        }

        @Override
        public String getName()
        {
            return this.getString(R.string.beautifier_eye_lashes).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.EYE_LASHES;
        }

        @Override
        public SkuController.SkuProduct<?> getProduct()
        {
            return new SkuController.ColorSku(this.getSkuMetadata(), this.getDataEditItem().getPaletteGuid());
        }

        @Override
        public int getIntensity()
        {
            return this.getDataEditItem().getIntensity();
        }

        @Override
        protected boolean isCropped()
        {
            return true;
        }
    }

    /**
     * Eye contact uses a pattern product, so its detail text and product key come from the pattern
     * guid.
     */
    private static final class EyeContactItem extends BaseDetailItem
    {
        EyeContactItem(final DataEditCenter dec)
        {
            super(dec);
        }

        @Override
        public String getName()
        {
            return this.getString(R.string.beautifier_eye_contact).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.EYE_CONTACT;
        }

        @Override
        public SkuController.SkuProduct<?> getProduct()
        {
            return new SkuController.PatternData(this.getSkuMetadata(), this.getDataEditItem().getPatternGuid());
        }

        @Override
        public int getSecondaryIntensity()
        {
            // The cast truncates; a secondary intensity of 45.7 shows as 45.
            return (int) this.dataEditCenter.getEyeContact().getSecondaryIntensity();
        }

        @Override
        public int getIntensity()
        {
            return this.dataEditCenter.getEyeContact().getIntensity();
        }

        @Override
        public String getDetailText()
        {
            // An unknown pattern gives "". Otherwise the result is the pattern's shade long name,
            // or the product's shade long name when that is empty.
            final YMKPrimitiveData.Pattern ci = PanelDataCenter.getPattern(this.getDataEditItem().getPatternGuid());
            if (ci == null) { return ""; }
            final String styleDetail = SkuManager2.getInstance().getShadeLongName(ci.getSkuGuid(), ci.getId(), SkuController.isInWhiteList(ci.getSkuGuid()));
            return TextUtils.isEmpty(styleDetail) ? SkuManager2.getInstance().getProductShadeLongName(this.getSkuMetadata().getGuid(), this.getProduct().getItemId(), SkuController.isInWhiteList(this.getSkuMetadata().getGuid())) : styleDetail;
        }

        @Override
        protected boolean isCropped()
        {
            return true;
        }
    }

    /**
     * Eyebrow data, including the advanced-mode values read by EyeBrowViewHolder.
     */
    private static final class EyeBrowItem extends BaseDetailItem
    {
        EyeBrowItem(final DataEditCenter dec)
        {
            super(dec);
        }

        @Override
        public String getName()
        {
            return this.getString(R.string.beautifier_eye_brow).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.EYE_BROW;
        }

        @Override
        public SkuController.SkuProduct<?> getProduct()
        {
            return new SkuController.ColorSku(this.getSkuMetadata(), this.getDataEditItem().getPaletteGuid());
        }

        @Override
        public boolean isGeneralEyebrow()
        {
            // Only the exact guid "Eyebrow_general" counts as the general eyebrow; a null guid
            // gives false.
            return "Eyebrow_general".equals(this.getDataEditItem().getPatternGuid());
        }

        @Override
        public int getMainIntensity()
        {
            return this.dataEditCenter.getEyebrow().getMainIntensity();
        }

        @Override
        public int getIntensity()
        {
            return this.dataEditCenter.getEyebrow().getIntensity();
        }

        /**
         * These four read the eyebrow state of the shared center on every call rather than storing
         * values.
         */
        public boolean isAdvancedMode() { return this.dataEditCenter.getEyebrow().isAdvancedMode(); }
        public int getShapeIntensity() { return this.dataEditCenter.getEyebrow().getShapeIntensity(); }
        public int getArchIntensity() { return this.dataEditCenter.getEyebrow().getArchValue(); }
        public int getThicknessIntensity() { return this.dataEditCenter.getEyebrow().getThicknessValue(); }

        @Override
        protected boolean isCropped()
        {
            return true;
        }
    }

    /**
     * Wig data with a pattern product. WigViewHolder casts getProduct to PatternData to read the
     * model mode.
     */
    private static final class WigItem extends BaseDetailItem
    {
        WigItem(final DataEditCenter dec)
        {
            super(dec);
        }

        @Override
        public String getName()
        {
            return this.getString(R.string.makeup_mode_hair).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.WIG;
        }

        @Override
        public SkuController.SkuProduct<?> getProduct()
        {
            return new SkuController.PatternData(this.getSkuMetadata(), this.getDataEditItem().getPatternGuid());
        }

        @Override
        public int getIntensity()
        {
            return this.dataEditCenter.getWig().getIntensity();
        }

        @Override
        public Bitmap getBitmap()
        {
            // The uncropped product image; isCropped is not consulted here.
            return AssetUtils.loadBitmap(SkuManager2.getInstance().getProductImagePath(this.getSkuMetadata().getGuid(), SkuController.isInWhiteList(this.getSkuMetadata().getGuid())));
        }

        @Override
        public Pair<PointF, PointF> getGradient()
        {
            // The full image rectangle, since the wig image is not cropped.
            return new Pair(new PointF(0, 0), new PointF(1, 1));
        }

        @Override
        public String getDetailText()
        {
            // Looks the pattern up by the product's item id; a missing pattern or missing info
            // gives "".
            final YMKPrimitiveData.Pattern ci = PanelDataCenter.getPattern(this.getProduct().getItemId());
            return ci != null && ci.getInfo() != null ? ci.getInfo().getName() : "";
        }
    }

    /**
     * Eye shadow data; its image and gradient use the 70 percent crop, like the face contour
     * items.
     */
    private static final class EyeShadowItem extends BaseDetailItem
    {
        EyeShadowItem(final DataEditCenter dec)
        {
            super(dec);
        }

        @Override
        public String getName()
        {
            return this.getString(R.string.beautifier_eye_shadow).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.EYE_SHADOW;
        }

        @Override
        public SkuController.SkuProduct<?> getProduct()
        {
            return new SkuController.ColorSku(this.getSkuMetadata(), this.getDataEditItem().getPaletteGuid());
        }

        @Override
        public Bitmap getBitmap()
        {
            final Bitmap b = AssetUtils.loadBitmap(this.getImagePath());
            // Keeps the top 70 percent of the palette image, matching the gradient end point at
            // 0.7.
            return (b != null) ? Bitmap.createBitmap(b, 0, 0, b.getWidth(), (int) ((double) b.getHeight() * 0.7D)) : null;
        }

        @Override
        public Pair<PointF, PointF> getGradient()
        {
            return new Pair(new PointF(0, 0), new PointF(1, 0.7F));
        }

        @Override
        public String getImagePath()
        {
            return SkuManager2.getInstance().getPaletteImagePath(this.getSkuMetadata().getGuid(), this.getProduct().getItemId(), SkuController.isInWhiteList(this.getSkuMetadata().getGuid()));
        }

        @Override
        public String getDetailText()
        {
            final YMKPrimitiveData.Palette ci = PanelDataCenter.getPalette(this.getDataEditItem().getPaletteGuid());
            if (ci == null) { return ""; }
            final String styleDetail = SkuManager2.getInstance().getShadeLongName(ci.getSkuGuid(), ci.getId(), SkuController.isInWhiteList(ci.getSkuGuid()));
            return TextUtils.isEmpty(styleDetail) ? SkuManager2.getInstance().getProductShadeLongName(this.getSkuMetadata().getGuid(), this.getProduct().getItemId(), SkuController.isInWhiteList(this.getSkuMetadata().getGuid())) : styleDetail;
        }
    }

    /**
     * Its preview is the hair band mask, decoded at reduced size, and falls back to the pattern
     * thumbnail when there is no mask.
     */
    private static final class HairBandItem extends AccessoryItem
    {

        HairBandItem(final DataEditCenter dec)
        {
            super(dec);
        }

        @Override
        public String getName()
        {
            return this.getString(R.string.accessories_hair_band).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.HAIR_BAND;
        }

        @Override
        public Bitmap getPreviewBitmap()
        {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // An inSampleSize of 4 decodes at a quarter of each dimension; an 800 by 600 mask
            // becomes 200 by 150.
            options.inSampleSize = 4;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            final YMKPrimitiveData.Mask ci = this.dataEditCenter.getHairBandState().getMask();
            return (ci != null) ? BitmapUtils.decodeBitmap(Globals.getContext(), ci.getPath(), options) : super.getPreviewBitmap();
        }

        @Override
        public Bitmap getBitmap()
        {
            return this.getPreviewBitmap();
        }

        @Override
        public Pair<PointF, PointF> getGradient()
        {
            return new Pair(new PointF(0, 0), new PointF(1, 1));
        }
    }

    /**
     * Uses every AccessoryItem default; only the name and mode differ.
     */
    private static final class NecklaceItem extends AccessoryItem
    {
        NecklaceItem(final DataEditCenter dec)
        {
            super(dec);
        }

        @Override
        public String getName()
        {
            return this.getString(R.string.accessories_necklace).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.NECKLACE;
        }
    }

    private static final class EarringsItem extends AccessoryItem
    {
        EarringsItem(final DataEditCenter dec)
        {
            super(dec);
        }

        @Override
        public String getName()
        {
            return this.getString(R.string.accessories_earrings).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.EARRINGS;
        }
    }

    /**
     * Like HairBandItem, it previews the hat mask at quarter size and falls back to the pattern
     * thumbnail.
     */
    private static final class HatItem extends AccessoryItem
    {

        HatItem(final DataEditCenter dec)
        {
            super(dec);
        }

        @Override
        public String getName()
        {
            return this.getString(R.string.accessories_hat).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.HAT;
        }

        @Override
        public Bitmap getPreviewBitmap()
        {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            final YMKPrimitiveData.Mask ci = this.dataEditCenter.getHatState().getMask();
            return (ci != null) ? BitmapUtils.decodeBitmap(Globals.getContext(), ci.getPath(), options) : super.getPreviewBitmap();
        }

        @Override
        public Bitmap getBitmap()
        {
            return this.getPreviewBitmap();
        }

        @Override
        public Pair<PointF, PointF> getGradient()
        {
            return new Pair(new PointF(0, 0), new PointF(1, 1));
        }
    }

    /**
     * Uses every AccessoryItem default; only the name and mode differ.
     */
    private static final class EyeWearItem extends AccessoryItem
    {
        EyeWearItem(final DataEditCenter dec)
        {
            super(dec);
        }

        @Override
        public String getName()
        {
            return this.getString(R.string.accessories_eyewear).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode()
        {
            return BeautyMode.EYE_WEAR;
        }
    }

    /**
     * Shared base for accessories. The image comes from the pattern thumbnail, the detail text
     * from the pattern name, the bitmap equals the preview, the product is PatternData and the
     * gradient covers the whole image.
     */
    private static abstract class AccessoryItem extends BaseDetailItem
    {
        AccessoryItem(final DataEditCenter dec)
        {
            super(dec);
        }

        @Override
        public String getImagePath()
        {
            return this.getDefaultImagePath();
        }

        @Override
        public String getDetailText()
        {
            // Looks the pattern up by the product's item id; a missing pattern or missing info
            // gives "".
            final YMKPrimitiveData.Pattern ci = PanelDataCenter.getPattern(this.getProduct().getItemId());
            return ci != null && ci.getInfo() != null ? ci.getInfo().getName() : "";
        }

        @Override
        public Bitmap getBitmap()
        {
            return this.getPreviewBitmap();
        }

        @Override
        public Pair<PointF, PointF> getGradient()
        {
            return new Pair(new PointF(0, 0), new PointF(1, 1));
        }

        @Override
        public SkuController.SkuProduct<?> getProduct()
        {
            return new SkuController.PatternData(this.getSkuMetadata(), this.getDataEditItem().getPatternGuid());
        }
    }

    /**
     * Defaults for every DetailItem. The intensity getters and isGeneralEyebrow throw
     * UnsupportedOperationException, so each view holder that reads them must be bound only to
     * item types that override them.
     */
    private static abstract class BaseDetailItem implements DetailItem
    {

        /**
         * The adapter's decPico, shared by every item the constructor builds. Items read it on
         * each call rather than storing values.
         */
        DataEditCenter dataEditCenter;

        BaseDetailItem(final DataEditCenter dec)
        {
            dataEditCenter = dec;
        }

        @Override
        public Bitmap getPreviewBitmap()
        {
            final List<Bitmap> bitmaps = this.getBitmaps();
            // The first bitmap, or null when there are none.
            return !bitmaps.isEmpty() ? bitmaps.get(0) : null;
        }

        public String getDefaultImagePath()
        {
            final YMKPrimitiveData.Pattern ci = PanelDataCenter.getPattern(this.getDataEditItem().getPatternGuid());
            // The thumbnail of the edit item's pattern, or "" when the pattern cannot be found.
            return ci != null ? ci.getThumbnail() : "";
        }

        @Override
        public List<Bitmap> getBitmaps()
        {
            final YMKPrimitiveData.Pattern pi = PanelDataCenter.getPattern(this.getDataEditItem().getPatternGuid());
            // A single pattern thumbnail, or an empty list when the pattern is unknown, which also
            // makes getPreviewBitmap return null.
            return pi != null ? Collections.singletonList(AssetUtils.loadBitmap(pi.getThumbnail())) : Collections.<Bitmap>emptyList();
        }

        @Override
        public List<YMKPrimitiveData.Color> getColors()
        {
            return this.getDataEditItem().getColors();
        }

        @Override
        public List<YMKPrimitiveData.Color> getColorItems() {
            // Defaults to the edit item's colors. The blush, lipstick and contour items override
            // it.
            return getColors();
        }

        @Override
        public SkuMetadata getSkuMetadata()
        {
            return this.getDataEditItem().getSku();
        }

        @Override
        public String getBrandName()
        {
            return this.getSkuMetadata().getBrandName();
        }

        @Override
        public String getProductName()
        {
            // Prefers the long name and falls back to the short name when the long name is empty
            // or null.
            return !TextUtils.isEmpty(this.getSkuMetadata().getLongName()) ? this.getSkuMetadata().getLongName() : this.getSkuMetadata().getName();
        }

        @Override
        public Bitmap getBitmap()
        {
            final Bitmap b = AssetUtils.loadBitmap(this.getImagePath());
            // Crops to the top 75 percent only for items whose isCropped returns true; a 160-pixel
            // image becomes 120 pixels tall.
            return this.isCropped() && (b != null) ? Bitmap.createBitmap(b, 0, 0, b.getWidth(), (int) ((double) b.getHeight() * 0.75D)) : b;
        }

        @Override
        public Pair<PointF, PointF> getGradient()
        {
            // The 75 percent end point matches the crop height used in getBitmap.
            return new Pair(new PointF(0, 0), new PointF(1, 0.75F));
        }

        @Override
        public String getImagePath()
        {
            // The product image path, resolved with the SKU guid and whether that guid is on the
            // white list.
            return SkuManager2.getInstance().getProductImagePath(this.getSkuMetadata().getGuid(), SkuController.isInWhiteList(this.getSkuMetadata().getGuid()));
        }

        @Override
        public int getSecondaryIntensity()
        {
            // Only EyeContactItem overrides this; ShapeViewHolder subclasses bound to other items
            // would throw here.
            throw new UnsupportedOperationException();
        }

        public int getMainIntensity()
        {
            // Only EyeBrowItem overrides this, and EyeBrowViewHolder is the only caller.
            throw new UnsupportedOperationException();
        }

        @Override
        public int getIntensity()
        {
            // Overridden by every item type whose holder shows getIntensity. Calling it on any
            // other item throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isPerfectSku() { return SkuManager2.isPerfectSku(this.getSkuMetadata()); }

        /**
         * Only EyeBrowItem overrides this.
         */
        public boolean isGeneralEyebrow() { throw new UnsupportedOperationException(); }

        @Override
        public String getDetailText()
        {
            final YMKPrimitiveData.Palette ci = PanelDataCenter.getPalette(this.getDataEditItem().getPaletteGuid());
            if (ci == null) { return ""; }
            // Prefers the palette's shade long name, and otherwise uses the palette's own name. An
            // unknown palette gives "".
            final String styleDetail = SkuManager2.getInstance().getShadeLongName(ci.getSkuGuid(), ci.getId(), SkuController.isInWhiteList(ci.getSkuGuid()));
            return TextUtils.isEmpty(styleDetail) ? ci.getName() : styleDetail;
        }

        @Override
        public SkuMetadata.ItemInfo getSkuAssetRef()
        {
            // The asset reference keyed by SKU guid and product item id. getShadeName falls back
            // to the detail text when it is null or has no name.
            return SkuManager2.getInstance().getAssetRef(this.getSkuMetadata().getGuid(), this.getProduct().getItemId(), SkuController.isInWhiteList(this.getSkuMetadata().getGuid()));
        }

        protected String getString(int id)
        {
            // Resolves from the global context, so items need no Activity.
            return Globals.getContext().getString(id);
        }

        @Override
        public DataEditCenter.DataEditItem getDataEditItem()
        {
            // Looks the edit item up by beauty mode. The contour and highlight items override this
            // because they share the FACE_CONTOUR mode.
            return this.dataEditCenter.getItem(this.getBeautyMode());
        }

        @Override
        public YMKPrimitiveData.LipstickStyle.Style getLipstickStyle()
        {
            // Only LipstickItem overrides this, and LipstickViewHolder is the only caller.
            throw new UnsupportedOperationException("getStyle is not implemented");
        }

        @Override
        public ItemSubType getItemSubType()
        {
            // Only the contour and highlight items return a different subtype.
            return ItemSubType.NONE;
        }

        @Override
        public DataEditCenter getDataEditCenter()
        {
            return dataEditCenter;
        }

        protected boolean isCropped()
        {
            // Cropping is off by default; subclasses return true to crop getBitmap to 75 percent.
            return false;
        }

        /**
         * The shade's own name from the SKU asset, else the detail text (the shade long name or
         * the palette name).
         */
        @Override
        public String getShadeName()
        {
            final SkuMetadata.ItemInfo ref = this.getSkuAssetRef();
            return ref != null && !TextUtils.isEmpty(ref.getName()) ? ref.getName() : this.getDetailText();
        }

        @Override
        public SkuController.SkuProduct<?> getSkuProduct()
        {
            // Alias of getProduct, so each call builds a new SKU product where getProduct does.
            return this.getProduct();
        }

        @Override
        public DataEditCenter.DataEditItem getData()
        {
            // Alias of getDataEditItem.
            return this.getDataEditItem();
        }

        /**
         * The product image crop is the same rectangle as the gradient shown over it.
         */
        @Override
        public Pair<PointF, PointF> getCropRule()
        {
            return this.getGradient();
        }

        @Override
        public String getSkuType()
        {
            // The SKU metadata's type string.
            return this.getSkuMetadata().getType();
        }

        @Override
        public String getProductIcon()
        {
            // Alias of getImagePath.
            return this.getImagePath();
        }
    }

    /**
     * Everything a row holder reads about one applied feature. Implementations read the shared
     * DataEditCenter on each call, so values follow that center's current state.
     */
    public interface DetailItem
    {
        /**
         * Face art returns one bitmap per visible pattern; the other items return at most one.
         */
        List<Bitmap> getBitmaps();

        Bitmap getBitmap();

        Bitmap getPreviewBitmap();

        String getImagePath();

        /**
         * Only the eye contact item supports this; the base implementation throws.
         */
        int getSecondaryIntensity();

        int getIntensity();

        /**
         * May be null for features without a product, which keeps them out of the product section.
         */
        SkuController.SkuProduct<?> getProduct();

        /**
         * A rectangle as two fractional corner points of the product image; getCropRule returns
         * the same pair.
         */
        Pair<PointF, PointF> getGradient();

        String getDetailText();

        /**
         * The edit item's own colors. ParameterViewHolder reads the first of them for its default
         * intensity text.
         */
        List<YMKPrimitiveData.Color> getColors();

        /**
         * The colors to draw as swatches, which can differ from getColors; for example, contour
         * returns only its selected color.
         */
        List<YMKPrimitiveData.Color> getColorItems();

        BeautyMode getBeautyMode();

        /**
         * Decides section placement in the adapter's constructor.
         */
        boolean isPerfectSku();

        SkuMetadata.ItemInfo getSkuAssetRef();

        DataEditCenter.DataEditItem getDataEditItem();

        YMKPrimitiveData.LipstickStyle.Style getLipstickStyle();

        ItemSubType getItemSubType();

        DataEditCenter getDataEditCenter();

        String getName();

        SkuMetadata getSkuMetadata();

        String getBrandName();

        String getProductName();

        String getShadeName();

        SkuController.SkuProduct<?> getSkuProduct();

        DataEditCenter.DataEditItem getData();

        Pair<PointF, PointF> getCropRule();

        String getSkuType();

        String getProductIcon();

        /** The SKU of the item; the same as {@link #getSkuMetadata()}. */
        default SkuMetadata getSku() {
            return getSkuMetadata();
        }

        /** The look the item's makeup belongs to, or "" when it belongs to none. */
        default String getLookId() {
            final DataEditCenter center = getDataEditCenter();
            return center != null && center.getLookGuid() != null ? center.getLookGuid() : "";
        }
    }
}
