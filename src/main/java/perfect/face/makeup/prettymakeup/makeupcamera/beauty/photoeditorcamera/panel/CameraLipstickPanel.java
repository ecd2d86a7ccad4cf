/*
 * Runs the live-camera lipstick panel. It lists palettes filtered by a color category, applies the
 * chosen lip effect to the camera, and feeds the result into a color picker. A category button
 * cycles through one-tone, ombre and two-color; each click reloads palettes matching that
 * category's color count and style through doEnter. createApplyTask builds an effect request from
 * the selected palette and pattern, saves its setting, and on completion pushes colors, the
 * pattern list and cached lipstick data into the picker. The inner picker callback writes picker
 * edits back through PanelDataCenter and reapplies effects, sharing this panel's adapters, sku
 * unit and picker unit, which is created in onActivityCreated.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.utility.ClickGuard;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.DebugTrace;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SkuDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerAdjuster;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerCallbacks;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerSession;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerUnit;

/**
 * Lipstick panel that adds a cycling palette category, a first-use hint animation on the category
 * button, and a color picker on top of the pattern-palette panel.
 */
public final class CameraLipstickPanel extends CameraPatternPalettePanel {

   private static final String TAG = "CameraLipstickPanel";

   /**
    * Set in createPaletteAdapter and also handed to the base class, so both see the same instance;
    * this typed reference reaches setPreview, refreshCache and isCustomSelected.
    */
   CameraPaletteAdapter.HolographicPaletteAdapter paletteAdapter;
   /**
    * Looked up again on every updateCategoryVisibility call, so they are non-null only after that
    * has run once.
    */
   private View topCircle;
   private View bottomCircle;
   /**
    * Built lazily on the first hint and reused, since the two circle views it targets are found by
    * the same ids each time.
    */
   private Animator animator;

   private final YMKPrimitiveData.LipstickType defaultLipstickType = YMKPrimitiveData.LipstickType.GLOSS;
   /**
    * Follows the selected pattern in refreshPaletteState; falls back to GLOSS when no pattern is
    * selected and on resetEffect.
    */
   YMKPrimitiveData.LipstickType lipstickType = defaultLipstickType;
   /**
    * Endless cycle over the three categories: after TWO_COLORS the next call returns ONE_COLOR
    * again, so next() never runs out.
    */
   final Iterator<Category> categoryIterator =
           Iterables.cycle(Category.ONE_COLOR, Category.OMBRE, Category.TWO_COLORS).iterator();
   /**
    * Takes the first element, ONE_COLOR, leaving the iterator so that its next call yields OMBRE.
    */
   Category category = categoryIterator.next();
   /**
    * Created in initColorPickerUnit from onActivityCreated; the apply callback, onSkuApplied and
    * the picker helpers all dereference it.
    */
   private ColorPickerUnit colorPickerUnit;

   /**
    * Each category pairs its label, the number of colors per palette passed to getColorSkus, and
    * the lipstick style used to filter palettes.
    */
   private enum Category {
      ONE_COLOR(R.string.lipstick_makeupcam_category_one_tone, 1,
              YMKPrimitiveData.LipstickStyle.Style.NONE),
      OMBRE(R.string.lipstick_makeupcam_category_ombre, 2,
              YMKPrimitiveData.LipstickStyle.Style.OMBRE),
      TWO_COLORS(R.string.lipstick_makeupcam_category_two_colors, 2,
              YMKPrimitiveData.LipstickStyle.Style.UPPER_LOWER),
      ;
      private final int stringId;
      private final int colorCount;
      private final YMKPrimitiveData.LipstickStyle.Style style;

      Category(final int stringId, final int colorCount,
               final YMKPrimitiveData.LipstickStyle.Style style) {
         this.stringId = stringId;
         this.colorCount = colorCount;
         this.style = style;
      }
   }

   @Override
   protected int getLayoutId() {
      // Video mode and video consultation share one layout; every other case uses the camera
      // layout.
      return (cameraController.isVideoMode() || VideoConsultationUtility.isEnabled()) ?
              R.layout.panel_unit_live_2gridview_video_lipstick : R.layout.panel_unit_live_2gridview_camera_lipstick;
   }

   @Override
   public BeautyMode getBeautyMode() {
      return BeautyMode.LIP_STICK;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      // Both calls below need the views and activity prepared by super; the category click handler
      // may then call doEnter, and the picker must exist before any apply callback runs.
      super.onActivityCreated(savedInstanceState);
      bindCategoryClick();
      initColorPickerUnit();
   }

   @Override
   void onSkuApplied(final SkuMetadata skuMetadata) {
      // Keeps the picker bound to the sku whose effect was just applied.
      colorPickerUnit.setSkuGuid(skuMetadata.getGuid());
   }

