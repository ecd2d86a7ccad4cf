/*
 * Gives makeup panels a color picker overlay through the abstract ColorPickerUnit. create returns
 * a working ColorPickerImpl when the color-picker SKU downloader is active, and otherwise the
 * shared no-op NONE instance, so panels can call every member without a feature check.
 * ColorPickerImpl keeps its own copies of the palette colors and the selected index in ColorState.
 * It loads the selected color into a ColorPickerAdjuster and a ColorItemPicker, and turns each
 * edit into Rx work on ColorPickerCallbacks, keeping a host session open until that work ends. A
 * ColorPickerHost hides whether the picker sits in an editing panel or a live makeup panel, and
 * holds the SKU id that the modified and upload state in ColorPickerSession is keyed by. Static
 * helpers turn the picker's deep-link extras into a ColorPickerSelection or clear the picker
 * config and relaunch, while EditCompareHandler swaps in other colors and a rendered preview for
 * as long as the compare button is held.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.pf.common.android.DeviceUtils;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.rx.RxFutures;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorCacheEntryHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter.DataEditItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.SkuTemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SkuDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.compare.CompareFragment;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;

import ui.dialogs.AlertDialog;

public abstract class ColorPickerUnit {
    /**
     * Shared instance whose members all do nothing or return empty, zero, false or null. create
     * hands it out instead of null when the picker feature is off, so callers never need a null
     * check. It is assigned in the static block near the end of the class.
     */
    private static final ColorPickerUnit NONE;

    /**
     * The private constructor means that only the nested classes can extend this type: the NONE
     * instance and ColorPickerImpl.
     */
    private ColorPickerUnit() {
    }

    /**
     * The feature check runs on every call, so a panel created after the config changes gets the
     * other implementation. The real implementation needs the panel's view to exist already: its
     * constructor passes getView() through requireNonNull.
     */
    public static ColorPickerUnit create(EditingSessionPanel panel, ColorPickerCallbacks callbacks) {
        return isActive() ? new ColorPickerImpl(panel, callbacks) : NONE;
    }

    public static ColorPickerUnit create(LiveMakeupPanel panel, ColorPickerCallbacks callbacks) {
        return isActive() ? new ColorPickerImpl(panel, callbacks) : NONE;
    }

    public static boolean isActive() {
        return SkuDownloader.ColorPickerSkuDownloader.isActive();
    }

    /**
     * Sku-set mode changes much of the picker's behavior. In that mode no per-color
     * ColorItemPicker is built, and setColors and setSelectedIndex do nothing. Uploads also go
     * through requestSkuSetUpload instead of exporting a single SKU template.
     */
    public static boolean isSkuSetMode() {
        return !CollectionUtils.isEmpty(SkuDownloader.ColorPickerSkuDownloader.getSkuSetGuids());
    }

    /**
     * The multi-color blender takes the place of the adjuster pages when a whole SKU set is
     * edited, so it is on only while the picker flow runs in sku-set mode.
     */
    public static boolean isMultiColorBlenderEnabled() {
        return isActive() && isSkuSetMode();
    }

    /**
     * Does nothing when the activity's permission check fails. The positive button opens an empty
     * session and then, off the main thread, clears the picker config and re-runs server init.
     * Once init succeeds it relaunches the activity on the main thread. The session is closed in
     * doFinally on success and on error alike. A failure is only logged, and the activity is not
     * relaunched.
     */
    public static void showLeaveDialog(final BaseFragmentActivity activity) {
        if (!PermissionChecker.forActivity(activity).pass()) {
            return;
        }

        new AlertDialog.AlertDialogBuilder(Objects.requireNonNull(activity))
                .hideTitle()
                .setNegativeButton(R.string.confirm_no_thanks, null)
                .setPositiveButton(R.string.confirm_leave, (di, which) -> {
                    final Session session = activity.openEmptySession();
                    // defer postpones clearConfigAndFetch until subscription, so both the config
                    // clear and the server init run on the io scheduler and not on the main thread
                    // inside the click handler.
                    Single.defer((Callable) ColorPickerUnit::clearConfigAndFetch)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .doFinally(session::close)
                            .subscribe((io.reactivex.functions.Consumer<String>) token -> {
                                ActivityHelper.relaunch(activity);
                            }, RxUtils.ERROR_LOGGER);
                })
                .setMessage(R.string.confirm_leave_page_description)
                .show();
    }

    /**
     * The order matters: the stored picker config is cleared before initServer is started. The
     * init future is wrapped as a single with no thread hop of its own. Anything thrown here
     * reaches the subscriber's error logger instead of the relaunch.
     */
    private static SingleSource clearConfigAndFetch() throws Exception {
        SkuDownloader.ColorPickerSkuDownloader.clearConfig();
        return RxFutures.from(YMKNetworkAPI.initServer(), CallingThread.ANY);
    }

    /**
     * Returns null when the permission check fails, when the activity has no intent, or when the
     * extras needed for the current mode are missing. Any extra that is absent is read as null.
     */
    public static ColorPickerSelection parseDeepLink(Activity activity) {
        if (!PermissionChecker.forActivity(activity).pass()) {
            return null;
        }
        if (activity.getIntent() == null) {
            return null;
        }

        Intent intent = activity.getIntent();

        String skuId = intent.getStringExtra("COLOR_PICKER_SKU_ID");
        String skuTypeStr = intent.getStringExtra("COLOR_PICKER_SKU_TYPE");
        String paletteId = intent.getStringExtra("COLOR_PICKER_PALETTE_ID");
        String patternId = intent.getStringExtra("COLOR_PICKER_PATTERN_ID");
        String subPaletteId = intent.getStringExtra("COLOR_PICKER_SUB_PALETTE_INDEX");
        String skuSetId = intent.getStringExtra("COLOR_PICKER_SKU_SET_ID");

        // The mode may come out as UNDEFINED. That value is rejected only in the full sku, palette
        // and pattern case below; the sku-set and pattern-optional branches pass it through
        // unchanged.
        BeautyMode mode = BeautyMode.valueOfDeepLinkType(skuTypeStr);

        // In sku-set mode only the set id is needed: sku, palette, pattern and sub-palette are
        // filled with empty strings. A missing set id yields null even when the single-SKU extras
        // are present.
        if (isSkuSetMode()) {
            if (!TextUtils.isEmpty(skuSetId)) {
                return new ColorPickerSelection("", "", "", mode, "", skuSetId);
            } else {
                return null;
            }
        }

        // For modes where the pattern is optional, only the SKU and palette must be non-empty. For
        // example, skuId "a", paletteId "p" and no pattern extra give a selection whose patternId
        // is null.
        if (SkuTemplateUtils.isPatternOptional(mode)) {
            if (!TextUtils.isEmpty(skuId) && !TextUtils.isEmpty(paletteId)) {
                return new ColorPickerSelection(skuId, paletteId, patternId, mode, subPaletteId, "");
            } else {
                return null;
            }
        }

        // Every other mode needs all three ids and a defined mode. The sub-palette index is never
        // checked, so it may be null in any non-set selection.
        if (TextUtils.isEmpty(skuId) || TextUtils.isEmpty(paletteId) || TextUtils.isEmpty(patternId) || mode == BeautyMode.UNDEFINED) {
            return null;
        }

        return new ColorPickerSelection(skuId, paletteId, patternId, mode, subPaletteId, "");
    }

    /**
     * The element type is chosen by the caller and is not checked, so T must match what the
     * implementation actually stores. NONE returns an immutable empty list.
     */
    public abstract <T extends YMKPrimitiveData.Color> List<T> getColors();

    /**
     * Selecting an index is ignored in sku-set mode. Otherwise it goes to the ColorItemPicker.
     */
    public abstract void setSelectedIndex(int index);

    public abstract void set3dValues(int arch, int thickness, int definition, int headLocation, int tailLocation);

    public abstract void setColors(Iterable<? extends YMKPrimitiveData.Color> colors);

    public abstract void setSkuGuid(String skuId);

    public abstract void setPatterns(List<ColorPickerAdjuster.Pattern2> patterns, int selectedPatternId);

    public abstract void setLipstickData(ColorCacheEntryHolder.CachedLipstickData lipstickData);

    public abstract void setDataEditCenter(DataEditCenter dataEditCenter);

    public abstract void setEnabled(boolean enabled);

    public abstract void setSeekBarUnits(SeekBarUnit... units);

    public abstract int getSelectedIndex();

    public abstract void setUploadVisible(boolean uploadVisible);

    public abstract void setAdjusterEnabled(boolean enable);

    /**
     * Read-and-clear: returns whether any colors were applied since the last call, then resets the
     * flag. Two calls in a row after one edit return true, then false.
     */
    public abstract boolean consumeChanged();

    /**
     * Reports whether the compare button is held down. EditCompareHandler reads this to decide
     * whether a finished preview render is shown or recycled at once.
     */
    public abstract boolean isPressed();

    /**
     * Shows the photo button and hides the camera button in the picker's toolbar.
     */
    public abstract void showPressing();

    public abstract DataEditCenter getDataEditCenter();

    /**
     * Shows or hides the buttons that open the picker; hiding them also closes an open picker.
     */
    public abstract void setVisible(boolean visible);

    /**
     * True while the picker itself is open over the panel.
     */
    public abstract boolean isShowing();

    /**
     * Puts the picker back to its starting state: closed, nothing selected, no custom colors.
     */
    public abstract void initialize();

    /**
     * Custom colors are picker colors that replace the palette colors: set by editing in the
     * picker, or by a panel that restores edited colors.
     */
    public abstract void setCustomColorsEnabled(boolean enabled);

    /**
     * Becomes true whenever the picker applies colors, or through setCustomColorsEnabled(true).
     * initialize and resetForSku set it back to false.
     */
    public abstract boolean hasCustomColors();

    /**
     * The state last given to setEnabled.
     */
    public abstract boolean isEnabled();

    /**
     * A copy of the selected color, or null when no color is selected.
     */
    public abstract YMKPrimitiveData.Color getSelectedColor();

    /**
     * Switches the picker to another SKU and drops the custom colors of the previous one.
     */
    public abstract void resetForSku(String skuGuid);

    /**
     * Shows or hides the 3D brow controls of the adjuster.
     */
    public abstract void set3dMode(boolean enabled);

    /**
     * Forwarded to the adjuster, which decides what turning the intensity control off does.
     */
    public abstract void setIntensityEnabled(boolean enabled);

    // The names below are the ones some panels call; each one is the member it forwards to.

    public final void setSeekBars(SeekBarUnit... units) {
        setSeekBarUnits(units);
    }

    public final void bindSeekBars(SeekBarUnit... units) {
        setSeekBarUnits(units);
    }

    public final void bindSliders(SeekBarUnit... units) {
        setSeekBarUnits(units);
    }

    public final void setActive(boolean active) {
        setVisible(active);
    }

    public final void setPickerEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    /**
     * isCustomColorsEnabled and isTuned both read the same flag that hasCustomColors returns.
     */
    public final boolean isCustomColorsEnabled() {
        return hasCustomColors();
    }

    public final boolean isTuned() {
        return hasCustomColors();
    }

    /**
     * The picker follows the extra info of the SKU it edits: a "colorPicker" flag there turns the
     * hand-picked colors on or off; extra info without the flag, or unreadable, changes nothing.
     */
    public final void setSkuExtraInfo(String extraInfo) {
        // Null or empty extra info returns before any JSON parsing, so the current custom-color
        // state is kept.
        if (TextUtils.isEmpty(extraInfo)) {
            return;
        }
        try {
            final org.json.JSONObject json = new org.json.JSONObject(extraInfo);
            // The flag is applied only when the key is present. optBoolean accepts a boolean or
            // the strings "true" and "false" in any case, and treats anything else as false. For
            // example, {"colorPicker":"TRUE"} turns custom colors on, while {"colorPicker":1}
            // turns them off.
            if (json.has("colorPicker")) {
                setCustomColorsEnabled(json.optBoolean("colorPicker"));
            }
        } catch (org.json.JSONException e) {
            Log.e("ColorPickerUnit", "[setSkuExtraInfo] unreadable extra info", e);
        }
    }

    /**
     * Only switches the SKU and refreshes the buttons for it. Unlike resetForSku, this keeps the
     * custom-color flag.
     */
    public final void updateForSku(String skuGuid) {
        setSkuGuid(skuGuid);
    }

    /**
     * Same as {@link #updateForSku(String)}: the picker follows the given SKU.
     */
    public final void apply(String skuGuid) {
        updateForSku(skuGuid);
    }

    public final void setEditData(DataEditCenter dataEditCenter) {
        setDataEditCenter(dataEditCenter);
    }

    static {
        NONE = new ColorPickerUnit() {
            @Override
            public <T extends YMKPrimitiveData.Color> List<T> getColors() {
                return Collections.emptyList();
            }

            @Override
            public void setSelectedIndex(int index) {
            }

            @Override
            public void set3dValues(int arch, int thickness, int definition, int headLocation, int tailLocation) {
            }

            @Override
            public void setColors(Iterable<? extends YMKPrimitiveData.Color> colors) {
            }

            @Override
            public void setSkuGuid(String skuId) {
            }

            @Override
            public void setPatterns(List<ColorPickerAdjuster.Pattern2> patterns, int selectedPatternId) {
            }

            @Override
            public void setLipstickData(ColorCacheEntryHolder.CachedLipstickData lipstickData) {
            }

            @Override
            public void setDataEditCenter(DataEditCenter dataEditCenter) {
            }

            @Override
            public void setEnabled(boolean enabled) {
            }

            @Override
            public void setSeekBarUnits(final SeekBarUnit... seekBarUnits) {
            }

            @Override
            public int getSelectedIndex() {
                return 0;
            }

            @Override
            public void setUploadVisible(boolean uploadVisible) {
            }

            @Override
            public void setAdjusterEnabled(boolean enable) {
            }

            @Override
            public boolean consumeChanged() {
                return false;
            }

            @Override
            public boolean isPressed() {
                return false;
            }

            @Override
            public void showPressing() {

            }

            @Override
            public DataEditCenter getDataEditCenter() {
                return null;
            }

            @Override
            public void setVisible(boolean visible) {
            }

            @Override
            public boolean isShowing() {
                return false;
            }

            @Override
            public void initialize() {
            }

            @Override
            public void setCustomColorsEnabled(boolean enabled) {
            }

            @Override
            public boolean hasCustomColors() {
                return false;
            }

            @Override
            public boolean isEnabled() {
                return false;
            }

            @Override
            public YMKPrimitiveData.Color getSelectedColor() {
                return null;
            }

            @Override
            public void resetForSku(String skuGuid) {
            }

            @Override
            public void set3dMode(boolean enabled) {
            }

            @Override
            public void setIntensityEnabled(boolean enabled) {
            }
        };
    }

    /**
     * Maps an environment name string to a constant.
     */
    public enum ConsoleEnv {
        PRODUCTION("production"),
        DEMO("demo"),
        NONE("");

        final String name;

        ConsoleEnv(String name) {
            this.name = name;
        }

        /**
         * Checks the constants in declaration order with a case-sensitive equals, and falls back
         * to NONE for null or unknown input. For example, "demo" gives DEMO but "Demo" gives NONE.
         */
        public static ConsoleEnv fromName(String s) {
            for (ConsoleEnv consoleEnv : values()) {
                if (consoleEnv.name.equals(s)) {
                    return consoleEnv;
                }
            }
            return NONE;
        }
    }

    /**
     * Immutable result of parseDeepLink. In sku-set mode only mode and skuSetId carry data, and
     * the other strings are empty. In the other modes skuSetId is empty.
     */
    public static final class ColorPickerSelection {
        private final String skuId;
        private final String paletteId;
        private final String patternId;
        private final BeautyMode mode;
        /**
         * Kept as the raw extra string and not parsed into a number, so it may be null or
         * non-numeric.
         */
        private final String subPaletteIndex;
        private final String skuSetId;

        ColorPickerSelection(String skuId, String paletteId, String patternId, BeautyMode mode, String subPaletteIndex, String skuSetId) {
            this.skuId = skuId;
            this.paletteId = paletteId;
            this.patternId = patternId;
            this.mode = mode;
            this.subPaletteIndex = subPaletteIndex;
            this.skuSetId = skuSetId;
        }

        public String getSkuId() {
            return this.skuId;
        }

        public String getPaletteId() {
            return this.paletteId;
        }

        public String getPatternId() {
            return this.patternId;
        }

        public BeautyMode getMode() {
            return this.mode;
        }

        public String getSubPaletteIndex() {
            return this.subPaletteIndex;
        }

        public String getSkuSetId() {
            return this.skuSetId;
        }
    }

    /**
     * Drives the compare preview of an editing panel. While the compare button is held, the
     * picker's colors are swapped for another list and a rendered bitmap is shown in a
     * CompareFragment. hideCompare undoes both. Only one comparison is tracked at a time: a second
     * start replaces the snapshot and the fragment of the first.
     */
    public static class EditCompareHandler {
        private final EditingSessionPanel host;
        private Disposable disposable;
        private CompareFragment compareFragment;
        private Bitmap compareBitmap;
        private List<YMKPrimitiveData.Color> pendingColors;

        public EditCompareHandler(EditingSessionPanel host) {
            // Starts as an already-disposed handle, so hideCompare can dispose it without a null
            // check even if no render was ever started.
            this.disposable = Disposables.disposed();
            this.host = host;
        }

        /**
         * Has no effect when the panel has no fragment manager, when there is no item, or when the
         * item has no color list. Otherwise it shows the item's own colors in the picker during
         * the comparison.
         */
        public void showCompare(ColorPickerUnit colorPicker, DataEditItem dataEditItem) {
            FragmentManager fragmentManager = host.getFragmentManager();
            if (fragmentManager == null) {
                return;
            }

            if (dataEditItem == null) {
                return;
            }

            final List<YMKPrimitiveData.Color> l = dataEditItem.getColors();
            if (l == null) {
                return;
            }

            startCompare(colorPicker, dataEditItem, fragmentManager, l);
        }

        /**
         * The item must still have a non-null color list for the comparison to start, but the
         * picker shows the colors passed in, not the item's.
         */
        public void showCompareWithColors(ColorPickerUnit colorPicker, DataEditItem dataEditItem, final List<YMKPrimitiveData.Color> colors) {
            final FragmentManager fragmentManager = host.getFragmentManager();
            if (fragmentManager == null) {
                return;
            }

            if (dataEditItem == null) {
                return;
            }

            final List<YMKPrimitiveData.Color> l = dataEditItem.getColors();

            if (l == null) {
                return;
            }

            startCompare(colorPicker, dataEditItem, fragmentManager, colors);
        }

        /**
         * Compares against the session's item for the panel's beauty mode.
         */
        public void showCompare(ColorPickerUnit colorPicker, DataEditCenter dataEditCenter) {
            // A null edit center becomes a null item, which makes showCompare return without doing
            // anything.
            showCompare(colorPicker, dataEditCenter != null ? dataEditCenter.getItem(this.host.getBeautyMode()) : null);
        }

        public void showCompareWithColors(ColorPickerUnit colorPicker, DataEditCenter dataEditCenter, final List<? extends YMKPrimitiveData.Color> colors) {
            // The colors are copied into a new ArrayList to match the List type of the overload. A
            // null colors list throws in that constructor before any guard runs.
            showCompareWithColors(colorPicker, dataEditCenter != null ? dataEditCenter.getItem(this.host.getBeautyMode()) : null,
                    new ArrayList<YMKPrimitiveData.Color>(colors));
        }

        private void startCompare(final ColorPickerUnit colorPicker, final DataEditItem dataEditItem, final FragmentManager fragmentManager, final List<YMKPrimitiveData.Color> colors) {
            // The snapshot is taken before the swap, so hideCompare can put the picker's colors
            // back. ImmutableList.copyOf makes a fixed copy that later picker edits cannot change.
            pendingColors = ImmutableList.copyOf(colorPicker.getColors());
            colorPicker.setColors(colors);

            FragmentTransaction ft = fragmentManager.beginTransaction();
            compareFragment = new CompareFragment();

            // The preview renders on any thread and is handled on the main thread. If the button
            // was released, or hideCompare cleared the fragment before the render finished, the
            // bitmap is recycled at once. Otherwise the handler keeps it, and hideCompare recycles
            // it later.
            disposable = RxFutures.from(Stylist.getInstance().renderPreview(true, dataEditItem), CallingThread.ANY)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((io.reactivex.functions.Consumer<Bitmap>) bitmap -> {
                        if (colorPicker.isPressed() && compareFragment != null) {
                            compareFragment.setBitmap(bitmap);
                            compareBitmap = bitmap;
                        } else {
                            bitmap.recycle();
                        }
                    }, (io.reactivex.functions.Consumer<Throwable>) t -> Log.e("ColorPickerUnit.EditCompareHandler", "create compare bitmap failed", t));

            // The fragment is added after the render request is started. commitAllowingStateLoss
            // lets the transaction go through even after the activity has saved its state.
            ft.replace(R.id.compareView, compareFragment);
            ft.commitAllowingStateLoss();
        }

        /**
         * Returns without effect when there is no fragment manager or no comparison is showing.
         * The order of steps is: restore colors, cancel the render, free the bitmap, then remove
         * the fragment.
         */
        public void hideCompare(ColorPickerUnit colorPicker) {
            FragmentManager fragmentManager = host.getFragmentManager();
            if (fragmentManager == null) {
                return;
            }

            if (compareFragment == null) {
                return;
            }

            // An empty snapshot is not restored. If the picker had no colors when the comparison
            // began, the compare colors stay in the picker.
            if (!CollectionUtils.isEmpty(pendingColors)) {
                colorPicker.setColors(pendingColors);
                pendingColors = null;
            }

            // Disposing before recycling makes sure a late render result is not delivered after
            // the bitmap reference has been dropped.
            disposable.dispose();

            if (compareBitmap != null) {
                compareBitmap.recycle();
                compareBitmap = null;
            }

            FragmentTransaction ft = fragmentManager.beginTransaction();

            compareFragment.clear();
            ft.remove(compareFragment);

            // commit throws once the activity state is saved. In that case the error is logged and
            // compareFragment stays set, so a later hideCompare will try the removal again.
            try {
                ft.commit();
                compareFragment = null;
            } catch (Throwable e) {
                Log.e("ColorPickerUnit.EditCompareHandler", "hideCompareView", e);
            }

            // Clears the compare container directly and tells the activity that the comparison has
            // ended, even when the commit failed.
            EditViewActivity editViewActivity = this.host.getEditViewActivity();
            if (editViewActivity != null) {
                ((FrameLayout) editViewActivity.findViewById(R.id.compareView)).removeAllViews();
                editViewActivity.updateCompareState(false, true);
            }

        }
    }

    /**
     * Holds the picker's working colors as private copies plus a selected index, where -1 means
     * nothing is selected. Colors are copied both when stored and when read, so changes made by
     * callers never reach the stored list.
     */
    public static final class ColorState {
        private final List<YMKPrimitiveData.Color> colors;
        private int index;

        private ColorState() {
            this.index = -1;
            this.colors = new ArrayList<>();
        }

        /**
         * Replaces the whole list with copies of the given colors. The index is not changed, so it
         * may now point past the end of the list.
         */
        private void setColors(Iterable<? extends YMKPrimitiveData.Color> colors) {
            this.colors.clear();
            for (YMKPrimitiveData.Color color : colors) {
                this.colors.add(new YMKPrimitiveData.Color(color));
            }
        }

        private void setIndex(int index) {
            this.index = index;
        }

        private int getIndex() {
            return this.index;
        }

        /**
         * Returns a new deep copy on each call. The working picker calls this often, so every call
         * copies the whole list.
         */
        public List<YMKPrimitiveData.Color> getColors() {
            List<YMKPrimitiveData.Color> colors = new ArrayList<>();
            for (YMKPrimitiveData.Color color : this.colors) {
                colors.add(new YMKPrimitiveData.Color(color));
            }
            return colors;
        }

        /**
         * Rebuilds the list with only the selected entry replaced by a color made from that entry
         * and the new color int, with its intensity set to shimmer. For example, colors [A, B],
         * index 1, shimmer 40 gives [A, B'] where B' carries the new RGB value and intensity 40.
         * An index of -1 leaves all entries as they were.
         */
        private void updateColor(int color, int shimmer) {
            Collection<YMKPrimitiveData.Color> colors = new ArrayList<>();

            for (int i = 0; i < this.colors.size(); i++) {
                YMKPrimitiveData.Color item = this.colors.get(i);
                if (index == i) {
                    item = new YMKPrimitiveData.Color(item, color);
                    item.setIntensity(shimmer);
                }
                colors.add(new YMKPrimitiveData.Color(item));
            }
            setColors(colors);
        }

        /**
         * Sets the eye-shadow intensity of the selected entry and marks it as present. Unlike
         * updateColor, it changes the stored object in place before copying. With index 0 and
         * selected 30, the first color ends up with eye-shadow intensity 30.
         */
        private void updateSelected(int selected) {
            Collection<YMKPrimitiveData.Color> colors = new ArrayList<>();

            for (int i = 0; i < this.colors.size(); i++) {
                YMKPrimitiveData.Color item = this.colors.get(i);
                if (index == i) {
                    item.setHasEyeShadowIntensity(true);
                    item.setEyeShadowIntensity(selected);
                }
                colors.add(new YMKPrimitiveData.Color(item));
            }
            setColors(colors);
        }

        /**
         * Returns the stored object, not a copy. It throws IndexOutOfBoundsException when the
         * index is -1 or past the end, so callers must check the index first.
         */
        private YMKPrimitiveData.Color getSelectedColor() {
            return colors.get(index);
        }

        /**
         * Intensity of the selected color. The code-input dialog uses it so a typed color keeps
         * the current intensity.
         */
        private int getSelectedValue() {
            return getSelectedColor().getIntensity();
        }
    }

    /**
     * Adapts the two panel types for the picker and holds the SKU id that modified and upload
     * state is keyed by. Until setSkuGuid runs, the id is the "NO_SKU_ID" marker.
     */
    private abstract static class ColorPickerHost {
        String skuId;

        ColorPickerHost() {
            skuId = "NO_SKU_ID";
        }

        void setSkuId(String skuId) {
            this.skuId = skuId;
        }

        String getSkuId() {
            return this.skuId;
        }

        /**
         * Each call opens a new session from the panel. Callers close it in doFinally when their
         * async work ends.
         */
        abstract Session getSession();

        /**
         * Takes an Android View visibility constant.
         */
        abstract void setToolbarVisibility(int visibility);

        abstract void addDisposable(Disposable d);

        abstract Fragment getFragment();
    }

    /**
     * Host for live makeup panels. It has no toolbar to switch, and the picker does not hide its
     * sibling views in this host.
     */
    private static class LiveMakeupHost extends ColorPickerHost {
        LiveMakeupPanel panel;

        LiveMakeupHost(LiveMakeupPanel panel) {
            this.panel = panel;
        }

        @Override
        Session getSession() {
            return this.panel.openSession();
        }

        @Override
        Fragment getFragment() {
            return this.panel;
        }

        @Override
        void addDisposable(Disposable d) {
            this.panel.addDisposable(d);
        }

        @Override
        void setToolbarVisibility(int visibility) {
        }
    }

    /**
     * Host for photo editing panels. It switches the activity into picker mode, and the picker
     * hides its sibling views while open.
     */
    private static class EditingPanelHost extends ColorPickerHost {
        EditingSessionPanel panel;

        EditingPanelHost(EditingSessionPanel panel) {
            this.panel = panel;
        }

        @Override
        Session getSession() {
            return this.panel.openSession();
        }

        @Override
        Fragment getFragment() {
            return this.panel;
        }

        @Override
        void setToolbarVisibility(int visibility) {
            applyToolbarVisibility(visibility);
        }

        @Override
        void addDisposable(Disposable d) {
            this.panel.addDisposable(d);
        }

        /**
         * VISIBLE puts the activity into color picker mode and hides the bottom bar. Any other
         * value, INVISIBLE included, leaves picker mode and restores the bar. The panel must be
         * attached to an edit view activity here, because the result is not checked for null.
         */
        void applyToolbarVisibility(int visibility) {
            EditViewActivity editViewActivity = this.panel.getEditViewActivity();

            editViewActivity.setColorPickerMode(visibility == View.VISIBLE);

            if (visibility != View.VISIBLE) {
                editViewActivity.restoreBottomBar();
            } else {
                editViewActivity.setBottomBarVisibility(View.GONE);
            }
        }
    }

    /**
     * Working picker. Its fields are set once in the constructors. Which button fields are
     * non-null depends on the picker layout in use, and the picker field stays null in sku-set
     * mode.
     */
    private static class ColorPickerImpl extends ColorPickerUnit {
        private final ViewGroup container;
        private final View pickerView;
        /**
         * Maps each sibling view to the visibility it had before the picker opened. It is an
         * identity map, so views are matched by reference and not by equals.
         */
        private final Map<View, Integer> hiddenViews;
        private final ColorState colorState;
        private final BeautyMode mode;
        final ColorPickerCallbacks callbacks;
        private ColorPickerAdjuster adjuster;
        private ColorItemPicker picker;
        private View closeButton;
        private View cameraButton;
        private View compareButton;
        private View resetButton;
        private View photoButton;
        View pickerButton;
        View uploadButton;
        TextView adjustButton;
        private SeekBarUnit[] seekBarUnits;
        private ColorPickerHost host;
        /**
         * Set by applyColors and cleared by consumeChanged or initialize.
         */
        private boolean changed;
        private boolean enabled;
        private boolean customColors;

        /**
         * When the activity's permission check fails, construction stops after the fields are set
         * but before any listener, button or adjuster is wired up. The container is the host
         * fragment's root view, and the picker view is looked up inside it.
         */
        private ColorPickerImpl(ColorPickerHost host, BeautyMode mode, ColorPickerCallbacks callbacks) {
            this.colorState = new ColorState();
            this.hiddenViews = new IdentityHashMap<>();
            this.container = (ViewGroup) Objects.requireNonNull(host.getFragment().getView());
            this.pickerView = this.container.findViewById(R.id.color_picker_unit);

            this.host = host;
            this.mode = mode;
            this.callbacks = callbacks;

            final FragmentActivity activity = host.getFragment().getActivity();
            if (!PermissionChecker.forActivity(activity).pass()) {
                return;
            }

            this.pickerView.setOnTouchListener((view, event) -> onPickerTouch(view, event));

            setupViews(activity);
            // Outside sku-set mode, the per-color picker is built and nothing is selected at
            // first. In sku-set mode the basic and advanced tabs are hidden and no ColorItemPicker
            // exists.
            if (!isSkuSetMode()) {
                initColorPicker();
                resetSelection();
            } else {
                hideTabs();
            }
        }

        /**
         * Only editing panels get the photo chooser set up on the picker view; live makeup panels
         * skip this step.
         */
        private ColorPickerImpl(EditingSessionPanel panel, ColorPickerCallbacks callbacks) {
            this((ColorPickerHost) new EditingPanelHost(panel), panel.getBeautyMode(), callbacks);

            PhotoChooser.setupPhotoChooser(this.host.getFragment().getActivity(), this.pickerView);
        }

        private ColorPickerImpl(LiveMakeupPanel panel, ColorPickerCallbacks callbacks) {
            this((ColorPickerHost) new LiveMakeupHost(panel), panel.getBeautyMode(), callbacks);
        }

        /**
         * Two layouts are supported. The new picker uses an adjust button and an upload button,
         * while the old one uses a single picker button that stays disabled until
         * setEnabled(true). Whichever set is not in use stays null, which is why later code checks
         * those fields for null.
         */
        @SuppressLint({"ClickableViewAccessibility"})
        private void setupViews(Activity activity) {
            final View.OnClickListener onClickListener = view -> onEditClick(view);
            if (SkuDownloader.ColorPickerSkuDownloader.isNewPicker()) {
                this.adjustButton = (TextView) this.container.findViewById(R.id.editingNewColorPickerAdjustButton);
                this.uploadButton = this.container.findViewById(R.id.editingNewColorPickerUploadButton);
                this.adjustButton.setText(isSkuSetMode() ? R.string.brand_sku_color_picker_adjust_sku_set : R.string.brand_sku_color_picker_adjust);
                this.adjustButton.setOnClickListener(onClickListener);
                this.uploadButton.setOnClickListener(view -> onUploadClick(view));
            } else {
                this.pickerButton = this.container.findViewById(R.id.editingColorPickerButton);
                this.pickerButton.setEnabled(false);
                this.pickerButton.setVisibility(View.VISIBLE);
                this.pickerButton.setOnClickListener(onClickListener);
            }

            this.closeButton = this.pickerView.findViewById(R.id.picker_close_btn);
            this.cameraButton = this.pickerView.findViewById(R.id.picker_camera_btn);
            this.compareButton = this.pickerView.findViewById(R.id.picker_compare_btn);
            this.resetButton = this.pickerView.findViewById(R.id.picker_reset_btn);
            this.photoButton = this.pickerView.findViewById(R.id.picker_photo_btn);

            this.adjuster = new ColorPickerAdjuster(activity);
            // A color change updates the local state. Cancel re-applies the colors already stored,
            // which runs the commit and update callbacks again.
            this.adjuster.setColorListener((ColorPickerAdjuster.ColorListener) new ColorPickerAdjuster.ColorListener() {
                @Override
                public void onColorChanged(double red, double green, double blue, double shimmer) {
                    ColorPickerImpl.this.onColorChanged(red, green, blue, shimmer);
                }

                @Override
                public void onCancel() {
                    applyColors(colorState.getColors());
                }
            });

            this.adjuster.setPatternListener(pattern -> onPatternChange(pattern));

            this.adjuster.setShimmerListener((first, second, third, fourth, fifth, sixth, varyLipColor) -> onShimmerValuesUpdate(first, second, third, fourth, fifth, sixth, varyLipColor));

            this.adjuster.setBrowListener((arch, thickness, definition, headLocation, tailLocation) -> on3dBrowValuesUpdate(arch, thickness, definition, headLocation, tailLocation));

            this.closeButton.setOnClickListener(view -> onCloseClick(view));

            this.cameraButton.setOnClickListener(view -> onCameraClick(view));

            this.photoButton.setOnClickListener(view -> onPhotoClick(view));

            this.compareButton.setOnTouchListener((view, event) -> onCompareTouch(view, event));

            this.resetButton.setOnClickListener(view -> onResetClick(view));

            final View basicTab = this.pickerView.findViewById(R.id.basic_tab);
            final View advancedTab = this.pickerView.findViewById(R.id.advanced_tab);

            // The basic tab starts out activated to match the basic page shown below.
            basicTab.setActivated(true);

            basicTab.setOnClickListener(view -> onBasicTabClick(basicTab, advancedTab, view));

            advancedTab.setOnClickListener(view -> onAdvancedTabClick(basicTab, advancedTab, view));

            this.adjuster.showPage(ColorPickerAdjuster.Page.BASIC);

            // On devices that are not high-end, the tabs are hidden, so only the basic page is
            // reachable.
            if (!DeviceUtils.isHighEndDevice()) {
                hideTabs();
            }
        }

        /**
         * Opens the picker. Outside sku-set mode, the first color is selected if nothing is
         * selected yet. In sku-set mode the per-color block is hidden instead. The seek bars get
         * the picker-mode flag. For editing panels, every other child of the container is made
         * invisible and its previous visibility is recorded for onCloseClick.
         */
        private void onEditClick(View editClick) {
            if (!isSkuSetMode()) {
                if (this.picker.getSelection() == ColorItemPicker.NO_SELECTION) {
                    this.picker.select(0);
                }
            } else {
                pickerView.findViewById(R.id.color_picker_block).setVisibility(View.GONE);
            }

            this.pickerView.setVisibility(View.VISIBLE);
            this.callbacks.onPickerVisibilityChanged(View.VISIBLE);
            this.host.setToolbarVisibility(View.VISIBLE);
            addFlag(SeekBarUnit.Flag.MODE_COLOR_PICKER);
            if (this.host instanceof EditingPanelHost) {
                // Clearing first means only the state at this opening is restored on close, even
                // if the picker is opened twice without closing.
                this.hiddenViews.clear();
                int nChild = this.container.getChildCount();
                for (int i = 0; i < nChild; ++i) {
                    final View child = this.container.getChildAt(i);
                    if (child != this.pickerView) {
                        this.hiddenViews.put(child, child.getVisibility());
                        child.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        private void onUploadClick(View uploadClick) {
            showUploadDialog();
        }

        /**
         * The session is opened before the async pattern work and closed when it ends, whether it
         * succeeds or fails. On success the stored colors are re-applied, which marks the picker
         * as changed. The disposable goes to the panel. A failure is only logged.
         */
        private void onPatternChange(ColorPickerAdjuster.Pattern2 pattern2) {
            final Session session = host.getSession();
            resetUploadState();
            host.addDisposable(callbacks
                    .applyPattern(pattern2)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(session::close)
                    .subscribe(() -> applyPatternColors(),
                            (Throwable t) -> Log.e("ColorPickerImpl", "[onPatternChange] failed", t)));
        }

        private void applyPatternColors() throws Exception {
            applyColors(colorState.getColors());
        }

        /**
         * Same flow as a pattern change. The seven shimmer values go to the callbacks unchanged,
         * and the stored colors are re-applied when that work completes.
         */
        private void onShimmerValuesUpdate(final int first, final int second, final int third, final int fourth, final int fifth, final int sixth, final int varyLipColor) {
            final Session session = host.getSession();
            resetUploadState();
            host.addDisposable(callbacks
                    .applyShimmer(first, second, third, fourth, fifth, sixth, varyLipColor)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(session::close)
                    .subscribe(() -> applyShimmerColors(),
                            (Throwable t) -> Log.e("ColorPickerImpl", "[onShimmerValuesUpdate] failed", t)));
        }

        private void applyShimmerColors() throws Exception {
            applyColors(colorState.getColors());
        }

        /**
         * Same flow as a pattern change, for the five 3D brow values.
         */
        private void on3dBrowValuesUpdate(final int arch, final int thickness, final int definition, final int headLocation, final int tailLocation) {
            Log.e("ssss", "[colorAdjuster listener] arch=" + arch + ", thickness" + thickness + ", definition=" + definition + ", headLocation=" + headLocation + ", tailLocation=" + tailLocation);
            final Session session = host.getSession();
            resetUploadState();
            host.addDisposable(callbacks
                    .apply3dBrow(arch, thickness, definition, headLocation, tailLocation)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(session::close)
                    .subscribe(() -> apply3dBrowColors(),
                            (Throwable t) -> Log.e("ColorPickerImpl", "[on3dBrowValuesUpdate] failed", t)));
        }

        private void apply3dBrowColors() throws Exception {
            applyColors(colorState.getColors());
        }

        /**
         * Reverses onEditClick. Only children recorded when the picker opened get their old
         * visibility back. Children added since then keep whatever visibility they have now.
         * setEnabled, setVisible and initialize also run this handler through callOnClick.
         */
        private void onCloseClick(View closeClick) {
            this.pickerView.setVisibility(View.GONE);
            this.callbacks.onPickerVisibilityChanged(View.GONE);
            this.host.setToolbarVisibility(View.GONE);
            this.removeFlag(SeekBarUnit.Flag.MODE_COLOR_PICKER);

            if (this.host instanceof EditingPanelHost) {
                int nChild = this.container.getChildCount();
                for (int i = 0; i < nChild; ++i) {
                    View view = this.container.getChildAt(i);
                    Integer visibility = this.hiddenViews.get(view);
                    if (view != this.pickerView && visibility != null) {
                        view.setVisibility(visibility);
                    }
                }
                this.hiddenViews.clear();
            }
        }

        private void onCameraClick(View cameraClick) {
            this.callbacks.openCamera();
        }

        private void onPhotoClick(View photoClick) {
            this.callbacks.openPhotoPicker();
        }

        /**
         * The pressed state
         * of the compare button drives isPressed, so it is set before onCompareStart and cleared
         * after onCompareEnd.
         */
        private boolean onCompareTouch(View view, MotionEvent event) {
            // A down press starts the comparison only if the button is not already pressed, and
            // returns true so the button receives the rest of the gesture. Up or cancel ends the
            // comparison only when one was started. All other events are ignored.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (this.isPressed()) {
                        this.callbacks.onCompareEnd();
                        view.setPressed(false);
                        return false;
                    }
                    return false;
                }
                case MotionEvent.ACTION_DOWN: {
                    if (!this.isPressed()) {
                        view.setPressed(true);
                        this.callbacks.onCompareStart();
                        return true;
                    }
                    return false;
                }
                default: {
                    return false;
                }
            }
        }

        /**
         * Resetting is left entirely to the callbacks; no local state is cleared here.
         */
        private void onResetClick(View resetClick) {
            this.callbacks.resetColors();
        }

        /**
         * The active tab is disabled so that tapping it again does nothing, and the other tab is
         * enabled so it can be chosen.
         */
        private void onBasicTabClick(View basicTab, View advancedTab, View onBasicClick) {
            basicTab.setActivated(true);
            basicTab.setEnabled(false);
            advancedTab.setActivated(false);
            advancedTab.setEnabled(true);
            this.adjuster.showPage(ColorPickerAdjuster.Page.BASIC);
        }

        private void onAdvancedTabClick(View basicTab, View advancedTab, View onAdvancedClick) {
            basicTab.setActivated(false);
            basicTab.setEnabled(true);
            advancedTab.setActivated(true);
            advancedTab.setEnabled(false);
            this.adjuster.showPage(ColorPickerAdjuster.Page.ADVANCED);
        }

        @Override
        public DataEditCenter getDataEditCenter() {
            // Null when the adjuster was never built, as happens when the constructor stopped at
            // the permission check.
            if (this.adjuster != null) {
                return this.adjuster.getDataEditCenter();
            } else {
                return null;
            }
        }

        private void hideTabs() {
            pickerView.findViewById(R.id.basic_tab).setVisibility(View.GONE);
            pickerView.findViewById(R.id.advanced_tab).setVisibility(View.GONE);
            pickerView.findViewById(R.id.basic_advanced_border).setVisibility(View.GONE);
        }

        @Override
        public boolean isPressed() {
            // The compare button's pressed state is set and cleared only in onCompareTouch, so
            // this reflects the current comparison gesture.
            return this.compareButton.isPressed();
        }

        @Override
        public void setSeekBarUnits(final SeekBarUnit... seekBarUnits) {
            this.seekBarUnits = seekBarUnits;
        }

        @Override
        public void showPressing() {
            photoButton.setVisibility(View.VISIBLE);
            cameraButton.setVisibility(View.INVISIBLE);
        }

        @Override
        public void setUploadVisible(final boolean uploadVisible) {
            // Only the camera button's visibility is changed here, to VISIBLE or GONE.
            final int visibility = uploadVisible ? View.VISIBLE : View.GONE;
            this.cameraButton.setVisibility(visibility);
        }

        @Override
        public void setAdjusterEnabled(final boolean enable) {
            adjuster.setAdjustEnabled(enable);
        }

        /**
         * Adds the flag to each seek bar passed to setSeekBarUnits. A null array or null entries
         * are skipped, so calling this before the seek bars are set does nothing.
         */
        private void addFlag(final SeekBarUnit.Flag flag) {
            if (this.seekBarUnits != null) {
                for (SeekBarUnit unit : this.seekBarUnits) {
                    if (unit != null) {
                        unit.addFlag(flag);
                    }
                }
            }
        }

        private void removeFlag(final SeekBarUnit.Flag flag) {
            if (this.seekBarUnits != null) {
                for (SeekBarUnit unit : this.seekBarUnits) {
                    if (unit != null) {
                        unit.removeFlag(flag);
                    }
                }
            }
        }

        /**
         * Marks the picker as changed and as holding custom colors, enables upload, and records
         * the SKU as modified. It then runs the commit callback and, only after that completes,
         * pushes the given colors on the main thread. The commit callback is called at
         * subscription through defer. Errors from either step are logged, and the colors are not
         * pushed.
         */
        private void applyColors(final List<YMKPrimitiveData.Color> colors) {
            setChanged(true);
            this.customColors = true;
            if (this.uploadButton != null) {
                this.uploadButton.setEnabled(true);
            }

            ColorPickerSession.getInstance().markModified(this.host.getSkuId());

            host.addDisposable(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> buildColors())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .andThen(io.reactivex.Completable.fromRunnable((Runnable) () -> pushColors(colors)))
                    .subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, RxUtils.ERROR_LOGGER)
            );
        }

        /**
         * The commit step is created when subscription happens, so anything the callback throws
         * becomes an error of the chain instead of escaping applyColors.
         */
        private CompletableSource buildColors() throws Exception {
            return callbacks.commitColors();
        }

        private void pushColors(final List colors) {
            callbacks.updateColors(colors);
        }

        @Override
        public boolean consumeChanged() {
            boolean changed = this.changed;
            this.setChanged(false);
            return changed;
        }

        private void setChanged(boolean changed) {
            this.changed = changed;
        }

        @Override
        public <T extends YMKPrimitiveData.Color> List<T> getColors() {
            // Returns a converted copy of the stored colors, so callers cannot change the picker's
            // state through the returned list.
            return perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter.toColorList(this.colorState.getColors());
        }

        /**
         * With the new layout, disabling also runs the close handler, even when the picker is not
         * open. That handler then reports the picker as gone and resets the toolbar again. The old
         * layout's picker button only changes its enabled state.
         */
        @Override
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            if (this.adjustButton != null) {
                this.adjustButton.setEnabled(enabled);
                if (!enabled) {
                    this.closeButton.callOnClick();
                }
            }
            if (this.pickerButton != null) {
                this.pickerButton.setEnabled(enabled);
            }
        }

        /**
         * The adjust and upload buttons show only when the SKU is in the configured list: the
         * sku-set GUIDs in sku-set mode, the SKU ids otherwise. INVISIBLE keeps the buttons'
         * layout space. Upload is enabled only while the session marks this SKU as modified.
         */
        @Override
        public void setSkuGuid(String skuId) {
            host.setSkuId(skuId);
            if (isSkuSetMode()) {
                final int visibility = SkuDownloader.ColorPickerSkuDownloader.getSkuSetGuids().contains(skuId) ? View.VISIBLE : View.INVISIBLE;
                ViewGroupHelper.of(new View[]{adjustButton, uploadButton}).setVisibility(visibility);
                ViewGroupHelper.of(new View[]{uploadButton}).setEnabled(ColorPickerSession.getInstance().isModified(skuId));
            } else {
                final int visibility = SkuDownloader.ColorPickerSkuDownloader.getSkuIds().contains(skuId) ? View.VISIBLE : View.INVISIBLE;
                ViewGroupHelper.of(new View[]{adjustButton, uploadButton}).setVisibility(visibility);
                ViewGroupHelper.of(new View[]{uploadButton}).setEnabled(ColorPickerSession.getInstance().isModified(skuId));
            }
        }

        /**
         * The adjuster's double channels are cut to ints, so a red of 200.7 becomes 200. For eye
         * shadow, the adjuster's shimmer value is also stored as the selected color's eye-shadow
         * intensity. The swatches refresh outside sku-set mode. This only updates local state; it
         * does not run the commit callback itself.
         */
        private void onColorChanged(double r, double g, double b, double shimmerValue) {
            colorState.updateColor(Color.rgb((int) r, (int) g, (int) b), (int) shimmerValue);
            if (mode == BeautyMode.EYE_SHADOW) {
                colorState.updateSelected(adjuster.getShimmerValue());
            }

            if (!isSkuSetMode()) {
                syncPickerColors();
                syncPickerState();
            }
            resetUploadState();
        }

        /**
         * Any edit makes the current colors uploadable again and notifies the callbacks of the
         * edit.
         */
        private void resetUploadState() {
            if (uploadButton != null) {
                uploadButton.setEnabled(true);
            }
            callbacks.onColorEdited();
        }

        private void initColorPicker() {
            // The selection is marked, then, if the picker reports the item as activated, the hex
            // input dialog opens. After that the index is stored and the color is loaded into the
            // adjuster. The dialog's input is handled only later, so by then the index is already
            // set.
            final ColorItemPicker.OnSelectListener onSelectListener = (int index, boolean isActivated) -> {
                Log.d("ColorPickerImpl", "[initColorPicker] onSelect, index:" + index + " , activated:" + isActivated);
                picker.markSelected(index);
                if (isActivated) {
                    showColorCodeDialog(this.host.getFragment().getActivity());
                }
                colorState.setIndex(index);
                applyColorItem(colorState.getSelectedColor());
            };

            this.picker =
                    (new ColorItemPicker.Builder(this.pickerView))
                            .setOnSelectListener(onSelectListener)
                            .enableActivation()
                            .build();
        }

        @Override
        public void setSelectedIndex(int index) {
            // Ignored in sku-set mode, because no ColorItemPicker exists there.
            if (!isSkuSetMode()) {
                this.picker.select(index);
            }
        }

        @Override
        public int getSelectedIndex() {
            // Returns -1 when nothing is selected, as after construction, initialize, or an empty
            // selection.
            return this.colorState.getIndex();
        }

        private void resetSelection() {
            this.colorState.setIndex(-1);
        }

        @Override
        public void setColors(Iterable<? extends YMKPrimitiveData.Color> colors) {
            // Ignored in sku-set mode. The adjuster is reloaded only when the stored index still
            // fits the new list. For example, with index 3 and a new list of two colors, the
            // adjuster is left as it was, the index stays 3, and getSelectedColor returns null.
            if (!isSkuSetMode()) {
                this.colorState.setColors(colors);
                syncPickerColors();
                syncPickerState();
                if (this.colorState.getIndex() > -1 && this.colorState.getIndex() < this.colorState.getColors().size()) {
                    this.applyColorItem(this.colorState.getSelectedColor());
                }
            }
        }

        private void syncPickerColors() {
            this.picker.setColors(this.colorState.getColors());
        }

        private void syncPickerState() {
            this.picker.updateStates(this.colorState.getColors());
        }

        /**
         * Loads the RGB value and intensity into the adjuster and redraws the current page. The
         * shimmer control is shown only for eye shadow. There, an unset eye-shadow intensity of -1
         * loads as 0, while 25 loads as 25.
         */
        private void applyColorItem(final YMKPrimitiveData.Color item) {
            this.adjuster.setRgbInt(item.getRed(), item.getGreen(), item.getBlue());
            this.adjuster.setIntensityValue(item.getIntensity());
            this.adjuster.refreshCurrentPage();
            if (this.mode == BeautyMode.EYE_SHADOW) {
                this.setEyeShadowMode(true);
                this.adjuster.setShimmerValue(item.getEyeShadowIntensity() > -1 ? item.getEyeShadowIntensity() : 0);
            } else {
                this.setEyeShadowMode(false);
            }
        }

        private void setEyeShadowMode(boolean enable) {
            this.adjuster.setShimmerVisible(enable);
        }

        @Override
        public void setPatterns(List<ColorPickerAdjuster.Pattern2> patterns, int selectedPatternId) {
            this.adjuster.setPatternList(patterns, selectedPatternId);
        }

        @Override
        public void setLipstickData(ColorCacheEntryHolder.CachedLipstickData lipstickData) {
            this.adjuster.applyCachedLipstick(lipstickData);
        }

        @Override
        public void set3dValues(int arch, int thickness, int definition, int headLocation, int tailLocation) {
            this.adjuster.setBrowValues(arch, thickness, definition, headLocation, tailLocation);
        }

        /**
         * Forwarded to the adjuster, which getDataEditCenter later reads back.
         */
        @Override
        public void setDataEditCenter(DataEditCenter dataEditCenter) {
            this.adjuster.setDataEditCenter(dataEditCenter);
        }

        /**
         * Shown buttons follow the SKU lists of the config again, as in setSkuGuid.
         */
        @Override
        public void setVisible(boolean visible) {
            // Hiding closes the picker first, but only if it is open. Showing re-runs setSkuGuid,
            // so the new-layout buttons appear only for SKUs in the configured list. Hiding sets
            // them to GONE.
            if (!visible && isShowing()) {
                this.closeButton.callOnClick();
            }
            if (this.pickerButton != null) {
                this.pickerButton.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            if (visible) {
                setSkuGuid(this.host.getSkuId());
            } else {
                ViewGroupHelper.of(new View[]{adjustButton, uploadButton}).setVisibility(View.GONE);
            }
        }

        @Override
        public boolean isShowing() {
            // Based only on the picker view's own visibility, which onEditClick and onCloseClick
            // set.
            return this.pickerView.getVisibility() == View.VISIBLE;
        }

        @Override
        public void initialize() {
            // Closes the picker, clears the selection and both flags. The stored colors themselves
            // are kept.
            if (isShowing()) {
                this.closeButton.callOnClick();
            }
            resetSelection();
            setChanged(false);
            this.customColors = false;
        }

        @Override
        public void setCustomColorsEnabled(boolean enabled) {
            this.customColors = enabled;
        }

        @Override
        public boolean hasCustomColors() {
            return this.customColors;
        }

        @Override
        public boolean isEnabled() {
            return this.enabled;
        }

        @Override
        public YMKPrimitiveData.Color getSelectedColor() {
            final int index = this.colorState.getIndex();
            if (index < 0 || index >= this.colorState.getColors().size()) {
                return null;
            }
            // Returns a copy, so changing it does not change the picker's state.
            return new YMKPrimitiveData.Color(this.colorState.getSelectedColor());
        }

        @Override
        public void resetForSku(String skuGuid) {
            // Switches the SKU and clears the custom-color flag. The changed flag is kept for the
            // next consumeChanged.
            setSkuGuid(skuGuid);
            this.customColors = false;
        }

        @Override
        public void set3dMode(boolean enabled) {
            this.adjuster.setBrowVisible(enabled);
        }

        @Override
        public void setIntensityEnabled(boolean enabled) {
            this.adjuster.setIntensityEnabled(enabled);
        }

        /**
         * Accepts only hex digits, up to six of them, because the key listener also serves as an
         * input filter next to the length filter. parseColor needs exactly six digits here, so
         * shorter input such as "e1e1e" throws and shows the toast. Valid input keeps the selected
         * color's intensity.
         */
        void showColorCodeDialog(final Activity activity) {
            // hex number input only
            final NumberKeyListener numberKeyListener = new NumberKeyListener() {
                @Override
                protected char[] getAcceptedChars() {
                    return "0123456789abcdefABCDEF".toCharArray();
                }

                @Override
                public int getInputType() {
                    // Plain text input with suggestions turned off, so the keyboard offers no word
                    // completions for color codes.
                    return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                }
            };

            new AlertDialog.AlertDialogBuilder(activity)
                    .enableInput()
                    .showTitle()
                    .setTitleText((CharSequence) "Input color code")
                    .setHint("e.g. \"e1e1e1\"")
                    .setKeyListener(numberKeyListener)
                    .setFilters(new InputFilter[]{numberKeyListener, new InputFilter.LengthFilter(6)})
                    .setSingleLine(true)
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .setPositiveInputButton(R.string.dialog_Ok, new AlertDialog.InputCallback() {
                        @Override
                        public void onInput(final DialogInterface di, final int which, String input) {
                            try {
                                final int color = Color.parseColor("#" + input);
                                final YMKPrimitiveData.Color item = new YMKPrimitiveData.Color(color);
                                item.setIntensity(colorState.getSelectedValue());
                                // The order matters: the adjuster shows the typed color first,
                                // then onColorChanged writes it into the selected entry, and
                                // applyColors commits and pushes the updated list.
                                applyColorItem(item);
                                onColorChanged(item.getRed(), item.getGreen(), item.getBlue(), item.getIntensity());
                                applyColors(colorState.getColors());
                            } catch (Throwable tr) {
                                ToastUtils.show((CharSequence) "please input valid color");
                            }
                        }
                    })
                    .show();
        }

        /**
         * Uploads the whole SKU set through the callbacks on the io scheduler, keeping a session
         * open until the upload ends. The success dialog's builder is created when subscribe is
         * called, because a bound method reference evaluates its receiver at once. Its OK button
         * runs onUploadConfirm. On failure, an error dialog is shown with no follow-up action.
         */
        private void uploadSkuSet(final Fragment fragment, final DialogInterface.OnClickListener onClickListener) {
            final Session session = host.getSession();

            callbacks.requestSkuSetUpload()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(session::close)
                    .subscribe(
                            new AlertDialog.AlertDialogBuilder(Objects.requireNonNull(fragment.getActivity()))
                                    .setTitle(R.string.brand_sku_color_picker_upload_successfully)
                                    .setPositiveButton(R.string.dialog_Ok, onClickListener)
                                    .setMessage(R.string.brand_sku_color_picker_upload_successfully_message)
                                    ::show,
                            (Throwable t) -> {
                                Log.e("ColorPickerImpl", "upload sku set onError", t);

                                new AlertDialog.AlertDialogBuilder(Objects.requireNonNull(fragment.getActivity()))
                                        .setTitle(R.string.brand_sku_color_picker_upload_failure)
                                        .setPositiveButton(R.string.dialog_Ok, null)
                                        .setMessage(R.string.brand_sku_color_picker_upload_failure_message)
                                        .show();
                            }
                    );
        }

        /**
         * Exports the current SKU's template and uploads it, both on the io scheduler. Success and
         * failure are reported with the same dialogs as the sku-set upload, and OK on success runs
         * onUploadConfirm.
         */
        private void exportAndUpload(final Fragment fragment, final DialogInterface.OnClickListener onClickListener) {
            final Session session = host.getSession();

            Single.fromCallable((Callable<String>) () -> exportSku())
                    .flatMapCompletable((io.reactivex.functions.Function<String, CompletableSource>) TemplateUtils::uploadSkuTemplate)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(session::close)
                    .subscribe(
                            new AlertDialog.AlertDialogBuilder(Objects.requireNonNull(fragment.getActivity()))
                                    .setTitle(R.string.brand_sku_color_picker_upload_successfully)
                                    .setPositiveButton(R.string.dialog_Ok, onClickListener)
                                    .setMessage(R.string.brand_sku_color_picker_upload_successfully_message)
                                    ::show,
                            (Throwable t) -> {
                                Log.e("ColorPickerImpl", "exportAndUpdateSku onError", t);

                                new AlertDialog.AlertDialogBuilder(Objects.requireNonNull(fragment.getActivity()))
                                        .setTitle(R.string.brand_sku_color_picker_upload_failure)
                                        .setPositiveButton(R.string.dialog_Ok, null)
                                        .setMessage(R.string.brand_sku_color_picker_upload_failure_message)
                                        .show();
                            }
                    );
        }

        // Swallows touches so they do not reach the views below the picker.
        private static boolean onPickerTouch(View view, MotionEvent event) {
            return true;
        }

        private String exportSku() throws Exception {
            // Uses whatever SKU id the host holds, which is the marker value if setSkuGuid was
            // never called.
            return TemplateUtils.exportSkuTemplate(host.getSkuId());
        }

        /**
         * The dialog and button arguments are ignored; only the action runs.
         */
        private static void runAction(final Runnable action, DialogInterface di, int which) {
            action.run();
        }

        private void showUploadDialog() {
            final Fragment fragment = host.getFragment();

            // Both the activity and the fragment must pass their permission checks before the
            // confirmation dialog appears.
            if (!PermissionChecker.all(PermissionChecker.forActivity(fragment.getActivity()), PermissionChecker.forFragment(fragment)).pass()) {
                return;
            }

            final DialogInterface.OnClickListener onClickListener = (di, which) -> onUploadConfirm(di, which);

            // The upload path is chosen by the mode in force when the dialog is built, not when OK
            // is tapped.
            final Runnable uploadAction = isSkuSetMode() ? () -> uploadSkuSet(fragment, onClickListener) : () -> exportAndUpload(fragment, onClickListener);

            new AlertDialog.AlertDialogBuilder(Objects.requireNonNull(fragment.getActivity()))
                    .setPositiveButton(R.string.dialog_Ok, (di, which) -> runAction(uploadAction, di, which))
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .setMessage(R.string.brand_sku_color_picker_confirm_to_upload)
                    .show();
        }

        /**
         * Runs only after the user taps OK on the success dialog. It disables upload and clears
         * the SKU's modified mark until the next edit enables upload again. The upload button
         * exists here because this path starts from its click.
         */
        private void onUploadConfirm(final DialogInterface di, final int which) {
            this.uploadButton.setEnabled(false);
            ColorPickerSession.getInstance().clearModified(this.host.getSkuId());
            this.callbacks.onUploaded();
        }
    }
}
