/*
 * Eye-enlarger slider panel: it reads and writes the edit session's eye-enlarger value and names
 * the Stylist singleton's eye-enlarger slot as its slot. It sends an eye-enlarger page-view event
 * on a SKU change and prepares an empty task info.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautifier.slider;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import io.reactivex.Single;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;

public class EyeEnlargerPanel extends SliderFeaturePanel {

	@Override
	void createTemplate()
	{
		new FeatureRoomPageView(YMKFeatures.EventFeature.EyeEnlarger).send();
	}

	@Override
	protected float readValue(final DataEditCenter dataEditCenter) {
		// Negative values above the -1000 bound are kept, so -20 stays -20; a value of -1000 or
		// below, or a null edit center, reads as 0.
		return dataEditCenter !=null && dataEditCenter.getEyeEnlarger() > -1000 ? dataEditCenter.getEyeEnlarger() : 0.0f;
	}

	@Override
	protected void writeValue(final DataEditCenter editCenter, final int value) {
		editCenter.setEyeEnlarger(value);
	}

	@Override
	public BeautyMode getBeautyMode() {
		return BeautyMode.EYE_ENLARGER;
	}

	@Override
	Stylist.StylistSlot resetViewerBuffer() {
		return Stylist.getInstance().eyeEnlargerSlot;
	}

	@Override
	protected Single<BeautifierTaskInfo> prepareTaskInfo() {
		// The empty task info is emitted at once, with no style pass before it.
		return Single.just((new BeautifierTaskInfo.Builder()).build());
	}
}
