/*
 * Drives the wig editing panel: it builds a style grid and a colour grid from the SkuController,
 * keeps the chosen style and colour ids, copies them into the Stylist singleton, StatusManager and
 * the DataEditCenter, and renders through stylist tasks. Setup runs prepareTemplate, then
 * onInitRequested, then loadPatterns(INIT), then onPatternsLoaded, startInitialLoad,
 * refreshSelection, initColorPalette and finally loadColors. User taps and seek-bar drags go
 * through refreshSelection or applySelectedColor, then saveSelection, then updatePreview or
 * updateWarp. loadTaskInfo and loadCustom commit the wig. Intensity and seek-bar progress are kept
 * inverse (intensity = 100 - progress), and the applyingStyle flag decides whether a commit
 * renders again or only finishes.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.wig;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cyberlink.youcammakeup.jniproxy.NativeMakeupParams;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.CallbackAdapter;
import com.pf.common.concurrent.CallbackBinder;
import com.pf.common.debug.NotAnError;
import com.pf.common.lang.StringNormalizer;
import com.pf.common.rx.RxObservers;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKApplyBaseEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKHairStoreEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.facade.KernelFacade;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types.CategoryType;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ImageLoader2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.VenusHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.panzoomviewer.ImageLoader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.panzoomviewer.ImageViewer;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateChangedEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.FeatureTabUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.MoreMakeupButton;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SkuCatalog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.FragmentColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.SkuPanelHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.wigpreviewview.WigPreviewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.wigpreviewview.WigView;

import ui.BarrierView;
import ui.dialogs.BusyIndicatorDialog;

/**
 * Registers as a wig-warp observer so each finished warp gets a step number, and acts as the
 * SkuPanelHost whose panel mode is the WigSkuListener built in the constructor.
 */
public class WigPanel extends EditingSessionPanel implements StatusManager.WigWarpObserver, PaletteAdapterHost.Listener, SkuPanelHost {
	/**
	 * Created once in the constructor and returned by getSkuPanelMode; canStartEdit refuses while
	 * this listener reports the SKU panel as active.
	 */
	private final SkuPanel.SkuPanelChangeListener skuListener;
	private ViewFlipper categoryFlipper;
	private FeatureTabUnit featureTabUnit;
	/**
	 * Left package-private so WigSkuListener can hand it out as the primary SKU panel; it stays
	 * null until initSkuController runs.
	 */
	SkuController skuController;
	private RecyclerView patternGridView;
	/**
	 * Replaced by a new adapter on every loadPatterns call except APPLY_INPLACE_DOWNLOAD, so a
	 * stored reference to an older adapter goes stale.
	 */
	private WigPatternAdapter patternAdapter;
	private RecyclerView colorGridView;
	/**
	 * Rebuilt by every initColorPalette call, which runs at the end of each refreshSelection.
	 */
	private WigPaletteAdapter paletteAdapter;
	private FeatureTabUnit.PatternTab styleTab;
	private FeatureTabUnit.ColorTab colorTab;
	/**
	 * Read once when the panel is constructed; resetWig and a session restore with no wig fall
	 * back to this value.
	 */
	private final int defaultIntensity = Stylist.getInstance().getDefaultIntensity();
	/**
	 * Holds the result of initSku from onInitRequested; startInitialLoad restores the saved wig
	 * only when this is false.
	 */
	private boolean initialLoad;
	/**
	 * Both ids use the empty string for "nothing chosen"; isLoadable and canDelete treat an empty
	 * id as no wig.
	 */
	private String currentStyleId;
	private String currentColorId;
	private MoreMakeupButton beautyToolbarUnit;
	private SkuUnit skuAdapterHelper;
	/**
	 * Set when the store is opened from the more button; onResume then reloads the patterns once
	 * and clears it.
	 */
	private boolean returnedFromStore;
	private ToolButtonHolder templateButtonHolder;

	public WigPanel() {
		currentStyleId = "";
		currentColorId = "";
		// Only the panel reference is stored here; WigSkuListener reads skuController later, when
		// it is no longer null.
		skuListener = new WigSkuListener(this);
	}

	@Override
	public BeautyMode getBeautyMode() {
		return BeautyMode.WIG;
	}

