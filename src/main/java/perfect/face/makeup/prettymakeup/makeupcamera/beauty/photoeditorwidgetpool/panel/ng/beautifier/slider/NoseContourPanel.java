/*
 * Nose-contour slider panel: it reads and writes the edit session's nose-contour value, renders
 * through the nose-contour slot of the Stylist singleton, and sends a nose page-view event when
 * the SKU changes.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautifier.slider;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;

public class NoseContourPanel extends BeautySliderPanel {

	@Override
	void createTemplate()
	{
		new FeatureRoomPageView(YMKFeatures.EventFeature.NoseEnhance).send();
	}

	@Override
	protected float readValue(final DataEditCenter dataEditCenter) {
		// A null edit center or a negative value reads as 0, so the slider never starts below
		// zero.
		return dataEditCenter !=null && dataEditCenter.getNoseContour() >= 0.0f ? dataEditCenter.getNoseContour() : 0.0f;
	}

	@Override
	protected void writeValue(final DataEditCenter editCenter, final int value) {
		editCenter.setNoseContour(value);
	}

	@Override
	public BeautyMode getBeautyMode() {
		return BeautyMode.CONTOUR_NOSE;
	}

	@Override
	Stylist.StylistSlot resetViewerBuffer() {
		return Stylist.getInstance().noseContourSlot;
	}
}
