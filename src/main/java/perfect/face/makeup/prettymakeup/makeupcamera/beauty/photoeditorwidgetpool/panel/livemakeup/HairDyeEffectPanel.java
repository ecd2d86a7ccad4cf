/*
 * Runs the live-camera hair dye panel, where a palette list offers single-colour or two-colour
 * dyes and applyEffect turns the selected palette into an effect request for EffectManager.
 * Selecting a tab calls loadColorsForMode, which loads palette thumbnails for that page size, then
 * builds a fresh AsyncColorPanelAdapter and restores the selection. In single-colour mode the
 * colour and shine seek bars write into the selected colour and reapply on every user change. In
 * two-colour mode they are hidden and a switch button toggles the palette's enabled flag instead.
 * The effect settings are switched on in onActivityCreated and off in onDestroy, but only when
 * FeatureFlags.isEnabled() is false.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.ClickGuard;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectParams;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKHairCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKTryoutEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.VenusHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.FeatureTabUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.FeatureFlags;

public final class HairDyeEffectPanel extends BasePanel
{
    /**
     * Both seek bars stay null until initSeekBars runs from onActivityCreated; applyEffect and
     * updateSeekBarsFromEffect dereference them.
     */
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shineSeekBar;
    /**
     * Set in onCreateView and used as the host view of the FeatureTabUnit built in initColorTabs.
     */
    private View categoryTab;
    private View switchColorButton;
    /**
     * Single-colour tab loads palettes with page size 1; two-colour tab loads them with page size
     * 2.
     */
    private FeatureTabUnit.Tab singleColorTab;
    private FeatureTabUnit.Tab twoColorsTab;

    /**
     * Its logPageView is empty, so this listener sends no page-view event.
     */
    SkuPanel.SkuPanelChangeListener skuListener = new PanelListener()
    {
        @Override
        public void logPageView()
        {
        }
    };

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.HAIR_DYE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        categoryTab = rootView.findViewById(R.id.categoryTab);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The enabled state set here is undone in onDestroy under the same FeatureFlags condition.
        if (!FeatureFlags.isEnabled())
        {
            EffectManager.getInstance().getSettings().setEnabled(true);
        }
        initSeekBars();
        initSwitchButton();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // After the settings are reset, the current adapter is disposed as well.
        if (!FeatureFlags.isEnabled())
        {
            EffectManager.getInstance().getSettings().setEnabled(false);
        }
        ((AsyncColorPanelAdapter) adapter).dispose();
    }

    @Override
    YMKTryoutEvent.Page getPage()
    {
        return YMKTryoutEvent.Page.HAIR_CAM;
    }

    @Override
    void applyEffect()
    {
        // The branch depends on the palette's colour count: 2 uses stored pattern data, anything
        // else uses the selected single colour with the seek bar values.
        final YMKPrimitiveData.Palette colorPanelItem = ((AsyncColorPanelAdapter) adapter).getSelectedPanel();
        final String panelID = colorPanelItem.getGuid();
        String styleId = "";
        final EffectParams.Builder builder = new EffectParams.Builder();
        final List<YMKPrimitiveData.Color> colorItems = Lists.newArrayList();
        // The Panel data lookups here use blockingGet, so they complete on the calling thread
        // before the request is built. Only the first style id is used to fetch the colours.
        if (colorPanelItem.getColorCount() == 2)
        {
            colorItems.addAll(((AsyncColorPanelAdapter) adapter).getColorsOf(colorPanelItem));
            final YMKPrimitiveData.Pattern praParameters = CallbackBinder.blockingGet(PanelDataCenter.getStyle(panelID).observe());
            final List<String> styles = CallbackBinder.blockingGet(PanelDataCenter.getStyleIds(panelID).observe());
            final List colors = CallbackBinder.blockingGet(PanelDataCenter.getColors(praParameters.getGuid(), panelID, styles.get(0)).observe());
            final CachedLipstickData lipstickData = PanelDataCenter.getCachedLipstick(praParameters.getGuid(), panelID);
            final List<Integer> colorIds = Lists.newArrayList();
            // Pattern ids are a comma-separated list; for example "3, 7" becomes [3, 7], since
            // trim removes the spaces. Any non-numeric entry throws NumberFormatException.
            for (String colorId : lipstickData.getPatternIds().split(","))
            {
                colorIds.add(Integer.parseInt(colorId.trim()));
            }
            final float intensity = praParameters.getIntensity();
            final float smooth = praParameters.getSmoothness();
            // -1.0f means "not set" for intensity and smoothness, so the builder's own values are
            // kept in that case.
            if (-1.0f != intensity)
            {
                builder.setIntensity(intensity);
            }
            if (-1.0f != smooth)
            {
                builder.setSmoothness(smooth);
            }
            builder.setParams(EffectParams.ofColorIds(Collections.singletonList(panelID), colors, colorIds));
            // This enabled flag is the per-palette value that onSwitchColorClick toggles.
            builder.setEnabled(MakeupCameraManager.getInstance().isColorEnabled(panelID));
            // Only the two-colour path sets a style id; the single-colour path sends the empty
            // string.
            styleId = praParameters.getGuid();
        }
        else
        {
            final int currentPosition = adapter.getSelectedPosition();
            YMKPrimitiveData.Color selItem = adapter.getColorItem(currentPosition);
            YMKPrimitiveData.Color curColorItem = MakeupCameraManager.getInstance().getColor(getBeautyMode());
            // When the applied colour equals the selection, the applied instance is reused, so the
            // seek bar values below are written onto that object.
            if ((null != curColorItem) && curColorItem.equals(selItem))
            {
                selItem = curColorItem;
            }
            // A null colour means no colour item at the selected position; the effect is cleared
            // and nothing is saved.
            if (null == selItem)
            {
                clearEffect();
                return;
            }
            // Seek bar progress is copied into the colour before building, so each drag applies
            // the current values.
            selItem.setIntensity(colorSeekBar.getProgress());
            selItem.setShineIntensity(shineSeekBar.getProgress());
            colorItems.add(selItem);
            builder.setParams(EffectParams.of(Collections.singletonList(panelID), colorItems));
        }
        final ApplyEffectCtrl.EffectRequestBuilder requestBuilder = ApplyEffectBuilder.newBuilder(getBeautyMode())
                .setItemId(panelID)
                .setStyleId(styleId)
                .setColors(colorItems)
                .setParams(builder.build());
        // The first entry of the request is saved as the setting before the request is built and
        // sent.
        PanelDataCenter.saveSetting(getBeautyMode(), requestBuilder.get(0));
        final ApplyEffectCtrl.EffectRequest applyEffectRequest = requestBuilder.build();
        // Applying is asynchronous; effectCallback may run on any thread.
        CallbackBinder.addCallback(EffectManager.getInstance().apply(applyEffectRequest), effectCallback, CallingThread.ANY);
    }


    @Override
    DataEditCenter.DataEditItem getEditCenter()
    {
        return LiveMakeupData.getSkinToner();
    }

    @Override
    BeautyToolPanelItemAdapter createController()
    {
        // Starts with page size 1; loadColorsForMode later replaces this adapter.
        return new AsyncColorPanelAdapter(getActivity(), getBeautyMode(), 1);
    }

    @Override
    int getLayoutId()
    {
        return R.layout.panel_camera_livemakeup_hair_dye;
    }

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuListener()
    {
        return skuListener;
    }

    @Override
    void onItemChanged(int position)
    {
    }

    @Override
    void onItemSelected(int position)
    {
        super.onItemSelected(position);

        updateSeekBarsFromEffect();

        // Row 0 hides both controls. For example, position 3 in two-colour mode gives invisible
        // seek bars and a visible switch button. INVISIBLE keeps their layout space.
        int visibility = 0 < position && !isTwoColorMode() ? View.VISIBLE : View.INVISIBLE;
        setSeekBarsVisibility(visibility);

        visibility = 0 < position && isTwoColorMode() ? View.VISIBLE : View.INVISIBLE;
        setSwitchButtonVisibility(visibility);
    }

    @Override
    void initTabs()
    {
        initColorTabs();
    }

    private boolean isTwoColorMode()
    {
        // The mode is taken from the adapter's page size, which is the one passed to the last
        // updateColorAdapter.
        return ((AsyncColorPanelAdapter)adapter).getPageSize() == 2;
    }
    private void initSeekBars()
    {
        // Each user-made change reapplies the effect. The analytics event is sent only when
        // completed is false.
        colorSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView())
        {
            @Override
            protected void onProgressCommitted(int progress, boolean byUser, boolean completed)
            {
                if (byUser)
                {
                    applyEffect();
                    if (!completed)
                    {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.COLOR_INTENSITY).send();
                    }
                }
            }
        };
        // Both bars start at 50 until updateSeekBarsFromEffect loads the selected colour's values.
        colorSeekBar.setProgress(50);
        colorSeekBar.setTitle(R.string.beautifier_color);

        shineSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView())
        {
            @Override
            protected void onProgressCommitted(int progress, boolean byUser, boolean completed)
            {
                if (byUser)
                {
                    applyEffect();
                    if (!completed)
                    {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.SHINE_INTENSITY).send();
                    }
                }
            }
        };
        shineSeekBar.setProgress(50);
        shineSeekBar.setTitle(R.string.beautifier_hair_dye_shine);
    }

    private void initSwitchButton()
    {
        switchColorButton = rootView.findViewById(R.id.switchColorButton);
        // Clicks are only handled while both the activity and this fragment are still alive
        switchColorButton.setOnClickListener(ClickGuard.wrap(ClickGuard.allOf(ClickGuard.forActivity(getActivity()), ClickGuard.forFragment(this)), this::onSwitchColorClick));
    }

    private void onSwitchColorClick(View v)
    {
        // With no panel id at the selected position, the click does nothing.
        String itemId = adapter.getPanelId(adapter.getSelectedPosition());
        if (TextUtils.isEmpty(itemId))
        {
            return;
        }

        // The flag is flipped before applyEffect, so the request built there carries the new
        // enabled state.
        final boolean isEnable = !MakeupCameraManager.getInstance().isColorEnabled(itemId);
        MakeupCameraManager.getInstance().setColorEnabled(itemId, isEnable);
        applyEffect();
    }

    private void setSwitchButtonVisibility(int visibility)
    {
        // The button is looked up in initSwitchButton; before that, calls here are ignored.
        if (null != switchColorButton)
        {
            switchColorButton.setVisibility(visibility);
        }
    }

    private void initColorTabs()
    {
        singleColorTab = new FeatureTabUnit.Tab(R.id.room_tab_single_color)
        {
            @Override
            public void onTabSelected(View view, int position, boolean isReselect)
            {
                loadColorsForMode(1);
            }

            @Override
            protected String getFeatureName()
            {
                return null;
            }
        };
        twoColorsTab = new FeatureTabUnit.Tab(R.id.room_tab_two_colors)
        {
            @Override
            public void onTabSelected(View view, int position, boolean isReselect)
            {
                loadColorsForMode(2);
            }

            @Override
            protected String getFeatureName()
            {
                return null;
            }
        };

        final FeatureTabUnit tabUnit = new FeatureTabUnit(categoryTab)
        {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs()
            {
                return Arrays.asList(singleColorTab, twoColorsTab);
            }
        };

        tabUnit.bindTabs();
        // The two-colour tab is the one selected initially.
        tabUnit.selectTab(twoColorsTab);
    }

    private void loadColorsForMode(final int pageSize)
    {
        // Lists.transform returns a lazy view, so each guid is read from its palette when the list
        // is accessed.
        final List<String> itemGuids = Lists.transform(PanelDataCenter.getHairDyeItems(getBeautyMode(), pageSize),
                palette -> palette.getGuid());
        // Results are observed on the main thread because the adapter and list view are changed.
        // doFinally rebuilds the adapter after success and after error alike. The subscription is
        // registered with addDisposable.
        addDisposable(VenusHelper.getInstance().loadThumbnails(itemGuids)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> updateColorAdapter(pageSize))
                .subscribe(b -> onColorsLoaded(b), RxUtils.LOG_ERROR));
    }

    private void updateColorAdapter(final int pageSize) throws Exception
    {
        Log.debug("HairDyeEffectPanel", "updateColorAdapter initHairDyeColorThumbnails doFinally.");
        // A new adapter replaces the old one after disposing it, and the selection is then
        // restored against the new data.
        ((AsyncColorPanelAdapter) adapter).dispose();
        // The old adapter is disposed first, then replaced by one built for the requested page
        // size.
        adapter = new AsyncColorPanelAdapter(getActivity(), getBeautyMode(), pageSize);
        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
        restoreSelection();
    }

    /**
     * Success only logs; the adapter rebuild happens in doFinally.
     */
    private static void onColorsLoaded(Boolean aBoolean) throws Exception
    {
        Log.debug("HairDyeEffectPanel", "updateColorAdapter initHairDyeColorThumbnails succeed.");
    }

    private void updateSeekBarsFromEffect()
    {
        int currentPosition = adapter.getSelectedPosition();
        final YMKPrimitiveData.Color c = adapter.getColorItem(currentPosition);
        if (null == c)
        {
            return;
        }

        // Values of 0 or less fall back to 50; for example, intensity 0 shows 50 and 70 shows 70.
        int defaultIntensity = 50;
        colorSeekBar.setProgress(0 < c.getIntensity() ? c.getIntensity() : defaultIntensity);
        shineSeekBar.setProgress(0 < c.getShineIntensity() ? c.getShineIntensity() : defaultIntensity);
    }

    private void setSeekBarsVisibility(int visibility)
    {
        colorSeekBar.setVisibility(visibility);
        shineSeekBar.setVisibility(visibility);
    }

    private void restoreSelection()
    {
        int position;
        // The position comes from the applied colour id when there is one, else the default
        // position.
        if (hasCurrentColor())
        {
            position = ((AsyncColorPanelAdapter) adapter).findPositionOf(MakeupCameraManager.getInstance().getColorId(getBeautyMode()));
        }
        else
        {
            position = getDefaultPosition();
        }

        // When patterns are selectable, findSelectedPosition overrides both earlier choices.
        if (isPatternSelectable())
        {
            position = findSelectedPosition();
        }

        // onItemSelected runs before the adapter and list receive the new position; then the list
        // jumps and smooth-scrolls to it.
        onItemSelected(position);
        adapter.setSelectedPosition(position);
        listView.setSelection(position);
        listView.smoothScrollToPosition(position);
    }
}
