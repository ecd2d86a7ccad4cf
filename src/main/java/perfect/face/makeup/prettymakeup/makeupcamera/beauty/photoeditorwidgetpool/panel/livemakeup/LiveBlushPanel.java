/*
 * Live blush panel: applies the one colour picked in the colour list, with the picked pattern if
 * there is one, at the camera's blush intensity, then saves the setting and sends the request to
 * the attached camera through EffectManager.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup;

import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.CallbackBinder;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.LiveCamFeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;

public final class LiveBlushPanel extends BasePanel {
	@Override
	public BeautyMode getBeautyMode() {
		return BeautyMode.BLUSH;
	}

	@Override
	void onItemChanged(final int newIndex) {
	}

	@Override
	int getLayoutId() {
		return R.layout.panel_camera_livemakeup_blush;
	}


	@Override
	void applyEffect() {
		final int listIndex = adapter.getSelectedPosition();
		YMKPrimitiveData.Color color = adapter.getColorItem(listIndex);
		// The camera's currently selected blush colour, compared by equals with the colour from
		// the list.
		YMKPrimitiveData.Color def = MakeupCameraManager.getInstance().getSelectedColor(getBeautyMode());
		// Reuse the camera's own color instance when it matches the selection.
		if (def != null && def.equals(color)) {
			color = def;
		}
		// Without a colour at the selected position the blush is cleared, and nothing is saved or
		// sent.
		if ( color == null) {
			clearEffect();
			return;
		}

		final int patternPosition = selectionTracker.getSelectedPosition();
		// A null pattern is allowed; the request then carries no pattern path.
		final PatternItemView.PatternInfo info = selectionTracker.getItemAt(patternPosition);
		// Setting the intensity changes the colour object itself, which after the swap above may
		// be the camera's own instance.
		color.setIntensity( MakeupCameraManager.getIntensity(BeautyMode.BLUSH) );

		final ApplyEffectCtrl.EffectRequestBuilder builder =
			ApplyEffectBuilder.newBuilder(getBeautyMode())
				.setPattern((null!=info)? info.path : null)
				.setColorId(adapter.getPanelId(listIndex))
				.setColors(Collections.singletonList(color));

		// Saved before the request is sent, whatever the apply's outcome.
		PanelDataCenter.saveSetting(getBeautyMode(), builder.buildSetting(0));

		final ApplyEffectCtrl.EffectRequest request = builder.build();

		CallbackBinder.addCallback(EffectManager.getInstance().apply(request), effectCallback, CallingThread.ANY);
	}

	@Override
	DataEditCenter.DataEditItem getEditCenter() {
		return LiveMakeupData.getBlush();
	}

	/**
	 * Sends the blush page-view event when the sku panel asks for it.
	 */
	SkuPanel.SkuPanelChangeListener listener = new PanelListener() {
		@Override
		public void logPageView() {
			new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Blush).send();
		}
	};

	@Override
	public SkuPanel.SkuPanelChangeListener getSkuListener() {
		return listener;
	}
}