   @Override
   void updatePatternVisibility() {
      // Both the local sku setup and the category row follow the current sku mode.
      initLocalSku2(skuUnit.isSkuMode());
      updateCategoryVisibility(skuUnit.isSkuMode());
   }

   private void updateCategoryVisibility(final boolean isSkuPattern) {
      // The category button only exists in sku mode; otherwise it is removed from layout.
      findView(R.id.makeupCamLipstickCategory).setVisibility(isSkuPattern ? View.VISIBLE : View.GONE);
      topCircle = findView(R.id.topCircle);
      bottomCircle = findView(R.id.bottomCircle);

      if (isSkuPattern) {
         // check shown counter
         if (shouldPlayCircleAnimation()) {
            playCircleAnimation();
         }
      }
   }

   private static boolean shouldPlayCircleAnimation() {
      // The hint stops forever once the category button has been clicked, and otherwise plays at
      // most three times: counts 0, 1 and 2 pass, and playCircleAnimation raises the count each
      // time.
      return !PreferenceHelper.isLipstickCategoryClicked() && PreferenceHelper.getLipstickCategoryHintCount() < 3;
   }

   private void showCircles() {
      topCircle.setVisibility(View.VISIBLE);
      bottomCircle.setVisibility(View.VISIBLE);
   }

   private void setCategoryText(int r) {
      ((TextView)findView(R.id.makeupCamLipstickCategoryText)).setText(Globals.getInstance().getString(r));
   }

   /**
    * Builds the category hint: an outer ring that shrinks and fades in, played in parallel with an
    * inner glow that grows and fades.
    */
   private static class AnimationHelper {
      static Animator create(final View topCircle, final View bottomCircle) {
         final AnimatorSet a = new AnimatorSet();
         // Both parts start together after half a second.
         a.setStartDelay(500);
         a.playTogether(
                 createCircleAnimator(topCircle),
                 createGlowAnimator(bottomCircle));
         return a;
      }

      private static Animator createCircleAnimator(final View v) {
         // Ring timeline: 167 ms fading 0.05 to 0.6 while shrinking to 0.65, 167 ms to 0.8 and
         // 0.75, a 668 ms hold, then a 668 ms fade to 0, about 1.67 s in all.
         final AnimatorSet circle = new AnimatorSet();
         circle.playSequentially(
                 together(167,
                         alpha(v, 0.05f, 0.6f),
                         scaleX(v, 1f, 0.65f),
                         scaleY(v, 1f, 0.65f)),
                 together(167,
                         alpha(v,  0.6f, 0.8f),
                         scaleX(v, 0.65f, 0.75f),
                         scaleY(v, 0.65f, 0.75f)),
                 together(167 * 4,
                         alpha(v,  0.8f, 0.8f),
                         scaleX(v,  0.75f, 0.75f),
                         scaleY(v,  0.75f, 0.75f)),
                 together(167 * 4,
                         alpha(v,  0.8f, 0.0f)));
         return circle;
      }

      private static Animator createGlowAnimator(final View v) {
         // Glow timeline: 334 ms growing from nothing, then four 167 ms steps that grow it to 1.25
         // while fading out, about 1.0 s in all, so it ends before the ring.
         final AnimatorSet glow = new AnimatorSet();
         glow.playSequentially(
                 together(2 * 167,
                         alpha(v, 0f, 0.3f),
                         scaleX(v, 0f, 0.4f),
                         scaleY(v, 0f, 0.4f)),
                 together(167,
                         alpha(v,  0.3f, 0.6f),
                         scaleX(v, 0.4f, 0.95f),
                         scaleY(v, 0.4f, 0.95f)),
                 together(167,
                         alpha(v,  0.6f,  0.4f)),
                 together(167,
                         alpha(v,  0.4f, 0.2f),
                         scaleX(v,  0.95f, 1.25f),
                         scaleY(v,  0.95f, 1.25f)),
                 together(167,
                         alpha(v,  0.2f,  0.0f)));
         return glow;
      }

      private static Animator together(final long duration, final Animator ... a) {
         // An AnimatorSet duration overrides every child's own duration, so each animator listed
         // runs exactly duration ms, side by side.
         final AnimatorSet set = new AnimatorSet();
         set.setDuration(duration);
         set.playTogether(a);
         return set;
      }

      private static Animator alpha(final View v, final float from, final float to) {
         return ObjectAnimator.ofFloat(v, View.ALPHA, from, to);
      }

      private static Animator scaleX(final View v, final float from, final float to) {
         return ObjectAnimator.ofFloat(v, View.SCALE_X, from, to);
      }

      private static Animator scaleY(final View v, final float from, final float to) {
         return ObjectAnimator.ofFloat(v, View.SCALE_Y, from, to);
      }
   }

