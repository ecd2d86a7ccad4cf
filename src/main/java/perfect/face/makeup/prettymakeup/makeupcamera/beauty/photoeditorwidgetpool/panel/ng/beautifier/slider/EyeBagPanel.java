/*
 * Eye-bag removal slider panel: it reads and writes the edit session's eye-bag value, renders
 * through the eye-bag slot of the Stylist singleton, and sends an eye-bag page-view event when the
 * SKU changes.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautifier.slider;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;

public class EyeBagPanel extends BeautySliderPanel {

	@Override
	void createTemplate()
	{
		new FeatureRoomPageView(YMKFeatures.EventFeature.EyeBagRemoval).send();
	}

	@Override
	protected float readValue(final DataEditCenter dataEditCenter) {
		// A null edit center or a negative value reads as 0, so the slider never starts below
		// zero.
		return dataEditCenter != null && dataEditCenter.getEyeBagRemoval() >= 0.0f ? dataEditCenter.getEyeBagRemoval() : 0.0f;
	}

	@Override
	protected void writeValue(final DataEditCenter editCenter, final int value) {
		// The slider's integer is stored as a float.
		editCenter.setEyeBagRemoval((float) value);
	}

	@Override
	public BeautyMode getBeautyMode() {
		return BeautyMode.EYE_BAG_REMOVAL;
	}

	@Override
	Stylist.StylistSlot resetViewerBuffer() {
		return Stylist.getInstance().eyeBagSlot;
	}
}
