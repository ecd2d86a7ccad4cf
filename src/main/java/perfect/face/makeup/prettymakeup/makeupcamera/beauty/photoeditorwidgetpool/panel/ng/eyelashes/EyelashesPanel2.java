/*
 * Drives the eyelash beauty mode's editing panel, which holds two item lists: false eyelashes in
 * EyelashesController and mascara in MascaraController, plus a tab unit that flips between them,
 * one intensity slider and a colour-picker unit. prepareTemplate loads both SKU controllers in
 * parallel, picks the current subtype, then chains the eyelash menu load, the mascara menu load,
 * and a final sync of the colour picker and slider. Applying a look runs applySkuAndRefresh, then
 * applySkuWithPattern, then applyStyleToSku to configure the Stylist, then applyAltSku to write an
 * edit item into the edit session, then Stylist.prepare and apply. The field currentSubType is
 * shared by these steps and decides which controller the slider, colour picker and feature room
 * follow. The panel also implements EyelashesPanelHost, the set of calls the two controllers make
 * back into it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyelashes;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.pf.common.futures.CallbackBinder;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKApplyBaseEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateChangedEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ActivityTaskFactory;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.FeatureTabUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.CameraActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerSession;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerUnit;

import ui.dialogs.BusyIndicatorDialog;

public class EyelashesPanel2 extends EditingSessionPanel.LegacyEditingSessionPanel implements EyelashesPanelHost {
    /**
     * The eyelash controller is the primary SKU panel and mascara the secondary. reportPageView
     * keys the page-view event on the selected tab. The eyelash tab sends FakeEyelashes and the
     * mascara tab sends Eyelashes. getSelectedSubType answers MASCARA whenever the eyelash tab is
     * not selected, including when no tab is selected, so that case also sends the Eyelashes
     * event.
     */
    private final SkuPanel.SkuPanelChangeListener skuListener = new EditingSessionPanel.SkuPanelCallback() {
        @Override
        public SkuController getPrimarySkuPanel() {
            return eyelashUnit.getSkuController();
        }

        @Override
        protected SkuController getSecondaryController() {
            return mascaraUnit.getSkuController();
        }

        @Override
        public void reportPageView() {
            switch (tabUnit.getSelectedSubType()) {
                case EYELASHES:
                    new FeatureRoomPageView(YMKFeatures.EventFeature.FakeEyelashes).send();
                    break;
                case MASCARA:
                    new FeatureRoomPageView(YMKFeatures.EventFeature.Eyelashes).send();
                    break;
            }
        }
    };
    /**
     * The subtype the panel treats as being edited. It starts as NONE and is set by
     * updateCurrentSubType, onImageStateChanged and the two show*Panel methods. getCurrentSkuUnit,
     * releaseFeatureRoom and the colour-picker callbacks read it.
     */
    ItemSubType currentSubType = ItemSubType.NONE;
    EyelashesController eyelashUnit;
    MascaraController mascaraUnit;
    EyelashTabUnit tabUnit;
    ColorPickerUnit colorPickerUnit;
    private ViewFlipper categoryFlipper;
    private SeekBarUnit seekBarUnit;
    /**
     * Cleared on every onResume, so the first tab shown after a resume reports one page view
     * through reportSkuOnce and later tab switches report nothing.
     */
    private boolean skuReported;
    /**
     * Set through setOpeningMore and setUpdateMenuPending, and consumed by the next onResume,
     * which reloads the eyelash menu. prepareTemplate clears it because it loads the menus itself.
     */
    private boolean updateMenuPending;
    /**
     * True when the session had no eyelash item when the template was prepared, or when
     * setModified sets it. In this code it is only written to the debug log.
     */
    private boolean isFromOriginal;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected Completable prepareTemplate(TemplateSetting templateSetting) {
        // The menus are loaded below, so a reload left pending from an earlier visit would repeat
        // that work on resume.
        updateMenuPending = false;
        isFromOriginal = isFromOriginalImage();

        // currentSubType has to be settled before the zip, because applySkuResults reads it to
        // decide which of the two apply flags it keeps.
        updateCurrentSubType(templateSetting);

        // zip runs applySkuResults only after both prepareSku Singles have succeeded. If either
        // one errors, the Completable errors and applySkuResults never runs. ignoreElement drops
        // the Boolean result.
        return Single.zip(
                prepareSku(eyelashUnit.getSkuController()),
                prepareSku(mascaraUnit.getSkuController()),
                this::applySkuResults)
                .ignoreElement();
    }

    /**
     * Each argument is true when that controller loaded a session. Only the flag matching
     * currentSubType survives. For example, with both true and currentSubType EYELASHES, the
     * eyelash flag stays true and the mascara flag becomes false. With MASCARA, only the mascara
     * flag is kept.
     */
    private Boolean applySkuResults(Boolean isNeedApplyEyelashes, Boolean isNeedApplyMascara) throws Exception {

        isNeedApplyEyelashes = isNeedApplyEyelashes
                && currentSubType != ItemSubType.MASCARA;

        isNeedApplyMascara = isNeedApplyMascara
                && currentSubType == ItemSubType.MASCARA;

        boolean isNeedApplySku = isNeedApplyEyelashes || isNeedApplyMascara;

        // In consultation quick-launch mode, when the eyelash controller has a SKU and the mascara
        // one has none, the mascara tab is selected and a mascara apply is forced. This happens
        // even if the mascara controller reported no session.
        if (isNeedApplySku && shouldSwitchToMascara()) {
            isNeedApplyEyelashes = false;
            isNeedApplyMascara = true;
            tabUnit.selectTab(tabUnit.mascaraTab);
        } else {
            selectTabForSubType(currentSubType);
        }
        // initTabs leaves the tabs disabled, so the user cannot switch tabs before the SKUs have
        // been resolved here.
        tabUnit.setTabsEnabled(true);

        Log.debug("EyelashesPanel", "skuUnit first subType: " + currentSubType);
        Log.debug("EyelashesPanel", "isFromOriginal: " + isFromOriginal);
        Log.debug("EyelashesPanel", "isNeedApplyEyelashes: " + isNeedApplyEyelashes);
        Log.debug("EyelashesPanel", "isNeedApplyMascara: " + isNeedApplyMascara);

        // The parameters were reassigned above, so they are not effectively final. These copies
        // let the anonymous callbacks capture them.
        boolean isNeedApplyMascaraClone = isNeedApplyMascara;
        boolean isNeedApplySkuClone = isNeedApplySku;
        // The eyelash menu loads first, and the mascara menu loads only inside its onFinished
        // callback, so the mascara load sees the eyelash state. The second argument is true when
        // the subtype is eyelashes or the eyelash detail view is open.
        eyelashUnit.loadMenu(isNeedApplyEyelashes,
                currentSubType == ItemSubType.EYELASHES || isEyelashActive(),
                false,
                false,
                new EyelashesController.FinishedCallbacks() {
                    @Override
                    public void onFinished() {
                        mascaraUnit.loadMenu(
                                isNeedApplyMascaraClone,
                                currentSubType == ItemSubType.MASCARA || isMascaraActive(),
                                false,
                                new MascaraController.FinishListener() {
                                    @Override
                                    public void onFinished() {
                                        // update colorPicker panel
                                        EyelashesPanel panel = currentSubType == ItemSubType.EYELASHES ? eyelashUnit : mascaraUnit;
                                        panel.getSkuController().syncSelection();
                                        colorPickerUnit.updateForSku(panel.getSkuController().getSkuItem().getGuid());

                                        // When no SKU was applied, the slider falls back to the
                                        // session item's intensity, or to 75 when the session has
                                        // no eyelash item.
                                        if(!isNeedApplySkuClone) {
                                            resetIntensity();
                                        }

                                        updateSeekBarTarget();

                                        // The visible tab's list is refreshed only when both
                                        // controllers have a SKU selected or neither has a
                                        // pattern. The mixed case leaves the lists as loadMenu
                                        // drew them.
                                        if (areBothSkusSelected() || hasNoPatternSelected()) {
                                            // updates RecyclerView state
                                            if (tabUnit.getSelectedSubType() == ItemSubType.EYELASHES) {
                                                eyelashUnit.isDetailShown();
                                                // Refreshes the eyelash list. The apply flag passed
                                                // here is the combined one, so an apply forced onto
                                                // mascara still reaches this call.
                                                eyelashUnit.updateRecyclerView(
                                                        0,
                                                        isNeedApplySkuClone,
                                                        EyelashesController.FinishedCallbacks.NO_OP);
                                            } else {
                                                mascaraUnit.updateRecyclerView(
                                                        0,
                                                        isNeedApplySkuClone,
                                                        MascaraController.FinishListener.NO_OP);
                                            }
                                        }

                                    }
                                }
                        );
                    }
                }
        );
        // The Completable from prepareTemplate is tied only to this return, not to the loadMenu
        // callbacks above.
        return true;
    }

    /**
     * True only when all three conditions hold: consultation mode is on, the eyelash controller
     * has a SKU, and the mascara controller has none.
     */
    private boolean shouldSwitchToMascara() {
        return QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()
                && eyelashUnit.getSkuController().hasSku()
                && !mascaraUnit.getSkuController().hasSku();
    }

    /**
     * With no eyelash item in the edit session, the image carries no eyelash edit yet.
     */
    private boolean isFromOriginalImage() {
        return getEditSession().getEyeLashes() == null;
    }

    public void setFromOriginal(boolean isIsFromOriginal) {
        isFromOriginal = isIsFromOriginal;
    }

    /**
     * Re-reads the intensity from the edit session, using 75 when it has no eyelash item, and
     * moves the slider to it.
     */
    void resetIntensity() {
        setSeekBarProgress(readIntensity(getEditSession()));
    }

    void requestRefresh() {
        refreshState();
    }

    void requestReset() {
        resetState();
    }

    void refreshEyelashSku(SkuController.SkuUpdate callback) {
        eyelashUnit.getSkuController().refresh(false, callback);
    }

    void refreshMascaraSku(SkuController.SkuUpdate callback) {
        mascaraUnit.getSkuController().refresh(false, callback);
    }

    /**
     * Passes false where applySkuResults passes its apply flag, and true as the second argument,
     * so the mascara menu is rebuilt without applying anything.
     */
    void reloadMascaraMenu(MascaraController.FinishListener itemFinish) {
        mascaraUnit.loadMenu(false,
                true,
                false,
                itemFinish);
    }

    /**
     * The three branches are checked in order. In the first, the session item is the DEFAULT SKU
     * and the eyelash detail is closed, so the controller is refreshed first. In the second, the
     * item is not a preset but is a default, or its subtype is eyelashes, so the panel is shown
     * directly. Otherwise the eyelash controller is reset. Both outcomes of refresh and reset show
     * the panel. For example, a session holding a mascara SKU falls through to the reset, as does
     * a session with no eyelash item, whose subtype name is NONE.
     */
    private void onEyelashTabSelected() {
        if (isCurrentItemDefault() && !eyelashUnit.isDetailShown()) {
            eyelashUnit.getSkuController().refresh(false, new SkuController.SkuUpdate() {
                @Override
                public void onSuccess() {
                    showEyelashPanel();
                }

                @Override
                public void onFailure() {
                    showEyelashPanel();
                }
            });
        } else if (!isCurrentItemPreset() && isCurrentItemDefault()
                || getCurrentItemSubType().equals(ItemSubType.EYELASHES.getTypeName())) {
            showEyelashPanel();
        } else {
            eyelashUnit.getSkuController().reset(true, new SkuController.SkuUpdate() {
                @Override
                public void onSuccess()  {
                    showEyelashPanel();
                }

                @Override
                public void onFailure()  {
                    showEyelashPanel();
                }
            });
        }
    }

    /**
     * An open detail view is closed first. The next check then chooses between showing the
     * controller's intensity slider and hiding the slider when no pattern is selected.
     * currentSubType is switched to EYELASHES before the selection and colour picker are synced.
     */
    private void showEyelashPanel() {
        if (eyelashUnit.isDetailShown()) {
            eyelashUnit.showDetail(false);
        }
        if (!eyelashUnit.isDetailShown()) {
            if (eyelashUnit.hasPatternSelected()) {
                eyelashUnit.showIntensitySlider();
            } else {
                showSeekBar(false);
            }
        }
        currentSubType = ItemSubType.EYELASHES;
        eyelashUnit.getSkuController().updateSelection();

        // The colour picker follows the eyelash controller's SKU guid, so its colours match the
        // list that is now visible.
        colorPickerUnit.updateForSku(eyelashUnit.getSkuController().getSkuItem().getGuid());

        // The adapter is cast to BaseRecyclerAdapter, so an adapter of any other type would throw
        // here. Scrolling is skipped while the list or adapter is not yet set up.
        if (eyelashUnit.recyclerView != null && eyelashUnit.recyclerView.getAdapter() != null) {
            RecyclerViewHelper.scrollToPosition(eyelashUnit.recyclerView,
                    ((BaseRecyclerAdapter) eyelashUnit
                    .recyclerView.getAdapter())
                    .getSelectedPosition());
        }
    }

    /**
     * Takes the same three branches as onEyelashTabSelected but acts on the mascara controller,
     * and both outcomes end in showMascaraPanel.
     */
    private void onMascaraTabSelected() {
        if (isCurrentItemDefault() && !mascaraUnit.isDetailShown()) {
            mascaraUnit.getSkuController().refresh(false, new SkuController.SkuUpdate() {
                @Override
                public void onSuccess() {
                    showMascaraPanel();
                }

                @Override
                public void onFailure() {
                    showMascaraPanel();
                }
            });
        } else if (!isCurrentItemPreset() && isCurrentItemDefault()
                || getCurrentItemSubType().equals(ItemSubType.MASCARA.getTypeName())) {
            showMascaraPanel();
        } else {
            mascaraUnit.getSkuController().reset(true, new SkuController.SkuUpdate() {
                @Override
                public void onSuccess() {
                    showMascaraPanel();
                }

                @Override
                public void onFailure() {
                    showMascaraPanel();
                }
            });
        }
    }

    /**
     * Unlike the eyelash version, an open mascara detail view is kept and its colour SKU is
     * re-applied, not closed.
     */
    private void showMascaraPanel() {
        if (mascaraUnit.isDetailShown()) {
            mascaraUnit.applyColorSku(mascaraUnit.getSkuController().getColorSku());
        }
        if (!mascaraUnit.isDetailShown()) {
            if (mascaraUnit.hasPatternSelected()) {
                mascaraUnit.showIntensitySlider();
            } else {
                showSeekBar(false);
            }
        }
        currentSubType = ItemSubType.MASCARA;
        mascaraUnit.getSkuController().updateSelection();

        colorPickerUnit.updateForSku(mascaraUnit.getSkuController().getSkuItem().getGuid());
        // Scrolling waits until the list and its adapter exist. The adapter is cast to
        // BaseRecyclerAdapter to read the selected row.
        if (mascaraUnit.recyclerView != null && mascaraUnit.recyclerView.getAdapter() != null) {
            RecyclerViewHelper.scrollToPosition(mascaraUnit.recyclerView,
                    ((BaseRecyclerAdapter) mascaraUnit
                    .recyclerView.getAdapter())
                    .getSelectedPosition());
        }
    }

    /**
     * Compares by reference against the SkuManager2.PRESET constant. A session without an eyelash
     * item is never a preset.
     */
    private boolean isCurrentItemPreset() {
        return getEditSession().getEyeLashes() != null
                && getEditSession().getEyeLashes().getSku() == SkuManager2.PRESET;
    }

    /**
     * Compares by reference against SkuManager2.DEFAULT. A session without an eyelash item is
     * never a default.
     */
    private boolean isCurrentItemDefault() {
        return getEditSession().getEyeLashes() != null
                && getEditSession().getEyeLashes().getSku() == SkuManager2.DEFAULT;
    }

    /**
     * Returns NONE's type name when no eyelash item exists, so callers can compare with equals
     * without a null check.
     */
    private String getCurrentItemSubType() {
        return getEditSession().getEyeLashes() != null ?
                getEditSession().getEyeLashes().getSku().getSubTypeName() :
                ItemSubType.NONE.getTypeName();
    }

    /**
     * Reached through notifyPaletteSelected. When the eyelash detail is open and the mascara's
     * selected pattern id counts as an eyelash pattern, that same pattern is selected on the
     * eyelash controller.
     */
    void syncEyelashPattern() {
        if (eyelashUnit.isDetailShown() &&
                mascaraUnit.hasPatternSelected() &&
                PanelDataCenter.isEyelashPattern(mascaraUnit.getSelectedPattern().getId())) {
            eyelashUnit.getSkuController().select(mascaraUnit.getSelectedPattern());
        }
    }

    /**
     * This mirrors syncEyelashPattern in the other direction: the eyelash controller's selected
     * colour SKU is pushed to an open mascara detail view when it counts as a mascara SKU.
     */
    void syncMascaraColorSku() {
        if (mascaraUnit.isDetailShown() &&
                eyelashUnit.hasPatternSelected() &&
                PanelDataCenter.isMascaraSku(eyelashUnit.getSelectedColorSku().getGuid())) {
            mascaraUnit.getSkuController().select(eyelashUnit.getSelectedColorSku());
        }
    }

    /**
     * Each resume re-arms the one-time page-view report. A pending menu update reloads the eyelash
     * menu without applying anything. The second argument is true when the session has no eyelash
     * item or a default-type one.
     */
    @Override
    public void onResume() {
        super.onResume();
        skuReported = false;
        if (updateMenuPending) {
            updateMenuPending = false;
            Log.debug("EyelashesPanel", "onResume update eyelashMenu");
            if(isDefaultItem()) {
                eyelashUnit.loadMenu(false,
                        true,
                        true,
                        false,
                        EyelashesController.FinishedCallbacks.NO_OP);
            } else {
                eyelashUnit.loadMenu(false,
                        false,
                        true,
                        false,
                        EyelashesController.FinishedCallbacks.NO_OP);
            }
        }
    }

    final void setUpdateMenuPending(boolean zapPending) {
        updateMenuPending = zapPending;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout. The views inside it are looked up later, in onActivityCreated.
        return inflater.inflate(R.layout.panel_eyelash, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews must run first, because initColorPicker hands the slider created in
        // initSeekBar to the colour picker.
        initViews();
        initColorPicker();
    }

    private void initColorPicker() {
        // Used by onExpand and onCollapse to show and hide the before-and-after comparison inside
        // the picker.
        final ColorPickerUnit.EditCompareHandler helper = new ColorPickerUnit.EditCompareHandler(this);
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerPanel.ColorPickerCallback() {
            @Override
            public void onColorsChanged(List<YMKPrimitiveData.Color> colorList) {
                // Writes the picked colours into the session's eyelash item, so the session must
                // already hold one. The preview that follows shows a busy indicator and asks for a
                // refreshed default beautifier request.
                storeColors(colorList);

                // preview colorpicker result
                applySkuAndRefresh(getCurrentSkuUnit(),
                        true,
                        true,
                        EyelashesController.FinishedCallbacks.NO_OP);
            }

            @Override
            public Completable onApply() {
                // Opens a colour-picker session keyed by the current palette id, passed as both
                // arguments. It then saves the colours.
                SkuController.ColorSku colorSku = getCurrentSkuUnit().getPaletteHolder();
                ColorPickerSession.getInstance().begin(colorSku.getId(), colorSku.getId());
                return prepareColorApply();
            }

            // Stores the palette colours under the current palette, pattern, edit id and beauty
            // mode.
            Completable saveColors(SkuController controller) {
                SkuController.PatternData patternData = controller.getPatternHolder();
                return PanelDataCenter.updatePaletteColors(controller.getPaletteHolder().getData(),
                        patternData.getData(), getEditSession().getEditId(), getBeautyMode());
            }

            @Override
            public void onDismiss() {
                saveColorsIfNeeded();
            }

            @Override
            public void onShow() {
                // On the mascara tab, showing the picker clears the mascara list selection.
                if (currentSubType == ItemSubType.MASCARA) {
                    mascaraUnit.getAdapter().resetSelection();
                }
            }

            @Override
            public void onReset() {
                // Builds an edit center carrying the stored picker colours. It returns when there
                // are none. Otherwise it refreshes the picker, opens a busy session and resets the
                // picker session to the item's SKU, then saves. On the main thread it re-applies
                // the colours through onColorsChanged. doFinally closes the busy session on
                // success and on error alike.
                DataEditCenter.DataEditItem dataEditItem = buildEditCenter().getEyeLashes();
                final List<YMKPrimitiveData.Color> colorList = dataEditItem.getColors();
                if (CollectionUtils.isEmpty(colorList)) {
                    return;
                }
                updateColorPicker(dataEditItem);

                final Session session = startSession();
                ColorPickerSession.getInstance().reset(dataEditItem.getSku().getTypeName(), dataEditItem.getSkuGuid());

                addDisposable(prepareColorApply()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(session::close)
                        .subscribe(() -> applyPendingColors(colorList),
                                e -> logResetError(e)));
            }

            private void logResetError(Throwable throwable) throws Exception {
                Log.e("EyelashesPanel", "[onReset] failed.", throwable);
            }


            private void applyPendingColors(List<YMKPrimitiveData.Color> colorList) throws Exception {
                onColorsChanged(colorList);
            }

            @Override
            public void onLiveCamera() {
                // Opens the live camera on the current SKU. SkuItemGuid and PaletteGuid both carry
                // the palette guid, and SKIP_CLEAR_SESSION_AND_BUFFER is set to true.
                SkuController controller = getCurrentSkuUnit();
                YMKPrimitiveData.Palette sku = controller.getPaletteHolder().getData();
                YMKPrimitiveData.Pattern pattern = controller.getPatternHolder().getData();
                startActivity(new Intent(getContext(), CameraActivity.class)
                        .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", controller.getSkuItem().getGuid())
                        .putExtra("SkuItemGuid", sku.getGuid())
                        .putExtra("PatternGuid", pattern.getGuid())
                        .putExtra("PaletteGuid", sku.getGuid())
                        .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
            }

            @Override
            public void onExpand() {
                helper.showCompare(colorPickerUnit, buildEditCenter());
            }

            @Override
            public void onCollapse() {
                helper.hideCompare(colorPickerUnit);
            }


            // The slider takes the intensity of the selected picker colour, so the selected index
            // must lie within the picker's colour list. On the mascara tab with a row selected,
            // the picker colours are also written into that item and its row is redrawn before
            // saving.
            Completable prepareColorApply() {
                // apply UI state
                setSeekBarProgress(colorPickerUnit.getColors().get(colorPickerUnit.getSelectedIndex()).getIntensity());
                if (currentSubType == ItemSubType.MASCARA && mascaraUnit.getAdapter().hasSelection()) {
                    mascaraUnit.getAdapter().getSelectedItem().setColors(colorPickerUnit.getColors());
                    mascaraUnit.getAdapter().refreshItem(mascaraUnit.getAdapter().getSelectedPosition());
                }
                return saveColors(getCurrentSkuUnit());
            }

            // Builds a DataEditCenter from the edit session. When the picker manager holds colours
            // for the current palette and pattern pair, they replace the eyelash item's colours
            // and the item's intensity becomes the first colour's. For example, stored colours
            // with intensities 60 and 40 give the item an intensity of 60.
            DataEditCenter buildEditCenter() {
                SkuController controller = getCurrentSkuUnit();
                YMKPrimitiveData.Palette sku = controller.getPaletteHolder().getData();
                YMKPrimitiveData.Pattern pattern = controller.getPatternHolder().getData();

                DataEditCenter dataEditCenter = new DataEditCenter(getEditSession());
                List<YMKPrimitiveData.Color> colorList = ColorPickerManager.getInstance().getColors(sku.getGuid(), pattern.getGuid());
                if (!CollectionUtils.isEmpty(colorList)) {
                    DataEditCenter.DataEditItem dataEditItem = dataEditCenter.getEyeLashes();
                    dataEditItem.setColors(colorList);
                    dataEditItem.setIntensity(colorList.get(0).getIntensity());
                    dataEditCenter.setEyelash(dataEditItem);
                }
                return dataEditCenter;
            }

            // Records a picker state only when none exists yet for the item's SKU and pattern
            // guids, so an earlier edit is not overwritten. Before storing, every colour of the
            // session item is stamped in place with the item's intensity.
            void saveColorsIfNeeded() {
                DataEditCenter.DataEditItem dataEditItem = getEditSession().getEyeLashes();
                if (dataEditItem == null) {
                    return;
                }
                String skuGuid = dataEditItem.getSkuGuid();
                String patternGuid = dataEditItem.getPatternGuid();
                boolean isContain = ColorPickerManager.getInstance().hasState(skuGuid, patternGuid);
                if (!isContain) {
                    List<YMKPrimitiveData.Color> colorList = dataEditItem.getColors();
                    for (YMKPrimitiveData.Color color : colorList) {
                        color.setIntensity(dataEditItem.getIntensity());
                    }
                    ColorPickerManager.ColorPickerState state =
                            new ColorPickerManager.ColorPickerState.Builder()
                                    .setBeautyMode(getBeautyMode())
                                    .setSkuGuid(dataEditItem.getSkuGuid())
                                    .setPatternGuid(dataEditItem.getPatternGuid())
                                    .setColors(colorList)
                                    .build();
                    ColorPickerManager.getInstance().putState(state);
                }
            }

            private void storeColors(List<YMKPrimitiveData.Color> colorList) {
                getEditSession().getEyeLashes().setColors(colorList);
            }
        });

        // The picker drives the panel's single intensity slider.
        colorPickerUnit.setSeekBarUnits(new SeekBarUnit[]{seekBarUnit});

        if (getEditSession().getEyeLashes() != null) {
            updateColorPicker(getEditSession().getEyeLashes());
        }
    }

    /**
     * Preset items disable the picker and leave its colours as they are. Any other SKU loads the
     * item's colours and enables it.
     */
    public void updateColorPicker(DataEditCenter.DataEditItem dataEditItem) {
        if (dataEditItem.getSku() != SkuManager2.PRESET) {
            colorPickerUnit.setColors(
                    dataEditItem.getColors()
            );
            colorPickerUnit.setEnabled(true);
        } else {
            colorPickerUnit.setEnabled(false);
        }
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        final SessionState state = event.getSessionState();
        // Events without a state change are ignored, so undo and redo steps that change nothing do
        // not restore the controllers.
        if (!event.isStateChanged()) {
            return;
        }

        TemplateSetting setting = TemplateSetting.from(state, BeautyMode.EYE_LASHES);
        updateCurrentSubType(setting);

        // The switch assigns currentSubType from the setting's subtype, so it ends as that value,
        // NONE included, whatever updateCurrentSubType chose above.
        switch (currentSubType = setting.getSubType()) {
            case EYELASHES: {
                // After the eyelash restore, if exactly one detail view is open, the eyelash
                // colour SKU is mirrored to mascara. Otherwise mascara is deselected. The session
                // state is then applied through the eyelash controller.
                eyelashUnit.restoreState(state, new EyelashesController.FinishedCallbacks() {
                    @Override
                    public void onFinished() {
                        if (isOnlyOneActive()) {
                            mascaraUnit.select(eyelashUnit.getSelectedColorSku());
                            mascaraUnit.applyColorSku(mascaraUnit.getSelectedColorSku());
                        } else {
                            mascaraUnit.deselect();
                        }

                        applySessionState(state, eyelashUnit.getSkuController());
                    }
                });
                break;
            }
            case MASCARA: {
                // After the mascara restore, if exactly one detail view is open, the mascara
                // pattern is selected on the eyelash controller and its detail view is opened.
                // Otherwise the eyelash selection is cleared.
                mascaraUnit.restoreState(state, new MascaraController.FinishListener() {
                    @Override
                    public void onFinished() {
                        if (isOnlyOneActive()) {
                            eyelashUnit.select(mascaraUnit.getSelectedPattern());
                            eyelashUnit.showDetail(true);
                        } else {
                            eyelashUnit.clearSelection();
                        }
                        applySessionState(state, mascaraUnit.getSkuController());
                    }
                });
                break;
            }
            case NONE: default: {
                // Restores both controllers in sequence, eyelashes first, then blanks the status
                // SKU and pattern guids to empty strings before applying the state through the
                // eyelash controller.
                eyelashUnit.restoreState(state, new EyelashesController.FinishedCallbacks() {
                    @Override
                    public void onFinished() {
                        mascaraUnit.restoreState(state, new MascaraController.FinishListener() {
                            @Override
                            public void onFinished() {
                                setCurrentGuids("","");
                                applySessionState(state, eyelashUnit.getSkuController());
                            }
                        });
                    }
                });

                break;
            }
        }
    }

    /**
     * Acts only when the state's edit data holds an eyelash item. The slider takes that item's
     * intensity, the Stylist is set up with it, and the slider's visibility follows the given
     * controller.
     */
    private void applySessionState(SessionState state, SkuController skuUnit) {
        DataEditCenter editCenter = state.getDataEdit();
        if (editCenter != null && editCenter.getEyeLashes() != null) {
            setSeekBarProgress(readIntensity(state.getDataEdit()));
            applyStyleToSku(skuUnit.getPatternHolder(), skuUnit.getPaletteHolder(), getSeekBarProgress(), EyelashesPanel.OnFinishedListener.EMPTY);
            setActiveSkuController(skuUnit);
        }
    }

    /**
     * The pattern and palette are set on the Stylist at once. The colours arrive asynchronously
     * from loadPaletteColors. The callback is invoked only from onSuccess, after the colours and
     * intensity have been set.
     */
    private void applyStyleToSku(SkuController.PatternData patternData,
                                 SkuController.ColorSku colorSku,
                                 final int intensityValue,
                                 final EyelashesPanel.OnFinishedListener callback) {
        final Stylist stylist = Stylist.getInstance();
        stylist.setPattern(patternData);
        stylist.setPalette(colorSku);

        CallbackBinder.addCallback(
                EyelashesPanel.loadPaletteColors(colorSku.getData()),
                new EyelashesPanel.ClosingTask(newBusyIndicator(0L, 0)) {

                    @Override
                    public void onSuccess(Object colorList) {
                        // The loaded result is cast unchecked, on the assumption that it is a list
                        // of palette colours.
                        applyColors((List<YMKPrimitiveData.Color>) colorList);
                    }

                    public void applyColors(List<YMKPrimitiveData.Color> colorList) {
                        stylist.setColors(colorList);

                        // The Stylist receives a one-element intensity list, for example [75], so
                        // one intensity applies to every colour.
                        List<Integer> intensityList = new ArrayList<>();
                        intensityList.add(intensityValue);

                        stylist.setIntensities(intensityList);
                        callback.onFinished();
                    }
                }
        );
    }

    /**
     * A tab is selected only when none is selected or a different one is, so an already selected
     * tab does not fire its callback again. NONE selects nothing.
     */
    private void selectTabForSubType(ItemSubType subType) {
        Log.debug("EyelashesPanel", "subtype: " + subType);
        Log.debug("EyelashesPanel", "mTab.getSelectedMode(): " + tabUnit.getSelectedSubType());

        if (subType == ItemSubType.EYELASHES &&
                (!tabUnit.hasSelection() || tabUnit.getSelectedSubType() != ItemSubType.EYELASHES)) {
            tabUnit.selectTab(tabUnit.eyelashTab);
        } else if (subType == ItemSubType.MASCARA &&
                (!tabUnit.hasSelection() || tabUnit.getSelectedSubType() != ItemSubType.MASCARA)) {
            tabUnit.selectTab(tabUnit.mascaraTab);
        }
    }

    private static int readIntensity(DataEditCenter editCenter) {
        DataEditCenter.DataEditItem dataEditItem = editCenter.getEyeLashes();
        // A session without an eyelash item reads as intensity 75.
        return dataEditItem == null ? 75 : dataEditItem.getIntensity();
    }

    private void initViews() {
        initSeekBar();
        initEyelashUnit();
        initMascaraUnit();
        initTabs();
    }

    /**
     * Only user drags apply anything. When exactly one detail view is open, the drag applies to
     * the other controller. For example, with only the mascara detail open, getOtherSkuUnit
     * returns the eyelash controller.
     */
    private void initSeekBar() {
        seekBarUnit = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean isTracking) {
                Log.d("EyelashesPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser) {
                    resetStatusEvent();
                    SkuController controller = isOnlyOneActive() ? getOtherSkuUnit() : getCurrentSkuUnit();
                    // No busy dialog is shown. The default beautifier request is refreshed only
                    // when tracking stops, so a drag in progress previews without that refresh.
                    applySkuAndRefresh(controller,false,!isTracking, EyelashesPanel.OnFinishedCallback.EMPTY);
                }
            }
        };
        seekBarUnit.setListener(
                ActivityTaskFactory.forEditor(this)
                        .setMode(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                        .execute()
        );
        // The slider starts from the session intensity, or 75 when the session has no eyelash
        // item.
        setSeekBarProgress(readIntensity(getEditSession()));
    }

    private boolean isOnlyOneActive() {
        // Exclusive or of the two detail views: true when exactly one of them is open.
        return (isEyelashActive() && !isMascaraActive()) || (!isEyelashActive() && isMascaraActive());
    }

    /**
     * Returns the eyelash controller whenever the eyelash detail view is closed, and the mascara
     * controller otherwise.
     */
    private SkuController getOtherSkuUnit() {
        return !isEyelashActive() ? eyelashUnit.getSkuController() : mascaraUnit.getSkuController();
    }

    /**
     * The priority order is: the controller matching currentSubType that has a pattern selected,
     * then the eyelash controller with a pattern, and finally the mascara controller, even when it
     * has nothing selected.
     */
    private SkuController getCurrentSkuUnit() {
        Log.debug("EyelashesPanel", "current item subtype: " + currentSubType);
        if (eyelashUnit.hasPatternSelected() && currentSubType == ItemSubType.EYELASHES) {
            return eyelashUnit.getSkuController();
        } else if (mascaraUnit.hasPatternSelected() && currentSubType == ItemSubType.MASCARA) {
            return mascaraUnit.getSkuController();
        } else if (eyelashUnit.hasPatternSelected()) {
            return eyelashUnit.getSkuController();
        } else {
            return mascaraUnit.getSkuController();
        }
    }

    private void initTabs() {
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);

        tabUnit = new EyelashTabUnit(getView()) {
            @Override
            void onEyelashTabChanged(View view, int previousIndex, final boolean shownFirstTime) {
                // The flipper's child is set to the index the tab unit passes before any early
                // return, so the view switches on every tab change.
                categoryFlipper.setDisplayedChild(previousIndex);

                // Later shows of a tab only flip the view. Page reporting and the select handlers
                // run only when the tab unit reports shownFirstTime.
                if (!shownFirstTime) {
                    return;
                }

                reportSkuOnce();
                onEyelashTabSelected();
            }

            @Override
            void onMascaraTabChanged(View view, int previousIndex, boolean shownFirstTime) {
                categoryFlipper.setDisplayedChild(previousIndex);

                if (!shownFirstTime) {
                    return;
                }

                reportSkuOnce();
                onMascaraTabSelected();
            }

            private void reportSkuOnce() {
                if (!skuReported) {
                    skuReported = true;
                    skuListener.reportPageView();
                }
            }
        };
        tabUnit.bindTabs();
        // applySkuResults enables the tabs after the SKUs have loaded.
        tabUnit.setTabsEnabled(false);
    }

    private void initEyelashUnit() {
        eyelashUnit = new EyelashesController(this, getView());
    }

    private void initMascaraUnit() {
        mascaraUnit = new MascaraController(this, getView());
    }

    /**
     * With an edit item, the subtype is MASCARA only when the template says so, and EYELASHES
     * otherwise, NONE included. Without an edit item, detectSubType decides.
     */
    private void updateCurrentSubType(final TemplateSetting templateSetting) {
        if (hasEditItem()) {
            currentSubType = templateSetting.getSubType() == ItemSubType.MASCARA
                    ? ItemSubType.MASCARA
                    : ItemSubType.EYELASHES;
        } else {
            currentSubType = detectSubType();
        }
    }

    /**
     * A changed SKU wins, and an eyelash change takes priority over a mascara change. Otherwise
     * the result is MASCARA only when the eyelash controller has a SKU and mascara has none. For
     * example, when both have none, the result is EYELASHES.
     */
    private ItemSubType detectSubType() {
        boolean isEyelashNull = !eyelashUnit.getSkuController().hasSku();
        boolean isMascaraNull = !mascaraUnit.getSkuController().hasSku();
        boolean isEyelashSkuChanged = eyelashUnit.isSkuChanged();
        boolean isMascaraSkuChanged = mascaraUnit.isSkuChanged();
        if (isEyelashSkuChanged || isMascaraSkuChanged) {
            return isEyelashSkuChanged ? ItemSubType.EYELASHES : ItemSubType.MASCARA;
        }

        return isMascaraNull && !isEyelashNull ? ItemSubType.MASCARA : ItemSubType.EYELASHES;
    }

    private boolean hasEditItem() {
        return getEditSession().getEyeLashes() != null;
    }

    private void setSeekBarProgress(int intensity) {
        seekBarUnit.setProgress(intensity);
    }

    private int getSeekBarProgress() {
        return seekBarUnit.getProgress();
    }

    /**
     * With no SKU selected on either controller, the Stylist's fresh edit item is stored with the
     * slider's intensity. Otherwise the palette colours are loaded and a PRESET item is built from
     * the pattern id, palette id and colours. requireNonNull throws when the colours are null, and
     * the callback is not reached.
     */
    private void applyAltSku(final SkuController skuController,
                             final EyelashesPanel.OnFinishedListener callback) {
        final DataEditCenter editCenter = getEditSession();

        if (!isAnySkuSelected()) {
            final DataEditCenter.DataEditItem dataEditItem = Stylist.getInstance().createEditItem();
            dataEditItem.setIntensity(getSeekBarProgress());
            editCenter.setEyelash(dataEditItem);
            callback.onFinished();
        } else {
            CallbackBinder.addCallback(
                    EyelashesPanel.loadPaletteColors(skuController.getPaletteHolder().getData()),
                    new EyelashesPanel.ClosingTask(newBusyIndicator(0L, 0)) {

                        @Override
                        public void onSuccess(Object colorList) {
                            applyColors((List<YMKPrimitiveData.Color>) colorList);
                        }

                        public void applyColors(List<YMKPrimitiveData.Color> colorList) {
                            final DataEditCenter.DataEditItem dataEditItem =
                                    new DataEditCenter.DataEditItem(SkuManager2.PRESET,
                                            skuController.getPatternHolder().getId(),
                                            skuController.getPaletteHolder().getId(),
                                            null,
                                            Objects.requireNonNull(colorList),
                                            getSeekBarProgress());
                            dataEditItem.setIntensity(getSeekBarProgress());
                            editCenter.setEyelash(dataEditItem);

                            callback.onFinished();
                        }
                    }
            );
        }
    }

    private void showSeekBar(boolean show) {
        seekBarUnit.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    final boolean isDefaultItem() {
        DataEditCenter.DataEditItem dataEditItem = getEditSession().getEyeLashes();
        // A session without an eyelash item counts as the default item.
        return dataEditItem != null ? SkuManager2.isDefaultType(dataEditItem.getSku()) : true;
    }

    final SeekBarUnit getSeekBarUnit() {
        return seekBarUnit;
    }

    /**
     * Returns the session item's SKU guid, or an empty string when there is no item.
     */
    final String getEditName() {
        DataEditCenter.DataEditItem dataEditItem = getEditSession().getEyeLashes();
        return dataEditItem != null ? dataEditItem.getSkuGuid() : "";
    }

    /**
     * Returns the session item's pattern guid, or an empty string when there is no item.
     */
    final String getSecondName() {
        DataEditCenter.DataEditItem dataEditItem = getEditSession().getEyeLashes();
        return dataEditItem != null ? dataEditItem.getPatternGuid() : "";
    }

    /**
     * The query starts from the slider value, except for a menu apply on mascara, which starts
     * from the session intensity. For example, with isMenuApply true on mascara and no session
     * item, the starting value is 75. The query runs on the background scheduler and updates the
     * slider on the main thread. Errors go to RxUtils.ERROR_CONSUMER.
     */
    final void updateIntensityFromSku(SkuController controller, boolean isMenuApply) {
        final int intensity;

        final SkuController sku = controller;
        intensity = readIntensity(getEditSession());
        int lastIntensity = !isMenuApply || !sku.isMascara() ? seekBarUnit.getProgress() : intensity;
        Log.debug("EyelashesPanel", "lastIntensity: " + lastIntensity);

        EyelashesPanel2 panel = this;

        SkuController.ColorQuery query =
                new SkuController.ColorQuery.ColorQueryBuilder()
                        .setFirstValue(lastIntensity)
        .build();
        // The subscription is added to the panel's disposables, so a late result can be dropped
        // when the panel disposes them.
        addDisposable(Single.fromCallable((Callable<Integer>) () -> fetchIntensity(sku, query))
                .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<Integer>) intensity1 -> {
                            panel.onIntensityLoaded(intensity1);
                        },
                        RxUtils.ERROR_CONSUMER));
    }


    private static Integer fetchIntensity(SkuController controller, SkuController.ColorQuery query) throws Exception {
        return controller.queryColor(query).getIntensity();
    }

    private void onIntensityLoaded(Integer intensity1) throws Exception {
        Log.debug("EyelashesPanel", "intensity from sku: " + intensity1);
        setSeekBarProgress(intensity1);
    }


    /**
     * Uses the same controller choice as the slider drag: the other controller when exactly one
     * detail view is open, otherwise the current one.
     */
    final void updateSeekBarTarget() {
        setActiveSkuController(isOnlyOneActive() ? getOtherSkuUnit() : getCurrentSkuUnit());
    }

    final void applySkuAndRefresh(final SkuController sku,
                                  final boolean showWaitting,
                                  final boolean updateDefaultBeautifierRequest,
                                  final EyelashesPanel.OnFinishedCallback callback) {
        updateSeekBarTarget();
        Log.debug("EyelashesPanel", "skuUnit subType: " + currentSubType);

        SkuController.PatternData patternHolder = sku.getPatternHolder();
        SkuController.ColorSku colorSkuHolder = sku.getPaletteHolder();

        // The direct path is taken when the controller is not mascara, the eyelash controller has
        // a pattern, or any SKU is selected. Otherwise mascara has no pattern to draw on. The
        // eyelash controller's default mascara pattern is then selected on both controllers and
        // used instead.
        if (!sku.isMascara() || eyelashUnit.hasPatternSelected() || isAnySkuSelected()) {
            applySkuWithPattern(sku, showWaitting, updateDefaultBeautifierRequest, patternHolder, colorSkuHolder, callback);
        } else {
            // With the eyelash detail view closed, the eyelash controller is refreshed before the
            // default pattern is read. Both refresh outcomes continue the same way.
            if (!eyelashUnit.isDetailShown()) {
                eyelashUnit.getSkuController().refresh(false, new SkuController.SkuUpdate() {
                    @Override
                    public void onSuccess() {
                        chooseDefaultMascaraPattern();
                    }

                    @Override
                    public void onFailure() {
                        chooseDefaultMascaraPattern();
                    }

                    private void chooseDefaultMascaraPattern() {
                        SkuController.PatternData patternHolderClone = eyelashUnit.getDefaultMascaraPattern();

                        Log.debug("EyelashesPanel", "skuUnit patternHolder - choose default mascara pattern: " + patternHolderClone.getId());
                        mascaraUnit.select(patternHolderClone);
                        selectEyelashPattern(patternHolderClone);
                        applySkuWithPattern(sku, showWaitting, updateDefaultBeautifierRequest, patternHolderClone, colorSkuHolder, callback);
                    }
                });
            } else {
                SkuController.PatternData patternHolderClone = eyelashUnit.getDefaultMascaraPattern();

                Log.debug("EyelashesPanel", "skuUnit patternHolder - choose default mascara pattern: " + patternHolderClone.getId());
                mascaraUnit.select(patternHolderClone);
                selectEyelashPattern(patternHolderClone);
                applySkuWithPattern(sku, showWaitting, updateDefaultBeautifierRequest, patternHolderClone, colorSkuHolder, callback);
            }
        }
    }

    /**
     * The steps run as callbacks in this order: configure the Stylist, record the status guids,
     * override with custom picker colours, write the session edit item, then prepare and apply.
     * The caller's callback runs last.
     */
    private void applySkuWithPattern(SkuController sku,
                                     final boolean showWaitting,
                                     final boolean updateDefaultBeautifierRequest,
                                     SkuController.PatternData patternHolder,
                                     SkuController.ColorSku colorSkuHolder,
                                     final EyelashesPanel.OnFinishedCallback callback) {
        Log.debug("EyelashesPanel", "skuUnit patternHolder: " + patternHolder.getId());
        final SkuController.ColorSku colorSkuHolderClone = colorSkuHolder;
        final SkuController.PatternData patternHolderClone = patternHolder;
        applyStyleToSku(
                patternHolder,
                colorSkuHolder,
                getSeekBarProgress(),
                new EyelashesPanel.OnFinishedListener() {
                    @Override
                    public void onFinished() {
                        // The status SKU guid is set to the colour SKU's id and the pattern guid
                        // to the pattern's id.
                        updateStatusGuids(colorSkuHolderClone.getId(), patternHolderClone.getId());

                        // Custom picker colours replace the palette colours applyStyleToSku
                        // loaded. Their single intensity comes from the first picker colour.
                        if (colorPickerUnit.hasCustomColors()) {
                            final Stylist stylist = Stylist.getInstance();
                            stylist.setColors(colorPickerUnit.getColors());

                            List<Integer> intensityList = new ArrayList<>();
                            intensityList.add(colorPickerUnit.getColors().get(0).getIntensity());
                            stylist.setIntensities(intensityList);
                        }

                        applyAltSku(
                                sku,
                                new EyelashesPanel.OnFinishedListener() {
                                    @Override
                                    public void onFinished() {
                                        updateColorPicker(getEditSession().getEyeLashes());

                                        // Any failure while preparing or applying is logged and
                                        // swallowed, so the caller's callback still runs.
                                        try {
                                            if (showWaitting) {
                                                // The indicator stays up until the beautifier task
                                                // ends. When apply returns false, no task will end
                                                // it, so it is dismissed here.
                                                holdBusyIndicator(createBusyIndicator(BusyIndicatorDialog.Text.PROCESSING.stringResId));
                                            }

                                            Stylist.getInstance().prepare();
                                            BeautifierTaskInfo.Builder builder = BeautifierTaskInfo.current().toBuilder();

                                            if (updateDefaultBeautifierRequest) {
                                                // Only when the caller asks, for example on slider
                                                // release or a picker preview, does the task use
                                                // refreshed defaults.
                                                builder.defaults().withRefresh();
                                            }
                                            final BeautifierTaskInfo info = builder.build();

                                            if (!Stylist.getInstance().apply(info)) {

                                                if (showWaitting) {
                                                    dismissBusyIndicator();
                                                }
                                            }
                                        } catch (Throwable e) {
                                            Log.warn("EyelashesPanel", "updatePreviewWithSku", e);
                                        }
                                        callback.onFinished();
                                    }
                                }
                        );
                    }
                }
        );
    }

    private static void updateStatusGuids(String skuGuid, String patternGuid) {
        StatusManager.getCurrent().setSkuGuid(skuGuid);
        StatusManager.getCurrent().setPatternGuid(patternGuid);
    }

    final boolean areBothSkusSelected() {
        return eyelashUnit.isSkuSelected() && mascaraUnit.isSkuSelected();
    }

    private boolean isAnySkuSelected() {
        return eyelashUnit.isSkuSelected() || mascaraUnit.isSkuSelected();
    }

    final boolean hasNoPatternSelected() {
        return !eyelashUnit.hasPatternSelected() && !mascaraUnit.hasPatternSelected();
    }

    final boolean hasMascaraColorSelected() {
        return mascaraUnit.hasColorSelected();
    }

    final boolean isEyelashDetailWithPattern() {
        return eyelashUnit.isDetailShown() && eyelashUnit.hasPatternSelected();
    }

    final boolean hasMascaraPattern() {
        return mascaraUnit.hasPatternSelected();
    }

    final boolean isEyelashSkuSelected() {
        return eyelashUnit.isSkuSelected();
    }

    final boolean isMascaraSkuSelected() {
        return mascaraUnit.isSkuSelected();
    }

    /**
     * Active means the controller's detail view is shown.
     */
    public final boolean isEyelashActive() {
        return eyelashUnit.isDetailShown();
    }

    public final boolean isMascaraActive() {
        return mascaraUnit.isDetailShown();
    }

    final SkuController.PatternData getSelectedEyelashPattern() {
        return eyelashUnit.getSelectedPattern();
    }

    final SkuController.ColorSku getSelectedMascaraColorSku() {
        return mascaraUnit.getSelectedColorSku();
    }

    final SkuController.PatternData getAppliedEyelashPattern() {
        return eyelashUnit.getAppliedPattern();
    }

    final void refreshEyelashList() {
        eyelashUnit.refreshList();
    }

    final void reloadMascaraList() {
        mascaraUnit.reloadList();
    }

    final void clearEyelashSelection() {
        eyelashUnit.clearSelection();
    }

    final void deselectMascara() {
        mascaraUnit.deselect();
    }

    final void updateEyelashItems() {
        eyelashUnit.updateItems();
    }

    final void deselectEyelash() {
        eyelashUnit.deselect();
    }

    final void clearMascaraSelection() {
        mascaraUnit.clearSelection();
    }

    final void restoreEyelashSelection() {
        eyelashUnit.getSkuController().restoreSelection();
    }

    final void refreshMascaraItems() {
        mascaraUnit.refreshItems();
    }

    /**
     * Selecting an eyelash pattern always opens the eyelash detail view as well.
     */
    final void selectEyelashPattern(SkuController.PatternData patternData) {
        Log.debug("EyelashesPanel", "selectAndGoToEyelash");
        eyelashUnit.select(patternData);
        eyelashUnit.showDetail(true);
    }

    /**
     * The colour SKU is taken only while the eyelash detail view is open, and is ignored
     * otherwise.
     */
    final void selectEyelashColorSku(SkuController.ColorSku colorSku) {
        if (eyelashUnit.isDetailShown()) {
            eyelashUnit.select(colorSku);
        }
    }

    /**
     * The pattern is taken only while the mascara detail view is open.
     */
    public final void selectMascaraPattern(SkuController.PatternData patternData) {
        if (mascaraUnit.isDetailShown()) {
            mascaraUnit.select(patternData);
        }
    }

    /**
     * Loads the template's SKU into the controller; true when a session was loaded.
     */
    private io.reactivex.Single<Boolean> prepareSku(SkuController controller) {
        return applyTemplate(controller);
    }

    /**
     * The activity's busy indicator, shown after showDelayMs for at least minVisibleMs.
     */
    private perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session newBusyIndicator(long showDelayMs, int minVisibleMs) {
        // Without an edit view activity, Session.NONE is returned, so callers can close it
        // unconditionally.
        final perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity activity = getEditViewActivity();
        return activity != null ? activity.openSession(showDelayMs, minVisibleMs) : perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session.NONE;
    }

    public ColorPickerUnit getColorPickerUnit() {
        return colorPickerUnit;
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuPanelMode() {
        return skuListener;
    }

    // EyelashesPanelHost: what the eyelash and mascara controllers call on this panel.

    /**
     * The controllers load every SKU of their type: the range has no upper limit.
     */
    private static final int MAX_SKUS = Integer.MAX_VALUE;

    /**
     * The mascara restore still running (MascaraController.requestSession), if any.
     */
    private io.reactivex.disposables.Disposable pendingRestore;

    @Override
    public android.support.v4.app.Fragment asFragment() {
        return this;
    }

    @Override
    public EditingSessionPanel asEditingPanel() {
        return this;
    }

    @Override
    public int getMaxSkus() {
        return MAX_SKUS;
    }

    /**
     * Each finished apply refreshes the compare button against the session's modified flag.
     */
    @Override
    public void onApplyDone() {
        updateCompareButton();
    }

    @Override
    public Session getResource() {
        return newBusyIndicator(0L, 0);
    }

    @Override
    public Session loadSkuList(long showDelayMs, int minVisibleMs) {
        return newBusyIndicator(showDelayMs, minVisibleMs);
    }

    /**
     * The host's modified flag is stored as isFromOriginal.
     */
    @Override
    public void setModified(boolean modified) {
        setFromOriginal(modified);
    }

    @Override
    public void prepareApply() {
        updateSeekBarTarget();
    }

    @Override
    public boolean checkGeneralSetting() {
        return getBeautyMode().hasGeneralSetting();
    }

    @Override
    public boolean setupQuickLaunch() {
        // Quick launch is set up unless its defaults report it disabled.
        return !QuickLaunchPreferenceHelper.QuickLaunchDefaults.isDisabled();
    }

    /**
     * The mascara room is released while another subtype is shown.
     */
    @Override
    public boolean releaseFeatureRoom() {
        return currentSubType != ItemSubType.MASCARA;
    }

    /**
     * Items may be deleted only while the panel is in front.
     */
    @Override
    public boolean isCompareEnabled() {
        return isResumed();
    }

    /**
     * The menu is reloaded on the next resume, when the download page has closed.
     */
    @Override
    public void setOpeningMore(boolean openingMore) {
        setUpdateMenuPending(openingMore);
    }

    @Override
    public void hideCategories() {
        hideBarrier();
    }

    @Override
    public void bindBarrier(View target, ui.BarrierView.OnBarrierTouchListener listener) {
        showBarrier(target, listener);
    }

    @Override
    public void updateCompareButton() {
        // Returns when the view is gone. The compare button is looked up in the activity's root
        // view and enabled only while the edit session is modified.
        if (getView() == null) {
            return;
        }
        final View compareButton = getView().getRootView().findViewById(R.id.editingCompareButton);
        if (compareButton != null) {
            compareButton.setEnabled(getEditSession().isModified());
        }
    }

    @Override
    public void setupButtons() {
        updateCompareButton();
        // The activity's buttons are refreshed only when the panel is attached to an edit view
        // activity.
        if (getEditViewActivity() != null) {
            getEditViewActivity().refreshButtons();
        }
    }

    @Override
    public void setupColorPickerButton() {
        if (getEditSession().getEyeLashes() != null) {
            updateColorPicker(getEditSession().getEyeLashes());
        }
    }

    @Override
    public String isColorPickerEnabled() {
        // Returns the session item's SKU guid, or an empty string.
        return getEditName();
    }

    @Override
    public String getSavedLookState() {
        // Returns the session item's pattern guid, or an empty string.
        return getSecondName();
    }

    @Override
    public void resetViewerBuffer() {
        restoreViewEngineBuffer();
    }

    @Override
    public boolean resetStatusManager() {
        // True while a restore disposable has been registered and is not yet disposed.
        return pendingRestore != null && !pendingRestore.isDisposed();
    }

    @Override
    public void createSessionObservable(io.reactivex.disposables.Disposable restore) {
        // Kept for the pending check and also added to the panel's disposables, so disposing the
        // panel disposes it.
        pendingRestore = restore;
        addDisposable(restore);
    }

    /**
     * Runs the listener once the pending restore has finished, checking again on each main-loop
     * turn.
     */
    @Override
    public void createSessionObservable(final MascaraController.FinishListener listener) {
        // With no restore pending, the listener runs synchronously on the calling thread.
        if (!resetStatusManager()) {
            listener.onFinished();
            return;
        }
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> createSessionObservable(listener));
    }

    @Override
    public boolean hasMascara() {
        return hasMascaraColorSelected();
    }

    @Override
    public SkuController.ColorSku getMascaraColor() {
        return getSelectedMascaraColorSku();
    }

    @Override
    public void setMascaraCallback(SkuController.SkuUpdate callback) {
        refreshMascaraSku(callback);
    }

    /**
     * An open mascara detail view follows the eyelash pattern, so its selection is kept.
     */
    @Override
    public boolean releaseSkuPanel() {
        return isMascaraActive();
    }

    @Override
    public void hideMascara() {
        deselectMascara();
    }

    @Override
    public void clearMascara() {
        clearMascaraSelection();
    }

    @Override
    public void resetMascara() {
        reloadMascaraList();
    }

    @Override
    public void pauseMascara() {
        refreshMascaraItems();
    }

    @Override
    public SkuController.PatternData getEyelashPattern() {
        return getSelectedEyelashPattern();
    }

    @Override
    public SkuController.PatternData getDefaultEyelashPattern() {
        // The eyelash controller supplies the default pattern that mascara falls back to in
        // applySkuAndRefresh.
        return eyelashUnit.getDefaultMascaraPattern();
    }

    @Override
    public void addSkuListener(SkuController.SkuUpdate callback) {
        refreshEyelashSku(callback);
    }

    /**
     * An open eyelash detail view follows the mascara colour, so its selection is kept.
     */
    @Override
    public boolean clearSessionState() {
        return isEyelashActive();
    }

    @Override
    public void hideEyelashes() {
        deselectEyelash();
    }

    @Override
    public void clearEyelashes() {
        clearEyelashSelection();
    }

    @Override
    public void resetEyelashUnit() {
        restoreEyelashSelection();
    }

    @Override
    public void stopEyelashes() {
        deselectEyelash();
    }

    @Override
    public void finishEyelashes() {
        refreshEyelashList();
    }

    @Override
    public void selectEyelashColor(SkuController.ColorSku colorSku) {
        selectEyelashColorSku(colorSku);
    }

    @Override
    public void notifyPaletteSelected() {
        syncEyelashPattern();
    }

    @Override
    public void refreshSkuIntensity(SkuController controller, boolean isMenuApply) {
        updateIntensityFromSku(controller, isMenuApply);
    }

    /**
     * Forwards unchanged to applySkuAndRefresh, the same as applySkuUnitWithCallback.
     */
    @Override
    public void applySku(SkuController controller, boolean showBusy, boolean updateDefaults, EyelashesPanel.OnFinishedCallback callback) {
        applySkuAndRefresh(controller, showBusy, updateDefaults, callback);
    }

    @Override
    public void applySkuUnitWithCallback(SkuController controller, boolean showBusy, boolean updateDefaults, EyelashesPanel.OnFinishedCallback callback) {
        applySkuAndRefresh(controller, showBusy, updateDefaults, callback);
    }

    @Override
    public void setIntensitySliderVisible(boolean visible) {
        showSeekBar(visible);
    }

    private Session createBusyIndicator(int textResId) {
        return showBusy(textResId);
    }

    /**
     * The busy indicator stays up until the beautifier task finishes (onTaskFinished).
     */
    private void holdBusyIndicator(Session busyIndicator) {
        // The indicator is handed to the beautifier task, which closes it when the task finishes.
        onBeautifierTaskStart(busyIndicator);
    }

    /**
     * Ends the beautifier task, which closes the indicator handed over in holdBusyIndicator.
     */
    private void dismissBusyIndicator() {
        finishBeautifierTask();
    }

    private void setCurrentGuids(String skuGuid, String patternGuid) {
        updateStatusGuids(skuGuid, patternGuid);
    }

    /**
     * Points the intensity slider at the given controller: it is shown while that controller has
     * something selected.
     */
    private void setActiveSkuController(SkuController controller) {
        // Compares by reference. Any controller other than the eyelash one is treated as mascara,
        // so the slider then follows the mascara colour selection.
        final boolean isEyelash = controller == eyelashUnit.getSkuController();
        showSeekBar(isEyelash ? eyelashUnit.hasPatternSelected() : mascaraUnit.hasColorSelected());
    }

    /**
     * Redraws both lists from the current selections.
     */
    private void refreshState() {
        eyelashUnit.refreshList();
        mascaraUnit.refreshItems();
    }

    /**
     * Clears both controllers' selections.
     */
    private void resetState() {
        eyelashUnit.clearSelection();
        mascaraUnit.clearSelection();
    }

    /**
     * Resets the shared apply-event state before each user slider change.
     */
    static void resetStatusEvent() {
        YMKApplyBaseEvent.reset();
    }

    /**
     * Holds two tabs, eyelashes and mascara, and forwards each tab's selection to the abstract
     * callbacks that initTabs implements. The subclass owns the flipper and the page reporting.
     */
    abstract static class EyelashTabUnit extends FeatureTabUnit {
        private final Tab eyelashTab = new Tab(R.id.room_tab_eyelashes) {
            @Override
            public void onTabSelected(View view, int previousIndex, final boolean shownFirstTime) {
                onEyelashTabChanged(view, previousIndex, shownFirstTime);
            }

            @Override
            protected String getFeatureName() {
                return "eyelashes";
            }
        };

        private final Tab mascaraTab = new Tab(R.id.room_tab_mascara) {
            @Override
            public void onTabSelected(View view, int previousIndex, final boolean shownFirstTime) {
                onMascaraTabChanged(view, previousIndex, shownFirstTime);
            }

            @Override
            protected String getFeatureName() {
                return "mascara";
            }
        };

        /**
         * The list order is eyelashes first, then mascara. getSelectedSubType compares against the
         * eyelash tab's index in this list.
         */
        private final List<Tab> tabs = Arrays.asList(eyelashTab, mascaraTab);

        @Override
        protected List<Tab> getTabs() {
            return tabs;
        }

        EyelashTabUnit(View root) {
            super(root);
        }

        abstract void onEyelashTabChanged(View view, int previousIndex, final boolean shownFirstTime);

        abstract void onMascaraTabChanged(View view, int previousIndex, final boolean shownFirstTime);


        final boolean hasSelection() {
            // A selected index of -1 means no tab is selected.
            return getSelectedTabIndex() != -1;
        }

        final ItemSubType getSelectedSubType() {
            // Any index other than the eyelash tab's, -1 included, reads as MASCARA.
            return getSelectedTabIndex() == indexOfTab(eyelashTab) ?
                    ItemSubType.EYELASHES :
                    ItemSubType.MASCARA;
        }
    }

}
