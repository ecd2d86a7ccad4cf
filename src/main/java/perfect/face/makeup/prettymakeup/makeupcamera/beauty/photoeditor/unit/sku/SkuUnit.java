/*
 * Connects a product grid's buttons and item deletion to actions. attachItemWithCallbacks installs
 * four ItemTriggerListener subclasses. On a tap, each one finds the product at that position,
 * reports the tap to the panel's GridPanel, runs an optional onDone hook, checks the network and
 * then hands the product to a SkuActionListener. That listener is QRCodePurchaseHandler in
 * consultation mode, ShopActionHandler otherwise, or the one passed in. A ConditionCheck shared by
 * the unit gates both the report and the action. attachDeletableItem adds edit, close and delete
 * listeners: a delete checks the database, asks for confirmation when a record exists, moves the
 * selection, starts the database delete and removes the row. Most remaining public methods are
 * other names for attachItem.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import io.reactivex.Observable;

import java.net.URI;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types.CategoryType;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.SkuProduct;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.DownloadUseUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.ExtraDownloadActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.QRCodePurchaseHandler;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.GridHolders;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

import ui.BarrierView;
import ui.dialogs.AlertDialog;
import com.pf.common.rx.RxUtils;

public class SkuUnit
{

    /**
     * Subclasses supply onTriggerFeature, which reports the tap, and onTriggerItem, which does the
     * action; the final onTrigger fixes the order: report, onDone, network check, action.
     */
    public static abstract class ItemTriggerListener
            implements BaseRecyclerAdapter.TriggerListener
    {
        private final GridHolders<?, ?> grid;
        private final Activity activity;
        private final ItemSubType subType;
        /**
         * Set by attachItemWithCallbacks and possibly null; runOnDone then does nothing.
         */
        private Runnable onDone;

        public ItemTriggerListener(Activity activity, GridHolders<?, ?> grid, ItemSubType subType) {
            this.activity = activity;
            this.grid = grid;
            this.subType = subType;
        }

        /**
         * Returns false only for a holder at position -1, leaving the tap unhandled; otherwise it
         * returns true, even when a product with a null SKU item is skipped. A web shop item with
         * a link bypasses that null-item check.
         */
        public final boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder baseViewHolder) {
            if (baseViewHolder.getItemPosition() == -1) {
                return false;
            }

            SkuProduct<?> skuProduct = getItemHolder(baseViewHolder);
            YMKFeatures.EventFeature feature = getEventFeature(baseViewHolder);
            boolean isSpecialCase = skuProduct.isWebShopItem() && skuProduct.hasWebShopLink();
            if (isSpecialCase) {
                handleTrigger(skuProduct, feature);
            } else {
                boolean valid = isSkuItemValid(skuProduct);
                if (valid) {
                    handleTrigger(skuProduct, feature);
                }
            }
            return true;
        }

        /**
         * The report and onDone run before the network check, so an offline tap is still reported
         * and onDone still runs even though the action waits for Retry.
         */
        private void handleTrigger(SkuProduct<?> actions, YMKFeatures.EventFeature feature) {
            onTriggerFeature(actions, feature);
            runOnDone();
            confirmAndOpen(actions);
        }

        void setOnDone(Runnable runnable) {
            this.onDone = runnable;
        }

        private void runOnDone() {
            final Runnable r = onDone;
            if (r != null) {
                r.run();
            }
        }

        /**
         * A null SKU item is logged with a throwable for its stack trace; nothing is thrown, and
         * the caller just skips the product.
         */
        private static boolean isSkuItemValid(SkuProduct<?> skuProduct) {
            boolean valid = skuProduct.getSkuItem() != null;
            if (!valid) {
                String msg = "SkuUnit.ItemHolder.getSkuItem() is null! It might be database/template broken issue. skuGUID=" + skuProduct.getSkuGuid();
                Throwable throwable = new Throwable("Sku item is null.");
                Log.error("ItemActionUnit", msg, throwable);
            }
            return valid;
        }

        private void confirmAndOpen(SkuProduct<?> skuProduct) {
            // Offline consultation mode counts as connected, so actions go ahead without a network
            // there.
            final boolean isConnected = YMKNetworkAPI.isNetworkAvailable() || ConsultationModeUnit.isOfflineMode();
            if (!isConnected) {
                // Retry calls confirmAndOpen again, so the dialog returns on each retry until the
                // network is back or the user cancels; the report and onDone are not repeated.
                new AlertDialog.AlertDialogBuilder(activity)
                        .setDefaultStyle()
                        .setMessage(R.string.network_not_available)
                        .setPositiveButton(R.string.more_retry, (dialog, which) -> onRetryClicked(skuProduct, dialog, which))
                        .setNegativeButton(R.string.dialog_Cancel, null)
                        .setImmersive(ConsultationModeUnit.getInstance().isImmersive())
                        .show();
                return;
            }
            onTriggerItem(skuProduct);
        }

        private void onRetryClicked(SkuProduct<?> skuProduct, DialogInterface dialog, int which) {
            confirmAndOpen(skuProduct);
        }

        private SkuProduct<?> getItemHolder(BaseRecyclerAdapter.BaseViewHolder baseViewHolder) {
            // Looks the item up again by the holder's current position and casts it to
            // GridHolders.Holder, as getEventFeature does; a grid item of another type would fail
            // the cast.
            GridHolders.Holder item = (GridHolders.Holder) grid.getItem(baseViewHolder.getItemPosition());
            return item.getSkuProduct();
        }

        /**
         * @return the feature of this action
         */
        private YMKFeatures.EventFeature getEventFeature(BaseRecyclerAdapter.BaseViewHolder viewHolder) {
            GridHolders.Holder item = (GridHolders.Holder) grid.getItem(viewHolder.getItemPosition());
            BeautyMode beautyMode = item.getBeautyMode();
            // Face contour and eye lashes report the feature of the sub type given at attach time;
            // any other mode, or these two with a null sub type, report the beauty mode's own
            // feature.
            boolean forSubtype =
                    beautyMode == BeautyMode.FACE_CONTOUR
                            || beautyMode == BeautyMode.EYE_LASHES;
            if (forSubtype && subType != null) {
                return subType.getEventFeature();
            }
            return beautyMode.getEventFeature();
        }

        protected abstract void onTriggerFeature(SkuProduct<?> skuProduct, YMKFeatures.EventFeature eventFeature);

        /**
         * The function for overriding to do the actual job
         */
        protected abstract void onTriggerItem(SkuProduct<?> skuProduct);
    }

    /** What a grid of products tells its panel: the product buttons tapped, the download screen opened. */
    public interface GridPanel
    {
        void onMoreInfoClicked(SkuController.SkuProduct<?> product, YMKFeatures.EventFeature eventFeature);

        void onShoppingCartClicked(SkuController.SkuProduct<?> product, YMKFeatures.EventFeature eventFeature);

        void onFreeSampleClicked(SkuController.SkuProduct<?> product, YMKFeatures.EventFeature eventFeature);

        void onShopClicked(SkuController.SkuProduct<?> product, YMKFeatures.EventFeature eventFeature);

        void onOpenExtraDownload();
    }

    public interface ConditionCheck
    {
        /**
         * DEFAULT passes every check, so actions are gated only after a caller installs another
         * check.
         */
        ConditionCheck DEFAULT = SkuUnit.ConditionCheck::alwaysPass;

        boolean pass();

        static boolean alwaysPass() {
            return true;
        }
    }

    public interface DeleteCallback
    {
        /**
         * Because canProceed returns false, a barrier touch under attachDeletableItem always ends
         * edit mode when NONE is used.
         */
        DeleteCallback NONE = new DeleteCallback() {

            @Override
            public void onFocusChanged(BarrierView.OnBarrierTouchListener focusChangeListener) {
                // do nothing
            }

            @Override
            public boolean canProceed() {
                return false;
            }

            @Override
            public void onFinish() {
                // do nothing
            }
        };

        void onFocusChanged(BarrierView.OnBarrierTouchListener focusChangeListener);

        boolean canProceed();

        void onFinish();
    }

    /**
     * Source of the activity for intents and dialogs, and of the GridPanel that receives tap
     * reports.
     */
    private final SkuPanel panel;

    /**
     * Set once by a constructor and used by every dispatch method.
     */
    private SkuActionListener actionListener;

    public SkuUnit(SkuPanel panel) {
        this.panel = panel;
        initActionListener();
    }

    /** For the panel of the SKU; the unit acts on the items the panel shows. */
    public SkuUnit(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata sku, SkuPanel panel) {
        // The sku argument is not used; this behaves like SkuUnit(panel).
        this(panel);
    }

    /** For the panel of the controller. */
    public SkuUnit(SkuController controller) {
        this(controller.getSkuPanel());
    }

    public SkuUnit(SkuPanel panel, SkuActionListener actionListener) {
        this.panel = panel;
        // A null listener falls back to the same mode-based default as the other constructors.
        if (actionListener != null) {
            this.actionListener = actionListener;
        } else {
            initActionListener();
        }
    }

    /**
     * The listeners read this field at each tap, not at attach time, so a check set later also
     * gates grids attached earlier.
     */
    private ConditionCheck condition = ConditionCheck.DEFAULT;

    public void setConditionCheck(ConditionCheck conditionCheck) {
        condition = conditionCheck;
    }

    /** {@link #setConditionCheck}, as the palette panels name it. */
    public void setPaletteCondition(ConditionCheck conditionCheck) {
        setConditionCheck(conditionCheck);
    }

    /** {@link #setConditionCheck}, the name the camera panels call. */
    public void a(ConditionCheck conditionCheck) {
        setConditionCheck(conditionCheck);
    }

    /** Same as {@link #attachItem}: the hair dye panel attaches its palette list under this name. */
    public <T extends GridHolders<?, ?>> T setConditionCheck(T grid) {
        // This overload takes a grid, not a ConditionCheck, so the argument's type decides which
        // method runs; this one attaches the item buttons.
        return attachItem(grid);
    }

    public <T extends GridHolders<?, ?>> T attachItem(T grid) {
        return attachItemWithCallbacks(grid, null, null, null);
    }

    public <T extends GridHolders<?, ?>> T attachItemWithType(T grid, ItemSubType subType) {
        return attachItemWithCallbacks(grid, null, null, subType);
    }

    /** Same as {@link #attachItem}. */
    public <T extends GridHolders<?, ?>> T setAdapter(T grid) {
        return attachItem(grid);
    }

    /** Same as {@link #attachItem}. */
    public <T extends GridHolders<?, ?>> T wrap(T grid) {
        return attachItem(grid);
    }

    /** Same as {@link #attachItem}. */
    public <T extends GridHolders<?, ?>> T bindAdapter(T grid) {
        return attachItem(grid);
    }

    /** Same as {@link #attachItemWithType}. */
    /** {@link #attachItem}. */
    public <T extends GridHolders<?, ?>> T bind(T grid) {
        return attachItem(grid);
    }

    public <T extends GridHolders<?, ?>> T bind(T grid, ItemSubType subType) {
        return attachItemWithType(grid, subType);
    }

    /** Same as {@link #attachItemWithType}. */
    public <T extends GridHolders<?, ?>> T register(T grid, ItemSubType subType) {
        return attachItemWithType(grid, subType);
    }

    /** The grid's item buttons plus deleting: {@link #attachItem} then {@link #attachDeletableItem}. */
    public <T extends GridHolders<?, ?>> T wrap(T grid, DeleteCallback callback) {
        return attachDeletableItem(attachItem(grid), callback);
    }

    /** Same as {@link #wrap(GridHolders, DeleteCallback)}. */
    public <T extends GridHolders<?, ?>> T wrapAdapter(T grid, DeleteCallback callback) {
        return wrap(grid, callback);
    }

    /** Same as {@link #openExtraDownload}. */
    public final void openStore(final CategoryType type, String title) {
        openExtraDownload(type, title);
    }

    public <T extends GridHolders<?, ?>> T attachItemWithListener(T grid, BaseRecyclerAdapter.TriggerListener customTrigger) {
        return attachItemWithCallbacks(grid, null, customTrigger, null);
    }

    /**
     * Each call builds four new listeners bound to this grid and sub type. A non-null
     * customTrigger replaces only the cart listener, so cart taps then skip this unit's reporting,
     * onDone and condition check. The same grid is returned for chaining.
     */
    public <T extends GridHolders<?, ?>> T attachItemWithCallbacks(T grid, Runnable onDone, BaseRecyclerAdapter.TriggerListener customTrigger, ItemSubType subType) {

        final ItemTriggerListener moreInfo = new ItemTriggerListener(getActivity(), grid, subType) {
            @Override
            protected void onTriggerFeature(SkuProduct<?> skuProduct, YMKFeatures.EventFeature eventFeature) {
                if (condition.pass()) {
                    panel.getGridPanel().onMoreInfoClicked(skuProduct, eventFeature);
                }
            }

            @Override
            protected void onTriggerItem(SkuProduct<?> skuProduct) {
                if (condition.pass()) {
                    // Sets the static flag only when the condition passes, just before handing the
                    // product to the action listener.
                    EditViewActivity.skuActionTriggered = true;
                    dispatchMoreInfo(skuProduct);
                }
            }
        };
        final ItemTriggerListener openShoppingCart = new ItemTriggerListener(getActivity(), grid, subType) {
            @Override
            protected void onTriggerFeature(SkuProduct<?> skuProduct, YMKFeatures.EventFeature eventFeature) {
                if (condition.pass()) {
                    panel.getGridPanel().onShoppingCartClicked(skuProduct, eventFeature);
                }
            }

            @Override
            protected void onTriggerItem(final SkuProduct<?> skuProduct) {
                if (condition.pass()) {
                    EditViewActivity.skuActionTriggered = true;
                    dispatchOpenShoppingCart(skuProduct);
                }
            }
        };
        final ItemTriggerListener freeSample = new ItemTriggerListener(getActivity(), grid, subType) {
            @Override
            protected void onTriggerFeature(SkuProduct<?> skuProduct, YMKFeatures.EventFeature eventFeature) {
                if (condition.pass()) {
                    panel.getGridPanel().onFreeSampleClicked(skuProduct, eventFeature);
                }
            }

            @Override
            protected void onTriggerItem(final SkuProduct<?> skuProduct) {
                if (condition.pass()) {
                    EditViewActivity.skuActionTriggered = true;
                    dispatchFreeSample(skuProduct);
                }
            }
        };

        final ItemTriggerListener shop = new ItemTriggerListener(getActivity(), grid, subType) {
            @Override
            protected void onTriggerFeature(SkuProduct<?> skuProduct, YMKFeatures.EventFeature eventFeature) {
                if (condition.pass()) {
                    panel.getGridPanel().onShopClicked(skuProduct, eventFeature);
                }
            }

            @Override
            protected void onTriggerItem(final SkuProduct<?> skuProduct) {
                if (condition.pass()) {
                    EditViewActivity.skuActionTriggered = true;
                    dispatchShop(skuProduct);
                }
            }
        };

        // All four listeners share one onDone, so the hook runs after any button's report; null
        // leaves no hook.
        moreInfo.setOnDone(onDone);
        openShoppingCart.setOnDone(onDone);
        freeSample.setOnDone(onDone);
        shop.setOnDone(onDone);

        grid.setMoreInfoListener(moreInfo);
        // Only the cart listener can be swapped; the other three always use the default listeners.
        grid.setShoppingCartListener(customTrigger != null ? customTrigger : openShoppingCart);
        grid.setFreeSampleListener(freeSample);
        grid.setShopListener(shop);

        return grid;
    }

    public <T extends GridHolders<?, ?>> T attachDeletableItem(final T grid, DeleteCallback propViewWrapper) {
        // The callback is used without a null check, so callers pass DeleteCallback.NONE rather
        // than null.
        grid.setEditTriggerListener(new BaseRecyclerAdapter.TriggerListener() {
            private final BarrierView.OnBarrierTouchListener focusListener = (view, event, skip) -> {
                // A skipped touch returns false so it passes through; any other touch finishes the
                // callback and ends edit mode unless canProceed allows it to stay.
                if (skip) {
                    return false; // no handle
                }

                propViewWrapper.onFinish();
                if (!propViewWrapper.canProceed()) {
                    grid.exitEditMode();
                }
                return true;
            };

            @Override
            public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder baseViewHolder) {
                // The callback receives the barrier listener and decides when barrier touches
                // reach it.
                propViewWrapper.onFocusChanged(focusListener);
                return true;
            }
        });

        // Closing edit mode only tells the callback to finish; the grid itself is not changed
        // here.
        grid.setCloseEditListener(baseViewHolder -> {
            propViewWrapper.onFinish();
            return true;
        });
        grid.setDeleteListener(new ItemDeleteListener(grid, propViewWrapper));
        return grid;
    }

    private void initActionListener() {
        // The handler is chosen from the quick launch preference at construction, so a later mode
        // change does not affect this unit.
        actionListener = QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()
                ? new QRCodePurchaseHandler()
                : new ShopActionHandler();
    }

    private final class ItemDeleteListener<T extends GridHolders<?, ?>>
            implements BaseRecyclerAdapter.TriggerListener
    {
        final T item;
        final DeleteCallback callback;

        private ItemDeleteListener(T item, DeleteCallback propViewWrapper) {
            this.item = item;
            this.callback = propViewWrapper;
        }

        /**
         * Once the row is gone, if the grid is still in edit mode but has nothing left to delete,
         * the callback finishes and edit mode ends.
         */
        private void deleteItem(final String name) {
            removeFromDb(name);
            boolean selectedNotRemoved = item.isEditMode() && !item.hasDeletableItem();
            if (selectedNotRemoved) {
                callback.onFinish();
                item.exitEditMode();
            }
        }

        private void removeFromDb(final String name) {
            // The selection is moved before the row is removed so it ends on the same item or the
            // one before it. Examples: selected 3, delete 1 gives 2; selected 3, delete 3 gives 2;
            // selected 0, delete 0 gives -1, clamped to 0; selected 2, delete 5 keeps 2. A name
            // not found (index -1) leaves the selection as is.
            final int selectPos = item.getSelectedPosition();
            final int deletePos = item.indexOf(name);
            final boolean deleteSelectedItem = selectPos == deletePos;
            int nearestPos;
            if (selectPos == -1) {
                item.clearSelection();
            } else {
                nearestPos = deletePos >= 0 && selectPos >= deletePos ? selectPos - 1 : selectPos;
                if (nearestPos < 0) {
                    nearestPos = 0;
                }
                item.setSelectedPosition(nearestPos);
            }
            // The database delete runs asynchronously and its result is only logged; the row is
            // removed from the grid below without waiting for it.
            PanelDataCenter.deleteItem(isDeleteAllowed(), name)
                    .subscribe((io.reactivex.functions.Consumer<Boolean>) dbResult -> logDbResult(name, dbResult), RxUtils.ERROR_CONSUMER);
            onItemRemoved(deletePos, deleteSelectedItem, name);
        }

        private void logDbResult(String name, Boolean dbResult) throws Exception {
            Log.debug("ItemActionUnit", "deleteFromDb " + name + ": " + dbResult);
        }


        /**
         * Removes the row, then calls the unit's onItemDeleted hook, which does nothing unless a
         * subclass overrides it.
         */
        protected void onItemRemoved(int deletePos, boolean deleteSelectedItem, String name) {
            item.removeItem(deletePos);
            Log.debug("OnItemDeleted", " deletePosition: " + deletePos);
            SkuUnit.this.onItemDeleted(deleteSelectedItem, name);
        }

        public boolean onTrigger(BaseRecyclerAdapter.BaseViewHolder baseViewHolder) {
            final GridHolders.Holder viewHolder = (GridHolders.Holder) item.getItem(baseViewHolder.getItemPosition());
            final String name = viewHolder.getGuid();
            // When deletion is allowed, the item is looked up in the whole database, otherwise
            // only in the local one. The answer is handled on the main thread because it may show
            // a dialog.
            final Observable<Boolean> validFunc = isDeleteAllowed()
                    ? PanelDataCenter.isItemInDatabase(name)
                    : PanelDataCenter.isItemInLocalDatabase(name);
            validFunc
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((io.reactivex.functions.Consumer<Boolean>) dbExist -> confirmDelete(name, dbExist),
                            RxUtils.ERROR_CONSUMER
                    );
            return true;
        }

        private void confirmDelete(String name, Boolean dbExist) throws Exception {
            // An item with a database record needs a Yes before it is deleted; one without a
            // record is removed at once, though the database delete is still requested.
            if (dbExist) {
                new AlertDialog.AlertDialogBuilder(getActivity())
                        .setDefaultStyle()
                        .setMessage(R.string.beautifier_download_delete_warning)
                        .setPositiveButton(R.string.btn_yes, (dialog, which) -> onDeleteConfirmed(name, dialog, which))
                        .setNegativeButton(R.string.btn_no, null)
                        .show();
            } else {
                deleteItem(name);
            }
        }

        private void onDeleteConfirmed(String name, DialogInterface d, int i) {
            deleteItem(name);
        }
    }

    protected void onItemDeleted(boolean deleteSelected, String name) {
    }

    protected boolean isDeleteAllowed() {
        // Subclasses can return false; the value picks the database lookup in onTrigger and is
        // also passed to PanelDataCenter.deleteItem.
        return true;
    }

    static boolean isValidUri(URI uri) {
        // Same test as ShopActionHandler.verifyUriValidity: null and empty text fail, anything
        // else passes.
        return uri != null && !uri.toString().isEmpty();
    }

    private void dispatchOpenShoppingCart(SkuProduct<?> evt) {
        actionListener.openShoppingCart(getActivity(), evt);
    }

    private void dispatchFreeSample(SkuProduct<?> evt) {
        actionListener.openFreeSample(getActivity(), evt);
    }

    private void dispatchMoreInfo(SkuProduct<?> evt) {
        actionListener.openMoreInfo(getActivity(), evt);
    }

    private void dispatchShop(SkuProduct<?> evt) {
        actionListener.openShop(getActivity(), evt);
    }

    private Activity getActivity() {
        return panel.getActivity();
    }

    public final void openExtraDownload(final CategoryType type, String title) {
        final GridPanel watcher = panel.getGridPanel();
        // The GridPanel is told before the intent is built. The screen gets the category id, name
        // and type, two flags set to false, and download-and-use enabled, and it is started
        // through the panel rather than the activity.
        watcher.onOpenExtraDownload();

        final long category = CategoryType.getCategoryId(type);
        final Intent intent = new Intent(getActivity(), ExtraDownloadActivity.class);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", category);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", title);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", type);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN", false);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", false);
        DownloadUseUtils.setDownloadAndUse(intent, true);
        panel.startActivity(intent);
    }
}