	@Override
	public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
		return layoutinflater.inflate(R.layout.panel_wig, viewgroup, false);
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		// Stylist state is cleared and reloaded and the warp observer registered before any view
		// or controller is built, because the later loads read the Stylist.
		initStylist();
		initPanel();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with addWigWarpObserver in initStylist, so a destroyed view no longer gets warp
		// callbacks.
		StatusManager.getCurrent().removeWigWarpObserver(this);
	}

	private void initPanel() {
		// Order matters: initSeekBar must run before initSkuController, since the builder takes
		// seekBarUnit and would otherwise get null, and the SkuUnit below needs skuController's
		// SKU panel.
		initViews();
		initSeekBar();
		initSkuController();
		initTabs();
		skuAdapterHelper = new SkuUnit(skuController.getSkuPanel()) {
			@Override
			protected void onItemDeleted(boolean success, String skuGuid) {
				// A failed delete leaves the selection alone; a successful one re-resolves the
				// style from the adapter's current selection, as after a SKU change.
				if (success) {
					setApplyingStyle(false);
					refreshSelection(PatternMenuInitType.CHANGE_SKU, false)
							.subscribe(RxObservers.defaultObserver());
				}
			}
		};
	}

	private void initViews() {
		View topView = StringNormalizer.rootViewOf(getActivity()).findViewById(R.id.topToolBar);
		final ImageViewer mainImageViewer = getActivity().findViewById(R.id.panZoomViewer);
		// The preview overlay sits between the top toolbar and the bottom bar plus the panel; the
		// toolbar height is read at this moment, and an unlaid-out toolbar gives 0.
		findViewOf(R.id.wigPreviewView).setPadding(0, topView.getHeight(), 0, (int) ResourceUtils.getDimensionSum(new int[] {R.dimen.edit_bottom_bar_height, R.dimen.edit_panel_min_height}));
		final WigView wigView = findViewOf(R.id.wigView);

		wigView.setOnDeleteClickListener(new WigView.OnDeleteClickListener() {
			@Override
			public boolean canDelete() {
				return getStatusHelper().canDelete();
			}

			@Override
			public void onDeleteClick() {
				// StatusHelper.onDelete clears currentStyleId before resetWig, so the reset
				// selects the empty pattern and no stale style id is saved.
				resetApplyEvent();
				WigPanel.this.getStatusHelper().onDelete();
				WigPanel.this.resetWig().subscribe(RxObservers.defaultObserver());
			}
		});
		wigView.setImageViewer(mainImageViewer);
		// The shared WigPreviewHelper drives this view from now on; onPanelReset sets it back to
		// null.
		WigPreviewHelper.getInstance().setWigView(wigView);
		wigView.setOnTouchListener(this::onPreviewTouch);
	}

	private boolean onPreviewTouch(View view, MotionEvent motionevent) {
		// The preview only re-renders once the finger is lifted, not
		// on every move.
		if (motionevent.getActionMasked() == MotionEvent.ACTION_UP) {
			// Clearing the flag makes the next loadTaskInfo take the full commit path instead of
			// only finishing the apply.
			setApplyingStyle(false);
			finishPreviewTouch();
		}
		// Every event is consumed, so the wig view receives the whole gesture, including the final
		// ACTION_UP.
		return true;
	}

	private void finishPreviewTouch() {
		// A render needs permissions and both ids known to PanelDataCenter; otherwise lifting the
		// finger only clears the applying flag.
		if (checkPermissions() && isLoadable()) {
			refreshPreview();
		}
	}

	/**
	 * Passes only when both the activity and the fragment checks pass; saveSelection,
	 * initColorPalette, canStartEdit and the apply callbacks all use it as a gate.
	 */
	private boolean checkPermissions() {
		return PermissionChecker.combine(
				PermissionChecker.forActivity(getActivity()),
				PermissionChecker.forFragment(this))
				.pass();
	}

	/**
	 * The boolean goes to applyInitialStyle as loadSession, which adds refresh and a busy
	 * indicator to the second render.
	 */
	private void applyStyle(boolean saveSession) {
		applyInitialStyle(saveSession);
	}

	private void initStylist() {
		Stylist stylist = Stylist.getInstance();
		stylist.clearPatternState();
		stylist.clearColorState();
		// Pattern and colour are cleared before the load; whatever the load leaves in warp,
		// intensity or render cache is cleared again by the calls after it.
		stylist.loadFromEditCenter(getDataEditCenter(), getFaceIndex());
		stylist.clearWarpState();
		stylist.clearIntensity();
		stylist.clearRenderCache();
		WigPreviewHelper.getInstance().hideWig();
		WigPreviewHelper.getInstance().setWigVisible(false);
		VenusHelper.getInstance().clearWigCache();
		stylist.setPatternChanged(true);
		stylist.setCommitted(false);
		StatusManager.getCurrent().addWigWarpObserver(this);
		// Enables the wig view so it takes touches while the panel edits.
		getPreviewState().setWigEditing(true);
	}

	private Completable startInitialLoad() {

		final DataEditCenter dataeditcenter = getDataEditCenter();

		// True only on a non-first entry whose saved wig has a pattern and a non-empty palette
		// guid, and whose SKU pattern is in the grid. isSkuPatternListed comes last, so its side
		// effect of moving the holder to the first item happens only when the other checks pass.
		final boolean flag = !initialLoad &&
				dataeditcenter != null &&
				dataeditcenter.getWig() != null &&
				dataeditcenter.getWig().getPatternGuid() != null &&
				!dataeditcenter.getWig().getPaletteGuid().isEmpty() &&
				isSkuPatternListed();

		// Read after isSkuPatternListed, so it may already be the grid's first pattern instead of
		// the saved one.
		SkuController.PatternData patternData = skuController.getPattern();
		currentStyleId = patternData.getId();
		selectPattern(currentStyleId);
		Stylist.getInstance().setPattern(patternData);

		// INIT_AND_USE_MAKEUP_SETTING makes the colour load keep the controller's colour; plain
		// INIT leaves the colour step to the doOnComplete below.
		return refreshSelection(
				flag ? PatternMenuInitType.INIT_AND_USE_MAKEUP_SETTING : PatternMenuInitType.INIT,
				false
		)
				.doOnComplete(() -> {
					// Runs after the palette adapter has been rebuilt and filled, so its selected
					// position refers to the new list.
					int colorIndex = paletteAdapter.getSelectedPosition();
					// With a restored wig and, say, palette row 3 selected, row 3's colour is
					// used; without a restore, or with no selection (-1), the controller resolves
					// one.
					SkuController.ColorSku colorSku = flag && colorIndex != -1 ?
							paletteAdapter.getItem(colorIndex).getColor() : skuController.resolveColor(true);
					currentColorId = colorSku.getId();
					selectColor(currentColorId);
					StatusManager.getCurrent().setColorId(currentColorId);
					Stylist.getInstance().setPalette(colorSku);
					int intensity;
					if (flag) {
						// Restore case: intensity, manual flag and custom warp come from the saved
						// wig. Fresh case: the inverse of the seek bar, so progress 30 gives
						// intensity 70.
						intensity = dataeditcenter.getWig().getIntensity();
						boolean getManual = dataeditcenter.getWig().isManual();
						Stylist.getInstance().setPatternColor(currentStyleId, currentColorId);
						Stylist.getInstance().setPatternManual(currentStyleId, getManual);
						Stylist.getInstance().setCustomWarp(dataeditcenter.getWig().isCustomWarp());
					} else {
						Stylist.getInstance().setCustomWarp(false);
						intensity = 100 - seekBarUnit.getProgress();
					}
					List<YMKPrimitiveData.ColorData> list = PanelDataCenter.getColorList(colorSku.getData());
					Stylist.getInstance().setColorData(list);
					setIntensity(intensity);
					// Writes the final ids and the Stylist's wig params into the edit center.
					saveSelection();
				});
	}

	private SeekBarUnit seekBarUnit;
	private void initSeekBar() {
		// The bar shows the inverse of intensity: setIntensity(p) sets progress 100 - p, and a
		// user move to progress q sets intensity 100 - q, so the two stay in step.
		seekBarUnit = new SeekBarUnit.FirstSeekBarUnit(getView()) {
			@Override
			protected void onProgressChanged(int proc, boolean fromUser, boolean touchFinished) {
				super.onProgressChanged(proc, fromUser, touchFinished);
				if (fromUser) {
					setApplyingStyle(false);
					resetApplyEvent();
					// Dragging to progress 25 stores intensity 75.
					setIntensity(100 - proc);
					// While the finger is down updateWarp gets true and may re-render; on release
					// it gets false, so Stylist.updateWarp is still called but no render is
					// started.
					if (saveSelection())
						updateWarp(!touchFinished);

				}
			}

			@Override
			protected boolean isSeekBlocked() {
				// Drags are ignored while VenusHelper is still processing a render.
				return VenusHelper.getInstance().isProcessing();
			}
		};
		// Sets the Stylist intensity and moves the bar to 100 - default before any wig is loaded.
		setIntensity(defaultIntensity);
	}

	private void initTabs() {
		categoryFlipper = findViewOf(R.id.categoryFlipper);
		templateButtonHolder = new ToolButtonHolder();
		colorTab = new FeatureTabUnit.ColorTab() {

			@Override
			public void onTabSelected(View view, int i, boolean fromUser) {
				// The tab index i doubles as the flipper child, so the order in getTabs must match
				// the layout's child order.
				categoryFlipper.setDisplayedChild(i);
				if (colorGridView != null) {
					// Brings the colour grid's selected row into view each time the tab is shown.
					RecyclerViewHelper.scrollToPosition(colorGridView, ((BaseRecyclerAdapter) colorGridView.getAdapter()).getSelectedPosition());
				}
				skuController.onColorTabShown();
				// Refreshes the template button's thumbnail and name for the current pattern.
				templateButtonHolder.refresh();
			}

		};
		styleTab = new FeatureTabUnit.PatternTab() {
			@Override
			public void onTabSelected(View view, int i, boolean fromUser) {
				categoryFlipper.setDisplayedChild(i);
				if (patternGridView != null)
					RecyclerViewHelper.scrollToPosition(patternGridView, ((BaseRecyclerAdapter) patternGridView.getAdapter()).getSelectedPosition());
				skuController.onStyleTabShown();
			}

			@Override
			protected String getFeatureName() {
				return FeatureTabUnit.FeatureTab.STYLE.getName();
			}
		};

		findViewOf(R.id.tabContainerView).setVisibility(View.VISIBLE);

		featureTabUnit = new FeatureTabUnit(getView()) {

			@Override
			protected List<FeatureTabUnit.Tab> getTabs() {
				// Style tab first (index 0) and colour tab second (index 1); both onTabSelected
				// handlers rely on this order.
				return Arrays.asList(styleTab, colorTab);
			}

		};

		featureTabUnit.init();
	}

	private void initSkuController() {
		skuController = new SkuController.SkuBuilder(this)
				.setOnSkuChangedListener(((skuController1, metadata, btnClicked) -> {
					// After refreshSku, isSameSku compares the stored style id with the new SKU
					// pattern: a match only refreshes the UI (UPDATE_UI), a mismatch reloads as
					// CHANGE_SKU. The second argument affects only INIT types in onPatternsLoaded.
					refreshSku(skuController1);
					featureTabUnit.selectTab(styleTab);
					updateTabVisibility();
					loadPatterns(
							isSameSku(skuController1) ? PatternMenuInitType.UPDATE_UI : PatternMenuInitType.CHANGE_SKU,
							!isSameSku(skuController1))
							.subscribe(RxObservers.defaultObserver());
				}
				))
				.addSeekBar(0, seekBarUnit)
				.withColors()
				.build();
	}

	private void updateTabVisibility() {
		final YMKPrimitiveData.WigModelMode mode = skuController.getPattern().getData().getWigModelMode();

		// A COLORED model hides both tabs (INVISIBLE keeps their space) and forces the style tab,
		// so the colour grid can't be reached for it.
		boolean coloredModel = (mode == YMKPrimitiveData.WigModelMode.COLORED);
		featureTabUnit.getTabView(colorTab).setVisibility(coloredModel ? View.INVISIBLE : View.VISIBLE);
		featureTabUnit.getTabView(styleTab).setVisibility(coloredModel ? View.INVISIBLE : View.VISIBLE);

		if (coloredModel) {
			featureTabUnit.selectTab(styleTab);
		}
	}

	private boolean isSameSku(SkuController skuController1) {
		// Compares normalized forms, so ids that differ only in ways StringNormalizer removes
		// count as the same SKU.
		return StringNormalizer.equalsNormalized(currentStyleId, skuController1.getPattern().getGuid());
	}
	private static void resetApplyEvent() {
		YMKApplyBaseEvent.reset();
	}

	private void bindPatternClicks() {
		// Rows are routed by view type: the NONE row removes the wig, and PATTERN rows select a
		// style.
		patternAdapter.setOnItemClickListener(WigPatternAdapter.ViewType.NONE.ordinal(), this::onPatternItemDeleted);
		patternAdapter.setOnItemClickListener(WigPatternAdapter.ViewType.PATTERN.ordinal(), this::onPatternItemSelected);
	}

	private boolean onPatternItemDeleted(BaseRecyclerAdapter.BaseViewHolder vh) {
		// vh.getAdapterPosition() is taken to be the holder's adapter position, used as the new selection.
		patternAdapter.setSelectedPosition(vh.getAdapterPosition());
		resetApplyEvent();
		// Resets with resetall, so the empty pattern is selected and the colour palette is
		// reloaded for it.
		resetWig().subscribe(RxObservers.defaultObserver());
		return true;
	}

	private boolean onPatternItemSelected(BaseRecyclerAdapter.BaseViewHolder vh) {
		// The tapped row becomes the selection before refreshSelection, which takes its pattern
		// from getSelectedItem.
		patternAdapter.setSelectedPosition(vh.getAdapterPosition());
		setApplyingStyle(false);
		resetApplyEvent();
		refreshSelection(PatternMenuInitType.CHANGE_SKU, false)
				.subscribe(RxObservers.defaultObserver());
		return true;
	}

	private void initMoreButton() {
		// Called on every non-in-place pattern load, so a new button and click listener are
		// created each time.
		beautyToolbarUnit = new MoreMakeupButton(StringNormalizer.rootViewOf(getView()), BeautyMode.WIG);
		beautyToolbarUnit.setOnClickListener(this::onMoreClick);
	}

	private void onMoreClick(View view) {
		patternAdapter.clearHighlight();
		hideOverlay();
		// Causes onResume to reload the pattern grid, which may then contain newly obtained items.
		returnedFromStore = true;

		YMKHairStoreEvent.send(YMKHairStoreEvent.Source.FEATURE_ROOM);

		skuAdapterHelper.openStore(CategoryType.WIGS, getString(R.string.makeup_mode_hair));
	}

	private Completable loadPatterns(PatternMenuInitType menuInitType, boolean useMakeupSettings) {
		featureTabUnit.selectTab(styleTab);
		// In-place loads keep the grid and adapter so that the position set by applyPatternAt
		// survives; every other type starts with a new adapter.
		if (menuInitType != PatternMenuInitType.APPLY_INPLACE_DOWNLOAD) {
			patternGridView = findViewOf(R.id.patternGridView);
			patternAdapter = new WigPatternAdapter(this, patternGridView);
		}
		// Items are built on the io scheduler and handed to the adapter on the main thread;
		// nothing runs until the Completable is subscribed.
		return Single.fromCallable(this::fetchPatternItems)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.flatMapCompletable(list ->  onPatternsLoaded(menuInitType, useMakeupSettings, list));
	}

	private List fetchPatternItems() throws Exception {
		List<SkuController.PatternData> list = skuController.getPatterns();
		List<SkuController.PatternData> results;
		// When the selected SKU's guid is the literal checked below, the controller's patterns are
		// merged with the catalog; otherwise they are copied into a new list.
		String brand = skuController.getSelectedSku().getGuid();

		if ("Perfect".equals(brand))
			results = SkuCatalog.mergeCatalog(getBeautyMode(), list);
		else
			results = new ArrayList<>(list);
		// Called on the io thread; buildItems turns the pattern list into adapter rows.
		return patternAdapter.buildItems(results);
	}

	private CompletableSource onPatternsLoaded(PatternMenuInitType menuInitType, boolean useMakeupSettings, List list)
			throws Exception {
		patternAdapter.setItems(list);
		if (menuInitType != PatternMenuInitType.APPLY_INPLACE_DOWNLOAD) {

			// Deletes in the grid proceed only while the editor accepts edits, cover the editor
			// with a barrier focused on the grid while running, and hide it when done.
			SkuUnit.DeleteCallback callback = new SkuUnit.DeleteCallback() {

				@Override
				public boolean canProceed() {
					return canInteract();
				}

				@Override
				public void onFocusChanged(BarrierView.OnBarrierTouchListener focus) {
					setBarrierFocus(WigPanel.this.patternGridView, focus);
				}

				@Override
				public void onFinish() {
					hideOverlay();
				}
			};

			// The grid shows the wrapped adapter from skuAdapterHelper, not patternAdapter itself.
			patternGridView.setAdapter(skuAdapterHelper.wrapAdapter(patternAdapter, callback));

			initMoreButton();
			// Shown only when the controller has a store.
			beautyToolbarUnit.setVisibility(skuController.hasStore() ? View.VISIBLE : View.GONE);

			bindPatternClicks();
			skuAdapterHelper.bindAdapter(patternAdapter);
		}

		// With no rows nothing is selected and no colours are loaded; the returned Completable
		// simply completes.
		if (patternAdapter.getDataCount() == 0)
			return Completable.complete();
		// INIT types run startInitialLoad and then the first render; CHANGE_SKU and in-place loads
		// clear the applying flag before re-resolving; UPDATE_UI re-resolves without clearing it.
		switch (menuInitType) {
			case INIT:
			case INIT_AND_USE_MAKEUP_SETTING:
				return startInitialLoad()
						.doOnComplete(() -> {
							applyOnLoad(useMakeupSettings);
						});
			case CHANGE_SKU:
			case APPLY_INPLACE_DOWNLOAD:
				setApplyingStyle(false);
				return refreshSelection(menuInitType, false);
			default:
				return refreshSelection(menuInitType, false);
		}
	}

	private void applyOnLoad(boolean useMakeupSettings) throws Exception {
		applyStyle(useMakeupSettings);
	}

	/**
	 * The pattern is chosen in this order: the empty pattern when resetall is true, else the
	 * adapter's selection, else the controller's pattern. UNDO_REDO and UPDATE_UI keep the current
	 * ids and warp, and every other type resets them through applyTaskState.
	 */
	private Completable refreshSelection(PatternMenuInitType menuInitType, boolean resetall) {
		getPreviewState().setWigEditing(true);
		SkuController.PatternData patternData;
		if (resetall) {
			patternData = SkuController.PatternData.EMPTY;
			// The empty pattern's id normally isn't in the grid, so selectPattern falls back to
			// row 0 and empties the holder.
			selectPattern(patternData.getId());
		} else
		if (patternAdapter.getSelectedPosition() > -1) {
			patternData = patternAdapter.getSelectedItem().getPattern();
		} else
			patternData = skuController.getPattern();

		skuController.setPatternHolder(patternData);
		Stylist.getInstance().setPattern(patternData);

		updateTabVisibility();
		switch (menuInitType) {
			case UNDO_REDO:
			case UPDATE_UI:
				break;
			default:
				applyTaskState(menuInitType, patternData.getId());
				break;
		}
		StatusManager.getCurrent().setPatternId(patternData.getId());


		// The steps above run at call time; the colour list is fetched only when the returned
		// Completable is subscribed.
		return initColorPalette(menuInitType);
	}

	/**
	 * INIT types keep the controller's colour. Every other type marks the pattern as changed,
	 * keeps the current warp, hides the wig, clears the wig cache and asks the controller to
	 * resolve a colour for the new pattern.
	 */
	private void applyTaskState(PatternMenuInitType menuInitType, String patternId) {
		currentStyleId = patternId;
		Stylist stylist = Stylist.getInstance();
		stylist.clearRenderCache();

		SkuController.ColorSku colorData;
		switch (menuInitType) {
			case INIT_AND_USE_MAKEUP_SETTING:
			case INIT:
				colorData = skuController.getColor();
				break;
			default:
				stylist.setPatternChanged(true);
				// Keep the current warp only while an image is loaded
				stylist.setWarpData(VenusHelper.getInstance().getVenus() == null ? null
						: WigPreviewHelper.getInstance().getWarpData());
				WigPreviewHelper.getInstance().hideWig();
				VenusHelper.getInstance().clearWigCache();

				colorData = skuController.resolveColor(true);
				break;
		}
		if (TextUtils.isEmpty(patternId))
			WigPreviewHelper.getInstance().resetPosition();
		currentColorId = colorData.getId();

		List<YMKPrimitiveData.ColorData> intensity = PanelDataCenter.getColorList(colorData.getData());
		Stylist.getInstance().setColorData(intensity);

		// Reapplies the bar's value through the new colour data: progress 40 keeps intensity 60.
		int prog = 100 - seekBarUnit.getProgress();
		setIntensity(prog);
	}

	private boolean saveSelection() {
		// Without permissions nothing is written and false is returned; callers then skip their
		// render.
		if (!checkPermissions())
			return false;
		StatusManager.getCurrent().setPatternId(currentStyleId);
		StatusManager.getCurrent().setColorId(currentColorId);
		// Builds the wig params from the Stylist's current pattern, colour, intensity and warp and
		// stores them in the edit center.
		getDataEditCenter().setWigParams(Stylist.getInstance().buildWigParams());
		return true;
	}

	private void updatePreview() {
		Log.debug("WigPanel", "updatePreview start");
		refreshSku(skuController);
		try {
			// Refresh plus busy indicator; the wig is shown again only when the task succeeds.
			BeautifierTaskInfo taskinfo = createTaskInfoBuilder()
					.withRefresh()
					.withBusyIndicator()
					.build();
			Stylist.getInstance().clearRenderCache();
			Stylist.StylistTask taskParam = new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(getDataEditCenter()), taskinfo)
					.setCallback(Stylist.getInstance().wigTaskHandler)
					.setShowWig(true)
					.setBusyText(BusyIndicatorDialog.Text.ACCESSORY.stringResId)
					.build();
			CallbackBinder.bind(applyStylistTask(taskParam),
					new CallbackAdapter<BeautifierTaskInfo>() {
						@Override
						public void onSuccess(BeautifierTaskInfo val) {
							markPreviewReady();
						}
					});
		} catch (Throwable throwable) {
			// Any exception while building or starting the task is logged and the preview stays as
			// it was.
			Log.warn("WigPanel", "updatePreview", throwable);
		}
	}

	private void updateWarp(boolean flag) {
		// Re-renders only when the Stylist reports a warp change and the caller asked for a live
		// update; the value of updateWarp is computed in every case.
		if (Stylist.getInstance().updateWarp(flag) && flag) {
			refreshPreview();
			return;
		}
	}

	/**
	 * The first render records history and shows the wig. The warp key is cleared on the task's
	 * edit center, and when the render succeeds a second render with the wig callback follows,
	 * unless the colour maps to the NONE palette.
	 */
	private void applyInitialStyle(final boolean loadSession) {
		final Stylist stylist = Stylist.getInstance();
		WigPreviewHelper.getInstance().hideWig();
		stylist.setCommitted(false);
		BeautifierTaskInfo.Builder taskInfoBuilder = createTaskInfoBuilder()
				.withHistory();

		BeautifierTaskInfo beautifiertaskinfo = taskInfoBuilder.build();

		DataEditCenter dataeditcenter = new DataEditCenter(getDataEditCenter());
		if (dataeditcenter.getWig() != null)
			dataeditcenter.getWig().setWarpKey("");
		Stylist.StylistTask.StylistTaskBuilder builder = new Stylist.StylistTask.StylistTaskBuilder(dataeditcenter, beautifiertaskinfo);
		Stylist.StylistTask taskParam = builder.setShowWig(true).build();

		applyAndSaveSession(taskParam, new CallbackAdapter<BeautifierTaskInfo>() {

			@Override
			public void onSuccess(BeautifierTaskInfo val) {
				// The seek bar, tabs and follow-up render are updated only while permissions still
				// pass.
				if (checkPermissions()) {
					onApplySucceeded();
					onApplyFinished();
					lastApplyAndSaveSession(loadSession);
				}
			}

			@Override
			public void onFailure(Throwable throwable) {
				onApplyFinished();
			}

			private void lastApplyAndSaveSession(final boolean isSuddenEntry) {
				// With no palette the follow-up render is skipped, so the wig hidden at the start
				// stays hidden.
				if (PanelDataCenter.getPalette(currentColorId) == YMKPrimitiveData.Palette.NONE)
					return;
				getPreviewState().setWigEditing(true);
				BeautifierTaskInfo.Builder taskInfoBuilder = createTaskInfoBuilder();

				// Only the entry passed in as loadSession gets refresh and the busy indicator on
				// this second render.
				if (isSuddenEntry) {
					taskInfoBuilder.withRefresh().withBusyIndicator();
				}

				BeautifierTaskInfo taskInfo = taskInfoBuilder.build();
				Stylist.StylistTask task = new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(getDataEditCenter()), taskInfo)
						.setCallback(Stylist.getInstance().wigTaskHandler)
						.setShowWig(true)
						.build();
				Log.debug("WigPanel", "initWigButNoDisplay start");

				CallbackBinder.bind(applyStylistTask(task), new CallbackAdapter<BeautifierTaskInfo>() {
					@Override
					public void onSuccess(BeautifierTaskInfo val) {
						markPreviewReady();
					}
				});
			}
		});
	}

	private void markPreviewReady() {
		WigPreviewHelper.getInstance().showWig();
	}

	private Completable initColorPalette(PatternMenuInitType menuInitType) {
		// Without permissions the palette is left untouched and the Completable completes at once.
		if (!checkPermissions())
			return Completable.complete();
		colorGridView = findViewOf(R.id.colorGridView);
		// No item animator, so moving the selected colour doesn't animate row changes.
		colorGridView.setItemAnimator(null);
		paletteAdapter = new WigPaletteAdapter(getActivity());
		paletteAdapter.setOnItemClickListener(WigPaletteAdapter.ViewType.COLOR.ordinal(), this::onColorSelected);
		colorGridView.setAdapter(paletteAdapter);
		return loadColors(menuInitType);
	}

	private boolean onColorSelected(BaseRecyclerAdapter.BaseViewHolder vh) {
		// A colour tap with no style chosen first picks the default pattern; only then is a full
		// preview started. Otherwise applySelectedColor's live warp update renders the change.
		boolean stylechanged = ensurePatternSelected();
		paletteAdapter.setSelectedPosition(vh.getAdapterPosition());
		BaseColorAdapter.ColorItem item = paletteAdapter.getSelectedItem();
		resetApplyEvent();
		applySelectedColor();
		skuController.setColor(item.getColor());
		Stylist.getInstance().setPalette(item.getColor());
		if (stylechanged && saveSelection())
			updatePreview();
		return true;
	}

	private boolean ensurePatternSelected() {

		// A selected row of the pattern view type means a real style is chosen, so nothing changes
		// and false is returned.
		if (patternAdapter.hasSelection() &&
				patternAdapter.getItemViewType(patternAdapter.getSelectedPosition()) == patternAdapter.getPatternViewType()) {
			return false;
		}
		getPreviewState().setWigEditing(true);
		SkuController.PatternData patternData = patternAdapter.getDefaultPattern();
		selectPattern(patternData.getId());
		skuController.setPatternHolder(patternData);
		Stylist.getInstance().setPattern(patternData);
		// UPDATE_UI falls into applyTaskState's default branch, so the warp is kept, the cache
		// cleared and a colour resolved for the default pattern.
		applyTaskState(PatternMenuInitType.UPDATE_UI, patternData.getId());

		StatusManager.getCurrent().setPatternId(patternData.getId());

		return true;
	}

	private List fetchColorItems() throws Exception {
		return skuController.getColors();
	}

	private Completable loadColors(PatternMenuInitType menuInitType) {
		// Colours are fetched on the io scheduler and put into the adapter on the main thread.
		return Single.fromCallable(this::fetchColorItems)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.flatMapCompletable(list -> onColorListLoaded(menuInitType, list));
	}

	private CompletableSource onColorListLoaded(PatternMenuInitType menuInitType, List<SkuController.ColorSku> list) throws Exception {
		paletteAdapter.setItems(list);
		// UPDATE_UI saves without rendering; UNDO_REDO and INIT_AND_USE_MAKEUP_SETTING only
		// select; CHANGE_SKU and in-place loads save and render; INIT does nothing because
		// startInitialLoad finishes the selection.
		switch (menuInitType) {
			case UPDATE_UI:
				applyPatternSelection(menuInitType);
				saveSelection();
				break;
			case UNDO_REDO:
			case INIT_AND_USE_MAKEUP_SETTING:
				applyPatternSelection(menuInitType);
				break;
			case APPLY_INPLACE_DOWNLOAD:
			case CHANGE_SKU:
				applyPatternSelection(menuInitType);
					if (saveSelection())
						updatePreview();
				break;
			case INIT:
			default:
				break;
		}
		return Completable.complete();
	}

	private void applyPatternSelection(PatternMenuInitType menuInitType) {

		// Marks the controller's current pattern in the grid; an unknown guid falls back to row 0.
		selectPattern(skuController.getPattern().getGuid());
		SkuController.ColorSku color;
		// Restoring types keep the controller's colour; every other type lets it resolve one with
		// the same argument applyTaskState uses.
		switch (menuInitType) {
			default:
				color = skuController.resolveColor(true);
				break;
			case UPDATE_UI:
			case UNDO_REDO:
			case INIT_AND_USE_MAKEUP_SETTING:
				color = skuController.getColor();
				break;
		}

		selectColor(color.getId());
		// Applies the same colour that was selected in the palette.
		applyColor(color);
	}

	private void applySelectedColor() {
		// A colour change counts as a new edit, so the next commit renders again.
		setApplyingStyle(false);
		getPreviewState().setWigEditing(true);
		BaseColorAdapter.ColorItem item = paletteAdapter.getSelectedItem();
		applyColor(item.getColor());
		templateButtonHolder.refresh();
		// A live warp update renders the new colour once the selection is saved.
		if (saveSelection())
			updateWarp(true);
	}

	private void applyColor(SkuController.ColorSku colorData) {
		currentColorId = colorData.getId();
		skuController.setColor(colorData);
		Stylist.getInstance().setPalette(colorData);
		List<YMKPrimitiveData.ColorData> list = PanelDataCenter.getColorList(colorData.getData());
		Stylist.getInstance().setColorData(list);
		// The intensity is re-sent from the bar because the colour data was replaced.
		setIntensity(100 - seekBarUnit.getProgress());
	}

	private void setIntensity(int prog) {
		// The Stylist takes a list; the wig uses only its first entry here, and the bar shows the
		// inverse: prog 80 puts it at 20.
		List<Integer> intensity = new ArrayList<>();
		intensity.add(prog);
		Stylist.getInstance().setIntensities(intensity);
		seekBarUnit.setProgress(100 - prog);
	}

	private void selectColor(String colorId) {
		int index = paletteAdapter.indexOfGuid(colorId);
		// An unknown guid on a non-empty palette falls back to matching the controller's colour
		// against every palette row; if that fails too, -1 is selected and scrolled to, and an
		// empty palette always gives -1.
		if (index == -1 && paletteAdapter.getDataCount() > 0) {
			List<SkuController.ColorSku> colorItemList = new LinkedList<>();
			for (int i = 0; i < paletteAdapter.getDataCount(); i++)
				colorItemList.add(paletteAdapter.getItem(i).getColor());

			index = SkuController.indexOfColor(colorItemList, skuController.getColor());
		}
		paletteAdapter.setSelectedPosition(index);
		RecyclerViewHelper.scrollToPosition(colorGridView, index);
	}

	private void selectPattern(String patternId) {
		int index = patternAdapter.indexOfGuid(patternId);
		// An unknown id selects row 0 and empties the controller's pattern holder, so the grid and
		// the controller agree on "no pattern".
		if (index <= -1) {
			index = 0;
			skuController.setPatternHolder(SkuController.PatternData.EMPTY);
		}
		patternAdapter.setSelectedPosition(index);
		RecyclerViewHelper.scrollToPosition(patternGridView, index);
	}

	private boolean isSkuPatternListed() {
		// Only reached after onPatternsLoaded has seen at least one row, so getItem(0) has a row
		// to return; an unlisted pattern moves the holder to that first row.
		if (patternAdapter.indexOfGuid(skuController.getPattern().getGuid()) < 0) {
			skuController.setPatternHolder(patternAdapter.getItem(0).getPattern());
			return false;
		}
			return true;
	}

	private Completable resetWig() {
		// Warp, custom-warp flag, intensity and applying flag are reset before the selection falls
		// back to the empty pattern.
		clearWarp();
		Stylist.getInstance().setCustomWarp(false);
		setIntensity(defaultIntensity);
		setApplyingStyle(false);

		return refreshSelection(PatternMenuInitType.CHANGE_SKU, true);
	}

	private void clearWarp() {
		VenusHelper.getInstance().resetWarp();
		Stylist.getInstance().setWarpStep(false, 0);
		// Reloads the current-view buffer so the photo no longer shows the reset warp.
		getPreviewState().showBuffer(ImageLoader.BufferName.curView);
	}

	@Override
	public void onWigWarp(StatusManager.WigWarpState wigwarpstate) {
		if (wigwarpstate == StatusManager.WigWarpState.END) {
			// The step after the last recorded one: a history at step 2 makes this step 3.
			int sid = Stylist.getInstance().getWarpHistory().getStep() + 1;
			Stylist.getInstance().setWarpStep(true, sid);
		}
	}

	private void saveWarpInfo(String sku) {
		// An empty warp string leaves the saved wig and the session untouched.
		if (sku.isEmpty())
			return;

		getDataEditCenter().getWig().setWarpInfo(sku);

		// The edit center, now holding the warp info, is saved as the session.
		KernelFacade.sessionSaver.save(getDataEditCenter());
	}

	private int getFaceIndex() {
		try {
			return KernelFacade.getFaceInfo().faceIndex;
		} catch (Throwable throwable) {
			Log.e("WigPanel", "faceIndex exception", throwable);
			// -2 marks a failed face lookup and goes into every task info built afterwards.
			return -2;
		}
	}

	@Override
	public ListenableFuture<BeautifierTaskInfo> loadTaskInfo() {
		// When no apply is running, this commits the selection and warp, disables wig editing and
		// renders with history; the future is set only in onComplete, after the base loadTaskInfo.
		// When an apply is already running, the flag is cleared and the base result is returned.
		if (!applyingStyleState()) {
			setApplyingStyle(true);
			saveSelection();
			Stylist.getInstance().commit();
			saveWarpInfo(Stylist.getInstance().getWarpInfo());
			Stylist.getInstance().setCommitted(true);
			getPreviewState().setWigEditing(false);

			final BeautifierTaskInfo taskInfo = createTaskInfoBuilder()
					.withRefresh()
					.withHistory()
					.build();

			Stylist.StylistTask taskParam =
					new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(getDataEditCenter()), taskInfo).build();
			final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();

			applyAndSaveSession(taskParam, new CallbackAdapter<BeautifierTaskInfo>() {
				public void onSuccess(BeautifierTaskInfo val) {
					onTaskApplied(val);
				}

				@Override
				public void onComplete() {
					WigPanel.super.loadTaskInfo();
					future.set(taskInfo);
				}

				@Override
				public void onFailure(Throwable throwable) {
				}
			});
			return future;
		}
		finishApply();
		return super.loadTaskInfo();
	}

	private final StatusHelper statusHelper = new StatusHelper();

	private StatusHelper getStatusHelper() {
		return statusHelper;
	}

	/**
	 * Whether the wig on the photo can be deleted, and what deleting it changes in the panel.
	 */
	private final class StatusHelper {
		/**
		 * Only a chosen wig style, not the "none" row, can be deleted.
		 */
		boolean canDelete() {
			// True only for a non-empty style id whose grid row is selected and isn't the
			// adapter's default row.
			return !TextUtils.isEmpty(currentStyleId)
					&& patternAdapter != null
					&& patternAdapter.hasSelection()
					&& !patternAdapter.isDefaultAt(patternAdapter.getSelectedPosition());
		}

		/**
		 * Forgets the chosen style; the following reset selects the empty pattern again.
		 */
		void onDelete() {
			// Clears only the id and the highlight; the caller's resetWig does the rest.
			currentStyleId = "";
			if (patternAdapter != null) {
				patternAdapter.clearHighlight();
			}
		}
	}

	private final PreviewState previewState = new PreviewState();

	private PreviewState getPreviewState() {
		return previewState;
	}

	/**
	 * What the editor's photo view shows while the wig panel is open.
	 */
	private final class PreviewState {
		/**
		 * While the wig is being edited, the wig overlay takes the touches that move it.
		 */
		void setWigEditing(boolean editing) {
			// The wig view is looked up on each call, so after the view is gone the call does
			// nothing.
			final View wigView = getView() != null ? getView().findViewById(R.id.wigView) : null;
			if (wigView != null) {
				wigView.setEnabled(editing);
			}
		}

		/**
		 * Shows the buffer of the photo in the editor's viewer again.
		 */
		void showBuffer(ImageLoader.BufferName bufferName) {
			final ImageViewer viewer = getActivity() != null ? getActivity().findViewById(R.id.panZoomViewer) : null;
			if (viewer != null) {
				final ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
				// Forces a reload even if the viewer thinks the buffer hasn't changed.
				options.forceUpdate = true;
				viewer.reloadBuffer(bufferName, options);
			}
		}
	}

	/**
	 * The wig can be deleted only while the editor accepts edits.
	 */
	private boolean canInteract() {
		final EditViewActivity activity = getEditViewActivity();
		// No activity, or an activity that refuses edits, blocks the delete.
		return activity != null && activity.canEdit();
	}

	/**
	 * Covers the editor with the barrier while a pattern of the grid is being deleted.
	 */
	private void setBarrierFocus(View target, BarrierView.OnBarrierTouchListener listener) {
		showBarrier(target, listener);
	}

	private void hideOverlay() {
		hideBarrier();
	}

	/**
	 * Records the rendered result in the editor's history.
	 */
	private void onTaskApplied(BeautifierTaskInfo taskInfo) {
		onBeautifierComplete(taskInfo);
	}

	/**
	 * Runs the stylist task and reports to the callback; the result is kept in the history.
	 */
	private ListenableFuture<BeautifierTaskInfo> applyAndSaveSession(Stylist.StylistTask task, FutureCallback<BeautifierTaskInfo> callback) {
		return applyStyle(task, callback);
	}

	private ListenableFuture<BeautifierTaskInfo> applyStylistTask(Stylist.StylistTask task) {
		return applyStyle(task);
	}

	/**
	 * Renders the current edit with the wig shown, as the task info asks.
	 */
	private void renderTask(BeautifierTaskInfo taskInfo) {
		applyStyle(new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(getEditSession()), taskInfo)
				.setShowWig(true)
				.build());
	}

	private void refreshPreview() {
		// A refresh without history, so dragging the wig doesn't add undo steps.
		renderTask(createTaskInfoBuilder()
				.withRefresh()
				.build());
	}

	@Override
	public void onResume() {
		super.onResume();
		if (returnedFromStore) {
			// Rebuilds the grid with UPDATE_UI, which keeps the current colour and saves without a
			// render.
			loadPatterns(PatternMenuInitType.UPDATE_UI, false)
					.subscribe(RxObservers.defaultObserver());
		}
		returnedFromStore = false;
	}

	@Override
	protected Completable prepareTemplate(TemplateSetting tmpset) {
		// initSku's Boolean, whether this is the first entry, decides how the panel loads.
		return initSku(skuController)
				.flatMapCompletable(this::onInitRequested);
	}

	private CompletableSource onInitRequested(Boolean firsttime)
			throws Exception {
		initialLoad = firsttime;
		// A first entry starts not applying; later entries start as applying.
		setApplyingStyle(!initialLoad);
		// The load is subscribed on its own and the returned Completable completes at once, so
		// template preparation doesn't wait for the grids.
		loadPatterns(PatternMenuInitType.INIT, initialLoad)
				.doOnComplete(this::afterInitialLoad)
				.subscribe(RxObservers.defaultObserver());
		return Completable.complete();
	}

	private void afterInitialLoad()
			throws Exception {
		// Runs after the pattern load; it shows the style tab, applies the COLORED-model tab rule
		// and refreshes the SKU view.
		featureTabUnit.selectTab(styleTab);
		updateTabVisibility();
		refreshSku(skuController);
	}

	@Override
	protected void onPanelReset() {
		WigView wigView = findViewOf(R.id.wigView);
		// Detaches listeners and the shared helper's view reference before the base reset, so
		// nothing calls back into the released view.
		wigView.setOnTouchListener(null);
		wigView.setOnDeleteClickListener(null);
		wigView.release();
		WigPreviewHelper.getInstance().setWigView(null);
		getPreviewState().setWigEditing(false);
		WigPreviewHelper.getInstance().hideWig();
		super.onPanelReset();
	}

	@Override
	public ListenableFuture<BeautifierTaskInfo> loadCustom() {
		final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
		// Always commits the selection and warp, and renders with history; refresh is added only
		// when no apply was running, and the flag then stays true.
		saveSelection();
		Stylist.getInstance().commit();
		saveWarpInfo(Stylist.getInstance().getWarpInfo());
		Stylist.getInstance().setCommitted(true);

		BeautifierTaskInfo.Builder taskInfoBuilder =
				createTaskInfoBuilder().withHistory();
		if (!applyingStyle)
			taskInfoBuilder.withRefresh();
		applyingStyle = true;
		final BeautifierTaskInfo taskInfo = taskInfoBuilder.build();
		Stylist.StylistTask.StylistTaskBuilder strackBuilder =
				new Stylist.StylistTask.StylistTaskBuilder(
						new DataEditCenter(getDataEditCenter()),
						taskInfo);

		Stylist.StylistTask stylisttak = strackBuilder.build();
		WigPreviewHelper.getInstance().hideWig();

		// The NotAnError attaches the caller's stack to the debug log line.
		Log.debug("WigPanel", "applyStyleForOverlayPanel start", new NotAnError("triggers applyAndSaveSession"));
		// The returned future is set in onComplete; onFailure doesn't touch it.
		applyAndSaveSession(stylisttak, new CallbackAdapter<BeautifierTaskInfo>() {
			public void onSuccess(BeautifierTaskInfo val) {
				onTaskApplied(val);
			}

			@Override
			public void onComplete() {
				future.set(taskInfo);
			}

			@Override
			public void onFailure(Throwable throwable) {
			}
		});
		return future;
	}

	@Override
	public ListenableFuture<BeautifierTaskInfo> loadDefault() {
		// Starts the first-render sequence and returns an already completed future without waiting
		// for it.
		applyInitialStyle(false);
		return Futures.immediateFuture(
				createTaskInfoBuilder()
						.build()
		);
	}

	@Override
	public ListenableFuture<BeautifierTaskInfo> loadPending() {
		return loadCustom();
	}

	private ListenableFuture<BeautifierTaskInfo> loadOrDefault() {
		// An existing wig is re-enabled; with none, empty params for the selected SKU are created.
		// Either way getWig() is then expected to be non-null.
		if (getDataEditCenter().getWig() != null)
			getDataEditCenter().getWig().setEnabled(true);
		else
			getDataEditCenter().setWigParams(createParams(skuController.getSelectedSku()));
		if (!getDataEditCenter().getWig().isEnabled())
			getPreviewState().setWigEditing(false);
		WigPreviewHelper.getInstance().refresh();
		return loadDefault();
	}

	private static DataEditCenter.Params createParams(SkuMetadata sku) {
		List<YMKPrimitiveData.ColorData> list = Collections.emptyList();
		NativeMakeupParams makeupParams = new NativeMakeupParams();
		// Empty ids and colour list, zero intensity, default native params and both flags false.
		return new DataEditCenter.Params(
				sku,
				"",
				"",
				list,
				0.0F,
				"",
				makeupParams,
				false,
				false);
	}

	@Override
	public ListenableFuture<BeautifierTaskInfo> loadSpecial() {
		// Once loadCustom's future completes, wig editing is disabled and the wig hidden on the
		// completing thread.
		return Futures.transform(loadCustom(),
				(info -> {
					getPreviewState().setWigEditing(false);
					WigPreviewHelper.getInstance().hideWig();
					return info;
				}), MoreExecutors.directExecutor());
	}

	@Override
	public boolean canStartEdit() {
		// Editing may start only with permissions and while the SKU panel isn't active.
		return checkPermissions() && !getSkuPanelMode().isActive();
	}

	@SuppressLint("CheckResult")
	@Override
	public void applyPatternAt(final int index) {
		// The position is set before the in-place load, which keeps this adapter, and the grid
		// scrolls there only after the load completes.
		patternAdapter.setSelectedPosition(index);
		loadPatterns(PatternMenuInitType.APPLY_INPLACE_DOWNLOAD, false)
				.subscribe(
						RxObservers.observer(() -> scrollPatternTo(index))
				);
	}

	private void scrollPatternTo(int index)
			throws Exception
	{
		patternGridView.smoothScrollToPosition(index);
	}

	@Override
	public SkuPanel.SkuPanelChangeListener getSkuPanelMode() {
		return skuListener;
	}

	@Override
	public void onItemCountChanged(SkuController controller, int viewId) {
		super.onItemCountChanged(controller, viewId);
		// Hides the manual-edit button and puts the wig preview back at its default position
		// whenever the item count changes.
		ViewGroupHelper.withId(getView(), R.id.editingManualButton).setVisibility(View.GONE);

		WigPreviewHelper.getInstance().resetPosition();
	}

	@Override
	public void onImageStateChanged(ImageStateChangedEvent event) {
		super.onImageStateChanged(event);

		SessionState sessionState = event.getSessionState();

		// Events that didn't change the state are ignored after the base class handles them.
		if (!event.isStateChanged())
			return ;

		// The SKU guid is captured before restoreState so onSessionRestored can tell whether undo
		// or redo switched SKU.
		String patternId = skuController.getSelectedSku().getGuid();

		addDisposable(
				skuController.restoreState(sessionState)
						.toSingleDefault(true)
						.flatMapCompletable(restored -> onSessionRestored(sessionState, patternId, restored))
						.subscribe(this::refreshAfterStateChange, RxUtils.ERROR_CONSUMER)
		);
	}

	private CompletableSource onSessionRestored(SessionState sessionState, String patternId, Boolean restored)
			throws Exception {
		String newPatternId = skuController.getSelectedSku().getGuid();
		// The Stylist is reloaded from the restored edit center before the wig is enabled or
		// created and rendered by loadOrDefault.
		Stylist.getInstance().reloadFromEditCenter(getDataEditCenter(), getFaceIndex());
		loadOrDefault();

		// No saved edit, no wig, or an empty pattern or colour means "no wig": the selections and
		// ids are cleared, the default intensity restored and the palette rebuilt without a
		// selection.
		if (sessionState.getDataEdit() == null ||
				sessionState.getDataEdit().getWig() == null ||
				skuController.getPattern() == SkuController.PatternData.EMPTY
				|| skuController.getColor() == SkuController.ColorSku.EMPTY) {
			selectPattern(SkuController.PatternData.EMPTY.getId());
			selectColor(SkuController.ColorSku.EMPTY.getId());
			currentStyleId = SkuController.PatternData.EMPTY.getId();
			currentColorId = SkuController.ColorSku.EMPTY.getId();
			applyIfEnabledState();

			Stylist.getInstance().setPattern(SkuController.PatternData.EMPTY);
			setIntensity(defaultIntensity);

			// Subscribed on its own, so refreshAfterStateChange runs again once the palette list
			// has loaded.
			loadListAsync().subscribe(RxObservers.observer(this::refreshAfterStateChange));
			return Completable.complete();
		}
		updateIntensityFromSession();
		SkuController.PatternData patternData = skuController.getPattern();
		currentStyleId = patternData.getId();
		currentColorId = skuController.getColor().getGuid();
		Stylist.getInstance().setPattern(patternData);
		applyIfEnabledState();

		Completable invalidGuardTask = Completable.complete();

		// The same SKU only needs the grid selection and the colours (none for an empty pattern
		// id); a different SKU reloads the patterns and then the colours.
		if (newPatternId.equals(patternId)) {
			selectPattern(patternData.getId());
			if (TextUtils.isEmpty(patternData.getId())) {
				paletteAdapter.clearSelection();
			} else {
				invalidGuardTask = loadColors(PatternMenuInitType.UNDO_REDO);
			}
		} else {
			patternAdapter.clearSelection();

			invalidGuardTask = loadPatterns(PatternMenuInitType.UPDATE_UI, false)
					.andThen(
							loadColors(PatternMenuInitType.UNDO_REDO)
					);
		}
		return invalidGuardTask;
	}

	private Completable loadListAsync() {
		return Single.fromCallable(this::loadListItems)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.flatMapCompletable(this::onListLoaded);
	}

	private List loadListItems() throws Exception {
		// Palette rows here are built by the pattern adapter from the controller.
		return patternAdapter.buildColorItems(skuController);
	}

	private CompletableSource onListLoaded(List<SkuController.ColorSku> items) throws Exception {
		paletteAdapter.setItems(items);
		paletteAdapter.clearSelection();
		return Completable.complete();
	}

	private void applyIfEnabledState() {
		// The bar is shown only while both ids resolve; INVISIBLE keeps its space in the layout.
		if (isLoadable())
			seekBarUnit.setVisibility(View.VISIBLE);
		else
			seekBarUnit.setVisibility(View.INVISIBLE);
	}

	private boolean isLoadable() {
		// Both ids must be non-empty and known to PanelDataCenter; empty ids are rejected before
		// the lookups.
		return !TextUtils.isEmpty(currentStyleId) && !TextUtils.isEmpty(currentColorId) &&
				PanelDataCenter.hasPattern(currentStyleId) && PanelDataCenter.hasPalette(currentColorId);
	}

	private void refreshAfterStateChange() {
		updateTabVisibility();
		refreshSku(skuController);
		templateButtonHolder.refresh();
	}

	private void updateIntensityFromSession() {
		if (getDataEditCenter().getWig() != null) {
			// Moves only the bar, not the Stylist: a saved intensity of 70 puts it at 30.
			seekBarUnit.setProgress((int) (100.0F - getDataEditCenter().getWig().getIntensity()));
		}
	}

	private void setApplyingStyle(boolean state) {
		this.applyingStyle = state;
	}

	/**
	 * Set during commits and setup and cleared by edits; loadTaskInfo and loadCustom read it to
	 * decide between rendering again and finishing.
	 */
	private boolean applyingStyle;

	/**
	 * The first render of the session went through: the intensity bar and the tabs follow the applied wig.
	 */
	private void onApplySucceeded() {
		// The bar takes its value from the saved session and the tabs follow the model mode of the
		// applied pattern.
		updateIntensityFromSession();
		updateTabVisibility();
	}

	/**
	 * A render ended, whether it succeeded or not: the panel no longer counts as applying.
	 */
	private void onApplyFinished() {
		finishApply();
	}

	/**
	 * Ends the running apply, so that the next commit renders again.
	 */
	private void finishApply() {
		setApplyingStyle(false);
	}
	private boolean applyingStyleState() {
		return applyingStyle;
	}

	private BeautifierTaskInfo.Builder createTaskInfoBuilder() {
		// Every task carries the face index, -2 if the lookup failed, and has the wig enabled.
		return BeautifierTaskInfo.builder()
				.setFaceIndex(getFaceIndex())
				.enableWig();
	}

	/**
	 * Shows the current pattern's thumbnail and name on the template button; it is refreshed when
	 * the colour tab opens, a colour is applied, or the session state changes.
	 */
	private final class ToolButtonHolder {
		private final ImageLoader2 imageLoader;
		private final ImageView buttonImage;
		private final TextView buttonLabel;

		ToolButtonHolder() {
			imageLoader = ImageLoader2.forActivity(StringNormalizer.rootViewOf(getActivity()));

			View toolView = findViewOf(R.id.toolView);

			buttonImage = toolView.findViewById(R.id.panel_beautify_template_button_image);
			buttonLabel = toolView.findViewById(R.id.panel_beautify_template_item_name);
		}

		final void refresh() {
			YMKPrimitiveData.Pattern item = skuController.getPattern().getData();
			// With no pattern, the adapter's default pattern is shown; before any adapter exists
			// the button keeps what it had.
			if (item == YMKPrimitiveData.Pattern.NONE) {
				if (patternAdapter == null)
					return;
				item = patternAdapter.getDefaultPattern().getData();
			}
			String url = item.getThumbnailUrl();
			CharSequence name = buildLabel(item);
			imageLoader.loadUrlInto(url, buttonImage);
			setLabel(buttonLabel, name);

		}

		private CharSequence buildLabel(YMKPrimitiveData.Pattern item) {
			CharSequence label;
			// SKU items take their name from the catalog and other items their default name; any
			// exception, including a SKU missing from the catalog, yields an empty label.
			try {
				if (item.isSkuItem().booleanValue()) {
					label = Objects.requireNonNull(SkuCatalog.findSku(item.getGuid(), getBeautyMode())).getName();
				} else
					label = item.getNames().getDefault();
			} catch (Exception e) {
				label = "";
			}
			return label;
		}

		private void setLabel(TextView view, CharSequence text) {
			// An empty label hides the text view but keeps its space.
			view.setVisibility(!TextUtils.isEmpty(text) ? View.VISIBLE : View.INVISIBLE);
			view.setText(text);
		}
	}
}