    private void playCircleAnimation() {
        // The set is created once and restarted on later hints; its targets are fixed to the
        // circle views found at creation.
        if (animator == null) {
            animator = AnimationHelper.create(topCircle, bottomCircle);
        }

        showCircles();
        // Circles become visible but transparent so they don't show at full opacity during the 500
        // ms start delay before the animators set their own values.
        setCircleAlpha(0);

        animator.start();

        // Each play counts toward the three-hint limit checked in shouldPlayCircleAnimation.
        PreferenceHelper.increaseLipstickCategoryHintCount();
    }

    private void setCircleAlpha(final float alpha) {
        topCircle.setAlpha(alpha);
        bottomCircle.setAlpha(alpha);
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(final RecyclerView recyclerView,
                                                                boolean isVideoConsultation) {
        return new CameraPatternAdapter.LipstickPatternAdapter(this, recyclerView, isVideoConsultation);
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(final boolean isVideoConsultation) {
        // Kept in a field so the lipstick-specific calls in this class use the same adapter the
        // base panel drives.
        paletteAdapter = new CameraPaletteAdapter.HolographicPaletteAdapter(getActivity(), isVideoConsultation);
        return paletteAdapter;
    }

    @Override
    protected void onPanelEntered() {
        super.onPanelEntered();
        // Runs after super so the category label and iterator match the sku chosen on entry.
        refreshCategory();
    }

    @Override
    void doEnter() {
        final DebugTrace.TraceSpan a = DebugTrace.begin(TAG, "initPaletteRecyclerView");
        populatePaletteHolders();
        paletteAdapter.clear();
        final DebugTrace.TraceSpan b = DebugTrace.begin(TAG, "getPalettes");
        final List<SkuController.ColorSku> skuPalettesMeta = skuUnit.getColorSkus(getColorCount(), category.style);
        b.close();
        final DebugTrace.TraceSpan c = DebugTrace.begin(TAG, "setPalettes");
        paletteAdapter.setPalettes(skuPalettesMeta);
        c.close();
        getRecyclerView().setAdapter(paletteAdapter);
        registerPaletteTriggers();
        initPaletteActivatedPosition();
        a.close();
    }

    @Override
    protected int findPaletteIndex() {
        final CameraPaletteAdapter adapter = getPaletteAdapter();
        if (shouldUseTeachingModeDefault()) {
            final DebugTrace.TraceSpan a = DebugTrace.begin(TAG, "indexOf::useTeachingModeBaDefaultItemRule()");
            final int index = adapter.indexOf(MakeupCameraManager.getInstance().getTeachingModeDefaultItem(getBeautyMode()));
            a.close();
            return index;
        }
        // A one-color sku is looked up by the sku itself; two or more colors by guid.
        if (((YMKPrimitiveData.ColorPattern) skuUnit.getColorSku().getPrimitive()).getColorCount() < 2) {
            final DebugTrace.TraceSpan a = DebugTrace.begin(TAG, "indexOf::ColorCount() < 2");
            final int index = adapter.indexOf(skuUnit.getColorSku());
            a.close();
            return index;
        } else {
            final DebugTrace.TraceSpan a = DebugTrace.begin(TAG, "indexOf");
            final int index = adapter.indexOf(skuUnit.getColorSku().getGuid());
            a.close();
            return index;
        }
    }

    /**
     * Derives the category from the selected sku, moves the cycle iterator to match, then updates
     * the label, so the next click continues from the shown category.
     */
    private void refreshCategory() {
        setCategory(categoryOf(skuUnit.getColorSku()));
        advanceToCategory();
        setCategoryText(category.stringId);
    }

    private Category categoryOf(final SkuController.ColorSku item) {
        // One color or fewer always means ONE_COLOR. With more colors, an upper/lower style gives
        // TWO_COLORS and anything else, including no stored style, gives OMBRE; a two-color
        // palette with no style row thus shows as OMBRE.
        if (((YMKPrimitiveData.ColorPattern) item.getData()).getColorCount() <= 1) {
            return Category.ONE_COLOR;
        }
        final YMKPrimitiveData.LipstickStyle style = PanelDataCenter.getLipstickStyle(item.getId());
        return (style != null && style.getStyle().isUpperLower()) ? Category.TWO_COLORS : Category.OMBRE;
    }

    private void setCategory(final Category category) {
        this.category = category;
    }

    // Moves the cycling iterator just past the current category, so the next click shows the following one.
    private void advanceToCategory() {
        // Ends within three calls because the cycle holds every category. Example: category
        // TWO_COLORS with the iterator about to give OMBRE takes OMBRE, then TWO_COLORS, and
        // stops; the next click yields ONE_COLOR.
        while (category != categoryIterator.next()) {
            // do nothing.
        }
    }

    private int getColorCount() {
        // The count of colors per palette requested from getColorSkus in doEnter.
        return category.colorCount;
    }

    @Override
    protected void updatePanelVisibility(final boolean triggerChanged) {
        // In sku mode the category is re-derived before super updates visibility, so the label and
        // filter follow the current sku.
        if (skuUnit.isSkuMode()) {
            final DebugTrace.TraceSpan traceSpan = DebugTrace.begin(TAG, "setCategoryByPalette");
            refreshCategory();
            traceSpan.close();
        }
        super.updatePanelVisibility(triggerChanged);
    }

    @Override
    protected void refreshPanelState(final boolean triggerChanged) {
        super.refreshPanelState(triggerChanged);
        final DebugTrace.TraceSpan traceSpan = DebugTrace.begin(TAG, "updatePaletteTexture");
        // After the base refresh, the palette preview is brought in line with the selected
        // pattern.
        refreshPaletteState();
        traceSpan.close();
    }

    @Override
    public void selectPattern(int position) {
        identityString("onPatternClick position: " + position);
        super.selectPattern(position);
        // Runs after super so lipstickType and the preview reflect the newly selected pattern.
        refreshPaletteState();
    }

    @Override
    public void selectPalette(int position) {
        identityString("onPaletteClick position: " + position);
        super.selectPalette(position);
        // Runs after super so the preview uses the new palette together with the current pattern.
        refreshPaletteState();
    }

    @Override
    void markSelectionChanged() {
        final SkuController.ColorSku colorSku = skuUnit.getColorSku();
        // The base behaviour is used only outside sku mode and when the palette's guid has stored
        // color pattern rows in the database; every other case selects the pattern from
        // lipstickType.
        if (!skuUnit.isSkuMode()
                && !CollectionUtils.isEmpty((Collection<?>) ColorPatternRepository.ColorPatternQuery.query(
                AppContextHolder.getReadableDatabase(), ((YMKPrimitiveData.ColorPattern) colorSku.getData()).getGuid(),
                (YMKPrimitiveData.SourceType) null))) {
            super.markSelectionChanged();
        } else {
            // When no pattern row carries the current lipstick type's name, indexOf gives -1 and
            // the default pattern is used.
            final int index = patternAdapter.indexOf(lipstickType.getName());
            skuUnit.setPattern(index != -1
                    ? patternAdapter.getItem(index).getPattern()
                    : SkuController.PatternData.DEFAULT);
        }
    }

    void refreshPaletteState() {
        // The selected pattern guid is read as a lipstick type name; with no selection GLOSS is
        // used and the preview gets an empty pattern guid.
        lipstickType = patternAdapter.hasSelection() ?
                YMKPrimitiveData.LipstickType.fromName(patternAdapter.getSelectedItem().getGuid()) : defaultLipstickType;
        paletteAdapter.setPreview(lipstickType.getPreviewType(), patternAdapter.hasSelection() ?
                patternAdapter.getSelectedItem().getGuid() : "");
    }

    @Override
    DataEditCenter.DataEditItem getEditData() {
        return LiveMakeupData.getLipstick();
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectRequest> createApplyTask() {
        // Both guids come from the current selections, so a palette and a pattern must be selected
        // before this runs.
        final String paletteGuid = paletteAdapter.getSelectedItem().getPaletteGuid();
        final String patternGuid = patternAdapter.getSelectedItem().getGuid();
        // The picker's colors are used when the picker downloader ignores status; otherwise the
        // sku's colors.
        final List<YMKPrimitiveData.ColorInfo> makeupColors = SkuDownloader.ColorPickerSkuDownloader.isIgnoreStatus() ?
                getPickerColors(skuUnit, getBeautyMode(), paletteAdapter) : getSkuColors(skuUnit, getBeautyMode(), paletteAdapter);
        // With no colors the effect is cleared and the task fails at once, so no request is built
        // or saved.
        if (CollectionUtils.isEmpty((Collection<?>) makeupColors)) {
            clearEffect();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }
        // This key only looks up the stored effect setting for this mode, palette and pattern.
        final ApplyEffectCtrl.EffectParams key = new ApplyEffectCtrl.EffectParams.Builder()
                .setBeautyMode(getBeautyMode()).setPaletteGuid(paletteGuid).setPatternGuid(patternGuid).build();
        final ApplyEffectCtrl.EffectRequestBuilder makeupColorsBuilder = applyEffectCtrl.newRequestBuilder()
                .setBeautyMode(getBeautyMode()).setPatternGuid(patternGuid).setPaletteGuid(paletteGuid).setColors(makeupColors)
                .setSession(sessionHolder.getSession()).setEffectSetting(PanelDataCenter.getEffectSetting(key));
        // The setting is saved before the request is built and applied, so it is stored even if
        // applying fails.
        PanelDataCenter.saveSetting(getBeautyMode(), makeupColorsBuilder.createSkuStatus(0));
        final ApplyEffectCtrl.EffectRequest request = makeupColorsBuilder.build();
        final ListenableFuture<ApplyEffectCtrl.EffectRequest> op = applyEffectCtrl.apply(request);
        // Once applied, bind pattern and colors to the picker unless it is currently showing.
        CallbackBinder.addCallback(op, new CallbackAdapter<ApplyEffectCtrl.EffectRequest>() {
            @Override
            public void onComplete() {
                if (!colorPickerUnit.isShowing()) {
                    // Runs on the main thread; the first color's intensity is copied to all colors
                    // sent to the picker.
                    applyLipstick(patternGuid, paletteGuid, makeupColors, makeupColors.get(0).getIntensity());
                }
            }
        }, CallingThread.MAIN);
        return op;
    }

   /**
     * set lipstick color sheet data to ColorPickerUnit.
     */
    private void applyLipstick(final String pattern,
                               final String styleName,
                               final List<YMKPrimitiveData.ColorInfo> makeupColors,
                               final int defaultColor) {
        applyColorsToPicker(makeupColors, defaultColor);
        initPickerItems(pattern);
        updatePickerData(pattern, styleName);
    }

    private void applyColorsToPicker(final List<YMKPrimitiveData.ColorInfo> makeupColors,
                                     final int defaultColor) {
        if (!CollectionUtils.isEmpty((Collection<?>) makeupColors)) {
            for (final YMKPrimitiveData.ColorInfo colorInfo : makeupColors) {
                colorInfo.setIntensity(defaultColor);
            }
            colorPickerUnit.setColors(makeupColors);
            colorPickerUnit.setEnabled(true);
        } else {
            colorPickerUnit.setEnabled(false);
        }
    }

    /**
     * Lists every lipstick type except NONE in the picker and selects the given pattern,
     * adding an "undefined" entry when it is not among them.
     */
    private void initPickerItems(final String pattern) {
        final List<ColorPickerAdjuster.Pattern2> patterns = new LinkedList<>();
        // Indexes count only listed types: with NONE skipped, the matching type's index is its
        // position among the other values.
        int selectIndex = -1;
        for (final YMKPrimitiveData.LipstickType lipstick : YMKPrimitiveData.LipstickType.values()) {
            if (YMKPrimitiveData.LipstickType.NONE == lipstick) {
                continue;
            }
            if (lipstick.getName().equals(pattern)) {
                selectIndex = patterns.size();
            }
            patterns.add(new ColorPickerAdjuster.Pattern2(lipstick.getName(), lipstick.getLabel(),
                    lipstick.supportsShimmer(), lipstick.supportsGloss(), lipstick.supportsTexture()));
        }
        if (selectIndex == -1) {
            // The fallback entry is appended last and selected, so the picker always has a valid
            // selection.
            selectIndex = patterns.size();
            patterns.add(new ColorPickerAdjuster.Pattern2("undefined","undefined",
                    false, false, false));
        }
        colorPickerUnit.setPatterns(patterns, selectIndex);
    }

    private void updatePickerData(final String pattern, final String styleName) {
        // Reads the cached lipstick data from the database on the calling thread.
        final CachedLipstickData data = queryLipstickData(pattern, styleName);
        colorPickerUnit.setLipstickData(data);
    }

    /**
     * Links picker events to this panel: edits are saved through PanelDataCenter and then
     * reapplied to the camera or the palette list.
     */
    class ColorPickerCallbackImpl implements ColorPickerCallbacks.ColorPickerCallback<YMKPrimitiveData.ColorInfo> {
        /**
         * Holds the live lipstick captured when a preview starts; getAndSet(null) in onPreviewEnd
         * means it is restored at most once per start.
         */
        private AtomicReference<DataEditCenter.LipstickItem> pendingItem = new AtomicReference<>();

        @Override
        public void onColorsChanged(final List<YMKPrimitiveData.ColorInfo> colors) {
            // The new colors are not read here; the panel reapplies its current effect.
            CameraLipstickPanel.this.onPickerColorsChanged();
        }

        @Override
        public Completable onConfirm() {
            final SkuController.ColorSku colorSku =
                    getPaletteAdapter().getSelectedItem().getSku();
            // The session is committed for the selected sku before the colors are saved.
            ColorPickerSession.getInstance().commit(colorSku.getSkuGuid(), colorSku.getId());
            return createColorSaveTask();
        }

        @Override
        public Completable onPatternSelected(final ColorPickerAdjuster.Pattern2 pattern2) {
            // Only the pattern's name is passed on; the palette comes from the live lipstick data.
            return applyEffectByName(pattern2.name);
        }

        private Completable applyEffectByName(final String patternName) {
            final DataEditCenter.LipstickItem item = LiveMakeupData.getLipstick();
            // Without both a pattern and a palette guid there is nothing to save, so this
            // completes at once.
            if (!TextUtils.isEmpty(item.getPatternGuid()) && !TextUtils.isEmpty(item.getPaletteGuid())) {
                // Order: save the new pattern name, rebuild the pattern rows, load them into the
                // adapter, then on the main thread select the matching pattern.
                return PanelDataCenter.saveLipstickPattern(item.getPatternGuid(), item.getPaletteGuid(), patternName)
                        .andThen(Single.fromCallable(this::loadPalettes).flatMap(this::applyColorsAsync))
                        .observeOn(AndroidSchedulers.mainThread())
                        .flatMapCompletable(palettes -> applyPaletteAsync(patternName, palettes));
            } else {
                return Completable.complete();
            }
        }

        private SingleSource<List> applyColorsAsync(final List items) throws Exception {
            return patternAdapter.setItemsAsync(items);
        }

        private List loadPalettes() throws Exception {
           return buildPatternItems();
        }

        private CompletableSource applyPaletteAsync(final String pattern, final List colorPatterns) throws Exception {
           // A pattern name missing from the adapter leaves the sku's pattern unchanged.
           final int position = patternAdapter.indexOf(pattern);
            if (patternAdapter.isValidPosition(position)) {
                final SkuController.PatternData patternData =
                        patternAdapter.getItem(position).getPattern();
                skuUnit.setPattern(patternData);
            }
            return Completable.complete();
        }

        @Override
        public Completable onColorAdjusted(final int pattern, final int red, final int green, final int blue,
                                     final int brightness, final int highlight, final int shadow) {
            // Takes its guids from the live lipstick data, the same source applyEffectByName uses.
            final DataEditCenter.LipstickItem item = LiveMakeupData.getLipstick();
            if (!TextUtils.isEmpty(item.getPatternGuid()) && !TextUtils.isEmpty(item.getPaletteGuid())) {
                // The adjusted texture and color values are saved first; the holographic preview
                // is refreshed on the main thread only after the save completes.
                return PanelDataCenter.saveLipstickData(item.getPatternGuid(), item.getPaletteGuid(),
                        createLipstickData(pattern, red, green, blue, brightness, highlight, shadow))
                        .observeOn(AndroidSchedulers.mainThread())
                        .andThen(Completable.fromRunnable(() -> applyHolographicPreview(item)));
            } else {
                return Completable.complete();
            }
        }

        private void applyHolographicPreview(final DataEditCenter.LipstickItem item) {
            // Only holographic lipstick has a palette preview cache that needs refreshing after an
            // adjustment.
            if (YMKPrimitiveData.LipstickType.fromName(item.getPatternGuid()) == YMKPrimitiveData.LipstickType.HOLOGRAPHIC) {
                paletteAdapter.refreshCache(item.getPaletteGuid());
            }
        }

        @Override
        public void onOpen() {
            // Stores an initial picker state for the live lipstick if none is stored yet.
            applySessionConfig();
        }

        @Override
        public void onRefresh() {
            paletteAdapter.refresh();
        }

        @Override
        public void onReset() {
            // The selected sku and pattern are read before any async work, so the saves below use
            // the selection at the moment of reset.
            final SkuController.ColorSku colorSku =
                    getPaletteAdapter().getSelectedItem().getSku();
            final SkuController.PatternData pattern =
                    getPatternAdapter().getSelectedItem().getPattern();
            final DataEditCenter.LipstickItem reset = buildEditItem().getLipstick();
            // With no lipstick to reset to, nothing changes.
            if (reset == null) {
                return;
            }
            final List<YMKPrimitiveData.ColorInfo> colorInfo = reset.getColors();
            // With no colors in the reset data, neither the picker nor the stored data is touched.
            if (!CollectionUtils.isEmpty((Collection<?>) colorInfo)) {
                final CachedLipstickData initLipstick = reset.getLipstickData();
                applyColorsToPicker(colorInfo, colorInfo.get(0).getIntensity());
                final Session session = getSession();
                ColorPickerSession.getInstance().reset(colorSku.getSkuGuid(), colorSku.getId());
                // Order: save the palette colors, save the initial lipstick data under the pattern
                // and sku ids, reapply the reset pattern, then refresh the picker colors on the
                // main thread. The session closes in doFinally after success or failure, and the
                // subscription is tracked by the panel.
                CameraLipstickPanel.this.addDisposable(createColorSaveTask()
                    .andThen(PanelDataCenter.saveLipstickData(pattern.getId(), colorSku.getId(), initLipstick))
                    .andThen(applyEffectByName(reset.getPatternGuid()))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(session::close)
                    .subscribe(() -> refreshPickerColors(colorInfo), e -> Log.e(TAG, "[onReset] failed.", e)));
            }
        }

        private void refreshPickerColors(final List<YMKPrimitiveData.ColorInfo> colors)
                throws Exception {
            onColorsChanged(colors);
        }

        @Override
        public void onPreviewStart() {
            // The edit item is built from the picker state for the selected palette.
            final DataEditCenter.LipstickItem item = buildEditItem().getLipstick();
            if (item != null) {
                // The live lipstick is saved before the picker's version is applied, so
                // onPreviewEnd can put it back.
                pendingItem.set(LiveMakeupData.getLipstick());
                applyEffectAsync(createApplyFuture(item));
            }
        }

        @Override
        public void onPreviewEnd() {
            // Restores the lipstick captured by onPreviewStart; with no preview pending nothing is
            // applied.
            final DataEditCenter.LipstickItem item = pendingItem.getAndSet(null);
            if (item != null) {
                applyEffectAsync(createApplyFuture(item));
            }
        }

        @Override
        public void onClose() {
            CameraLipstickPanel.this.onColorPickerClosed();
        }

        private ListenableFuture<ApplyEffectCtrl.EffectRequest> createApplyFuture(final DataEditCenter.DataEditItem item) {
            // Unlike createApplyTask, only a null color list is turned into a failed future here.
            final List<YMKPrimitiveData.ColorInfo> makeupColors = item.getColors();
            if (makeupColors == null) {
                clearEffect();
                return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
            }
            // The picker is updated from the item before the effect request is built, using the
            // first color's intensity for all colors.
            applyLipstick(item.getPatternGuid(), item.getPaletteGuid(), makeupColors, makeupColors.get(0).getIntensity());
            // The effect setting is looked up by mode, palette and pattern, and the status is
            // saved before applying, as in createApplyTask.
            final ApplyEffectCtrl.EffectParams key = new ApplyEffectCtrl.EffectParams.Builder()
                    .setBeautyMode(getBeautyMode()).setPaletteGuid(item.getPaletteGuid()).setPatternGuid(item.getPatternGuid()).build();
            final ApplyEffectCtrl.EffectRequestBuilder makeupColorsBuilder = applyEffectCtrl.newRequestBuilder()
                    .setBeautyMode(getBeautyMode()).setPatternGuid(item.getPatternGuid()).setPaletteGuid(item.getPaletteGuid())
                    .setColors(makeupColors)
                    .setSession(sessionHolder.getSession()).setEffectSetting(PanelDataCenter.getEffectSetting(key));
            PanelDataCenter.saveSetting(getBeautyMode(), makeupColorsBuilder.createSkuStatus(0));
            final ApplyEffectCtrl.EffectRequest request = makeupColorsBuilder.build();

            return applyEffectCtrl.apply(request);
        }

        private CachedLipstickData createLipstickData(int pattern, int red, int green, int blue, int brightness, int highlight, int shadow) {
            return DataEditCenter.LipstickItem.createLipstickData(pattern, red, green, blue,  brightness, highlight, shadow);
        }

        Completable createColorSaveTask() {
            // For a custom palette the picker's colors are copied into the selected palette item
            // and its preview cache refreshed before the color pattern is saved.
            if (paletteAdapter.isCustomSelected()) {
                paletteAdapter.getSelectedItem().setColors(colorPickerUnit.getColors());
                paletteAdapter.refreshCache(paletteAdapter.getSelectedGuid());
            }

            // Saves the selected palette's color pattern together with the selected pattern for
            // the current look and this beauty mode.
            return PanelDataCenter.saveColorPattern(
                    (YMKPrimitiveData.ColorPattern) getPaletteAdapter().getSelectedItem()
                            .getSku().getData(),
                    (YMKPrimitiveData.PatternItem) getPatternAdapter().getSelectedItem()
                            .getPattern().getData(),
                    MakeupCameraManager.getInstance().getCurrentLook(), getBeautyMode());
        }

        /**
         * build current state into LipstickEditItem.
         */
        DataEditCenter buildEditItem() {
            // Picker state is kept per palette guid; without it an empty edit center is returned.
            final YMKPrimitiveData.ColorPattern c = (YMKPrimitiveData.ColorPattern)
                    getPaletteAdapter().getSelectedItem().getSku().getData();
            final ColorPickerManager.ColorPickerState ps = ColorPickerManager.getInstance().getState(c.getGuid());
            if (ps == null) {
                return new DataEditCenter();
            }
            final DataEditCenter ed = LiveMakeupData.buildMakeupData();
            // Falls back to the live lipstick when the built makeup data has none.
            ed.setLipstick(ed.getLipstick() != null ? ed.getLipstick() : LiveMakeupData.getLipstick());
            final List<YMKPrimitiveData.ColorInfo> color = ps.getColors();
            // Picker colors, when present, replace the item's colors, the intensity is taken from
            // the first color, and texture and color range come from the cached lipstick data.
            if (!CollectionUtils.isEmpty((Collection<?>) color)) {
                final CachedLipstickData cachedData = ps.getLipstickData();
                final DataEditCenter.LipstickItem item = ed.getLipstick();
                item.setColors(color);
                item.setIntensity(color.get(0).getIntensity());
                item.setTexture(cachedData.getTexture());
                item.setRange(new DataEditCenter.EditRange(cachedData.getRed(), cachedData.getGreen(),
                        cachedData.getBlue(), cachedData.getBrightness()));
                ed.setLipstick(item);
            }

            return ed;
        }

        /**
         * Stores the current lipstick state in ColorPickerManager if none is stored yet.
         */
        void applySessionConfig() {
            final DataEditCenter.LipstickItem item = LiveMakeupData.getLipstick();
            // Only a palette and pattern pair without a stored state gets one, so an existing
            // picker session is kept.
            if (!ColorPickerManager.getInstance().hasState(item.getPaletteGuid(), item.getPatternGuid())) {
                final List<YMKPrimitiveData.ColorInfo> colors = item.getColors();
                // Copies the item's intensity into each of its color entries before they are
                // stored.
                for (YMKPrimitiveData.ColorInfo colorInfo : colors) {
                        colorInfo.setIntensity(item.getIntensity());
                }
                final ColorPickerManager.ColorPickerState ps1 = new ColorPickerManager.ColorPickerState.Builder()
                        .setBeautyMode(getBeautyMode())
                        .setPaletteGuid(item.getPaletteGuid()).setPatternGuid(item.getPatternGuid()).setColors(colors)
                        .setLipstickData(currentLipstickData())
                        .build();
                // The state is keyed by the palette guid and the default pattern id.
                ColorPickerManager.getInstance().putState(item.getPaletteGuid(), SkuController.PatternData.DEFAULT.getId(), ps1);
            }
        }
    }


    /** The colors in the picker changed: the camera shows them. */
    void onPickerColorsChanged() {
        applyCurrentEffect();
    }

    /** The pattern rows of the picked palette, built as on entering the panel. */
    List<SkuController.PatternData> buildPatternItems() {
        // Builds the pattern rows synchronously on the calling thread; applyEffectByName runs it
        // in a callable.
        return createLocalSkuCompletable();
    }

   private CachedLipstickData currentLipstickData() {
      // Looks up cached data for the current pattern guid and the selected sku guid.
      return queryLipstickData(skuUnit.getPattern().getGuid(), skuUnit.getColorSku().getGuid());
   }

   private static CachedLipstickData queryLipstickData(final String pattern, final String styleName) {
        // Queries the readable database on the calling thread.
        return ColorPatternRepository.ColorPatternQuery.getLipstickData(AppContextHolder.getReadableDatabase(), pattern, styleName);
   }

    @Override
    public void resetEffect() {
        // After the base reset the lipstick type goes back to GLOSS and the preview follows.
        super.resetEffect();
        lipstickType = defaultLipstickType;
        refreshPaletteState();
    }

    private void initColorPickerUnit() {
        // The callback is an inner class, so it reads this panel's adapters and sku unit directly.
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerCallbackImpl());
        colorPickerUnit.initialize();
    }

    private void bindCategoryClick() {
        // The click goes through a permission check and a click guard before the handler runs.
        findView(R.id.makeupCamLipstickCategory).setOnClickListener(PermissionChecker.wrap(PermissionChecker.forActivity(getActivity()), ClickGuard.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marking the click stops the hint animation from ever playing again.
                PreferenceHelper.setLipstickCategoryClicked(true);
                // Advances the endless cycle and reloads the palettes for the new category through
                // doEnter.
                setCategory(categoryIterator.next());
                setCategoryText(category.stringId);
                doEnter();
            }
        })));
    }

    @Override
    protected void onPreUiInit() {
        // The picker stays disabled until onPostUiInit knows whether there are colors.
        colorPickerUnit.setEnabled(false);
    }

    @Override
    protected void onPostUiInit() {
        // The picker's colors are used when its downloader is active; otherwise the sku's colors.
        final List<YMKPrimitiveData.ColorInfo> als = SkuDownloader.ColorPickerSkuDownloader.isActive() ?
                getPickerColors(skuUnit, getBeautyMode(), paletteAdapter) : getSkuColors(skuUnit, getBeautyMode(), paletteAdapter);
        // An empty list passes a placeholder intensity; applyColorsToPicker then disables the picker.
        applyColorsToPicker(als, CollectionUtils.isEmpty((Collection<?>) als) ? 0 : als.get(0).getIntensity());
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener() {
        // The same listener instance is returned on every call.
        return skuPanelListener;
    }

    SkuPanel.SkuPanelChangeListener skuPanelListener = new SkuPanelListener() {
        @Override
        public void logFeatureView() {
            // Sends a lip color page-view event each time the feature view is logged.
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.LipColor).send();
        }
    };
}
