package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common;

import android.app.Activity;
import android.content.Context;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.pf.common.AppContext;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.ItemTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;

/**
 * A grid of product rows (palettes, patterns) with the product action buttons (more info, shopping
 * cart, free sample, shop) and an edit mode in which rows can be deleted. The listeners are set by
 * the sku unit and bound to each row's buttons, when the row's layout has them.
 */
public class GridHolders<ITEM extends ListAdapter.ListItem, VH extends BaseRecyclerAdapter.BaseViewHolder>
        extends ListAdapter<ITEM, VH> {
    private TriggerListener moreInfoListener;
    private TriggerListener shoppingCartListener;
    private TriggerListener freeSampleListener;
    private TriggerListener shopListener;
    private TriggerListener editTriggerListener;
    private TriggerListener closeEditListener;
    private TriggerListener deleteListener;
    private boolean editMode;

    public GridHolders(final Activity activity, final List<? extends BaseRecyclerAdapter.ViewTypeFactory<VH>> viewTypeFactory) {
        // Starts with no rows.
        this(activity, viewTypeFactory, Collections.<ITEM>emptyList());
    }

    public GridHolders(final Activity activity, final List<? extends BaseRecyclerAdapter.ViewTypeFactory<VH>> viewTypeFactory,
                       final List<? extends ITEM> items) {
        super(activity, viewTypeFactory, items);
    }

    /**
     * The display's rotation as a {@link Surface} constant (1 = 90 degrees, 3 = 270 degrees); grid
     * rows turn with it.
     */
    public static int getRotation() {
        // Uses the application context, not the activity, so the result does not depend on which
        // activity the adapter was built with.
        final WindowManager windowManager = (WindowManager) AppContext.get().getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager the rotation is taken as ROTATION_0.
        return windowManager != null ? windowManager.getDefaultDisplay().getRotation() : Surface.ROTATION_0;
    }

    /** Shows the rows; {@link #replaceItems(List)}. */
    public void setItems(final List<? extends ITEM> items) {
        replaceItems(items);
    }

    public void setMoreInfoListener(final TriggerListener listener) {
        moreInfoListener = listener;
        // Buttons pick up their listener when bound, so every row is rebound to show the change.
        // The other three setters redraw for the same reason.
        notifyItemsChanged();
    }

    public void setShoppingCartListener(final TriggerListener listener) {
        shoppingCartListener = listener;
        notifyItemsChanged();
    }

    public void setFreeSampleListener(final TriggerListener listener) {
        freeSampleListener = listener;
        notifyItemsChanged();
    }

    public void setShopListener(final TriggerListener listener) {
        shopListener = listener;
        notifyItemsChanged();
    }

    /** Heard when a row is long-pressed, which starts the edit mode. */
    public void setEditTriggerListener(final TriggerListener listener) {
        // No redraw here. The long-press handler reads this field when pressed, but rows are given
        // a handler only if this field was non-null when they were bound. Going from null to a
        // listener reaches existing rows only after they rebind.
        editTriggerListener = listener;
    }

    /** Heard when a row is tapped in edit mode, which ends the edit mode. */
    public void setCloseEditListener(final TriggerListener listener) {
        closeEditListener = listener;
    }

    /** Heard when a deletable row's delete button is tapped in edit mode. */
    public void setDeleteListener(final TriggerListener listener) {
        // The delete button's click handler reads this field on each tap, so no rebind is needed.
        deleteListener = listener;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void enterEditMode() {
        // Only a real change redraws every row, so repeated calls are cheap.
        if (!editMode) {
            editMode = true;
            notifyItemsChanged();
        }
    }

    public void exitEditMode() {
        if (editMode) {
            editMode = false;
            notifyItemsChanged();
        }
    }

    /** Whether any row can still be deleted. */
    public boolean hasDeletableItem() {
        for (int i = 0; i < getItemCount(); ++i) {
            final ITEM item = getItem(i);
            // Rows that are not Holders count as not deletable.
            if (item instanceof Holder && ((Holder) item).isDeletable()) {
                return true;
            }
        }
        return false;
    }

    /** Position of the first row with the guid, or -1. */
    public int indexOf(final String guid) {
        for (int i = 0; i < getItemCount(); ++i) {
            final ITEM item = getItem(i);
            // A null guid matches no row.
            if (item instanceof Holder && guid != null && guid.equals(((Holder) item).getGuid())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(final VH holder, final int position) {
        // Runs first so position and selection are set before the row's buttons are bound.
        super.onBindViewHolder(holder, position);
        bindButton(holder, R.id.item_shopping_cart_button, shoppingCartListener);
        bindButton(holder, R.id.item_free_sample_button, freeSampleListener);
        bindButton(holder, R.id.details_more_info, moreInfoListener);
        bindButton(holder, R.id.shopping_cart_container, shopListener);

        final ITEM item = getItem(position);
        final boolean deletable = item instanceof Holder && ((Holder) item).isDeletable();
        final View deleteButton = holder.itemView.findViewById(R.id.saved_look_item_delete_btn);
        if (deleteButton != null) {
            // The delete button shows only in edit mode and only on deletable rows. Its click
            // listener is set in every case.
            deleteButton.setVisibility(editMode && deletable ? View.VISIBLE : View.GONE);
            deleteButton.setOnClickListener(v -> triggerAny(holder, deleteListener));
        }
        // This replaces the holder's own long-click handler. Rows that are not deletable, or any
        // row while no edit listener is set, get none.
        holder.itemView.setOnLongClickListener(deletable && editTriggerListener != null ? v -> {
            // Edit mode starts before the listener is told, and the long press counts as consumed
            // only if the listener handles it.
            enterEditMode();
            return triggerAny(holder, editTriggerListener);
        } : null);
    }

    /** In edit mode a tap on a row goes to the close-edit listener instead of selecting the row. */
    @Override
    protected boolean onTrigger(final BaseRecyclerAdapter.BaseViewHolder holder) {
        // In edit mode a tap never moves the selection, even when closeEditListener is null and
        // the tap goes unhandled.
        if (editMode) {
            return triggerAny(holder, closeEditListener);
        }
        return super.onTrigger(holder);
    }

    private static void bindButton(final BaseRecyclerAdapter.BaseViewHolder holder, final int id, final TriggerListener listener) {
        final View button = holder.itemView.findViewById(id);
        if (button != null) {
            // Holders are reused, so the listener is always set or cleared here. Otherwise a
            // button would keep the listener from the row it showed before.
            button.setOnClickListener(listener != null ? v -> triggerAny(holder, listener) : null);
        }
    }

    /** A product row: what the action buttons act on. */
    public interface Holder {
        SkuController.SkuProduct<?> getSkuProduct();

        BeautyMode getBeautyMode();

        String getGuid();

        /** Rows the user made (or downloaded) can be deleted in edit mode; built-in rows cannot. */
        default boolean isDeletable() {
            return false;
        }
    }

    /**
     * A palette row as the product action buttons see it: its id, template, name, colors and
     * extra data, and the product it sells. The palette rows of the color adapters are
     * PaletteSources; the exclusive mode's action grid holds a copy of the selected row.
     */
    public abstract static class PaletteSource implements ListAdapter.ListItem, Holder {
        private final String id;
        private final ItemTemplate template;
        private final String name;
        private final List<YMKPrimitiveData.Color> colors;
        private final boolean deletable;
        private final String extra;

        /** A row whose values come from its subclass' own getters. */
        protected PaletteSource() {
            // Gives empty strings, an empty colour list and a new ItemTemplate. Subclasses that
            // use this constructor override the getters they need.
            this("", new ItemTemplate(), "", Collections.<YMKPrimitiveData.Color>emptyList(), false, "");
        }

        public PaletteSource(final String id, final ItemTemplate template, final String name,
                             final List<? extends YMKPrimitiveData.Color> colors, final boolean deletable, final String extra) {
            // A null id, name or extra becomes "" and null colours become an empty list; the
            // template is kept as given.
            this.id = id != null ? id : "";
            this.template = template;
            this.name = name != null ? name : "";
            // The colours are copied and wrapped read-only, so changes to the caller's list do not
            // reach the row.
            this.colors = colors != null ? Collections.unmodifiableList(new ArrayList<YMKPrimitiveData.Color>(colors))
                    : Collections.<YMKPrimitiveData.Color>emptyList();
            this.deletable = deletable;
            this.extra = extra != null ? extra : "";
        }

        public String getId() {
            return id;
        }

        public ItemTemplate getTemplate() {
            return template;
        }

        public String getName() {
            return name;
        }

        /** The row's colours, as the list type the caller reads them as. */
        @SuppressWarnings("unchecked")
        public <T extends YMKPrimitiveData.Color> List<T> getColors() {
            // The cast checks no element. Reading an element as a subtype it is not throws
            // ClassCastException at the caller.
            return (List<T>) colors;
        }

        public String getExtra() {
            return extra;
        }

        /** The guid of the row's palette: its id unless the row knows its palette. */
        public String getPaletteGuid() {
            return getId();
        }

        /** The product the row sells; its action buttons act on it. */
        public abstract SkuController.SkuProduct<?> getProduct();

        @Override
        public SkuController.SkuProduct<?> getSkuProduct() {
            return getProduct();
        }

        /** The mode of the product's SKU type; UNDEFINED without a product. */
        @Override
        public BeautyMode getBeautyMode() {
            final SkuController.SkuProduct<?> product = getProduct();
            // A row with no product or no SKU has mode UNDEFINED.
            return product != null && product.getSku() != null
                    ? BeautyMode.valueOfMakeupItemType(product.getSku().getType()) : BeautyMode.UNDEFINED;
        }

        @Override
        public String getGuid() {
            return getPaletteGuid();
        }

        @Override
        public boolean isDeletable() {
            return deletable;
        }
    }

    public static class GridViewHolder extends BaseRecyclerAdapter.BaseViewHolder {
        public GridViewHolder(final View itemView) {
            super(itemView);
        }

        public GridViewHolder(final View itemView, final boolean autoSetSelection) {
            super(itemView, autoSetSelection);
        }

        /** The view type of the row the holder shows; {@link #getItemViewType()}. */
        public int getViewType() {
            return getItemViewType();
        }
    }
}
