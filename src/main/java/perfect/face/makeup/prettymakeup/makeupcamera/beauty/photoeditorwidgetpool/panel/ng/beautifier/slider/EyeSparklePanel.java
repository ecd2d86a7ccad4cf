/*
 * Eye-sparkle slider panel: it reads and writes the edit session's eye-sparkle value, renders
 * through the eye-sparkle slot of the Stylist singleton, and sends an eye-sparkle page-view event
 * when the SKU changes.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautifier.slider;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;

public class EyeSparklePanel extends BeautySliderPanel {

	@Override
	void createTemplate()
	{
		new FeatureRoomPageView(YMKFeatures.EventFeature.EyeSparkle).send();
	}

	@Override
	protected float readValue(final DataEditCenter dataEditCenter) {
		// A null edit center or a negative value reads as 0, so the slider never starts below
		// zero.
		return dataEditCenter != null && dataEditCenter.getEyeSparkle() >= 0.0f ? dataEditCenter.getEyeSparkle() : 0.0f;
	}

	@Override
	protected void writeValue(final DataEditCenter editCenter, final int value) {
		editCenter.setEyeSparkle(value);
	}

	@Override
	public BeautyMode getBeautyMode() {
		return BeautyMode.EYE_SPARKLE;
	}

	@Override
	Stylist.StylistSlot resetViewerBuffer() {
		return Stylist.getInstance().eyeSparkleSlot;
	}
}
