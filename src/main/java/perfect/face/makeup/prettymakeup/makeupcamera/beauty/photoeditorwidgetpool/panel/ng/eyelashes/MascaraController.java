/*
 * Drives the mascara colour list inside the eyelashes panel. It loads colour SKUs asynchronously,
 * rebuilds the palette adapter and grid from them, keeps the highlighted row in step with the
 * stored colour, and pushes choices through the panel so the SKU is applied. The entry points are
 * onSkuApplied, requestSession, loadAndApply and the row triggers. They lead either to
 * selectPalette, where position 0 is the cleared state, or to applyColorFeature for a colour row.
 * Those in turn finish through finishPaletteSelection or applyPaletteChange, which call the
 * callback or hand it to applySku. Shared state is the adapter field, replaced on each load, and
 * the colour kept through getColor and applyColor.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyelashes;

import android.app.Activity;
import android.view.View;

import com.pf.common.async.CallbackBinder;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData.ColorData;
import com.pf.ymk.model.YMKPrimitiveData.ColorUnit;

import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.ColorSku;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.PatternData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.SkuUpdate;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter.ColorItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteSource.SourceItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter.BaseViewHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter.TriggerListener;

class MascaraController extends EyelashesPanel
{
    /**
     * Starts as an adapter over an empty list and is replaced by a new instance each time colours
     * load; updateAdapter then rebinds its triggers, re-registers it with the SKU state and sets
     * it on the grid.
     */
    private MascaraPaletteAdapter adapter;

    MascaraController(final EyelashesPanel2 panel, final View masterLayout)
    {
        // Binds this controller to the mascara container view and the MASCARA subtype; the
        // trailing true is a base-class option whose meaning lies in EyelashesPanel.
        super(panel, masterLayout, R.id.mascaraContainer, ItemSubType.MASCARA, true);
        this.adapter = new MascaraPaletteAdapter(panel.getActivity(), Collections.emptyList());
    }

    @Override
    protected void onSkuApplied(boolean fromOriginal, final SkuController.SkuUpdate callbackFromSkuControl) {
        if(fromOriginal) {
            this.getPanel().setFromOriginal(false);
        }

        {
            String paletteId = this.getSkuPanel().getPaletteHolder().getName();
            this.getPanel().getColorPickerUnit().apply(paletteId);

            this.getPanel().setupColorPickerButton();

        }

        final FinishListener callbackAfterApplied = new FinishListener()
        {
            @Override
            public void onFinished()
            {
                callbackFromSkuControl.onApplied();
            }
        };

        // When quick launch cannot be set up or the SKU is not loaded, the colours are reloaded
        // and the pattern step is skipped. In that case applyColor and selectItem both follow
        // fromOriginal, so fromOriginal=false reloads the list without highlighting or applying
        // anything.
        if (!this.getPanel().setupQuickLaunch() || !this.isSkuLoaded()) {
            loadAndApply(fromOriginal, fromOriginal, true, callbackAfterApplied);
            return;
        }

        // Use the panel's pattern only when it has been modified.
        SkuController.PatternData pattern = this.getPanel().getEyelashPattern();
        if (!pattern.isModified()) {
            pattern = this.getPattern();
        }
        applyPattern(pattern);
        // Unlike the branch above, this path always highlights the stored colour, and it applies a
        // colour only when fromOriginal is true.
        this.loadAndApply(fromOriginal, true, true, callbackAfterApplied);

    }

    /**
     * The palette name is captured before the session request. applyPalette can then tell whether
     * the palette holder changed while the request was pending. Errors go to an empty consumer, so
     * only a successful completion reaches applyPalette.
     */
    final void requestSession(final SessionState state, final OnFinishedCallback callback)
    {
        final String paletteId = this.getSkuPanel().getPaletteHolder().getName();
        final MascaraController controller = this;
        this.getPanel().createSessionObservable(this.getSkuPanel().requestSession(state)
                .subscribe(() -> controller.applyPalette(paletteId, state, callback),
                        io.reactivex.internal.functions.Functions.emptyConsumer()));
    }

    /**
     * If the name is unchanged, the current palette is re-shown; if not, the list is reloaded for
     * the new one.
     */
    private void applyPalette(final String paletteId, final SessionState state, final OnFinishedCallback callback)
            throws Exception
    {
        if (this.getSkuPanel().getPaletteHolder().getName().equals(paletteId)) {
            applyCurrentPalette(state, callback);
        } else {
            changeToPalette(state, callback);
        }
    }

    private void applyCurrentPalette(final SessionState state, final OnFinishedCallback callback)
    {
        // When the session state is not usable, the list falls back to position 0 without applying
        // a SKU, and selectPalette delivers the callback.
        if (!isSessionUsable(state)) {
            selectPalette(0, false, callback);
            return;
        }
        selectPaletteItem(this.getColor());
        callback.onFinished();
    }

    private void changeToPalette(final SessionState state, final OnFinishedCallback callback) {
        if (!isSessionUsable(state)) {
            // When the session is unusable, the rebuilt list is reset to position 0 without
            // applying. A usable session instead reloads and highlights the stored colour, again
            // without applying.
            CallbackBinder.bind(this.loadColors(), new ClosingTask(this.getPanel().loadSkuList(0L, 0)) {
                @Override
                public void onSuccess(Object result) {
                    onColorsLoaded((List)result);
                }

                public void onColorsLoaded(final List<ColorSku> colorSkuList) {
                    updateAdapter(MascaraController.this.getPanel().getActivity(), colorSkuList);
                    MascaraController.this.selectPalette(0, false, callback);
                }
            });
            return;
        }

        this.loadAndApply(false, true, false, callback);
    }

    @Override
    protected boolean isEnabled() {
        // True exactly when position 0 is selected, the position that clearSelection and
        // selectPalette(0, ...) set; hasSelection relies on this to exclude row 0.
        return this.adapter.getSelectedPosition() == 0;
    }

    /**
     * The three flags are read after the new colours are bound. selectItem decides whether the
     * stored colour is highlighted. applyColor decides whether anything is applied. applyFeature
     * is passed on to applyColorFeature and then to refreshSkuIntensity. Example: with
     * applyColor=true and the stored colour at row 3, hasSelection is true and row 3's item is
     * applied.
     */
    public final void loadAndApply(final boolean applyColor, final boolean selectItem, final boolean applyFeature, final OnFinishedCallback callback)
    {
        CallbackBinder.bind(this.loadColors(), new ClosingTask(this.getPanel().loadSkuList(0L, 0))
        {
            @Override
            public void onSuccess(final Object rawColors)
            {
                onColorsLoaded((List<ColorSku>)rawColors);
            }

            public void onColorsLoaded(final List<ColorSku> colorSkuList)
            {
                updateAdapter(MascaraController.this.getPanel().getActivity(), colorSkuList);
                ColorSku selectedColor = MascaraController.this.getColor();
                if (selectItem) {
                    MascaraController.this.selectPaletteItem(selectedColor);
                } else if (MascaraController.this.getPanel().releaseFeatureRoom()) {
                    MascaraController.this.clearSelection();
                } else {
                    MascaraController.this.notifyDataChanged();
                }
                if (applyColor && MascaraController.this.hasSelection()) {
                    MascaraController.this.applyColorFeature((SourceItem) adapter.getSelectedItem(), applyFeature, callback);
                    return;
                }
                if (applyColor && MascaraController.this.isEnabled()) {
                    // If row 0 ends up selected, applying a colour means committing the cleared
                    // state. The SKU is re-applied only when the panel did not release its feature
                    // room.
                    MascaraController.this.selectPalette(0, !MascaraController.this.getPanel().releaseFeatureRoom(), callback);
                    return;
                }
                callback.onFinished();
            }
        });
    }

    private void updateAdapter(final Activity activity, final List<ColorSku> colorSkuList)
    {
        // Order matters here: the triggers are registered on the new adapter before the grid shows
        // it, so no row can be tapped without a listener.
        this.adapter = new MascaraPaletteAdapter(activity, colorSkuList);
        this.bindPaletteListeners();
        this.getSkuState().register(this.adapter, ItemSubType.MASCARA);
        this.gridView.setAdapter(this.adapter);
    }

    private void bindPaletteListeners()
    {
        // Handles the NONE-type row. A tap on the row that is already selected is ignored; any
        // other tap selects that position and re-applies the SKU. Both paths return true.
        final TriggerListener clearSelector = new TriggerListener()
        {
            @Override
            public boolean onTrigger(final BaseViewHolder selectedItem)
            {
                if (MascaraController.this.adapter.getSelectedPosition() != selectedItem.getItemPosition()) {
                    EyelashesPanel2.resetStatusEvent();
                    MascaraController.this.selectPalette(selectedItem.getItemPosition(), true, FinishListener.EMPTY_LISTENER);
                }
                return true;
            }
        };
        this.adapter.registerTrigger(MascaraPaletteAdapter.ViewType.NONE.ordinal(), clearSelector);
        // Handles colour rows. A new selection clears the from-original flag before the colour is
        // applied with applyFeature=false, so the intensity refresh does not apply the feature.
        final TriggerListener colorSelector = new TriggerListener()
        {
            @Override
            public boolean onTrigger(final BaseViewHolder selectedItem)
            {
                if (MascaraController.this.adapter.getSelectedPosition() != selectedItem.getItemPosition()) {
                    EyelashesPanel2.resetStatusEvent();
                    MascaraController.this.adapter.setSelectedPosition(selectedItem.getItemPosition());
                    MascaraController.this.getPanel().setFromOriginal(false);
                    MascaraController.this.applyColorFeature((SourceItem) adapter.getSelectedItem(), false, FinishListener.EMPTY_LISTENER);
                }
                return true;
            }
        };
        this.adapter.registerTrigger(MascaraPaletteAdapter.ViewType.COLOR.ordinal(), colorSelector);
    }

    private void applyColorFeature(final SourceItem source, final boolean applyFeature, final OnFinishedCallback callback)
    {
        // With nothing selected (-1) there is no source to apply, so the method only finishes.
        if (adapter.getSelectedPosition() == -1) {
            callback.onFinished();
            return;
        }
        // The eyelashes are hidden first unless a loaded SKU already carries a modified eyelash
        // pattern.
        if (!this.isSkuLoaded() || !this.getPanel().getEyelashPattern().isModified()) {
            this.getPanel().hideEyelashes();
        }

        final ColorSku colorSku = source.getSku();
        final com.pf.ymk.model.YMKPrimitiveData.Palette colorData = colorSku.getData();
        CallbackBinder.bind(this.loadPanelData(colorData), new ClosingTask(this.getPanel().loadSkuList(0L, 0))
        {
            @Override
            public void onSuccess(final Object o)
            {
                onPaletteItemsLoaded((List<ColorUnit>)o);
            }

            public void onPaletteItemsLoaded(final List<ColorUnit> units)
            {
                // An empty or missing unit list for the palette ends the call without changing the
                // stored colour.
                if (CollectionUtils.isEmpty(units)) {
                    callback.onFinished();
                    return;
                }
                // Here the color data's guid is compared with the stored color's guid and with the
                // palette of the eyelash edit item; when all are equal only the viewer buffer is reset.
                final DataEditCenter.DataEditItem applied = MascaraController.this.getPanel().asEditingPanel().getEditSession().getEyeLashes();
                if (applied != null && colorData.getGuid().equals(MascaraController.this.getColor().getId())
                        && colorData.getGuid().equals(applied.getPaletteGuid())) {
                    MascaraController.this.getPanel().resetViewerBuffer();
                    callback.onFinished();
                    return;
                }
                // The colour is stored before any apply, so getColor returns it during the
                // asynchronous steps below.
                MascaraController.this.setColor(colorSku);
                if (MascaraController.this.isSkuLoaded()) {
                    if (!MascaraController.this.getPanel().isEyelashActive()) {
                        // While the eyelash feature is inactive, the palette change is deferred
                        // until the SKU controller reports that the pending SKU was applied or
                        // dismissed. Either outcome continues the same way.
                        MascaraController.this.getPanel().addSkuListener(new SkuUpdate()
                        {
                            @Override
                            public void onApplied()
                            {
                                MascaraController.this.changePalette(colorSku, applyFeature, callback);
                            }

                            @Override
                            public void onDismissed()
                            {
                                MascaraController.this.changePalette(colorSku, applyFeature, callback);
                            }
                        });
                        return;
                    }
                    MascaraController.this.changePalette(colorSku, applyFeature, callback);
                    return;
                }

                // With no SKU loaded, the colour is applied over the currently selected pattern
                // rather than the panel's default pattern.
                final PatternData pattern = MascaraController.this.getSelectedPattern();
                MascaraController.this.applyPaletteChange(pattern, colorSku, applyFeature, callback);
            }
        });
    }

    private void changePalette(final ColorSku colorSku, final boolean applyColor, final OnFinishedCallback callback)
    {
        // Eyelashes are cleared explicitly only when clearSessionState reports false.
        if (!this.getPanel().clearSessionState()) {
            this.getPanel().clearEyelashes();
        }
        // A palette change through this path always re-applies the panel's default eyelash
        // pattern, together with the new colour.
        final PatternData pattern = this.getPanel().getDefaultEyelashPattern();
        this.getPanel().selectEyelashColor(colorSku);
        this.applyPaletteChange(pattern, colorSku, applyColor, callback);
    }

    private void applyPaletteChange(final PatternData pattern, final ColorSku palette, final boolean applyFeature, final OnFinishedCallback callback)
    {
        this.applyPattern(pattern);
        final Object beautyMode = getBeautyMode();
        // Null values are logged as the literal text "null".
        Object beautyModeName = ((beautyMode == null) ? "null" : beautyMode);
        Object name = ((palette.getName() != null) ? palette.getName() : "null");
        Log.debug("MascaraController", "MultiColorToolPanelMenu changePalette, BeautyMode = " + beautyModeName + " , palette = " + name);

        // The intensity is refreshed before applySku so the applied SKU picks it up. The callback
        // is passed on and is not called here.
        this.getPanel().refreshSkuIntensity(this.getSkuPanel(), applyFeature);
        this.getPanel().applySku(this.getSkuPanel(), true, true, callback);
    }

    final void selectDefaultItem()
    {
        // Pick the second entry unless the list holds only one.
        final int position = (this.adapter.getDataCount() == 1) ? 0 : 1;
        adapter.setSelectedPosition(position);
        // The chosen row's SKU also becomes the stored colour, so getColor matches the highlighted
        // row.
        setColor(adapter.getSelectedItem().getSku());
    }

    final void clearSelection()
    {
        // Row 0 is selected and the grid scrolls to the top; afterwards isEnabled is true and
        // hasSelection is false.
        this.adapter.setSelectedPosition(0);
        RecyclerViewHelper.scrollToPosition(this.gridView, 0);
    }

    final void resetViewerBuffer()
    {
        this.getSkuPanel().resetBuffer();
    }

    final boolean hasSelection()
    {
        // Example: position -1 gives false, position 0 gives false (isEnabled), and position 2
        // gives true.
        return this.adapter.getSelectedPosition() != -1 && !this.isEnabled();
    }

    final boolean isSingleItem()
    {
        return this.adapter.getDataCount() == 1;
    }

    public final void notifyDataChanged()
    {
        this.adapter.notifyDataChanged();
    }

    public MascaraPaletteAdapter getAdapter()
    {
        return this.adapter;
    }

    /**
     * The new position is set immediately. The SKU work then happens in one of three ways. If the
     * SKU is loaded and the eyelash feature is active, the eyelash unit is reset at once. If the
     * SKU is loaded but the feature is inactive, the reset waits for the SKU controller's applied
     * or dismissed event. If no SKU is loaded, the eyelashes are stopped.
     */
    void selectPalette(int position, final boolean applyColor, final OnFinishedCallback callback) {
        this.adapter.setSelectedPosition(position);
        if (this.isSkuLoaded())
        {
            if (!getPanel().isEyelashActive()) {
                getPanel().addSkuListener(new SkuController.SkuUpdate() {
                    @Override
                    public void onApplied() {
                        getPanel().resetEyelashUnit();
                        finishPaletteSelection(applyColor, callback);
                    }

                    @Override
                    public void onDismissed() {
                        getPanel().resetEyelashUnit();
                        finishPaletteSelection(applyColor, callback);
                    }
                });
            } else {
                getPanel().resetEyelashUnit();
                finishPaletteSelection(applyColor, callback);
            }
        }
        else
        {
            getPanel().stopEyelashes();
            finishPaletteSelection(applyColor, callback);
        }
    }

    private void finishPaletteSelection(boolean applyColor, OnFinishedCallback callback)
    {
        // The eyelashes are finished, the viewer buffer is reset and the buttons are refreshed
        // before any apply, so applySku runs against the reset state.
        getPanel().finishEyelashes();
        resetViewerBuffer();
        getPanel().setupButtons();
        if (applyColor) {
            getPanel().applySku(getSkuPanel(), true, true, callback);
        } else {
            callback.onFinished();
        }
    }

    void selectPaletteItem(final ColorSku palette) {
        // This is an identity comparison, so only the EMPTY constant itself clears the list.
        if (palette == ColorSku.EMPTY) {
            this.clearSelection();
            return;
        }
        // Fall back to the first entry when the palette is not listed.
        int position = this.adapter.findPosition(palette);
        if (position == -1) {
            // With an empty adapter there is no row to fall back to, so nothing is selected.
            if (this.adapter.getDataCount() == 0) {
                return;
            }
            position = 0;
        }
        // Without a grid view, neither the selection nor the panel notification happens. No
        // callback is involved at any point in this method.
        if (this.gridView != null) {
            this.adapter.setSelectedPosition(position);
            RecyclerViewHelper.scrollToPosition(this.gridView, position);
            this.getPanel().notifyPaletteSelected();
        }
    }


    // The names below are the ones EyelashesPanel2 calls; each one is the member it forwards to.

    final void loadMenu(boolean applyColor, boolean selectItem, boolean applyFeature, FinishListener callback) {
        loadAndApply(applyColor, selectItem, applyFeature, callback);
    }

    final void updateRecyclerView(int position, boolean applyColor, FinishListener callback) {
        selectPalette(position, applyColor, callback);
    }

    final void restoreState(SessionState state, FinishListener callback) {
        requestSession(state, callback);
    }

    final ColorSku getSelectedColorSku() {
        return getColor();
    }

    final void select(ColorSku palette) {
        selectPaletteItem(palette);
    }

    final void select(PatternData pattern) {
        applyPattern(pattern);
    }

    /**
     * The colour is stored through the base class's applyColor; setColor below does the same from
     * inside this class.
     */
    final void applyColorSku(ColorSku colorSku) {
        applyColor(colorSku);
    }

    private void setColor(ColorSku colorSku) {
        applyColor(colorSku);
    }

    final void deselect() {
        clearSelection();
    }

    /**
     * Both this method and isSkuSelected return hasSelection, meaning a row other than 0 and other
     * than -1 is selected.
     */
    final boolean hasColorSelected() {
        return hasSelection();
    }

    final boolean isSkuSelected() {
        return hasSelection();
    }

    /**
     * Whether a mascara pattern is set, rather than none.
     */
    final boolean hasPatternSelected() {
        final PatternData pattern = getPattern();
        // A null pattern, the NONE constant and a pattern with an empty id all count as unset.
        return pattern != null && pattern != PatternData.NONE && !android.text.TextUtils.isEmpty(pattern.getId());
    }

    final void refreshItems() {
        notifyDataChanged();
    }

    /**
     * Reloads the colors and shows the current one selected, applying nothing.
     */
    final void reloadList() {
        loadAndApply(false, true, false, FinishListener.EMPTY_LISTENER);
    }

    interface FinishListener extends OnFinishedCallback {
        /**
         * A listener that does nothing when the work finishes; the row triggers and reloadList use
         * it because nothing waits on their completion.
         */
        FinishListener EMPTY_LISTENER = new FinishListener() {
            @Override
            public void onFinished() {}
        };

        /**
         * Same as {@link #EMPTY_LISTENER}.
         */
        FinishListener NO_OP = EMPTY_LISTENER;
    }
}
