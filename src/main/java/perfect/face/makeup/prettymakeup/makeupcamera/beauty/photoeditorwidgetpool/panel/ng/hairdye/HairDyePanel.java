/*
 * Runs the hair dye editing panel, which shows one of three pickers and renders the chosen colours
 * onto the photo. It shows a single-colour palette grid, a two-colour selector driven by
 * HairDyeController, or a list of SKU sets. Seek bars, palette clicks, colour picker callbacks and
 * SKU series changes all lead to applyEffect or reapplyEffect. Those rebuild the
 * DataEditCenter.HairDyeItem for the active mode, load it into Stylist and submit a beautifier
 * task, detecting the hair mask first when Stylist asks for it. Mode flags (isSkuSetMode,
 * isTwoColorMode) are recomputed on each call from skuSeriesManager and currentCategory, so the
 * order in which selections are changed matters. Image state changes reload the SKU controller and
 * then reselect palettes or SKU sets to match the restored edit.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.hairdye;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.pf.common.callback.CallbackAdapter;
import com.pf.common.check.Checks;
import com.pf.common.rx.RxCallbacks;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.AsyncListTask;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Conditions;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKApplyBaseEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKFeatureRoomOperationEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKSavingPageEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.config.AppConfig;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.palette.PaletteInfoDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.skuset.SkuSet;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.skuset.SkuSetItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.skuset.SkuSetSupportedPattern;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.HairDyeFlags;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.VenusHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateChangedEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.SkuTemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ActivityTaskFactory;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.OverlayController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SkuSetProductItemInfoUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuSetUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SkuDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.CameraActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPatternStore;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerContract;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerSession;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.skuset.adapter.MultiColorAdapter;

import ui.dialogs.BusyIndicatorDialog;

/**
 * Editing panel for BeautyMode.HAIR_DYE with three modes: SKU set mode when the selected SKU guid
 * is the marker "SKU_SET_SKU_ID", two-colour mode when the SKU is multi-colour and the category is
 * TWO_COLORS, and the single-colour palette grid otherwise. Views and controllers are built in
 * onActivityCreated; the grids and adapters are only created later, in onTemplateReady.
 */
