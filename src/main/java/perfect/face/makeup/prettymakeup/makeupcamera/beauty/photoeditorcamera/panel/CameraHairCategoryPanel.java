/*
 * Drives the live camera hair-dye panel through a colour picker, working in one of two modes.
 * Sku-set mode applies when scrollToSelectedPattern() is true; palette mode covers every other
 * case. In palette mode the effect comes from the palette adapter's selected item, with the
 * picker's colours copied into that row. In sku-set mode the effect comes from the current sku
 * set's selected pattern, and confirming or opening the picker rewrites that pattern's colour
 * references and reapplies every set item. createApplyTask and the callback's toRequest both build
 * an EffectRequest, save it as the mode's setting and hand it to applyEffectCtrl. colorPickerUnit
 * is created in onActivityCreated, and the overrides below that use it rely on that having run
 * first.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.reflect.TypeToken;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.DoneCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.model.MakeupColorInfo;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl.EffectRequest;
import com.pf.makeupcam.camera.ApplyEffectCtrl.EffectRequestBuilder;
import com.pf.makeupcam.camera.EffectParams;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.skuset.SkuSet;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.skuset.SkuSetItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.skuset.SkuSetSupportedPattern;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.VenusHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter.HairDyeItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.ColorSku;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuSetUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SkuDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerController.ColorPickerCallback;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerManager.ColorPickerState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerPatternCache;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerSession;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.menu.MenuUnit;

/**
 * Live camera hair panel with a color picker and sku set support.
 */

