/*
 * Face-reshaper slider panel: it reads and writes the face-reshaper value, names the face-reshaper
 * slot of the Stylist singleton, and sends a face-reshaper page-view event on a SKU change. Its
 * task-info preparation depends on the mirror state. An unmirrored session gets an empty task info
 * at once. A mirrored session first runs a throttled face-reshape style pass and then hands that
 * result to VenusHelper together with the hair-cam flag.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautifier.slider;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.rx.RxFutures;

import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.VenusHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;

import ui.dialogs.BusyIndicatorDialog;

public class FaceReshaperPanel extends SliderFeaturePanel {

	@Override
	void createTemplate()
	{
		new FeatureRoomPageView(YMKFeatures.EventFeature.FaceReshaper).send();
	}

	@Override
	protected float readValue(final DataEditCenter dataEditCenter) {
		// Negative values above the -1000 bound are kept; a value of -1000 or below, or a null
		// edit center, reads as 0.
		return dataEditCenter !=null && dataEditCenter.getFaceReshaper() > -1000 ? dataEditCenter.getFaceReshaper() : 0.0f;
	}

	@Override
	protected void writeValue(final DataEditCenter editCenter, final int value) {
		editCenter.setFaceReshaper(value);
	}

	@Override
	public BeautyMode getBeautyMode() {
		return BeautyMode.FACE_RESHAPER;
	}

	@Override
	Stylist.StylistSlot resetViewerBuffer() {
		return Stylist.getInstance().faceReshaperSlot;
	}

	@Override
	protected Single<BeautifierTaskInfo> prepareTaskInfo() {
		// A missing mirror state counts as unmirrored and takes the immediate path.
		if(!hasMirroredState()){
			return Single.just((new BeautifierTaskInfo.Builder()).build());
		} else {
			final BeautifierTaskInfo baseAssets = BeautifierTaskInfo.builder()
					.withFaceReshape()
					.build();

			// Only the face reshaper value is carried over to the styled copy.
			final DataEditCenter dataEdit = new DataEditCenter();
			dataEdit.setFaceReshaper(getEditSession().getFaceReshaper());

			// The style future becomes a Single that may complete on any thread, and its result
			// feeds VenusHelper.prepareTask.
			return RxFutures.from(applyStyle(
					new Stylist.StylistTask.StylistTaskBuilder(
							dataEdit,
							baseAssets)
							.setThrottling(true)
							.setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
							.build()), CallingThread.ANY)
					.flatMap(new Function<BeautifierTaskInfo, SingleSource<BeautifierTaskInfo>>() {
						@Override
						public SingleSource<BeautifierTaskInfo> apply(final BeautifierTaskInfo assetsForVenus) throws Exception {
							return VenusHelper.getInstance()
									.prepareTask(assetsForVenus, isHairCamMode());
						}
					})
					.subscribeOn(io.reactivex.schedulers.Schedulers.io());
		}
	}

	private boolean hasMirroredState(){
		// Both getMirrorState calls must return the same object, because the null check and the
		// isMirrored read are separate calls.
		return getEditSession().getMirrorState() != null && getEditSession().getMirrorState().isMirrored();
	}
}