public class HairDyePanel extends EditingSessionPanel {
    /**
     * Puts the intensities the controller keeps for its selected SKU into the colour and shine
     * seek bars, on the main thread.
     */
    public static Completable loadIntensities(final SkuController controller, final SeekBarUnit colorSeekBar, final SeekBarUnit shineSeekBar) {
        // Nothing runs until the Completable is subscribed; subscribeOn moves the seek bar update
        // to the main thread, because the seek bars are views.
        return Completable.fromAction(() -> controller.updateSeekBars(colorSeekBar, shineSeekBar))
                .subscribeOn(AndroidSchedulers.mainThread());
    }


    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }

    private static final String TAG = "HairDyePanel";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false for attachToRoot because the fragment framework adds the returned view to
        // the container itself.
        return inflater.inflate(R.layout.panel_hair_dye, container, false);
    }

    /**
     * Grid of single-colour palettes; it is hidden while palettes reload and in SKU set mode, and
     * faded in by reloadPalettes.
     */
    private RecyclerView colorGridView;
    private TextView paletteCategoryTextView;
    private View paletteCategoryView;
    /**
     * List of SKU sets; it is only made visible by onSkuSetsLoaded.
     */
    private RecyclerView multiColorGridView;
    private HairDyePaletteAdapter paletteAdapter;
    private MultiColorAdapter multiColorAdapter;
    /**
     * Created in initSkuBuilder. Most methods dereference it without a check, so they assume
     * initViews has already run.
     */
    SkuController skuSeriesManager;
    /**
     * True when the edit held no palette guid as the panel opened; each finished palette reload
     * also sets it to true. While true, picking a palette first loads that palette's default
     * intensities into the seek bars.
     */
    private boolean emptyAtStart;
    /**
     * Product info for the current SKU set; it stays null until showSkuSetProductInfo creates it.
     */
    SkuSetProductItemInfoUnit skuSetProductUnit;

    /**
     * Two-colour selector, loaded by reloadPalettes only in two-colour mode and hidden whenever
     * the palette or SKU set views are being rebuilt.
     */
    private HairDyeController hairDyeController;

    /**
     * Palette grid category: each constant pairs its label string with the number of colours it
     * stands for.
     */
    private enum PaletteCategory {
        ONE_COLOR(R.string.hair_dye_multi_color_category_one_color, 1),
        TWO_COLORS(R.string.hair_dye_multi_color_category_two_colors, 2),
        ;

        private final int stringId;
        private final int colorCount;

        PaletteCategory(int stringId, int colorCount) {
            this.stringId = stringId;
            this.colorCount = colorCount;
        }
    }

    /**
     * Guava's Iterables.cycle returns ONE_COLOR, TWO_COLORS, ONE_COLOR and so on, without end;
     * onPaletteCategoryClick moves to the next category with a single next() call.
     */
    private final Iterator<PaletteCategory> categoryCycle = Iterables.cycle(PaletteCategory.ONE_COLOR, PaletteCategory.TWO_COLORS).iterator();
    /**
     * Takes the first element, so the panel starts in ONE_COLOR and the next call to next() yields
     * TWO_COLORS.
     */
    private PaletteCategory currentCategory = categoryCycle.next();

    /**
     * Created in initColorPicker; fine-tuned colours and the enabled state are pushed to it by
     * applyEditData.
     */
    private ColorPickerUnit colorPickerUnit;

    /**
     * Edit data captured when a template is applied, used to detect unchanged edits.
     */
    DataEditCenter.HairDyeItem initialEditData;
    /**
     * Set when the sku set selection changes or is reset; the pattern is pushed to the color picker on the next edit.
     */
    private boolean skuSetChanged;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews must run first: it creates the seek bars and skuSeriesManager, which the
        // colour picker callback and bindSeekBars use.
        initViews();
        initColorPicker();
    }

    /**
     * Builds the colour picker and its callback; nearly every callback method branches on
     * isSkuSetMode, because SKU sets store picker edits per set guid while palettes store them per
     * SKU and palette.
     */
    private void initColorPicker() {
        // Switches the picker between the edited view and the compare view in onShowPicker and
        // onHidePicker.
        final ColorPickerUnit.EditCompareHandler pickerSwitcher = new ColorPickerUnit.EditCompareHandler(this);
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerContract.ColorPickerCallback() {
            @Override
            public void onColorsChanged(List<YMKPrimitiveData.MakeupColor> selections) {
                // In SKU set mode a colour change is not rendered at once; it is rendered when the
                // picker is closed with onColorPickerDone.
                if (!isSkuSetMode())
                    applyEffect(true, false);
            }

            @Override
            public Completable applyColorPicker() {
                // SKU sets commit in onColorPickerDone instead, so this returns at once and
                // commits nothing.
                if (isSkuSetMode())
                    return Completable.complete();

                // Assumes the palette grid has a selected item; its SKU guid and palette id are
                // the keys under which the picker session is committed.
                final BaseColorAdapter.ColorItem colorItem = paletteAdapter.getSelectedItem();
                final SkuController.ColorSku colorSku = colorItem.getSku();
                ColorPickerSession.getInstance().commit(colorSku.getSkuGuid(), colorSku.getId());
                return applyPaletteColors();
            }

            @Override
            public void onColorPickerDone() {
                // SKU set done: commit under the set guid, render with the current edit data (no
                // rebuild), then apply the palettes of every set item in the background and
                // refresh the set list on the main thread once they finish. updateSkuSetPattern
                // does not wait for that background work; it runs right after the subscription.
                if (isSkuSetMode()) {
                    ColorPickerSession.getInstance().commitSkuSet(skuSeriesManager.getSkuSetUnit().getCurrentSkuSetData().getSkuSet().getGuid());
                    reapplyEffect(true, false, false);
                    applySkuSetColors().subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER).observeOn(AndroidSchedulers.mainThread()).subscribe(RxCallbacks.whenComplete(this::resetSkuSetPattern));
                    updateSkuSetPattern();
                } else {
                    // Single-palette done: keep the fine-tuned colours in ColorPickerManager if no
                    // state is stored yet.
                    savePickerState();
                }
            }

            // Redraws the set list so its swatches show the committed colours; the adapter is null
            // until onTemplateReady has run.
            private void resetSkuSetPattern() throws Exception {
                if (multiColorAdapter != null)
                    multiColorAdapter.refresh();
            }

            @Override
            public void onColorPickerCancel() {
                // Cancel only redraws the visible list, so swatches drop the colours that were
                // previewed while picking.
                if (isSkuSetMode()) {
                    if (multiColorAdapter!=null)
                        multiColorAdapter.refresh();
                }
                else {
                    paletteAdapter.refresh();
                }
            }

            @Override
            public void onReset() {
                // Reset in SKU set mode: raising skuSetChanged makes the next applyEditData copy
                // the set's pattern into ColorPatternStore and hand fresh edit data to the picker.
                if (isSkuSetMode()) {
                    skuSetChanged = true;
                    final Session session = createBusySession();
                    // In SKU set mode buildEditCenter writes into the panel's own DataEditCenter
                    // and returns it, so the setHairDye that follows stores the same item again.
                    final DataEditCenter.HairDyeItem hairDyeItem = buildEditCenter().getHairDye();
                    getDataEditCenter().setHairDye(hairDyeItem);
                    applyEditData(hairDyeItem);
                    updateSkuSetPattern();
                    ColorPickerSession.getInstance().reset(skuSeriesManager.getSkuSetUnit().getCurrentSkuSetData().getSkuSet().getGuid());
                    // The busy session is closed in doFinally whether the set colours apply or
                    // fail; a failure is only logged.
                    addDisposable(applySkuSetColors().observeOn(AndroidSchedulers.mainThread()).doFinally(session::close).subscribe(this::restoreAfterReset, e1 -> Log.e(TAG, "[onReset] failed.", e1)));
                } else {
                    // Palette reset: buildEditCenter returns a new center whose hair dye colours
                    // are replaced by the picker's fine-tuned values when ColorPickerManager holds
                    // any.
                    DataEditCenter.HairDyeItem hairDyeItem = buildEditCenter().getHairDye();
                    final List<YMKPrimitiveData.Color> list = hairDyeItem.getColors();
                    // With no colours there is nothing to restore, so it returns before opening a
                    // busy session.
                    if (CollectionUtils.isEmpty(list)) return;
                    applyEditData(hairDyeItem);
                    final Session session = createBusySession();
                    ColorPickerSession.getInstance().reset(hairDyeItem.getSku().getGuid(), hairDyeItem.getPaletteGuid());
                    // After the palette is applied, the restored colours go back through
                    // onColorsChanged, which renders them because this branch only runs outside
                    // SKU set mode.
                    addDisposable(applyPaletteColors().observeOn(AndroidSchedulers.mainThread()).doFinally(session::close).subscribe(() -> applyCollection(list), e1 -> Log.e(TAG, "[onReset] failed.", e1)));
                }
            }

            // Renders the reset set with the edit data already in place, then redraws the set
            // list.
            private void restoreAfterReset() throws Exception {
                reapplyEffect(true, false, false);
                if (multiColorAdapter!=null)
                    multiColorAdapter.refresh();
            }

            private void applyCollection(List<YMKPrimitiveData.Color> list) throws Exception {
                onColorsChanged(PanelDataCenter.toColorList(list));
            }

            @Override
            public void onOpenCamera() {
                // SKU set mode passes every SKU set guid known to the colour picker downloader, so
                // the camera can offer all of them.
                if (isSkuSetMode()) {
                    ArrayList<String> list = new ArrayList<>();
                    list.addAll(SkuDownloader.ColorPickerSkuDownloader.getSkuSetGuids());
                    startActivity(new Intent(getContext(), CameraActivity.class)
                            .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                            .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                            .putStringArrayListExtra("SkuSetGuids", list)
                            .putExtra("HairCamTab", true)
                            .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true)
                    );
                }
                else {
                    // Needs a selected grid item; its palette guid is sent as both the SKU item
                    // guid and the palette guid extras.
                    final YMKPrimitiveData.Palette pi = paletteAdapter.getSelectedItem().getSku().getData();
                    startActivity(new Intent(getContext(), CameraActivity.class)
                            .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                            .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                            .putExtra("SkuGuid", skuSeriesManager.getSelectedSku().getGuid())
                            .putExtra("SkuItemGuid", pi.getGuid())
                            .putExtra("PaletteGuid", pi.getGuid())
                            .putExtra("HairCamTab", true)
                            .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true)
                    );
                }
            }

            @Override
            public void onShowPicker() {
                // Shows the compare view against the edit center the picker would produce, built
                // by buildEditCenter.
                pickerSwitcher.showCompare(colorPickerUnit, buildEditCenter());
            }

            @Override
            public void onHidePicker() {
                pickerSwitcher.hideCompare(colorPickerUnit);
            }

            @Override
            public Completable prepareUpload() {
                // Only SKU sets are uploaded: load the items, post the set, then reset the picker
                // session for that set. Outside SKU set mode this completes at once.
                if (isSkuSetMode()) {
                    final SkuSet set = skuSeriesManager.getSkuSetUnit().getCurrentSkuSetData().getSkuSet();
                    final SkuSet.SkuSetInfo info = set.getInfo();
                    return skuSeriesManager.getSkuSetUnit().getCurrentSkuSetData().loadItems().observeOn(AndroidSchedulers.mainThread())
                            .flatMap(c -> uploadSkuSet(set, info, c))
                            .flatMapCompletable(b -> onSkuSetUploaded(set, (BaseResponse2) b));
                }
                return Completable.complete();
            }

            // Packs the set into a SkuSetListResponse.SkuSet: one SkuItemRef per loaded item and
            // one SupportedPattern per pattern of the current set, with the ombre values parsed
            // from pattern metadata. Float.valueOf throws on a null or non-numeric value, which
            // fails the upload chain.
            private SingleSource uploadSkuSet(SkuSet set, SkuSet.SkuSetInfo info, Collection<SkuSetItem> c) throws Exception {
                List<SkuSetListResponse.SkuItemRef> items = new ArrayList<>();
                for (SkuSetItem item : c) {
                    items.add(new SkuSetListResponse.SkuItemRef(item.getSkuGuid(), item.getSkuItemGuid()));
                }
                List<SkuSetListResponse.SupportedPattern> patterns = new ArrayList<>();
                for (SkuSetSupportedPattern p : skuSeriesManager.getSkuSetUnit().getCurrentSkuSetData().getPatterns()) {
                    SkuSetSupportedPattern.PatternMetadata metadata = p.getParsedMetadata();
                    patterns.add(new SkuSetListResponse.SupportedPattern(p.getGuid(), metadata.THUMBNAIL,
                            Float.valueOf(metadata.OMBRE_RANGE),
                            Float.valueOf(metadata.OMBRE_LINE_OFFSET),
                            p.getColorReferences()));
                }
                SkuSetListResponse.SkuSet setInfo = new SkuSetListResponse.SkuSet(set.getGuid(), set.getType(), info.NAME,
                        info.THUMBNAIL, info.SHOPPING_URL, set.getVendor(), set.getCustomerId(),
                        set.getMakeupVersion(), set.getLastModified(), items, patterns);
                Log.d(TAG, "Upload sku set: " + BaseResponse.GSON.toJson(setInfo));
                // The JSON body is sent together with the colour picker downloader's type name as
                // the key of the pair.
                return new NetworkApi.FetchByPairTask(BaseResponse.GSON.toJson(setInfo),
                        SkuDownloader.ColorPickerSkuDownloader.getType().name())
                        .fetch();
            }

            private CompletableSource onSkuSetUploaded(SkuSet set, BaseResponse2 response) throws Exception {
                Log.d(TAG, "Upload sku set: " + response.getResult());
                // After upload the picker session for the set is reset, so the uploaded colours
                // become the new baseline.
                ColorPickerSession.getInstance().reset(set.getGuid());
                return Completable.complete();
            }

            Completable applyPaletteColors() {
                // Moves the intensity bar to the intensity of the colour selected in the picker;
                // getSelectedIndex must be a valid index into getColors.
                intensitySeekBar.setProgress(colorPickerUnit.getColors().get(colorPickerUnit.getSelectedIndex()).getIntensity());
                // The swatch is updated only when the grid has a valid selection; the palette data
                // below is still read through getSelectedItem.
                if (paletteAdapter.isValidPosition(paletteAdapter.getSelectedPosition())) {
                    paletteAdapter.getSelectedItem().setColors(colorPickerUnit.getColors());
                    paletteAdapter.refreshItem(paletteAdapter.getSelectedPosition());
                }
                VenusHelper.getInstance().setPalette(paletteAdapter.getSelectedItem().getSku().getData());
                // Gives VenusHelper the palette first, then returns the Completable from
                // PanelDataCenter.applyPalette, which applies it to the current image info.
                return PanelDataCenter.applyPalette(paletteAdapter.getSelectedItem().getSku().getData(), getDataEditCenter().getImageInfo(), getBeautyMode());
            }

            Completable applySkuSetColors() {
                // Loads the items of the current set and applies each item's palette; outside SKU
                // set mode it completes at once.
                if (isSkuSetMode()) {
                    return skuSeriesManager.getSkuSetUnit().getCurrentSkuSetData().loadItems()
                            .flatMapCompletable(collection -> applySkuSetItems(collection));
                }
                return Completable.complete();
            }

            // Builds one apply task for each set item. When the edit holds colours, the same full
            // list is written onto every item's palette first. Completable.merge runs the tasks
            // together and completes when all do, or fails on the first error.
            private CompletableSource applySkuSetItems(Collection<SkuSetItem> collection) throws Exception {
                List<Completable> tasks = new ArrayList<>();
                for (SkuSetItem item : collection) {
                    YMKPrimitiveData.Palette pi = PanelDataCenter.getPalette(item.getSkuItemGuid());
                    DataEditCenter.HairDyeItem hairDyeItem = getDataEditCenter().getHairDye();
                    if (hairDyeItem!=null && !CollectionUtils.isEmpty(hairDyeItem.getColors())) {
                        pi.setColors(hairDyeItem.getColors());
                    }
                    tasks.add(PanelDataCenter.applyPalette(pi, getDataEditCenter().getImageInfo(), getBeautyMode()));
                }
                return Completable.merge(tasks);
            }

            // Builds the edit center the picker previews. In SKU set mode it reads the pattern
            // from ColorPatternStore and writes the result into the panel's own center. In palette
            // mode it works on a new DataEditCenter built from the panel's center.
            DataEditCenter buildEditCenter() {
                if (isSkuSetMode()) {
                    final DataEditCenter center = getDataEditCenter();
                    final int sole = intensitySeekBar.getProgress();
                    final int shine = shineSeekBar.getProgress();
                    final SkuSetUnit.SkuSetData setData = skuSeriesManager.getSkuSetUnit().getCurrentSkuSetData();
                    final SkuSetSupportedPattern pattern = ColorPatternStore.getInstance().get(setData.getSkuSet().getGuid());
                    // No pattern stored for the set (syncSkuPattern has not run for it) means the
                    // center is returned unchanged.
                    if (pattern == null) return center;
                    final List<YMKPrimitiveData.Color> list = SkuSetUnit.getPaletteColors(pattern);
                    final SkuMetadata metadata = SkuSetUnit.toSkuMetadata(setData);
                    final List<String > prerequisites = SkuSetUnit.SkuSetData.getPaletteGuids(pattern);
                    final String templateId = pattern.getGuid();
                    final String ombre = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                    // A missing OMBRE_RANGE falls back to "0": null gives 0.0f, while "0.35" gives
                    // 0.35f. A non-numeric value throws.
                    final float ombreRange = Float.valueOf(ombre == null ? "0" : ombre);
                    final String ombreOffset = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                    final float ombreLineOffset = Float.valueOf(ombreOffset == null ? "0" : ombreOffset);
                    // The colour seek bar value becomes the item's single intensity, and the
                    // pattern guid serves as its template id.
                    final DataEditCenter.DataEditItem dataEditItem = new DataEditCenter.DataEditItem(metadata, templateId, "", null, list, sole);
                    dataEditItem.setSkuSetGuid(setData.getSkuSet().getGuid());
                    final DataEditCenter.HairDyeItem hairDyeItem = new DataEditCenter.HairDyeItem(dataEditItem, shine);
                    hairDyeItem.setOmbreRange(ombreRange);
                    hairDyeItem.setOmbreLineOffset(ombreLineOffset);
                    hairDyeItem.setPaletteGuids(prerequisites);
                    // The per-colour shine and intensity lists follow the palette colour order, so
                    // index i of each list describes colour i.
                    hairDyeItem.setShineIntensities(FluentIterable.from(list).transform(c -> shineValue(c)).toList());
                    hairDyeItem.setColorIntensities(FluentIterable.from(list).transform(c -> colorValue(c)).toList());
                    center.setHairDye(hairDyeItem);
                    return center;
                }
                final YMKPrimitiveData.Palette pi = paletteAdapter.getSelectedItem().getSku().getData();
                final DataEditCenter center = new DataEditCenter(getDataEditCenter());
                // Fine-tuned colours are looked up under the palette guid and the EMPTY pattern
                // guid, the same key savePickerState stores under.
                final List<YMKPrimitiveData.Color> fineTuneValues = ColorPickerManager.getInstance().getColors(pi.getGuid(), YMKPrimitiveData.Pattern.EMPTY.getGuid());
                if (!CollectionUtils.isEmpty(fineTuneValues)) {
                    DataEditCenter.HairDyeItem hairDyeItem = center.getHairDye();
                    hairDyeItem.setColors(fineTuneValues);
                    // The item's overall intensity comes from the first fine-tuned colour.
                    hairDyeItem.setIntensity(fineTuneValues.get(0).getIntensity());
                    center.setHairDye(hairDyeItem);
                }
                return center;
            }

            private Integer shineValue(YMKPrimitiveData.Color c) {
                // Checks.requireNonNull makes a null colour fail the list transform instead of
                // yielding a null entry.
                return Checks.requireNonNull(c).getShine();
            }

            private Integer colorValue(YMKPrimitiveData.Color c) {
                return Checks.requireNonNull(c).getIntensity();
            }

            // Stores a picker state for the edit's palette, but only if ColorPickerManager has
            // none under that palette and the EMPTY pattern, so an existing fine-tune is never
            // replaced.
            void savePickerState() {
                final DataEditCenter.HairDyeItem hairDyeItem = getDataEditCenter().getHairDye();
                if (hairDyeItem == null) return;
                // Reads the same hair dye item again; both variables refer to what getHairDye
                // returns.
                final DataEditCenter.HairDyeItem pi = getDataEditCenter().getHairDye();
                if (!ColorPickerManager.getInstance().hasState(hairDyeItem.getPaletteGuid(), YMKPrimitiveData.Pattern.EMPTY.getGuid())) {
                    List<YMKPrimitiveData.Color> colors = pi.getColors();
                    // Copies the item's intensity onto each of its colours before saving: for
                    // example, intensity 70 with three colours gives three colours at 70. These
                    // are the item's own colour objects, not copies.
                    for (YMKPrimitiveData.Color c : colors) {
                        c.setIntensity(pi.getIntensity());
                    }
                    final ColorPickerManager.ColorPickerState state = new ColorPickerManager.ColorPickerState.ColorPickerStateBuilder()
                            .setBeautyMode(getBeautyMode())
                            .setPaletteGuid(pi.getPaletteGuid())
                            .setPatternGuid(YMKPrimitiveData.Pattern.EMPTY.getGuid())
                            .setColors(colors)
                            .build();
                    ColorPickerManager.getInstance().putState(state);
                }
            }

            // Writes the current set's colour references back into its pattern and persists it. It
            // returns early with no edit, the EMPTY set, no pattern or no references. Index i is
            // read from paletteGuids, the pattern's references and both intensity lists, so all of
            // them must have at least as many entries as paletteGuids.
            private void updateSkuSetPattern() {
                if (isSkuSetMode()) {
                    final SkuSetUnit.SkuSetData setData = skuSeriesManager.getSkuSetUnit().getCurrentSkuSetData();
                    final DataEditCenter.HairDyeItem hairDyeItem = getDataEditCenter().getHairDye();
                    if (hairDyeItem==null) return;
                    if (setData == SkuSetUnit.SkuSetData.EMPTY) return;
                    List<Map<SkuSetSupportedPattern.ColorReferenceKeys, String>> list = new ArrayList<>();
                    SkuSetSupportedPattern pattern = setData.getPattern();
                    if (pattern == null) return;
                    List<SkuSetSupportedPattern.ColorReference> refs = pattern.getColorReferences();
                    if (CollectionUtils.isEmpty(refs)) return;
                    for (int i = 0; i < hairDyeItem.getPaletteGuids().size(); ++i) {
                        String gid = hairDyeItem.getPaletteGuids().get(i);
                        // EnumMap keeps the keys in ColorReferenceKeys order, so every reference
                        // serialises its fields in the same order.
                        Map<SkuSetSupportedPattern.ColorReferenceKeys, String> map = new EnumMap<>(SkuSetSupportedPattern.ColorReferenceKeys.class);
                        map.put(SkuSetSupportedPattern.ColorReferenceKeys.palette_guid, gid);
                        map.put(SkuSetSupportedPattern.ColorReferenceKeys.palette_color_index, String.valueOf(refs.get(i).paletteColorIndex));
                        map.put(SkuSetSupportedPattern.ColorReferenceKeys.color_intensity, String.valueOf(hairDyeItem.getColorIntensities().get(i)));
                        map.put(SkuSetSupportedPattern.ColorReferenceKeys.shine_intensity, String.valueOf(hairDyeItem.getShineIntensities().get(i)));
                        list.add(map);
                    }
                    // new pattern
                    SkuSetSupportedPattern np = new SkuSetSupportedPattern.Builder(setData.getSkuSet().getGuid())
                            .setGuid(pattern.getGuid())
                            .setMetadata(PanelDataCenter.SkuSetCenter.buildMetadata(pattern.getParsedMetadata().THUMBNAIL,
                                    String.valueOf(hairDyeItem.getOmbreRange()),
                                    String.valueOf(hairDyeItem.getOmbreLineOffset()),
                                    BaseResponse.GSON.toJson(list, ArrayList.class)))
                            .build();
                    // The rebuilt pattern replaces the whole pattern list of the set data, which
                    // afterwards holds only this one.
                    setData.setPatterns(Collections.singletonList(np));
                    // Persists the pattern with no scheduler given; success is only logged.
                    PanelDataCenter.SkuSetCenter.updatePattern(np).subscribe(RxCallbacks.whenComplete(this::onPatternUpdated));
                }
            }

            private void onPatternUpdated() throws Exception {
                Log.d(TAG, "updateSkuSetSupportedPattern success.");
            }
        });
        // Binds shine first and intensity second, the order bindSeekBars takes them in.
        colorPickerUnit.bindSeekBars(shineSeekBar, intensitySeekBar);
    }

    /**
     * Snapshot of the hair dye edit when a preset is applied to a multi-colour SKU;
     * isEditUnchanged and reloadPalettes compare against it.
     */
    private void captureInitialEditData() {
        initialEditData = getDataEditCenter().getHairDye();
    }

    /**
     * False when forced or when there is no snapshot. Otherwise it reports whether the held
     * palette id equals the snapshot's palette guid and the two-colour selection's colours equal
     * the snapshot's colours, compared with List.equals element by element.
     */
    private boolean isEditUnchanged(boolean force) {
        if (force || initialEditData==null)
            return false;
        return skuSeriesManager.getPaletteHolder().getId().equals(initialEditData.getPaletteGuid()) &&
                hairDyeController.getSelection().getColors().equals(initialEditData.getColors());
    }

    /**
     * Puts a copy of the current set's pattern, made with the Builder, into ColorPatternStore,
     * where buildEditCenter reads it in SKU set mode.
     */
    private void syncSkuPattern() {
        if (isSkuSetMode()){
            SkuSetSupportedPattern pattern = skuSeriesManager.getSkuSetUnit()
                    .getCurrentSkuSetData().getPattern();
            if (pattern != null) {
                final SkuSetSupportedPattern p = new SkuSetSupportedPattern.Builder(pattern).build();
                ColorPatternStore.getInstance().put(p);
            }
        }
    }

    /**
     * SKU set mode is marked by a selected SKU whose guid is the literal "SKU_SET_SKU_ID"; a null
     * controller or selection means palette mode.
     */
    private boolean isSkuSetMode() {
        return skuSeriesManager != null && skuSeriesManager.getSelectedSku()!=null
                && "SKU_SET_SKU_ID".equals(skuSeriesManager.getSelectedSku().getGuid());
    }

    /**
     * Pushes the edit item into the colour picker. d must not be null. In SKU set mode the pattern
     * sync and setEditData happen only once per set change, and the picker is enabled when the
     * item lists palette guids.
     */
    private void applyEditData(DataEditCenter.HairDyeItem d) {
        if (isSkuSetMode()) {
            if (skuSetChanged) {
                syncSkuPattern();
                colorPickerUnit.setEditData(getDataEditCenter());
                skuSetChanged = false;
            }
            colorPickerUnit.setEnabled(!CollectionUtils.isEmpty(d.getPaletteGuids()));
        } else {
            if (!CollectionUtils.isEmpty(d.getColors())) {
                List<YMKPrimitiveData.Color> colors = d.getColors();
                // The picker reads the overall intensity from the first colour, so the item's
                // intensity is written there before setColors.
                colors.get(0).setIntensity(d.getIntensity());
                colorPickerUnit.setColors(colors);
                colorPickerUnit.setEnabled(true);
            } else {
                colorPickerUnit.setEnabled(false);
            }
        }
    }

    /**
     * Builds the edit item for the current SKU set from the seek bars and the set's pattern. For
     * the EMPTY set, or a set without a pattern, it keeps the defaults: no colours,
     * EMPTY_METADATA, no palette guids, an empty template id and ombre values of 0.
     */
    private DataEditCenter.HairDyeItem buildSkuEditItem() {
        final int sole = intensitySeekBar.getProgress();
        final int shine = shineSeekBar.getProgress();
        final SkuSetUnit.SkuSetData setData = skuSeriesManager.getSkuSetUnit().getCurrentSkuSetData();
        List<YMKPrimitiveData.Color> list = Collections.emptyList();
        SkuMetadata metadata = SkuManager.EMPTY_METADATA;
        List<String> prerequisites = new ArrayList<>();
        String templateId = "";
        float ombreRange = 0;
        float ombreLineOffset = 0;
        if (setData != SkuSetUnit.SkuSetData.EMPTY) {
            SkuSetSupportedPattern pattern = setData.getPattern();
            list = SkuSetUnit.getPaletteColors(pattern);
            metadata = SkuSetUnit.toSkuMetadata(setData);
            prerequisites = SkuSetUnit.SkuSetData.getPaletteGuids(pattern);
            if (pattern != null) {
                templateId = pattern.getGuid();
                final String ombre = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                // OMBRE_RANGE metadata parses as a float and falls back to "0" when absent; for
                // example, "0.5" gives 0.5f.
                ombreRange = Float.valueOf(ombre==null? "0":ombre);
                final String ombreOffset = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                ombreLineOffset = Float.valueOf(ombreOffset==null? "0":ombreOffset);
            }
        }
        final DataEditCenter.DataEditItem dataEditItem = new DataEditCenter.DataEditItem(metadata, templateId, "", null, list, sole);
        // Sets the set guid even for the EMPTY set, so getSkuSet must return a value for it too.
        dataEditItem.setSkuSetGuid(setData.getSkuSet().getGuid());
        DataEditCenter.HairDyeItem item = new DataEditCenter.HairDyeItem(dataEditItem, shine);
        item.setOmbreRange(ombreRange);
        item.setOmbreLineOffset(ombreLineOffset);
        item.setPaletteGuids(prerequisites);
        // Shine and intensity come from each palette colour, not from the seek bars; only the
        // overall intensity (sole) and shine use the bars.
        item.setShineIntensities(FluentIterable.from(list).transform(c -> shineValue(c)).toList());
        item.setColorIntensities(FluentIterable.from(list).transform(c -> colorValue(c)).toList());
        return item;
    }

    private static Integer shineValue(YMKPrimitiveData.Color c) {
        return Checks.requireNonNull(c).getShine();
    }

    private static Integer colorValue(YMKPrimitiveData.Color c) {
        return Checks.requireNonNull(c).getIntensity();
    }

    /**
     * Builds the palette-mode edit item. The palette-detail path is taken only in two-colour mode
     * with a held palette guid; there the colours come from the two-colour selection, otherwise
     * from the palette data.
     */
    private DataEditCenter.HairDyeItem buildEditItem(boolean forceRebuild) {
        final int sole = intensitySeekBar.getProgress();
        final int shine = shineSeekBar.getProgress();
        YMKPrimitiveData.Palette pi = skuSeriesManager.getPaletteHolder().getData();
        final boolean usePalette = isTwoColorMode() && !isEmptyText(pi.getGuid());
        List<YMKPrimitiveData.Color> colors = usePalette ?
                hairDyeController.getSelection().getColors() : PanelDataCenter.getColors(pi);
        // An empty palette guid gives EMPTY_METADATA; otherwise metadata is found from the SKU
        // guid derived from the palette guid and that SKU's item guid.
        final SkuMetadata metadata = isEmptyText(pi.getGuid()) ? SkuManager.EMPTY_METADATA : SkuManager.getInstance().findMetadata(
                SkuTemplateUtils.getSkuGuid(pi.getGuid()), SkuController.getSkuItemGuid(SkuTemplateUtils.getSkuGuid(pi.getGuid()))
        );
        // The template id is the guid of the controller's pattern holder, and the palette guid is
        // the held palette's.
        final DataEditCenter.DataEditItem dataEditItem = new DataEditCenter.DataEditItem(metadata, skuSeriesManager.getPatternHolder().getData().getGuid(), pi.getGuid(), null, colors, sole);
        DataEditCenter.HairDyeItem item = new DataEditCenter.HairDyeItem(dataEditItem, shine);
        if (usePalette) {
            applyPaletteDetails(item, forceRebuild);
        } else {
            // shine
            item.setShineIntensities(Collections.singletonList(shine));
            // color intensity
            item.setColorIntensities(Collections.singletonList(sole));
        }
        return item;
    }

    /**
     * Adds pattern guid, ombre values and per-colour intensities from the stored palette info to a
     * two-colour edit, and records force as the item's opened flag.
     */
    private void applyPaletteDetails(DataEditCenter.HairDyeItem edit, boolean force) {
        final SkuController.ColorSku colorSku = skuSeriesManager.getPaletteHolder();
        final YMKPrimitiveData.Pattern e = PanelDataCenter.getPatternOf(colorSku.getId()).get();
        final String guid = e.getGuid();
        final List<Integer> intensities = PanelDataCenter.getIntensities(guid, colorSku.getId(), colorSku.getId()).get();
        final PaletteInfoDao.PaletteInfo data = PanelDataCenter.getPaletteInfo(guid, colorSku.getId());
        final List<Integer> shines = new ArrayList<>();
        // Shine values are a comma-separated list, so "30, 70" becomes [30, 70]; a token that is
        // not an integer throws NumberFormatException.
        for (String s : data.getShineValues().split(",")) {
            shines.add(Integer.parseInt(s.trim()));
        }
        if (!TextUtils.isEmpty(guid)) {
            edit.setPatternGuid(guid);
        }
        final float r = e.getOmbreRange(), s = e.getOmbreLineOffset();
        // -1 marks an ombre value the pattern leaves unset, so the item keeps its own value.
        if (-1 != r) {
            edit.setOmbreRange(r);
        }
        if (-1 != s) {
            edit.setOmbreLineOffset(s);
        }
        // Lists are used only with exactly two entries, one for each colour of a two-colour
        // palette; other sizes leave the item's values as they were.
        if (!CollectionUtils.isEmpty(shines) && shines.size() == 2) {
            edit.setShineIntensities(shines);
        }
        if (!CollectionUtils.isEmpty(intensities) && intensities.size() == 2) {
            edit.setColorIntensities(intensities);
        }
        edit.setPaletteOpened(force);
    }

    @Override
    protected Completable prepareTemplate(TemplateSetting config) {
        // initSku must finish first; its Boolean result is passed on as the apply flag for
        // palettes or the animate flag for SKU sets.
        return initSku(skuSeriesManager)
                .flatMapCompletable(b -> onTemplateReady(config, b));
    }

    /**
     * Builds the grids, picks the category, takes the preset snapshot and then shows either
     * palettes or SKU sets. A multi-colour SKU, or a template with no preset guid, shows palettes;
     * any other preset shows SKU sets.
     */
    private CompletableSource onTemplateReady(TemplateSetting config, Boolean b) throws Exception {
        // Points the colour picker at the set guid in SKU set mode, or at the selected SKU guid
        // otherwise.
        colorPickerUnit.setSkuGuid(isSkuSetMode()?
                skuSeriesManager.getSkuSetUnit().getCurrentSkuSetData().getSkuSet().getGuid() : skuSeriesManager.getSelectedSku().getGuid());
        initColorGrid();
        initMultiColorGrid();
        initPaletteCategory();
        if (skuSeriesManager.isMultiColorSku()) {
            // A multi-colour SKU opens on the category of its held palette when the edit has a
            // palette guid, otherwise on TWO_COLORS.
            if (!TextUtils.isEmpty(getCurrentPaletteGuid())) {
                selectCategoryFromSkuData();
            } else {
                selectCategory(PaletteCategory.TWO_COLORS);
            }
        }
        if (skuSeriesManager.isMultiColorSku() && !TextUtils.isEmpty(config.getPresetGuid())) {
            captureInitialEditData();
        }
        showPaletteCategory(skuSeriesManager.isMultiColorSku());
        if (skuSeriesManager.isMultiColorSku() || TextUtils.isEmpty(config.getPresetGuid())) {
            reloadPalettes(b);
            updateProductInfo(skuSeriesManager);
        } else {
            loadSkuSets(b);
        }
        return Completable.complete();
    }

    @Override
    public void onPanelHidden() {
        // With a hair dye edit the effect stays enabled and VenusHelper is told no reset is
        // needed; without one it is marked for reset and hair dye is disabled. This runs before
        // the base class hides the panel.
        if (getDataEditCenter().getHairDye() != null) {
            VenusHelper.getInstance().setNeedsReset(false);
            HairDyeFlags.setEnabled(true);
        } else {
            VenusHelper.getInstance().setNeedsReset(true);
            HairDyeFlags.setEnabled(false);
        }
        super.onPanelHidden();
    }

    @Override
    public void onItemCountChanged(SkuController manager, int pos) {
        super.onItemCountChanged(manager, pos);
        // A position other than 0 refreshes the fine-tune button and product views; position 0
        // hides the fine-tune button and both product views.
        if (pos != 0) {
            updateFineTuneVisibility();
            updateProductUnit();
        } else {
            fineTuneButton.setVisibility(View.INVISIBLE);
            if (skuSetProductUnit != null)
                skuSetProductUnit.hide();
            hideProductInfo();
        }
    }

    /**
     * Order matters: initEmptyState reads the edit before anything changes it, the seek bars must
     * exist before initSkuBuilder, and initSkuSetUnit hands its unit to the controller that
     * initSkuBuilder creates.
     */
    private void initViews() {
        {
            initEmptyState();
            initFineTuneButton();
            initSeekBars();
            initSkuBuilder();
            initTryFineTuneAnimation();
            setupHelp();
            initSkuSetUnit();
            initPerfectStyleUnit();
        }
    }

    /**
     * Shows the SKU set product unit in SKU set mode and the single-SKU product page otherwise,
     * pausing whichever is not used.
     */
    private void updateProductUnit() {
        if (isSkuSetMode()) {
            if (skuSetProductUnit != null) {
                skuSetProductUnit.show();
            }
            hideProductInfo();
        } else {
            if (skuSetProductUnit != null) {
                skuSetProductUnit.hide();
            }
            showProductInfo();
        }
    }

    /**
     * Shows the product page of the selected single-color SKU.
     */
    private void showProductInfo() {
        ensurePageShown();
    }

    /**
     * Pauses the product page of the single-color SKU, e.g. while a SKU set is shown.
     */
    private void hideProductInfo() {
        pausePageTask();
    }

    /**
     * Does nothing before the view exists. The product unit is rebuilt only when there is none or
     * it belongs to another SkuSetUnit; otherwise the existing one is shown again.
     */
    protected void showSkuSetProductInfo(SkuSetUnit setUnit) {
        if (getView() == null) return;
        if (skuSetProductUnit == null || skuSetProductUnit.isDifferent(setUnit)) {
            skuSetProductUnit = new SkuSetProductItemInfoUnit(getActivity(),
                    getBeautyMode(), getView(), setUnit, true);
        }
        skuSetProductUnit.show();
    }

    private void initSkuSetUnit() {
        Log.d(TAG, "initSkuSetUnit");
        // The busy session stays open until the set observable terminates, because doFinally
        // closes it.
        final Session session = createBusySession();
        final SkuSetUnit unit = new SkuSetUnit.SkuSetUnitBuilder(getActivity(), BeautyMode.HAIR_DYE)
                .setListener(this::onSkuSetLoaded)
                .build();
        unit.getSkuSetObservable().observeOn(AndroidSchedulers.mainThread()).doFinally(session::close)
                .subscribe(RxCallbacks.empty());
        skuSeriesManager.setSkuSetUnit(unit);
    }

    /**
     * Reloads the set list each time the unit reports loaded sets, and animates the reapply only
     * when hasSkuSetSelection holds.
     */
    private void onSkuSetLoaded(SkuSetUnit unit, SkuMetadata meta, boolean manual) {
        loadSkuSets(hasSkuSetSelection(unit));
    }

    private boolean hasSkuSetSelection(SkuSetUnit unit) {
        // && binds tighter than ||, so this is true when a palette is held, or when the current
        // set data is in the set list and is not EMPTY. multiColorAdapter must exist when no
        // palette is held.
        return skuSeriesManager.getPaletteHolder() != SkuController.ColorSku.EMPTY || multiColorAdapter.indexOf(unit.getCurrentSkuSetData()) != -1 && unit.getCurrentSkuSetData() != SkuSetUnit.SkuSetData.EMPTY;
    }

    private void initEmptyState() {
        // The empty state is read before any palette is selected, from the palette guid stored in
        // the edit.
        emptyAtStart = TextUtils.isEmpty(getInitialPaletteGuid());
        Stylist.getInstance().setPattern(SkuController.PatternData.EMPTY);
    }

    private View fineTuneButton;

    private Animation tryFineTuneAnimation;

    /**
     * Depends on initViews order: the listener field is already set, since field initialisers run
     * before onActivityCreated.
     */
    private void initFineTuneButton() {
        fineTuneButton = findViewOf(R.id.editingManualButton);
        fineTuneButton.setOnClickListener(fineTuneClickListener);
    }

    /**
     * Opens the fine-tune dialog: logs events, starts VenusHelper's fine-tune preparation with
     * errors sent to RxUtils.ON_ERROR, hides the panel views and top toolbar, and disables the
     * editing tools until the dialog is dismissed.
     */
    private final View.OnClickListener fineTuneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            {{
                new YMKSavingPageEvent(YMKSavingPageEvent.Operation.FINE_TUNE).send();
                new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.FINETUNE).send();
            }}
            VenusHelper.getInstance().prepareFineTune().subscribe(Functions.emptyConsumer(), RxUtils.ON_ERROR);

            hideOtherViews();

            getPanelHost().setTopToolBarVisibility(View.INVISIBLE);
            getPanelHost().setToolBarEnabled(false);

            fineTuneDialog = new FineTuneDialog(getActivity(), R.layout.unit_hair_dye_fine_tune_view, getDataEditCenter().getHairDye(), new FineTuneDialog.FineTuneCallback() {
                @Override
                public void onApply() {
                    // Dialog apply renders hair dye with reset, from a new DataEditCenter built
                    // from the panel's center, and marks the task to apply once.
                    BeautifierTaskInfo.Builder builder = BeautifierTaskInfo.builder().enableHairDye().enableAutoDetect();
                    BeautifierTaskInfo info = builder.withReset().build();
                    Stylist.StylistTask task = new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(getDataEditCenter()), info)
                            .setCallback(Stylist.getInstance().taskCallback).setApplyOnce(true).setBusyText(BusyIndicatorDialog.Text.ACCESSORY.stringResId).build();
                    applyStyle(task);
                }
            });
            fineTuneDialog.setOnDismissListener(fineTuneDismissListener);
            fineTuneDialog.show();
        }
    };

    /**
     * Non-null while the fine-tune dialog is open; refreshTopToolBar reads it to keep the top
     * toolbar hidden.
     */
    private FineTuneDialog fineTuneDialog;

    private final DialogInterface.OnDismissListener fineTuneDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Does nothing when the activity check fails; otherwise it clears the dialog field and
            // gives back the views, the toolbar and the editing tools.
            if (!PermissionChecker.forActivity(getActivity()).pass()) return;
            fineTuneDialog = null;
            restoreOtherViews();
            getPanelHost().restoreTopToolBar();
            getPanelHost().setToolBarEnabled(true);
        }
    };

    private void initSeekBars() {
        // A committed change is rendered right away; when realm is false the render also resets
        // the image, since reset is the negation of realm.
        intensitySeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressCommitted(final int progress, final boolean changed, final boolean realm) {
                if (changed) {
                    logApplyEvent();
                    applyEffect(false, !realm);
                }
            }
        };
        // Initial progress is the edit's intensity rounded, or 50 when there is no edit or the
        // value is negative.
        intensitySeekBar.setProgress(getDefaultIntensity());
        intensitySeekBar.setTitle(R.string.beautifier_color);
        // The listener comes from ActivityTaskFactory with the busy text and a 1500 value passed
        // to setTimestamp.
        intensitySeekBar.setListener(ActivityTaskFactory.forEditor(this).setMode(BusyIndicatorDialog.Text.ACCESSORY.stringResId).setTimestamp(1500L).execute());

        shineSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressCommitted(final int progress, final boolean changed, final boolean realm) {
                if (changed) {
                    logApplyEvent();
                    applyEffect(false, !realm);
                }
            }
        };
        shineSeekBar.setProgress(getDefaultShine());
        shineSeekBar.setTitle(R.string.beautifier_hair_dye_shine);
        shineSeekBar.setListener(ActivityTaskFactory.forEditor(this).setMode(BusyIndicatorDialog.Text.ACCESSORY.stringResId).setTimestamp(1500L).execute());
    }

    private SeekBarUnit intensitySeekBar, shineSeekBar;

    /**
     * The seek bars must exist before the sku controller is built.
     */
    private void initSkuBuilder() {
        // The controller needs both seek bars, registered at indexes 0 and 1, and uses isAllowed
        // to decide when they are enabled.
        skuSeriesManager = new SkuController.SkuBuilder(this)
                .setSeriesChangeCallback(new SkuController.SkuSeriesChangeCallback() {
                    @Override
                    public void onSeriesChange(SkuController manager, SkuMetadata meta, boolean manual) {
                        updateProductInfo(manager);
                        resetSeekBars(manager);
                        refreshTitle();
                        colorPickerUnit.setSkuGuid(isSkuSetMode() ? skuSeriesManager.getSkuSetUnit().getCurrentSkuSetData().getSkuSet().getGuid() : meta.getGuid());
                        manager.notifySeriesChanged();
                    }

                    private void resetSeekBars(SkuController manager) {
                        if (manager.isMultiColorSku()) {
                            intensitySeekBar.setProgress(50);
                            shineSeekBar.setProgress(50);
                        }
                    }
                })
                .setEnabledCondition(() -> isAllowed())
                .addSeekBar(0, intensitySeekBar)
                .addSeekBar(1, shineSeekBar)
                .build().init();
    }

    /**
     * The controller's seek bars are disabled in two-colour mode, where per-colour values come
     * from the palette data.
     */
    private boolean isAllowed() {
        return !isTwoColorMode();
    }

    /**
     * Multi-colour SKUs switch to TWO_COLORS. Palettes are reloaded with apply set when a
     * non-EMPTY SKU set is current, or when the edit's palette guid differs from the held
     * palette's id (&& binds tighter than ||).
     */
    private void refreshTitle() {
        if (skuSeriesManager.isMultiColorSku()) {
            selectCategory(PaletteCategory.TWO_COLORS);
        }
        reloadPalettes(skuSeriesManager.getSkuSetUnit() != null && skuSeriesManager.getSkuSetUnit().getCurrentSkuSetData()!=SkuSetUnit.SkuSetData.EMPTY ||
                !TextUtils.equals(getCurrentPaletteGuid(), skuSeriesManager.getPaletteHolder().getId()));
    }

    private String getCurrentPaletteGuid() {
        final DataEditCenter.HairDyeItem item = getDataEditCenter().getHairDye();
        return item!=null? item.getPaletteGuid() : "";
    }

    private void initColorGrid() {
        colorGridView = (RecyclerView)findViewOf(R.id.colorGridView);
        // No item animator, so refreshItem updates a swatch without a change animation.
        colorGridView.setItemAnimator(null);
        paletteAdapter = new HairDyePaletteAdapter(getActivity());
        bindPaletteClick();
        colorGridView.setAdapter(paletteAdapter);
        new SkuUnit(skuSeriesManager.getSkuPanel()).attachItem(paletteAdapter);
    }

    private void initPaletteCategory() {
        paletteCategoryView = findViewOf(R.id.paletteCategory);
        paletteCategoryTextView = (TextView)findViewOf(R.id.paletteCategoryText);
        // A click passes only when the activity check passes and the click throttle allows it.
        paletteCategoryView.setOnClickListener(PermissionChecker.guard(PermissionChecker.forActivity(getActivity()), getClickThrottle().wrap(this::onPaletteCategoryClick)));
    }

    /**
     * One step of the cycle: from ONE_COLOR the next category is TWO_COLORS and back again. The
     * palettes reload with apply and force, so the first palette of the new category is rendered.
     */
    private void onPaletteCategoryClick(View v) {
        setCategory(categoryCycle.next());
        setCategoryText(currentCategory.stringId);
        reloadPalettes(true, true);
    }

    private void selectCategoryFromSkuData() {
        selectCategory(of(skuSeriesManager.getPaletteHolder()));
    }

    /**
     * Sets the category, then advances the cycle to it so that the next click moves on from the
     * chosen category.
     */
    private void selectCategory(PaletteCategory type) {
        setCategory(type);
        advanceCategory();
        setCategoryText(currentCategory.stringId);
    }

    /**
     * A palette with one colour or fewer counts as ONE_COLOR, so a zero-colour palette does too;
     * two or more count as TWO_COLORS.
     */
    private static PaletteCategory of(SkuController.ColorSku colorSku) {
        return colorSku.getData()
                .getColorCount() <= 1 ? PaletteCategory.ONE_COLOR : PaletteCategory.TWO_COLORS;
    }

    /**
     * Ends within two calls because the cycle alternates the two values: if the iterator last gave
     * TWO_COLORS and the current category is TWO_COLORS, it returns ONE_COLOR and then TWO_COLORS,
     * then stops.
     */
    private void advanceCategory() {
        // Advance the cycle until it has returned the current category, so the next click moves on from it.
        while (currentCategory != categoryCycle.next()) {
        }
    }

    private void setCategory(PaletteCategory category) {
        currentCategory = category;
    }

    private void setCategoryText(int resourceId) {
        paletteCategoryTextView.setText(resourceId);
    }

    private void setPaletteCategoryVisible(boolean show) {
        paletteCategoryView.setVisibility(show? View.VISIBLE : View.GONE);
    }

    private void showPaletteCategory(boolean show) {
        setPaletteCategoryVisible(show);
    }

    /**
     * The set list has two item layouts: one for sets that cannot be edited and one for editable
     * colour sets.
     */
    private void initMultiColorGrid() {
        multiColorGridView = (RecyclerView)findViewOf(R.id.multiColorGridView);
        multiColorAdapter = new MultiColorAdapter(getActivity(), new MultiColorAdapter.ViewTypes.NoneEditType(R.layout.item_color_hairdye_sku_set_none_edit), new MultiColorAdapter.ViewTypes.ColorEditType(R.layout.item_color_hairdye_sku_set_color_edit));
        multiColorGridView.setAdapter(multiColorAdapter);
        bindMultiColorCallbacks();
    }

    private void bindMultiColorCallbacks() {
        multiColorAdapter.setOnTriggerListener(this::onSkuSetClick);
    }

    /**
     * Selects the tapped set, shows its product unit and renders it with reset and a rebuilt edit
     * item; returning true marks the tap as handled. skuSetProductUnit must already exist.
     */
    private boolean onSkuSetClick(final BaseRecyclerAdapter.BaseViewHolder holder) {
        multiColorAdapter.select(holder.getItemPosition());
        selectSkuSet(multiColorAdapter.getSelectedItem().getSkuSetData());
        skuSetProductUnit.show();
        reapplyEffect(true, true, true);
        return true;
    }

    private void selectSkuSet(SkuSetUnit.SkuSetData data) {
        // The palette selection is cleared first, so the held palette becomes empty and
        // isSkuSetMode depends only on the selected SKU.
        skuSeriesManager.clearSelection();
        if (data == SkuSetUnit.SkuSetData.EMPTY) {
            skuSeriesManager.notifySelectionChanged();
        } else {
            skuSeriesManager.getSkuSetUnit().setSelectedData(data);
            // A set without a pattern gets an empty pattern guid in its brand setting.
            String id = data.getPattern()==null?"":data.getPattern().getPatternGuid();
            skuSeriesManager.getSkuSetUnit().setBrandSetting(new SkuController.PatternData(SkuSetUnit.toSkuMetadata(data), id, getBeautyMode()));
        }
        updateFineTuneVisibility();

        // Sync to ColorPickerUnit
        skuSetChanged = true;
        // Reads the set back from the unit, so for EMPTY it uses whatever getCurrentSkuSetData
        // then returns.
        colorPickerUnit.setSkuGuid(skuSeriesManager.getSkuSetUnit().getCurrentSkuSetData().getSkuSet().getGuid());
    }

    /**
     * Hides the palette views, then loads and binds the set list, selects a default set, loads
     * that set's content and finally shows the list. The busy session closes in doFinally whether
     * the chain completes or fails.
     */
    private void loadSkuSets(boolean animate) {
        skuSeriesManager.showSkuSetViews();
        hairDyeController.hide();
        multiColorGridView.setVisibility(View.GONE);
        colorGridView.setVisibility(View.GONE);
        setPaletteCategoryVisible(false);
        final Session session = createBusySession();
        // 1. load from db
        Single.fromCallable(this::loadSkuSetList)
                .flatMapCompletable(this::bindSkuSetList)
                // 2. prepare sku set controller
                .andThen(Completable.fromCallable(this::prepareSkuSetSelection))
                // 3. load content of sku sets
                .observeOn(Schedulers.io())
                .andThen(Completable.defer(this::loadSkuSetCompletable))
                // 4. update ui state
                .observeOn(AndroidSchedulers.mainThread()).doFinally(session::close)
                .subscribe(RxCallbacks.whenComplete(() -> onSkuSetsLoaded(animate)));
    }

    /**
     * Loads the sets for the selected SKU's set guid; binding the raw list to the adapter is the
     * next step.
     */
    private List loadSkuSetList() throws Exception {
        return skuSeriesManager.getSkuSetUnit().loadSkuSets(skuSeriesManager.getSelectedSku().getSkuSetGuid());
    }

    private CompletableSource bindSkuSetList(List list) throws Exception {
        return multiColorAdapter.setSkuSets(list);
    }

    /**
     * fromCallable needs a return value; the true result is not used.
     */
    private Boolean prepareSkuSetSelection() throws Exception {
        selectDefaultSkuSet();
        return true;
    }

    private CompletableSource loadSkuSetCompletable() throws Exception {
        return skuSeriesManager.getSkuSetUnit().getCurrentSkuSetData().loadContent();
    }

    /**
     * Fades the list in, pushes the set's brand setting and product info, then either renders with
     * reset and rebuild when force is set or only syncs the picker, and finally selects and
     * scrolls to the current set.
     */
    private void onSkuSetsLoaded(boolean force) throws Exception {
        multiColorGridView.setAlpha(0f);
        multiColorGridView.setVisibility(View.VISIBLE);
        multiColorGridView.animate().alpha(1f);
        initSkuSetUnitData();
        // Update product info
        showSkuSetProductInfo(skuSeriesManager.getSkuSetUnit());
        if (force) {
            reapplyEffect(true, true, true);
        } else {
            applyEditData(getDataEditCenter().getHairDye());
        }
        selectCurrentSkuSet(true);
    }

    /**
     * A held palette selects index 1; otherwise the current set's index in the list, or 0 when it
     * is absent. For example, no palette and a current set at 3 gives 3.
     */
    private int getSkuSetIndex() {
        if (skuSeriesManager.getPaletteHolder()!=SkuController.ColorSku.EMPTY) return 1;
        final SkuSetUnit.SkuSetData data = skuSeriesManager.getSkuSetUnit().getCurrentSkuSetData();
        final int pos = multiColorAdapter.indexOf(data);
        if (pos != -1) return pos;
        return 0;
    }

    private void selectDefaultSkuSet() {
        final int pos = getSkuSetIndex();
        // With a held palette the index is 1, which needs at least two sets in the list; an empty
        // list selects the EMPTY set.
        if (multiColorAdapter.getCount() > 0)
            selectSkuSet(multiColorAdapter.getItem(pos).getSkuSetData());
        else selectSkuSet(SkuSetUnit.SkuSetData.EMPTY);
    }

    private void initSkuSetUnitData() {
        final SkuSetUnit.SkuSetData data = skuSeriesManager.getSkuSetUnit().getCurrentSkuSetData();
        // A set without a pattern gets an empty pattern guid.
        String id = data.getPattern()==null?"":data.getPattern().getPatternGuid();
        skuSeriesManager.getSkuSetUnit().setBrandSetting(new SkuController.PatternData(SkuSetUnit.toSkuMetadata(data), id, getBeautyMode()));
    }

    private void selectCurrentSkuSet(boolean scroll) {
        final SkuSetUnit.SkuSetData data = skuSeriesManager.getSkuSetUnit().getCurrentSkuSetData();
        int pos = multiColorAdapter.indexOf(data);
        // Falls back to the first set when the current one is not listed; with an empty list
        // nothing is selected.
        if (pos == -1) {
            if (multiColorAdapter.getCount() == 0) return;
            pos = 0;
        }
        if (multiColorGridView != null) {
            multiColorAdapter.select(pos);
            if (scroll) scrollSkuSetTo(pos);
        }
    }

    /**
     * Scrolls only when the position is outside the visible range.
     */
    private void scrollSkuSetTo(final int finalPos) {
        // Uses the completely visible range. For example, with items 2 to 5 fully shown, position
        // 7 scrolls and 3 does not; when no item is fully visible both bounds are -1, so any
        // position from 0 up scrolls.
        final LinearLayoutManager layout = (LinearLayoutManager) multiColorGridView.getLayoutManager();
        final int first = layout.findFirstCompletelyVisibleItemPosition(), last = layout.findLastCompletelyVisibleItemPosition();
        if (finalPos < first || finalPos > last) {
            // Posting delays the scroll until after the pending layout pass.
            multiColorGridView.post(new Runnable() {
                @Override
                public void run() {
                    multiColorGridView.scrollToPosition(finalPos);
                }
            });
        }
    }

    private void initTryFineTuneAnimation() {
        tryFineTuneAnimation = AnimationUtils.loadAnimation(Globals.getInstance().getApplicationContext(), R.anim.try_fine_tune);
        // The hint is hidden once its animation ends.
        tryFineTuneAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setTryFineTuneVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void reloadPalettes(boolean apply) {
        reloadPalettes(apply, false);
    }

    /**
     * Hides all three pickers and opens a busy session, then loads the colour SKUs of the current
     * category. In two-colour mode they go to the two-colour controller; otherwise they fill the
     * grid, which fades in. apply renders the chosen palette; force makes the position fall back
     * to 1.
     */
    private void reloadPalettes(boolean apply, boolean force) {
        hairDyeController.hide();
        colorGridView.setVisibility(View.GONE);
        multiColorGridView.setVisibility(View.GONE);
        final Session session = createBusySession();
        new AsyncListTask<SkuController.ColorSku>(new Callable<List<SkuController.ColorSku>>() {
            @Override
            public List<SkuController.ColorSku> call() throws Exception {
                return loadColorSkus();
            }

            public List<SkuController.ColorSku> loadColorSkus() throws Exception {
                final DataEditCenter.HairDyeItem initial = initialEditData;
                // The initially applied palette is left out of the list.
                if (initial != null && initialEditData.getPaletteGuid().equals(skuSeriesManager.getPaletteHolder().getId())) {
                    // Asks for one-colour or two-colour SKUs depending on the category mode.
                    List<SkuController.ColorSku> list = skuSeriesManager.getColorSkus(!isTwoColorMode() ? 1 : 2);
                    list.remove(skuSeriesManager.getPaletteHolder());
                    return list;
                }
                return skuSeriesManager.getColorSkus(!isTwoColorMode() ? 1 : 2);
            }
        }) {
            @Override
            protected void onDone() {
                super.onDone();
                showPaletteCategory(skuSeriesManager.isMultiColorSku());
                if (isTwoColorMode()) {
                    hideSeekBars();
                    // The task itself is passed as the loaded list; finishing waits until the
                    // controller has loaded it.
                    hairDyeController.load(this, this::onControllerLoaded);
                }
                else {
                    paletteAdapter.setPalettes(this);
                    colorGridView.setAlpha(0f);
                    colorGridView.setVisibility(View.VISIBLE);
                    colorGridView.animate().alpha(1f);
                    // Grid path: the grid is filled and shown before the initial palette is
                    // selected.
                    finish(false);
                }
            }

            private void onControllerLoaded() throws Exception {
                hairDyeController.setEditable(!skuSeriesManager.isEditLocked());
                finish(true);
            }

            @Override
            protected void onFinish() {
                // The busy session is closed here, not in onDone.
                session.close();
            }

            // Selects the initial palette, renders with reset when apply is set and, in grid mode,
            // selects and scrolls to the held palette. emptyAtStart stays true after every reload,
            // so later palette clicks load default intensities.
            private void finish(boolean usePerfectStyle) {
                HairDyePanel.this.selectInitialPalette(usePerfectStyle, force, apply);
                if (apply) {
                    applyEffect(true, true);
                }
                if (!usePerfectStyle)
                    selectCurrentPalette(true);
                emptyAtStart = true;
                updateFineTuneVisibility();
            }

            private void hideSeekBars() {
                intensitySeekBar.setVisibility(View.INVISIBLE);
                shineSeekBar.setVisibility(View.INVISIBLE);
            }
        };
    }

    /**
     * Two-colour mode needs a multi-colour SKU and the TWO_COLORS category; changing the category
     * alone switches modes on the next call.
     */
    private boolean isTwoColorMode() {
        return skuSeriesManager!=null&&skuSeriesManager.isMultiColorSku() &&
                currentCategory== PaletteCategory.TWO_COLORS;
    }

    /**
     * @return true if the sku has multiple colors and the current category matches the selected palette
     */
    private boolean isCategoryMatchingSku() {
        return skuSeriesManager!=null&&skuSeriesManager.isMultiColorSku() &&
                currentCategory== of(skuSeriesManager.getPaletteHolder());
    }

    /**
     * A non-EMPTY current SKU set gives 1. For a multi-colour SKU the held palette's position is
     * dropped when force is set or its category differs. A dropped or missing position falls back
     * to 1 with force and 0 without: for example, held at 3 with a matching category gives 3, or 1
     * when forced.
     */
    private int getPalettePosition(boolean force) {
        if (skuSeriesManager.getSkuSetUnit()!=null&&
                skuSeriesManager.getSkuSetUnit().getCurrentSkuSetData()!=SkuSetUnit.SkuSetData.EMPTY) {
            return 1;
        }
        SkuController.ColorSku selection = skuSeriesManager.getPaletteHolder();
        int position = paletteAdapter.indexOf(selection);
        if (skuSeriesManager.isMultiColorSku() && (force || position!=-1 && currentCategory!= of(selection))) {
            position = -1;
        }
        if (position != -1) return position;
        return force ? 1 : 0;
    }

    /**
     * Chooses the palette to show after a reload, selects it in the controller, loads default
     * intensities when needed and tells Stylist. manual is the reload's apply flag and is passed
     * on to the two-colour controller.
     */
    private void selectInitialPalette(boolean usePerfectStyle, boolean force, boolean manual) {
        // 1. set default's current color
        SkuController.ColorSku current;
        if (usePerfectStyle) {
            // No palette guid in the edit clears the two-colour selection; otherwise the held
            // palette is selected.
            if (TextUtils.isEmpty(getCurrentPaletteGuid())) {
                hairDyeController.clear();
            } else {
                hairDyeController.select(skuSeriesManager.getPaletteHolder(), manual);
            }
            final List<YMKPrimitiveData.Color> list = getSessionPaletteColors();
            // Colours stored in the edit replace the selection's only when there are at least two,
            // one for each colour.
            if (!CollectionUtils.isEmpty(list) && list.size() > 1) {
                hairDyeController.setColors(list);
            }
            current = hairDyeController.getSelection().getColorSku();
        } else {
            int pos = getPalettePosition(force);
            // An empty grid selects ColorSku.EMPTY; otherwise the item at getPalettePosition,
            // which must be within the grid.
            if (paletteAdapter.getCount() > 0) {
                current = paletteAdapter.getItem(pos).getSku();
            } else {
                current = SkuController.ColorSku.EMPTY;
            }
        }
        // 2. select the color in the sku controller
        selectPalette(current);
        // Defaults are loaded only for a real palette, in grid mode and while emptyAtStart is set;
        // errors go to RxUtils.ON_ERROR.
        if (!HairDyePaletteAdapter.isNone(current) && emptyAtStart && !usePerfectStyle) {
            loadDefaultIntensities(skuSeriesManager, intensitySeekBar, shineSeekBar).subscribe(Functions.EMPTY_ACTION, RxUtils.ON_ERROR);
        }

        // 3. notify stylist
        Stylist.getInstance().setPalette(current);
    }

    /**
     * Returns a new list, empty when there is no edit, no palette guid or no colours, so callers
     * may check its size without null checks.
     */
    private List<YMKPrimitiveData.Color> getSessionPaletteColors() {
        final List<YMKPrimitiveData.Color> colors = new ArrayList<>();
        final DataEditCenter.HairDyeItem item = getDataEditCenter().getHairDye();
        if (item!=null&&!TextUtils.isEmpty(item.getPaletteGuid())&&
                !CollectionUtils.isEmpty(item.getColors())) {
            colors.addAll(item.getColors());
        }
        return colors;
    }

    private boolean isCurrentPaletteOpened() {
        final DataEditCenter.HairDyeItem item = getDataEditCenter().getHairDye();
        // Opened means a hair dye edit with a palette guid whose item is marked opened.
        return item != null && !TextUtils.isEmpty(item.getPaletteGuid()) && item.isPaletteOpened();
    }

    private void bindPaletteClick() {
        paletteAdapter.setOnTriggerListener(new BaseRecyclerAdapter.TriggerListener() {

            @Override
            public boolean onTrigger(final BaseRecyclerAdapter.BaseViewHolder holder) {
                // Order matters: selectPalette updates the controller before applyPalette reads
                // the selection to render.
                paletteAdapter.select(holder.getItemPosition());
                BaseColorAdapter.ColorItem item = paletteAdapter.getSelectedItem();
                selectPalette(item.getSku());
                logApplyEvent();
                applyPalette(item.getSku());
                return true;
            }
        });
    }

    private static void logApplyEvent() {YMKApplyBaseEvent.markApplied();}

    /**
     * Selects the held palette in the grid, or the first item when it is not listed; an empty grid
     * is left alone.
     */
    private void selectCurrentPalette(boolean scroll) {
        final SkuController.ColorSku selection = skuSeriesManager.getPaletteHolder();
        int position = paletteAdapter.indexOf(selection);
        if (position == -1) {
            if (paletteAdapter.getCount() == 0) return;
            position = 0;
        }
        if (colorGridView != null) {
            paletteAdapter.select(position);
            if (scroll) scrollPaletteTo(position);
        }
    }

    /**
     * Scrolls only when the position is outside the visible range.
     */
    private void scrollPaletteTo(final int finalPos) {
        final LinearLayoutManager layout = (LinearLayoutManager) colorGridView.getLayoutManager();
        // Uses the completely visible range; when no item is fully visible both bounds are -1, so
        // any valid position scrolls.
        final int first = layout.findFirstCompletelyVisibleItemPosition(), last = layout.findLastCompletelyVisibleItemPosition();
        if (finalPos < first || finalPos > last) {
            colorGridView.post(new Runnable() {
                @Override
                public void run() {
                    colorGridView.scrollToPosition(finalPos);
                }
            });
        }
    }

    /**
     * The none item clears the controller's selection; any other palette is selected and marked
     * changed. Stylist then always gets the palette the controller now holds, which after a clear
     * is what clearSelection leaves.
     */
    private void selectPalette(SkuController.ColorSku selection) {
        if (HairDyePaletteAdapter.isNone(selection)) {
            skuSeriesManager.clearSelection();
        } else {
            skuSeriesManager.setSelectedColorSku(selection);
            Stylist.getInstance().setPalette(selection);
            skuSeriesManager.setChanged(true);
        }
        skuSeriesManager.notifySelectionChanged();
        updateFineTuneVisibility();
        Stylist.getInstance().setPalette(skuSeriesManager.getPaletteHolder());
    }

    private void applyPalette(SkuController.ColorSku selection) {
        // The none item renders with reset at once. A real palette loads its defaults first when
        // emptyAtStart is set; otherwise it is not rendered here.
        final boolean empty = HairDyePaletteAdapter.isNone(selection);
        if (empty) {
            applyEffect(true, true);
        } else if (emptyAtStart) {
            loadDefaultIntensities(skuSeriesManager, intensitySeekBar, shineSeekBar).subscribe(new Action() {
                @Override
                public void run() throws Exception {
                    applyEffect(true, true);
                }
            }, RxUtils.ON_ERROR);
        }
    }

    private void applyEffect(boolean applyOnce, boolean reset) {
        // The palette counts as opened only in two-colour mode, with a held palette id that
        // PanelHost has marked opened.
        applyEffect(applyOnce, reset, isTwoColorMode() && !isEmptyText(skuSeriesManager.getPaletteHolder().getId()) &&
                getPanelHost().isPaletteOpened(skuSeriesManager.getPaletteHolder().getId()));
    }

    /**
     * Rebuilds the edit and renders it. When a palette guid is set and Stylist needs a hair mask,
     * the mask is detected first and the method returns; finishPaletteApply calls applyEffect
     * again afterwards.
     */
    private void applyEffect(boolean applyOnce, boolean reset, boolean openPrimitive) {
        updateProductInfo(skuSeriesManager);
        final SkuController.ColorSku selection = skuSeriesManager.getPaletteHolder();
        YMKPrimitiveData.Palette currentColor = selection.getData();
        final Stylist stylist = Stylist.getInstance();
        {
            stylist.resetPattern();
        }
        if (!TextUtils.isEmpty(currentColor.getGuid()) && Stylist.getInstance().needsHairMask()) {
            applyWithHairMask();
            return;
        }
        setStatusSkuGuid(currentColor.getGuid());
        List<YMKPrimitiveData.Color> list = PanelDataCenter.getColors(selection.getData());
        setStatusSkuGuid(currentColor.getGuid());
        // Edit data is rebuilt before Stylist is loaded, so the seek bars and selection are read
        // in the same pass.
        updateEditData(openPrimitive);
        final int coloringEffectIntensity = intensitySeekBar.getProgress();
        final int metalnessValue = shineSeekBar.getProgress(); // shine
        final List<Integer> intensities = new ArrayList<>();
        intensities.add(coloringEffectIntensity);
        stylist.setColors(list);
        stylist.setShine(metalnessValue);
        stylist.setIntensities(intensities);

        // A tuned picker overrides the palette colours, and its first colour's intensity replaces
        // the seek bar intensity; otherwise the edit is pushed into the picker.
        if (colorPickerUnit.isTuned()) {
            stylist.setColors(colorPickerUnit.getColors());
            intensities.clear(); // clear earlier setting
            intensities.add(colorPickerUnit.getColors().get(0).getIntensity());
            stylist.setIntensities(intensities);
        } else {
            applyEditData(getDataEditCenter().getHairDye());
        }

        applySkuEffect(applyOnce, reset);
    }

    /**
     * Renders again without touching the selection; rebuild false keeps the edit item already in
     * the center. A needed hair mask is detected first, as in applyEffect.
     */
    private void reapplyEffect(boolean applyOnce, boolean reset, boolean rebuild) {
        if (Stylist.getInstance().needsHairMask()) {
            applyWithHairMask();
            return;
        }
        if (rebuild) {
            updateEditData(false);
        }
        applySkuEffect(applyOnce, reset);
    }

    /**
     * Submits a hair dye task with auto-detect, adding reset when asked. The task gets a new
     * DataEditCenter built from the panel's, and an exception while building or submitting is only
     * logged as a warning.
     */
    private void applySkuEffect(boolean applyOnce, boolean reset) {
        try {
            BeautifierTaskInfo.Builder builder = BeautifierTaskInfo.builder().enableHairDye().enableAutoDetect();
            if (reset) {
                builder.withReset();
            }
            BeautifierTaskInfo info = builder.build();
            Stylist.StylistTask task = new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(getDataEditCenter()), info)
                    .setCallback(Stylist.getInstance().taskCallback).setApplyOnce(applyOnce).setBusyText(BusyIndicatorDialog.Text.ACCESSORY.stringResId).build();
            applyStyle(task,
              new CallbackAdapter() {
                  @Override
                  public void onSuccess(Object r) {
                      // A successful render is recorded through onBeautifierComplete, and the
                      // fine-tune hint may be shown once.
                      onEffectApplied((BeautifierTaskInfo)r);
                      showTryFineTuneHint();
                  }

                  @Override
                  public void onFailure(Throwable e) {
                      Log.e(TAG, "applyStyle failure", e);
                  }

                  @Override
                  public void onCancelled() {
                      onApplyCancelled();
                  }
              });
        } catch (Throwable t) {
            Log.w(TAG, "applySkuEffect", t);
        }
    }

    /**
     * Does nothing unless the activity and fragment checks pass. The busy overlay, attached to a
     * new detached view, is held by progressHandler until the finish methods or an error close it.
     * With a detected face the face reshape runs before mask detection; otherwise only the mask is
     * detected.
     */
    private void applyWithHairMask() {
        final FragmentActivity activity = getActivity();
        final Conditions.Condition condition = PermissionChecker.all(PermissionChecker.forActivity(activity), PermissionChecker.forFragment(this));
        if (!condition.pass()) return;
        // Assumes createBusySession returns an OverlayController; any other Session type makes
        // this cast throw.
        OverlayController messageController = (OverlayController)createBusySession();
        messageController.attachView(new View(activity));
        progressHandler.set(messageController);
        if (hasFaceIndex()) {
            addDisposable(applyFaceReshaperAndDetectMask().observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<BeautifierTaskInfo>() {
                        @Override
                        public void accept(BeautifierTaskInfo beautifierTaskInfo) throws Exception {
                            // The mode is read again when detection finishes, so a switch made
                            // while detecting takes effect here.
                            if (isSkuSetMode()) {
                                finishSkuSetApply();
                            } else {
                                finishPaletteApply();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Log.e(TAG, "applyWithOnlyFaceReshaperAndDetectHairDyeMask", throwable);
                            HairDyePanel.this.progressHandler.close();
                        }
                    }));
        } else {
            addDisposable(VenusHelper.getInstance().detectHairMask(condition, AppConfig.INSTANCE.getHairDetectOptions())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean m) throws Exception {
                            if (isSkuSetMode()) {
                                finishSkuSetApply();
                            } else {
                                finishPaletteApply();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Log.e(TAG, "applyWithOnlyFaceReshaperAndDetectHairDyeMask", throwable);
                            HairDyePanel.this.progressHandler.close();
                        }
                    }));
        }
    }

    /**
     * Reselects the held palette and renders again, which takes the mask branch once more if
     * needsHairMask still reports true.
     */
    private void finishPaletteApply() {
        selectPalette(skuSeriesManager.getPaletteHolder());
        applyEffect(true, true);
        progressHandler.close();
    }

    /**
     * Rebuilds and renders the set with reset, then closes the overlay.
     */
    private void finishSkuSetApply() {
        reapplyEffect(true, true, true);
        progressHandler.close();
    }

    private boolean hasFaceIndex() {
        // NO_FACE means no face was chosen, so only the hair mask is detected.
        return getDataEditCenter().getFaceIndex() != DataEditCenter.NO_FACE;
    }

    /**
     * Holds the busy overlay while a hair mask is detected, so the finish methods, the error
     * handlers and onApplyCancelled can close it.
     */
    private final Session.SessionHolder progressHandler = new Session.SessionHolder();

    /** The hair detection options the mask is found with before hair dye is applied. */
    private AppConfig.HairDetectOptions getDetectionArgs() {
        return AppConfig.INSTANCE.getHairDetectOptions();
    }

    /**
     * A cancelled render leaves the image as it was: the busy session is closed and the toolbars are
     * given back.
     */
    private void onApplyCancelled() {
        progressHandler.close();
        refreshTopToolBar();
        getPanelHost().setToolBarEnabled(true);
    }

    @Override
    protected Single<BeautifierTaskInfo> applyFaceReshaperAndDetectMask() {
        Stylist.getInstance().setHairDyeEnabled(false);
        BeautifierTaskInfo info = BeautifierTaskInfo.builder().withFaceReshape().build();
        DataEditCenter edit = new DataEditCenter();
        edit.setFaceIndex(getDataEditCenter().getFaceIndex());
        Stylist.StylistTask task = new Stylist.StylistTask.StylistTaskBuilder(edit, info).setApplyOnce(true)
                .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId).setCallback(Stylist.getInstance().taskCallback).build();
        return runEffectTask(task).flatMap(new Function<BeautifierTaskInfo, SingleSource<BeautifierTaskInfo>>() {
                            @Override
                            public SingleSource<BeautifierTaskInfo> apply(BeautifierTaskInfo info) throws Exception {
                                return VenusHelper.getInstance().applyHairMask(info, getDetectionArgs());
                            }
                        })
                .subscribeOn(Schedulers.io());
    }

    private static void setStatusSkuGuid(String guid) {StatusManager.getCurrent().setSkuGuid(guid);}

    /**
     * Does nothing before the controller exists. An unchanged edit restores the preset snapshot;
     * otherwise it builds a SKU set or palette item, and syncs the picker while it is showing.
     */
    private void updateEditData(boolean openPrimitive) {
        if (skuSeriesManager==null) {
            return;
        }
        final DataEditCenter center = getDataEditCenter();
        if (isEditUnchanged(openPrimitive)) {
            center.setHairDye(initialEditData);
        } else {
            center.setHairDye(
              isSkuSetMode()?
              buildSkuEditItem() : buildEditItem(openPrimitive));
        }
        if (colorPickerUnit.isShowing()) {
            applyEditData(getDataEditCenter().getHairDye());
        }
    }

    private static boolean isEmptyText(CharSequence sequence) {
        return TextUtils.isEmpty(sequence);
    }

    private CharSequence getInitialPaletteGuid() {
        final DataEditCenter.DataEditItem item = getDataEditCenter().getHairDye();
        return item != null ? item.getPaletteGuid() : "";
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        final SessionState state = event.getSessionState();
        // Only real state changes, or an apply after a face change, are handled.
        if (!event.isStateChanged() && event.getDirection()!= ImageStateChangedEvent.ActionDirection.APPLY_AFTER_FACE_CHANGED) return;
        // The SKU guid and set guid are taken before reloadState, so the refresh can tell whether
        // the product or set changed.
        final String originalSku = skuSeriesManager.getSelectedSku().getGuid();
        final String originalSkuSet = skuSeriesManager.getSelectedSku().getGuid().equals("SKU_SET_SKU_ID")
                ? skuSeriesManager.getSelectedSku().getSkuSetGuid() : "";
        addDisposable(skuSeriesManager
                .reloadState(state)
                .subscribe(() -> refreshAfterStateChange(originalSku, state, originalSkuSet), Functions.emptyConsumer()));
    }

    private static boolean hasEditData(SessionState state) {
        return state.getDataEdit()!=null&&state.getDataEdit().getHairDye() != null;
    }

    /**
     * Compares set guids; the call fails if the selected SKU has a null set guid.
     */
    private boolean isSkuSetSelected(String id) {
        return skuSeriesManager!=null&&skuSeriesManager.getSelectedSku()!=null&&skuSeriesManager.getSelectedSku().getSkuSetGuid().equals(id);
    }

    /**
     * Realigns the pickers with a restored state. With no hair dye in the state, it reselects the
     * current set or resets the palettes. A different set reloads all sets without animation. In
     * palette mode, the same product with a matching category is reselected in place; otherwise
     * the category follows the held palette and the palettes reload without rendering.
     */
    private void refreshAfterStateChange(String skuId, SessionState state, String original) throws Exception {
        boolean sameProduct = skuSeriesManager.getSelectedSku().getGuid().equals(skuId);
        final boolean useSkuColors = isTwoColorMode();
        final boolean isSkuSetMode = skuSeriesManager.getSelectedSku().getGuid().equals("SKU_SET_SKU_ID");
        if (!hasEditData(state)) {
            if (isSkuSetMode) {
                selectCurrentSkuSet(true);
                showSkuSetProductInfo(skuSeriesManager.getSkuSetUnit());
            } else {
                resetPaletteSelection(useSkuColors);
                refreshSkuStatus();
            }
            return;
        }
        final boolean sameSetPattern = isSkuSetSelected(original);
        if (isSkuSetMode) {
            if (sameSetPattern) {
                selectCurrentSkuSet(true);
                showSkuSetProductInfo(skuSeriesManager.getSkuSetUnit());
            } else {
                loadSkuSets(false);
            }
            return;
        }
        if (!useSkuColors) {
            // Update Sliders
            intensitySeekBar.setProgress(getDefaultIntensity(state));
            shineSeekBar.setProgress(getDefaultShine(state));
        }
        final boolean currentTabMatches = isCategoryMatchingSku();
        if (sameProduct && (!skuSeriesManager.isMultiColorSku() || currentTabMatches)) {
            if (useSkuColors) {
                hairDyeController.select(skuSeriesManager.getPaletteHolder(), false);
                // Restores the stored colours only when there are two or more.
                List<YMKPrimitiveData.Color> list = getSessionColors(state);
                if (!CollectionUtils.isEmpty(list) && list.size() > 1)
                    hairDyeController.setColors(list);
            } else {
                selectCurrentPalette(true);
            }
        } else {
            if (skuSeriesManager.isMultiColorSku())
                selectCategoryFromSkuData();
            reloadPalettes(false);
        }
        refreshSkuStatus();
    }

    /**
     * The caller has checked that the state holds edit data; the result is a new list, empty when
     * the item has no palette guid or colours.
     */
    private static List<YMKPrimitiveData.Color> getSessionColors(SessionState state) {
        final List<YMKPrimitiveData.Color> colors = new ArrayList<>();
        final DataEditCenter.HairDyeItem item = state.getDataEdit().getHairDye();
        if (item!=null&&!TextUtils.isEmpty(item.getPaletteGuid())&&
                !CollectionUtils.isEmpty(item.getColors())) {
            colors.addAll(item.getColors());
        }
        return colors;
    }

    /**
     * Two-colour mode clears the selection; the grid reselects the held palette instead.
     */
    private void resetPaletteSelection(boolean useSkuColors) {
        if (useSkuColors) {
            hairDyeController.clear();
        } else {
            selectCurrentPalette(true);
        }
    }

    private void refreshSkuStatus() {updateProductInfo(skuSeriesManager);}

    /**
     * Records the rendered hair dye in the editor's history.
     */
    private void onEffectApplied(BeautifierTaskInfo taskInfo) {
        onBeautifierComplete(taskInfo);
    }

    /**
     * Runs the stylist task; the result arrives when the render is done.
     */
    private Single<BeautifierTaskInfo> runEffectTask(Stylist.StylistTask task) {
        return Single.fromFuture(applyStyle(task));
    }

    /**
     * Panel-scoped host; its opened-palette set lives only as long as the panel instance.
     */
    private final PanelHost panelHost = new PanelHost();

    private PanelHost getPanelHost() {
        return panelHost;
    }

    /**
     * The parts of the editor around the panel that the panel changes: the top toolbar, the
     * editing tools, and which palettes have their colors opened.
     */
    private final class PanelHost {
        /**
         * Palette ids whose colours were opened, toggled by onPerfectStyleApply and read by
         * applyEffect.
         */
        private final Set<String> openedPalettes = new HashSet<>();

        void setTopToolBarVisibility(int visibility) {
            // Skips the change when the fragment has no activity or the activity has no top
            // toolbar.
            final View topToolBar = getActivity() != null ? getActivity().findViewById(R.id.topToolBar) : null;
            if (topToolBar != null) {
                topToolBar.setVisibility(visibility);
            }
        }

        void restoreTopToolBar() {
            setTopToolBarVisibility(View.VISIBLE);
        }

        void setToolBarEnabled(boolean enabled) {
            // Skips the change when getEditViewActivity returns null.
            final EditViewActivity activity = getEditViewActivity();
            if (activity != null) {
                activity.setEditingToolsEnabled(enabled);
            }
        }

        boolean isPaletteOpened(String paletteId) {
            return openedPalettes.contains(paletteId);
        }

        void setPaletteOpened(String paletteId, boolean opened) {
            if (opened) {
                openedPalettes.add(paletteId);
            } else {
                openedPalettes.remove(paletteId);
            }
        }
    }

    /**
     * Shows the product page of the SKU the controller has selected.
     */
    private void updateProductInfo(SkuController controller) {
        updateSkuPanel(controller);
    }

    private void updateFineTuneVisibility() {
        // The button shows when the held palette has a guid or a non-EMPTY SKU set is current;
        // INVISIBLE keeps its space in the layout.
        String pattern = skuSeriesManager.getPaletteHolder().getData().getGuid();
        boolean onFace = skuSeriesManager.getSkuSetUnit()!=null&&
                skuSeriesManager.getSkuSetUnit().getCurrentSkuSetData()!=SkuSetUnit.SkuSetData.EMPTY;
        boolean visible = !TextUtils.isEmpty(pattern) || onFace;
        fineTuneButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void setupHelp() {
        View view = findViewOf(R.id.helpToBc);
        // The help button appears only when the view exists and a tutorial is available for the
        // key; clicks pass through the click throttle.
        if (view != null && TutorialHelper.isAvailable(getTutorialKey())) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(getClickThrottle().wrap(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sets the static help flag on EditViewActivity before opening the tutorial
                    // link.
                    EditViewActivity.helpOpened = true;
                    new YMKSavingPageEvent(YMKSavingPageEvent.Operation.HELP).send();
                    Uri uri = TutorialHelper.getTutorialUri(getTutorialKey());
                    Intents.openUri(getActivity(), uri, null, null);
                }
            }));
        }
    }

    private void initPerfectStyleUnit() {
        // Needs the fragment's view, so this must run after onCreateView; Checks.requireNonNull
        // fails otherwise.
        hairDyeController = new HairDyeController(this, Checks.requireNonNull(getView()));
        hairDyeController.hide();
        hairDyeController.setOnColorChangeListener(change -> onPerfectStyleColorChange(change));
        hairDyeController.setOnColorIndexChangeListener(index -> onPerfectStyleColorIndexChange(index));
        hairDyeController.setOnApplyListener(change -> onPerfectStyleApply(change));
    }

    /**
     * A colour change in the two-colour selector selects that palette and renders it with reset.
     */
    private void onPerfectStyleColorChange(HairDyeController.ColorChange change) {
        Log.d(TAG, "[initPerfectStyleUnit] setOnColorChangeListener, paletteID:" + change.getColorSku().getId());
        selectPalette(change.getColorSku());
        logApplyEvent();
        applyEffect(true, true);
    }

    private void onPerfectStyleColorIndexChange(int index) {
        Log.d(TAG, "[initPerfectStyleUnit] setOnColorIndexChangeListener");
        // Ignores an index the picker already has selected.
        if (colorPickerUnit.getSelectedIndex() == index) {
            return;
        }
        colorPickerUnit.setSelectedIndex(index);
    }

    /**
     * Toggles the opened flag of the changed palette and renders with reset; the new flag comes
     * from the current edit item, not from the changed palette. For example, an opened edit gives
     * open false and removes the palette from the set.
     */
    private void onPerfectStyleApply(HairDyeController.ColorChange change) {
        logApplyEvent();
        boolean open = !isCurrentPaletteOpened();
        getPanelHost().setPaletteOpened(change.getColorSku().getId(), open);
        applyEffect(true, true, open);
    }

    private int getDefaultIntensity() {
        return getDefaultIntensity(getDataEditCenter());
    }

    private static int getDefaultIntensity(SessionState state) {
        return getDefaultIntensity(state.getDataEdit());
    }

    /**
     * Rounds the edit's intensity; for example 49.5 gives 50. No edit, or a negative value, gives
     * 50.
     */
    private static int getDefaultIntensity(DataEditCenter center) {
        if (center != null && center.getHairDye() != null) {
            float intensity = center.getHairDye().getIntensity();
            if (intensity >= 0.0F) {
                return Math.round(intensity);
            }
        }
        return 50;
    }

    private int getDefaultShine() {
        return getDefaultShine(getDataEditCenter());
    }

    private static int getDefaultShine(SessionState state) {
        return getDefaultShine(state.getDataEdit());
    }

    /**
     * Uses the first shine entry, rounded; an empty list, a missing edit or a negative value gives
     * 50.
     */
    private static int getDefaultShine(DataEditCenter center) {
        if (center != null && center.getHairDye() != null && !CollectionUtils.isEmpty(center.getHairDye().getShineIntensities())) {
            float shine = center.getHairDye().getShineIntensities().get(0);
            if (shine >= 0.0F) {
                return Math.round(shine);
            }
        }
        return 50;
    }

    @Override
    protected void refreshTopToolBar() {
        // Keeps the top toolbar hidden while the fine-tune dialog is open.
        if (fineTuneDialog != null) {
            getPanelHost().setTopToolBarVisibility(View.INVISIBLE);
        } else super.refreshTopToolBar();
    }

    private void hideOtherViews() {
        // Hides the fine-tune button, the panel, the top toolbar and the save-look button while
        // the dialog covers the image.
        ViewGroupHelper.forViews(getActivity(), fineTuneButton, R.id.hairDyePanel, R.id.topToolBar, R.id.saveCustomLookButton).hide();
    }

    private void restoreOtherViews() {
        // Views are restored only when the activity check passes.
        if (!PermissionChecker.forActivity(getActivity()).pass()) {
            return;
        }
        ViewGroupHelper.forViews(getActivity(), fineTuneButton, R.id.hairDyePanel, R.id.topToolBar, R.id.saveCustomLookButton).show();
    }

    private void showTryFineTuneHint() {
        // Skips the hint without a palette guid or while the colour picker downloader is active.
        boolean editColor = !TextUtils.isEmpty(skuSeriesManager.getPaletteHolder().getData().getGuid());
        if (!editColor || SkuDownloader.ColorPickerSkuDownloader.isActive()) {
            return;
        }

        // The preference flag is set before showing, so the hint appears once per stored
        // preferences.
        if (!PreferenceHelper.getBoolean("HAS_SHOW_TRY_FINE_TUNE", false)) {
            PreferenceHelper.setBoolean("HAS_SHOW_TRY_FINE_TUNE", true);
            setTryFineTuneVisibility(View.VISIBLE);
        }
    }

    public final void setTryFineTuneVisibility(int visible) {
        // Does nothing unless both the activity and fragment checks pass.
        if (!PermissionChecker.all(PermissionChecker.forActivity(getActivity()), PermissionChecker.forFragment(this)).pass()) {
            return;
        }

        View tryFineTune = findViewOf(R.id.tryFineTune);
        // Showing starts the hint animation, whose end handler hides the hint again; any other
        // value stops it first.
        if (visible == View.VISIBLE) {
            tryFineTune.startAnimation(tryFineTuneAnimation);
        } else {
            tryFineTune.clearAnimation();
        }
        tryFineTune.setVisibility(visible);
    }

    @Override
    protected String getTutorialKey() {
        return TutorialHelper.HAIR_DYE.getKey();
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuPanelMode() {
        return skuPanelListener;
    }

    /**
     * Reports SKU_SET mode for the same marker guid isSkuSetMode uses, and SKU mode before the
     * controller exists.
     */
    private final SkuPanel.SkuPanelChangeListener skuPanelListener = new SkuPanel.SkuPanelActions() {
        @Override
        public SkuPanel.SkuPanelModeType getSkuPanelMode() {
            if (skuSeriesManager == null) {
                return SkuPanel.SkuPanelModeType.SKU;
            }
            if (skuSeriesManager.getSelectedSku() != null
                    && "SKU_SET_SKU_ID".equals(skuSeriesManager.getSelectedSku().getGuid())) {
                return SkuPanel.SkuPanelModeType.SKU_SET;
            }
            return SkuPanel.SkuPanelModeType.SKU;

        }

        @Override
        public boolean hasFlattenData(SessionState state) {
            // The state has data to flatten when it holds a hair dye edit.
            return state.getDataEdit() != null && state.getDataEdit().getHairDye() != null;
        }
    };

    /** Same as {@link #loadDefaultIntensities}: the consultation hair dye panels set their seek bars under this name. */
    public static Completable create(SkuController manager, SeekBarUnit intensityBar, SeekBarUnit shineBar) {
        return loadDefaultIntensities(manager, intensityBar, shineBar);
    }

    /** Same as {@link #loadDefaultIntensities}. */
    public static Completable bindSeekBars(SkuController manager, SeekBarUnit intensityBar, SeekBarUnit shineBar) {
        return loadDefaultIntensities(manager, intensityBar, shineBar);
    }

    /**
     * The palette is captured when this is called, not when the query runs. Colours are read on
     * the io scheduler and the bars are set on the main thread. An EMPTY palette or one without
     * colours builds the query with no values set. Negative values become 50, so intensity -1 and
     * shine 30 set the bars to 50 and 30.
     */
    public static Completable loadDefaultIntensities(SkuController manager, SeekBarUnit intensityBar, SeekBarUnit shineBar) {
        final SkuController.ColorSku selection = manager.getPaletteHolder();
        return Single.fromCallable(new Callable<SkuController.ColorQuery>() {
            @Override
            public SkuController.ColorQuery call() throws Exception {
                return query();
            }

            public SkuController.ColorQuery query() throws Exception {
                final YMKPrimitiveData.Palette color = selection.getData();
                if (color == YMKPrimitiveData.Palette.EMPTY) {
                    return new SkuController.ColorQuery.ColorQueryBuilder().build();
                }
                final List<YMKPrimitiveData.Color> list = PanelDataCenter.getColors(color);
                if (list.isEmpty()) {
                    return new SkuController.ColorQuery.ColorQueryBuilder().build();
                }
                final int intensity = list.get(0).getIntensity(), shine = list.get(0).getShine();
                return new SkuController.ColorQuery.ColorQueryBuilder().setFirstValue(intensity < 0 ? 50 : intensity).setShine(shine < 0 ? 50 : shine).build();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(new Consumer<SkuController.ColorQuery>() {
                    @Override
                    public void accept(SkuController.ColorQuery query) throws Exception {
                        onQuery(query);
                    }

                    public void onQuery(SkuController.ColorQuery query) throws Exception {
                        intensityBar.setProgress(query.getFirstValue());
                        shineBar.setProgress(query.getSecondValue());
                    }
                })
                .ignoreElement();
    }
}