public final class CameraHairCategoryPanel extends CameraHairPanel
{
	/**
	 * Created by bindCategoryButton; onSkuIdChanged, onSkuApplied, onPreUiInit, showPickedColors
	 * and applyDataEditState use it without a null check.
	 */
	private ColorPickerUnit colorPickerUnit;
	/** The SKU-set palette menu, refreshed after the colour picker edits a set. */
	private final MenuUnit.MenuController menuController = new MenuUnit.MenuController(() -> paletteAdapter2);

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// The base setup runs first, because bindCategoryButton passes the inherited shineSeekBar
		// and colorSeekBar to the picker.
		super.onActivityCreated(savedInstanceState);
		bindCategoryButton();
	}

	@Override
	public final View getColorContainerView()
	{
		// Returns null while the fragment has no view, so callers must handle a missing container.
		return getView() != null ? getView().findViewById(R.id.liveColorContainerView) : null;
	}

	@Override
	protected void onSkuIdChanged(String skuId)
	{
		// Keeps the picker's sku guid in step with the sku the base panel has just selected.
		colorPickerUnit.setSkuGuid(skuId);
	}

	// True when the selected sku is a sku set.
	private boolean scrollToSelectedPattern()
	{
		// Null-safe at every step: a null controller, a null selected sku or a null guid all give
		// false, which selects palette mode.
		return skuController != null && skuController.getSelectedSku() != null && "SKU_SET_SKU_ID".equals(skuController.getSelectedSku().getGuid());
	}

	/**
	 * Builds the picker with its callback, initializes it, binds the two seek bars and, when the
	 * downloader ignores status, removes the menu container's bottom margin.
	 */
	private void bindCategoryButton()
	{
		colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerCallback()
		{
			// Holds the live hair dye saved by onDismiss, so that onRestore can put it back.
			private AtomicReference<HairDyeItem> pendingHairDye = new AtomicReference<>();

			@Override
			public void onColorsChanged(List<YMKPrimitiveData.Color> colorInfo)
			{
				// In sku-set mode a colour change applies nothing here; the effect is reapplied
				// from onConfirm or onOpen instead.
				if (!scrollToSelectedPattern())
				{
					CameraHairCategoryPanel.this.onPaletteChanged();
				}
			}

			@Override
			public Completable createSession()
			{
				if (scrollToSelectedPattern())
				{
					// Sku sets open no picker session, so the returned Completable finishes at
					// once.
					return Completable.complete();
				}

				// Assumes the palette has a selected item; the session is keyed by that sku's guid
				// and id before its pattern is reapplied.
				ColorSku colorSku = getPaletteAdapter().getSelectedItem().getSku();
				ColorPickerSession.getInstance().begin(colorSku.getSkuGuid(), colorSku.getId());
				return createPatternHolders();
			}

			@Override
			public void onConfirm()
			{
				if (scrollToSelectedPattern())
				{
					// Sku-set confirm: the session begins for the set, the picker's current hair
					// dye is applied, and every set item is reapplied in the background before the
					// menu refreshes on the main thread.
					ColorPickerSession.getInstance().beginSkuSet(skuController.getSkuSetUnit().getCurrentSkuSetData().getSkuSet().getGuid());
					HairDyeItem hairDyeItem = colorPickerUnit.getDataEditCenter().getHairDye();
					if (hairDyeItem != null)
					{
						applyEffectAsync(toRequest(hairDyeItem));
					}

					createSkuSetObservable()
							.subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(
								RxObservers.onComplete(() -> onCommitDone())
							);
					// Runs straight away rather than after the set items have been reapplied, so
					// the pattern is rewritten from the picker's hair dye as it stands now.
					onCommitAll();
				}
				else
				{
					// Palette confirm only records a default-palette picker state when none
					// exists; see onCommitFallback.
					onCommitFallback();
				}
			}

			private void onCommitDone()
				throws Exception
			{
				// Called on the main thread (observeOn above), so the menu can redraw its views.
				if (menuController != null)
				{
					menuController.refresh();
				}
			}

			@Override
			public void onCancel()
			{
				// Cancel discards nothing itself; it only redraws the sku-set menu or the palette
				// rows, depending on the mode.
				if (scrollToSelectedPattern())
				{
					if (CameraHairCategoryPanel.this.menuController != null)
					{
						CameraHairCategoryPanel.this.menuController.refresh();
					}
				}
				else
				{
					paletteAdapter.refresh();
				}
			}

			@Override
			public void onOpen()
			{
				if (scrollToSelectedPattern())
				{
					// The sku-set open sequence runs in order: mark the set applied, build its
					// hair dye from the cached pattern, load it into the picker, rewrite the
					// pattern, commit the session, and then reapply items and the effect.
					skuSetApplied = true;

					// The session is taken before the async work and closed in doFinally, so it
					// stays open until the reapply succeeds or fails.
					Session sessionHolder = getSession();
					final DataEditCenter dataEditCenter = createDataEditCenter();

					applyDataEditState(dataEditCenter);

					onCommitAll();

					ColorPickerSession.getInstance().commitSkuSet(skuController.getSkuSetUnit().getCurrentSkuSetData().getSkuSet().getGuid());

					addDisposable(
						createSkuSetObservable()
							.observeOn(AndroidSchedulers.mainThread())
							.doFinally(sessionHolder::close)
							.subscribe(
								() -> applyAndRefresh(dataEditCenter),
								(e) -> onOpenError(e)
							)
					);
				}
				else
				{
					// Palette open: the hair dye built from the picker state for the selected
					// pattern decides whether anything is committed.
					HairDyeItem hairDyeItem = createDataEditCenter().getHairDye();

					// A missing hair dye item or an empty color list ends the open without
					// committing the sku.
					if (hairDyeItem == null)
					{
						return;
					}
					final List<YMKPrimitiveData.Color> color = hairDyeItem.getColors();
					if (CollectionUtils.isEmpty(color))
					{
						return;
					}
					CameraHairCategoryPanel.this.showPickedColors(color);

					Session sessionHolder = getSession();

					// Commits under the dye's own sku guid and material id, after its colours are
					// shown in the picker.
					ColorPickerSession.getInstance()
						.commit(hairDyeItem.getSku().getGuid(), hairDyeItem.getMaterialId());

					// After the selected pattern is reapplied, onReset feeds the colours back
					// through onColorsChanged, which in palette mode reapplies the effect through
					// onPaletteChanged.
					addDisposable(
						createPatternHolders()
							.observeOn(AndroidSchedulers.mainThread())
							.doFinally(sessionHolder::close)
							.subscribe(
								() -> onReset(color),
								(e) -> onOpenFallbackError(e)
							)
					);
				}
			}

			private void applyAndRefresh(DataEditCenter dataEditCenter)
				throws Exception
			{
				// The data edit center was built before subscribing, so the effect uses the picker
				// state as it was when the picker opened.
				applyEffectAsync(toRequest(dataEditCenter.getHairDye()));

				if (menuController != null)
				{
					menuController.refresh();
				}
			}

			private void onOpenError(Throwable e)
				throws Exception
			{
				// Failures are only logged; the state set before subscribing is left as it is.
				Log.e("CameraHairCategoryPanel", "[onReset] failed.", e);
			}

			private void onOpenFallbackError(Throwable e)
				throws Exception
			{
				Log.e("CameraHairCategoryPanel", "[onReset] failed.", e);
			}

			private void onReset(final List<YMKPrimitiveData.Color> color)
				throws Exception
			{
				// For example, a two-colour dye list goes to onColorsChanged, which in palette
				// mode calls onPaletteChanged and copies those two colours into the selected row.
				onColorsChanged(color);
			}

			@Override
			public void onDismiss()
			{
				// The picker's hair dye is applied as a preview, and the live hair dye is kept
				// first, so onRestore can return to it.
				HairDyeItem hairDyeItem = createDataEditCenter().getHairDye();
				if (hairDyeItem != null)
				{
					pendingHairDye.set(LiveMakeupData.getHairDye());
					applyEffectAsync(toRequest(hairDyeItem));
				}
			}

			@Override
			public void onRestore()
			{
				// getAndSet(null) clears the saved dye, so a second onRestore without a new
				// dismiss applies nothing.
				HairDyeItem hairDyeItem = pendingHairDye.getAndSet(null);
				if (hairDyeItem != null)
				{
					applyEffectAsync(toRequest(hairDyeItem));
				}
			}

			@Override
			public void onDestroy()
			{
				onColorPickerDestroyed();
			}

			@Override
			public Completable prepareUpload()
			{
				// Uploads only in sku-set mode: items are loaded and observed on the main thread,
				// the request is built and fetched, and the session is committed once a response
				// arrives.
				if (scrollToSelectedPattern())
				{
					final SkuSet set = skuController.getSkuSetUnit().getCurrentSkuSetData().getSkuSet();
					final SkuSet.SkuSetInfo info = set.getInfo();
					return skuController.getSkuSetUnit().getCurrentSkuSetData().getItems()
							.observeOn(AndroidSchedulers.mainThread())
							.flatMap(
								(items) -> buildUpload(set, info, items)
							)
							.flatMapCompletable(
								(res) -> uploadResult(set, (BaseResponse2) res)
							);
				}
				else
				{
					return Completable.complete();
				}
			}

			// Builds the request from the set, its info, one item reference (sku guid, item guid)
			// per item in order, and one entry per stored pattern, then sends it.
			private io.reactivex.SingleSource buildUpload(
				SkuSet set,
				SkuSet.SkuSetInfo info,
				Collection<SkuSetItem> items)
				throws Exception
			{
				List<SkuSetListResponse.SkuItemRef> itemRefs = new ArrayList<>();
				for (SkuSetItem item : items)
				{
					itemRefs.add(
							new SkuSetListResponse.SkuItemRef(
									item.getSkuGuid(),
									item.getSkuItemGuid()
							)
					);
				}
				List<SkuSetListResponse.SupportedPattern> patternRefs = new ArrayList<>();
				for (SkuSetSupportedPattern pattern : skuController.getSkuSetUnit().getCurrentSkuSetData().getPatterns())
				{
					SkuSetSupportedPattern.PatternMetadata metadata = pattern.getParsedMetadata();
					patternRefs.add(
							new SkuSetListResponse.SupportedPattern(
									pattern.getGuid(),
									metadata.THUMBNAIL,
									Float.valueOf(metadata.OMBRE_RANGE),
									Float.valueOf(metadata.OMBRE_LINE_OFFSET),
									pattern.getColorReferences()
							)
					);
				}
				SkuSetListResponse.SkuSet request =
						new SkuSetListResponse.SkuSet(
								set.getGuid(),
								set.getType(),
								info.NAME,
								info.THUMBNAIL,
								info.SHOPPING_URL,
								set.getVendor(),
								set.getCustomerId(),
								set.getMakeupVersion(),
								set.getLastModified(),
								itemRefs,
								patternRefs);

				// Logs the full JSON body at debug level; the same object is serialized again for
				// the request below.
				Log.debug("CameraHairCategoryPanel", "Upload sku set: " + BaseResponse.GSON.toJson(request));

				return new NetworkApi.FetchByPairTask(
						BaseResponse.GSON.toJson(request),
						SkuDownloader.ColorPickerSkuDownloader.getConsoleEnv().name()
				).fetch();
			}

			private CompletableSource uploadResult(SkuSet set, BaseResponse2 res)
				throws Exception
			{
				// Only the status is logged; commitSkuSet runs whatever that status is.
				Log.debug("CameraHairCategoryPanel", "Upload sku set: " + res.getStatus());

				ColorPickerSession.getInstance().commitSkuSet(set.getGuid());

				return Completable.complete();
			}

			// Copies the picker's colours into the selected palette row, moves the colour seek bar
			// to the intensity of the picker's selected colour, sets the pattern on VenusHelper,
			// and returns the Completable that applies the pattern.
			Completable createPatternHolders()
			{
				if (paletteAdapter.hasSelection())
				{
					paletteAdapter.getSelectedItem().setColors(colorPickerUnit.getColors());
					paletteAdapter.refreshItem(paletteAdapter.getSelectedPosition());
				}

				// Requires the picker's colour list to contain its selected index. For example,
				// index 1 with intensity 60 sets the seek bar to 60.
				colorSeekBar.setProgress(colorPickerUnit.getColors().get(colorPickerUnit.getSelectedIndex()).getIntensity());

				VenusHelper.getInstance().setPattern(
					paletteAdapter.getSelectedItem().getSku().getPattern().getData()
				);

				return PanelDataCenter.applyPattern(
					getPaletteAdapter().getSelectedItem().getSku().getPattern().getData(),
					MakeupCameraManager.getInstance().getFaceInfo(),
					getMakeupMode()
				);
			}

			Completable createSkuSetObservable()
			{
				if (scrollToSelectedPattern())
				{
					// Emits the set's items once, and completes when every item's pattern has been
					// applied.
					return skuController.getSkuSetUnit().getCurrentSkuSetData().getItems().flatMapCompletable(
						(items) -> applySkuSetItems(items)
					);
				}
				else
				{
					return Completable.complete();
				}
			}

			// Each item's pattern is fetched by its item guid and takes the picker's hair dye
			// colours when they are non-empty. It is then applied with the picker's face info.
			private CompletableSource applySkuSetItems(Collection<SkuSetItem> items)
				throws Exception
			{
				List<Completable> list = new ArrayList<>();
				for (SkuSetItem item : items)
				{
					YMKPrimitiveData.Pattern pattern = PanelDataCenter.getPattern(
							item.getSkuItemGuid()
					);

					HairDyeItem hairDyeItem = colorPickerUnit.getDataEditCenter().getHairDye();
					if (hairDyeItem != null && !CollectionUtils.isEmpty(hairDyeItem.getColors()))
					{
						pattern.setColors(hairDyeItem.getColors());
					}
					list.add(
						PanelDataCenter.applyPattern(
								pattern,
								colorPickerUnit.getDataEditCenter().getFaceInfo(),
								getMakeupMode()
							)
					);
				}
				// merge subscribes to every apply together and completes when all finish; an empty
				// item list completes at once, and any failure errors the whole result.
				return Completable.merge(list);
			}

			DataEditCenter createDataEditCenter()
			{
				// Sku-set mode starts from the picker's own data edit center and replaces its hair
				// dye only when the pattern cache holds an activated pattern for this set guid.
				// Otherwise it returns that center unchanged.
				if (scrollToSelectedPattern())
				{
					DataEditCenter dataEditCenter = colorPickerUnit.getDataEditCenter();
					// Both intensities are read from the seek bars at call time, so the dye
					// reflects the sliders' current positions.
					int colorIntensity = colorSeekBar.getProgress();
					int shineIntensity = shineSeekBar.getProgress();

					SkuSetUnit.SkuSetData skuSet = skuController.getSkuSetUnit().getCurrentSkuSetData();

					SkuSetSupportedPattern activatedPattern =
						ColorPickerPatternCache.getInstance().getPattern(skuSet.getSkuSet().getGuid());
					if (activatedPattern != null)
					{
						List<YMKPrimitiveData.Color> activated
							= SkuSetUnit.getPaletteColors(activatedPattern);

						SkuMetadata skuMetadata = SkuSetUnit.toSkuMetadata(skuSet);
						List<String> guids = SkuSetUnit.SkuSetData.getPaletteGuids(
							activatedPattern
						);
						String materialId = activatedPattern.getGuid();
						String ombreRange = activatedPattern.getMetadata().get(
							SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE
						);
						// Missing ombre metadata parses as "0", giving 0.0f; a stored "0.35" gives
						// 0.35f.
						float ombreRangeValue = Float.valueOf(
								ombreRange == null ? "0" : ombreRange
						);
						String ombreLineOffset = activatedPattern.getMetadata().get(
							SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET
						);
						float ombreLineOffsetValue = Float.valueOf(
								ombreLineOffset == null ? "0" : ombreLineOffset
						);

						// The colour intensity goes into the edit item, while the shine intensity
						// is passed separately to HairDyeItem below.
						DataEditCenter.DataEditItem addendum = new DataEditCenter.DataEditItem(
							skuMetadata,
							materialId,
							"",
							null,
							activated,
							colorIntensity
						);
						// Tags the item with the set guid, so later steps can tell it belongs to
						// this sku set.
						addendum.setSkuSetGuid(
							skuSet.getSkuSet().getGuid()
						);
						HairDyeItem hairDyeItem = new HairDyeItem(
							addendum,
							shineIntensity
						);
						hairDyeItem.setOmbreRange(ombreRangeValue);
						hairDyeItem.setOmbreLineOffset(ombreLineOffsetValue);
						hairDyeItem.setPaletteGuids(guids);
						hairDyeItem.setColorIndexes(
							FluentIterable
								.from(activated)
								.transform(
									(e) -> toColorId(e)
								)
								.toList()
						);
						hairDyeItem.setColorIndexes(
							FluentIterable
								.from(activated)
								.transform(
									(e) -> toColorIndex(e)
								)
								.toList()
						);
						dataEditCenter.setHairDye(hairDyeItem);
					}

					return dataEditCenter;
				}
				else
				{
					YMKPrimitiveData.Pattern pattern = getPaletteAdapter().getSelectedItem().getSku().getPattern().getData();
					// Picker states are keyed by the pattern guid; without one, an empty
					// DataEditCenter is returned.
					ColorPickerState colorPickerState = ColorPickerManager.getInstance().getState(pattern.getGuid());
					if (colorPickerState == null)
					{
						return new DataEditCenter();
					}

					DataEditCenter dataEditCenter = LiveMakeupData.buildMakeupData();

					// Keeps the hair dye from buildMakeupData when present and otherwise falls
					// back to the live hair dye.
					dataEditCenter.setHairDye(dataEditCenter.getHairDye() != null ? dataEditCenter.getHairDye() : LiveMakeupData.getHairDye());

					// Copies the state's list, so later edits to the dye's list leave the stored
					// state alone.
					List<YMKPrimitiveData.Color> colors = new ArrayList<YMKPrimitiveData.Color>(colorPickerState.getColors());
					if (!CollectionUtils.isEmpty(colors))
					{
						HairDyeItem hairDyeItem = dataEditCenter.getHairDye();
						hairDyeItem.setColors(colors);
						// The dye's intensity comes from the first colour; colours at 70 and 40
						// give 70.
						hairDyeItem.setIntensity(colors.get(0).getIntensity());
						dataEditCenter.setHairDye(hairDyeItem);
					}

					return dataEditCenter;
				}
			}

			private Integer toColorId(YMKPrimitiveData.Color e)
			{
				// Maps the colour through MakeupColorInfo and keeps its colour id.
				return MakeupColorInfo.of(e).getColorId();
			}

			private Integer toColorIndex(YMKPrimitiveData.Color e)
			{
				// Maps the colour through MakeupColorInfo and keeps its colour index.
				return MakeupColorInfo.of(e).getColorIndex();
			}

			void onCommitFallback()
			{
				HairDyeItem hairDyeItem = LiveMakeupData.getHairDye();
				if (hairDyeItem == null)
				{
					// The Throwable is passed only so that the warning carries a stack trace;
					// nothing is thrown.
					Log.warn(
							"CameraHairCategoryPanel",
							"hairDyeSetting is null.",
							new Throwable("hairDyeSetting is null")
					);

					return;
				}

				// A state is written only when none exists yet for this material under the default
				// palette, so an existing one is never overwritten.
				if (!ColorPickerManager.getInstance().hasState(
						hairDyeItem.getMaterialId(),
						YMKPrimitiveData.Palette.DEFAULT.getGuid()
				))
				{
					ColorPickerState colorPickerState = ColorPickerManager.getInstance().getState(
							hairDyeItem.getMaterialId()
					);

					ImmutableList.Builder<YMKPrimitiveData.Color> colorInfo =
							ImmutableList.builder();

					// The picker state's colours are used only when the count matches the dye's. A
					// state with 3 colours against a dye with 2 falls back to the dye's own
					// colours.
					List<YMKPrimitiveData.Color> colors = (
							(colorPickerState != null &&
							(
								colorPickerState.getColors().size() == hairDyeItem.getColors().size()
							)
							) ?
							new ArrayList<YMKPrimitiveData.Color>(colorPickerState.getColors()) : hairDyeItem.getColors()
					);

					for (int i = 0; i < colors.size(); ++i)
					{
						// Each colour is copied before setIntensity, so the source lists keep
						// their intensities and every copy takes the dye's intensity.
						YMKPrimitiveData.Color color = new YMKPrimitiveData.Color(
								colors.get(i)
						);
						color.setIntensity(hairDyeItem.getIntensity());
						colorInfo.add(color);
					}

					ColorPickerState newState = new ColorPickerState.Builder()
							.setMode(
									getMakeupMode()
							)
							.setMaterialId(hairDyeItem.getMaterialId())
							.setPaletteGuid(
									YMKPrimitiveData.Palette.DEFAULT.getGuid()
							)
							.setColors(colorInfo.build())
							.build();

					ColorPickerManager.getInstance().putState(newState);
				}
			}

			private void onCommitAll()
			{
				// Sku-set mode only. The selected pattern is rebuilt from the hair dye's palette
				// guids and intensities, keeping each stored palette colour index, then saved back
				// to the set and persisted. A null dye, an EMPTY set, a null pattern or empty
				// references skip this.
				if (scrollToSelectedPattern())
				{
					SkuSetUnit.SkuSetData skuSet = skuController.getSkuSetUnit().getCurrentSkuSetData();
					HairDyeItem hairDyeItem = colorPickerUnit.getDataEditCenter().getHairDye();
					// do nothing if hairdyeItem is null
					if (hairDyeItem == null)
					{
						return;
					}
					if (skuSet != SkuSetUnit.SkuSetData.EMPTY)
					{
						List<Map<SkuSetSupportedPattern.ColorReferenceKeys, Object>> colorReferenceObjects = new ArrayList<>();

						SkuSetSupportedPattern selectedPattern = skuSet.getSelectedPattern();
						if (selectedPattern != null)
						{
							String originColorReference = (
									selectedPattern.getMetadata().get(
											SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES
									)
							);
							// The COLOR_REFERENCES metadata is a JSON list; Gson returns null for
							// a null string, which the emptiness check below catches.
							List<SkuSetSupportedPattern.ColorReference> colorReferences = BaseResponse.GSON.fromJson(
									originColorReference,
									new TypeToken<ArrayList<SkuSetSupportedPattern.ColorReference>>() {}.getType());
							if (!CollectionUtils.isEmpty(colorReferences))
							{
								// Position i pairs palette guid i with stored reference i and
								// intensities i. Two guids produce two maps, with every value
								// stored as a string.
								for (int i = 0; i < hairDyeItem.getPaletteGuids().size(); ++i)
								{
									String paletteGUID = hairDyeItem.getPaletteGuids().get(i);
									Map<SkuSetSupportedPattern.ColorReferenceKeys, Object> colorReference = new EnumMap<>(SkuSetSupportedPattern.ColorReferenceKeys.class);
									colorReference.put(SkuSetSupportedPattern.ColorReferenceKeys.palette_guid, paletteGUID);
									colorReference.put(SkuSetSupportedPattern.ColorReferenceKeys.palette_color_index, String.valueOf(colorReferences.get(i).paletteColorIndex));
									colorReference.put(SkuSetSupportedPattern.ColorReferenceKeys.color_intensity, String.valueOf(hairDyeItem.getColorIntensities().get(i)));
									colorReference.put(SkuSetSupportedPattern.ColorReferenceKeys.shine_intensity, String.valueOf(hairDyeItem.getShineIntensities().get(i)));
									colorReferenceObjects.add(colorReference);
								}
								// The new pattern keeps the selected pattern's guid and thumbnail
								// and takes its ombre values and JSON colour references from the
								// dye.
								SkuSetSupportedPattern skuSetSupportedPattern = new SkuSetSupportedPattern.Builder(skuSet.getSkuSet().getGuid())
										.setGuid(selectedPattern.getGuid()).setMetadata(
												PanelDataCenter.SkuSetCenter.buildMetadata(
														selectedPattern.getParsedMetadata().THUMBNAIL,
														String.valueOf(hairDyeItem.getOmbreRange()),
														String.valueOf(hairDyeItem.getOmbreLineOffset()),
														BaseResponse.GSON.toJson(colorReferenceObjects, ArrayList.class)))
										.build();

								// Replaces the set's patterns with this single one.
								skuSet.setPatterns(Collections.singletonList(skuSetSupportedPattern));
								// The update is not waited on; success is only logged.
								PanelDataCenter.SkuSetCenter.updatePattern(skuSetSupportedPattern).subscribe(RxObservers.onComplete(() -> logPatternUpdated()));
							}
						}
					}
				}
			}

			private void logPatternUpdated()
				throws Exception
			{
				Log.debug("CameraHairCategoryPanel", "updateSkuSetSupportedPattern success.");
			}

			private ListenableFuture<EffectRequest> toRequest(HairDyeItem hairDyeItem)
			{
				List<YMKPrimitiveData.Color> makeupColor = hairDyeItem.getColors();
				// With no colours the effect is cleared and a failed future is returned, so no
				// setting is saved.
				if (makeupColor == null)
				{
					clearEffect();

					return Futures.immediateFailedFuture(
							new IllegalArgumentException(
									"makeupColor == null"
							)
					);
				}

				EffectParams.Builder effectParamsBuilder = new EffectParams.Builder();
				effectParamsBuilder.setColorSettings(
						EffectParams.createColorSettings(
								hairDyeItem.getPaletteGuids(),
								makeupColor
						)
				).setOmbreLineOffset(
						hairDyeItem.getOmbreLineOffset()
				).setOmbreRange(
						hairDyeItem.getOmbreRange()
				).setDyeParams(
						hairDyeItem.getDyeParams()
				);

				// Shows the colours in the picker before the request is sent; this has no effect
				// in sku-set mode.
				CameraHairCategoryPanel.this.showPickedColors(makeupColor);

				// The sku-set guid is filled only in sku-set mode and is "" otherwise; the shine
				// comes from the current seek bar.
				EffectRequestBuilder effectRequestBuilder = applyEffectCtrl.newRequestBuilder().setMode(
						getMakeupMode()
				).setMaterialId(
						hairDyeItem.getMaterialId()
				).setPatternGuid(
						hairDyeItem.getPatternGuid()
				).setColors(
						makeupColor
				).setSkuSetGuid(scrollToSelectedPattern() ? skuController.getSkuSetUnit().getCurrentSkuSetData().getSkuSet().getGuid() : "")
				.setEffectParams(effectParamsBuilder.build())
				.setShineIntensity(shineSeekBar.getProgress())
				.setConfig(effectConfig.getConfig());

				// The setting is saved before the request is applied, so it is stored even if the
				// apply later fails.
				PanelDataCenter.saveSetting(getMakeupMode(), effectRequestBuilder.buildSetting(0));

				EffectRequest effectRequest = effectRequestBuilder.build();
				return applyEffectCtrl.apply(effectRequest);
			}
		});

		// Initialize runs before the seek bars are attached.
		colorPickerUnit.initialize();
		colorPickerUnit.setSeekBarUnits(shineSeekBar, colorSeekBar);

		// Zeroes only the bottom margin and keeps the other three; the cast expects the menu to
		// sit in a RelativeLayout.
		if (SkuDownloader.ColorPickerSkuDownloader.isIgnoreStatus())
		{
			View menu = findView(R.id.liveCamMenuContainer);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) menu.getLayoutParams();
			layoutParams.setMargins(
					layoutParams.leftMargin,
					layoutParams.topMargin,
					layoutParams.rightMargin,
					0
			);
			menu.setLayoutParams(layoutParams);
		}
	}

	@Override
	void onSkuApplied(SkuMetadata metadata)
	{
		// Points the picker at the sku the base panel has just applied.
		colorPickerUnit.setSkuGuid(metadata.getGuid());
	}

	@Override
	protected void onPreUiInit()
	{
		// Stays disabled until showPickedColors receives colours or applyDataEditState finds
		// palette guids.
		colorPickerUnit.setEnabled(false);
	}

	/** The picker changed the selected palette's colours: the effect is applied with them. */
	private void onPaletteChanged()
	{
		// Reapplies the effect through the picker-aware task, so the row and the effect both
		// follow the new colours.
		applyEffectAsync(createColorPickerApplyTask(skuController, getMakeupMode(), paletteAdapter));
	}

	/**
	 * The effect of the selected palette as the colour picker edits it: the palette row shows the
	 * picker's colours, then the effect is built from the selection.
	 */
	private ListenableFuture<EffectRequest> createColorPickerApplyTask(final perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController controller, final com.pf.ymk.model.BeautyMode mode, final CameraPaletteAdapter adapter)
	{
		// The row takes the picker's colours only when a row is selected and the list is
		// non-empty; the effect is then built from that selection.
		final List<YMKPrimitiveData.Color> colors = getPickerColors(controller, mode, adapter);
		if (adapter != null && adapter.hasSelection() && !colors.isEmpty())
		{
			adapter.getSelectedItem().setColors(colors);
			adapter.refreshItem(adapter.getSelectedPosition());
		}
		return createApplyTask();
	}

	/** The effect of the selected palette with its own colours. */
	private ListenableFuture<EffectRequest> createDefaultApplyTask(final perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController controller, final com.pf.ymk.model.BeautyMode mode, final CameraPaletteAdapter adapter)
	{
		// Only redraws the selected row; the effect uses the row's current colours.
		if (adapter != null && adapter.hasSelection())
		{
			adapter.refreshItem(adapter.getSelectedPosition());
		}
		return createApplyTask();
	}

	@Override
	protected void onPostUiInit()
	{
		if (scrollToSelectedPattern())
		{
			// In sku-set mode no effect is applied here; the picker is only loaded from the live
			// makeup data.
			final DataEditCenter dataEditCenter = LiveMakeupData.buildMakeupData();
			dataEditCenter.setHairDye(LiveMakeupData.getHairDye());

			applyDataEditState(dataEditCenter);
		}
		else
		{
			// Palette mode picks the picker-aware task while the colour picker downloader is
			// active, and the plain task otherwise.
			applyEffectAsync(
					SkuDownloader.ColorPickerSkuDownloader.isActive() ?
							createColorPickerApplyTask(skuController, getMakeupMode(), paletteAdapter) :
							createDefaultApplyTask(skuController, getMakeupMode(), paletteAdapter)
			);
		}
	}

	@Override
	protected ListenableFuture<EffectRequest> createApplyTask()
	{
		// These defaults stay "" and empty in the branches that do not set them; activated stays
		// null outside sku-set mode and decides which save call runs below.
		final List<YMKPrimitiveData.Color> list = new ArrayList<>();
		String materialId = "";
		String guid = "";
		String skuSetId = "";
		EffectParams.Builder params = new EffectParams.Builder();
		SkuSetUnit.SkuSetData activated = null;

		if (scrollToSelectedPattern())
		{
			activated = skuController.getSkuSetUnit().getCurrentSkuSetData();
			skuSetId = activated.getSkuSet().getGuid();
			float ombreRange = 0.0f;
			float ombreLineOffset = 0.0f;
			List<String> guids = new ArrayList<>();
			// An EMPTY set leaves the colour list and guids empty and both ombre values at 0.
			if (activated != SkuSetUnit.SkuSetData.EMPTY)
			{
				SkuSetSupportedPattern pattern = activated.getSelectedPattern();
				list.addAll(
							SkuSetUnit.getPaletteColors(pattern)
				);
				guids = SkuSetUnit.SkuSetData.getPaletteGuids(
							pattern
				);
				if (pattern != null)
				{
					guid = pattern.getGuid();
					String ombreRangeRaw = pattern.getMetadata().get(
						SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE
					);
					// Missing ombre metadata parses as "0", as in createDataEditCenter.
					ombreRange = Float.valueOf(
							ombreRangeRaw == null ? "0" : ombreRangeRaw
					);
					String ombreLineOffsetRaw = pattern.getMetadata().get(
						SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET
					);
					ombreLineOffset = Float.valueOf(
							ombreLineOffsetRaw == null ? "0" : ombreLineOffsetRaw
					);
				}
			}
			params.setColorSettings(
				EffectParams.createColorSettings(
							guids,
							list
				)
			).setOmbreLineOffset(
						ombreLineOffset
			).setOmbreRange(ombreRange);
		}
		else
		{
			// A position of -1 means nothing is selected; the effect is cleared and a failed
			// future returned before any setting is saved.
			if (paletteAdapter == null ||
					paletteAdapter.getSelectedPosition() == -1)
			{
				Log.e("CameraHairCategoryPanel", "[applyEffect] - " +
						(paletteAdapter == null ?
								"palette adapter is null" :
								"palette adapter position is invalid (-1)"
						)
				);
				clearEffect();
				return Futures.immediateFailedFuture(
						new IllegalArgumentException("invalid activated position")
				);
			}

			materialId = paletteAdapter.getSelectedItem().getMaterialId();
			ColorSku colorSku = paletteAdapter.getSelectedItem().getSku();
			final YMKPrimitiveData.Pattern pattern = colorSku.getPattern().getData();
			final int colorType = pattern.getColorType();
			// Colour type 2 builds cached colour settings from the palette; any other type uses
			// one colour resolved from the sku.
			if (colorType == 2)
			{
				list.addAll(colorSku.getColors());
				YMKPrimitiveData.Palette palette =
						PanelDataCenter.getPalette(
								materialId
				);
				// blockingGet blocks the calling thread until the cached colours have loaded.
				List<Integer> cachedColor =
						PanelDataCenter.getCachedColors(palette.getGuid(), colorSku.getId(), colorSku.getCacheIndex())
								.blockingGet();
				ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData
						cachedLipstickData =
						PanelDataCenter.getCachedLipstick(palette.getGuid(), colorSku.getId());

				List<Integer> ratios = new ArrayList<>();
				// Ratios are comma-separated integers, so "30, 70" gives [30, 70]; a non-integer
				// entry throws NumberFormatException.
				String[] all_ratio = cachedLipstickData.getRatios().split(",");

				for (String item : all_ratio)
				{
					ratios.add(Integer.parseInt(item.trim()));
				}

				final float removeFoundationFactor = palette.getOmbreRange();
				final float tinyEyeFactor = palette.getOmbreLineOffset();

				// A value of -1.0f leaves the builder's ombre range unset; the same rule applies
				// to the line offset below.
				if (-1.0f != removeFoundationFactor)
				{
					params.setOmbreRange(
						removeFoundationFactor
					);
				}

				if (-1.0f != tinyEyeFactor)
				{
					params.setOmbreLineOffset(
						tinyEyeFactor
					);
				}

				params.setColorSettings(
					EffectParams.createCachedColorSettings(
						Collections.singletonList(materialId),
						cachedColor,
						ratios
					)
				);

				params.setDyeParams(
						MakeupCameraManager.getInstance().getDyeParams(materialId)
				);

				guid = palette.getGuid();
			}
			else
			{
				// The resolved colour takes both intensities from the seek bars; with no colour,
				// the effect is cleared and the future fails.
				final YMKPrimitiveData.Color makeupColor = resolveSkuColor(skuController, getMakeupMode(), paletteAdapter);
				if (makeupColor == null)
				{
					clearEffect();

					return Futures.immediateFailedFuture(
						new IllegalArgumentException("makeupColor == null"));
				}
				makeupColor.setIntensity(
					colorSeekBar.getProgress()
				);
				makeupColor.setShineIntensity(
					shineSeekBar.getProgress()
				);

				list.add(makeupColor);
				params.setColorSettings(
					EffectParams.createColorSettings(
						Collections.singletonList(materialId), list
					)
				);
			}
		}

		EffectRequestBuilder builder =
				applyEffectCtrl.newRequestBuilder().setMode(
					getMakeupMode()
				).setMaterialId(
					materialId
				).setPatternGuid(
					guid
				).setSkuSetGuid(skuSetId)
				.setColors(list).setEffectParams(
					params.build()
				).setConfig(
					effectConfig.getConfig()
				);

		// Only sku-set mode saves the setting together with the set's sku metadata.
		if (activated != null)
		{
			PanelDataCenter.saveSkuSetSetting(
				getMakeupMode(),
				builder.buildSetting(0),
				SkuSetUnit.toSkuMetadata(activated)
			);
		}
		else
		{
			PanelDataCenter.saveSetting(getMakeupMode(), builder.buildSetting(0));
		}

		EffectRequest request = builder.build();

		final ListenableFuture<EffectRequest> future =
			applyEffectCtrl.apply(request);

		// Runs on the main thread once the apply finishes. Sku-set mode reloads the picker from
		// the live data, while palette mode shows the applied colours unless the picker is open,
		// so an open picker keeps the colours being edited.
		FutureUtils.addCallback(
			future,
			new DoneCallback<EffectRequest>()
			{
				@Override
				public void onDone()
				{
					if (scrollToSelectedPattern())
					{
						final DataEditCenter dataEditCenter = LiveMakeupData.buildMakeupData();
						dataEditCenter.setHairDye(LiveMakeupData.getHairDye());
						applyDataEditState(dataEditCenter);
					}
					else
					{
						if (!colorPickerUnit.isShowing())
						{
							showPickedColors(list);
						}
					}
				}
			},
			CallingThread.MAIN
		);

		return future;
	}

	private void showPickedColors(List<YMKPrimitiveData.Color> list)
	{
		// Has no effect in sku-set mode; a null or empty list disables the picker.
		if (!scrollToSelectedPattern())
		{
			if (!CollectionUtils.isEmpty(list))
			{
				colorPickerUnit.setColors(list);
				colorPickerUnit.setEnabled(true);
			}
			else
			{
				colorPickerUnit.setEnabled(false);
			}
		}
	}

	private void applyDataEditState(DataEditCenter dataEditCenter)
	{
		// The picker is enabled only when the hair dye has palette guids and the menu is not
		// hidden; the hair dye must not be null.
		if (scrollToSelectedPattern())
		{
			colorPickerUnit.setDataEditCenter(dataEditCenter);
			colorPickerUnit.setEnabled(
				!CollectionUtils.isEmpty(
					dataEditCenter.getHairDye().getPaletteGuids()
				) && !MenuUnit.MenuController.Mode.HIDDEN.equals(menuController.getMode())
			);
		}
	}

	@Override
	protected int getLayoutId()
	{
		// The layout that contains liveColorContainerView and liveCamMenuContainer, which this
		// panel looks up.
		return R.layout.panel_unit_live_2gridview_camera_hair_category;
	}
}
