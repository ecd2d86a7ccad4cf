/*
 * Shared base for beauty panels driven by one slider. A subclass supplies how its value is read
 * from and written to a DataEditCenter, which Stylist slot renders it, and what createTemplate
 * does on a SKU change. On activity creation the panel builds the slider from the edit session's
 * value, registers a busy observer and renders once. When the user releases the slider, its value
 * goes into the edit session and the effect is reapplied on a copy of that session. An image state
 * change pushes the new state's value into both the slider and the session, and onDestroyView
 * removes the observer again.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautifier.slider;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.ListenableFuture;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKApplyBaseEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.panzoomviewer.ImageViewer;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateChangedEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ActivityTaskFactory;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;

import ui.dialogs.BusyIndicatorDialog;

public abstract class BeautySliderPanel extends EditingSessionPanel {
	protected ImageViewer imageViewer;
	/**
	 * Created in setupColorPicker, registered with StatusManager on activity creation and removed
	 * in onDestroyView.
	 */
	private StatusListener statusListener;
	protected SeekBarUnit seekBar;
	private final SkuPanel.SkuPanelChangeListener skuListener = new SkuPanel.SkuPanelActions(){
		@Override
		public void onSkuChanged() {
			createTemplate();
		}
	};

	@Override
	public ListenableFuture<BeautifierTaskInfo> loadTaskInfo() {
		// The edit session is deactivated before the base class loads the task info.
		getEditSession().setActive(false);
		return super.loadTaskInfo();
	}

	abstract void createTemplate();

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.panel_beautifier_slider, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setupColorPicker must run first, because it creates the seek bar and the status listener
		// that setupColorPickerButton registers.
		setupColorPicker();
		setupColorPickerButton();
		// The first render asks only for a refresh: no throttling, no preview and no history
		// entry.
		applyEffect(false, false);
	}

	@Override
	public void onImageStateChanged(final ImageStateChangedEvent se) {

		super.onImageStateChanged(se);

		final SessionState state = se.getSessionState();
		// Unchanged states are ignored, but only after the base class has seen the event.
		if (!se.isStateChanged()) {
			return;
		}

		final DataEditCenter dataEditCenter = state.getDataEdit();
		// The value is truncated to int, so 42.8 becomes 42, before it reaches the slider and the
		// edit session.
		final int value = (int)readValue(dataEditCenter);
		setToolbarVisibility(value);

		writeValue(getEditSession(), value);
	}

	abstract float readValue(final DataEditCenter dataEditCenter);

	abstract void writeValue(DataEditCenter editCenter, int value);

	private void setupColorPicker() {
		statusListener = new StatusListener();
		setupButtons();
		imageViewer = getEditViewActivity().getImageViewer();
	}

	abstract Stylist.StylistSlot resetViewerBuffer();

	protected void setToolbarVisibility(final int y) {
		seekBar.setProgress(y);
	}

	protected void setupButtons() {
		seekBar = new SeekBarUnit.FirstSeekBarUnit(getView()){
			@Override
			protected void onProgressCommitted(int progress, boolean stopTracking, boolean fromScrubber) {
				// A value is committed only when tracking stops and only while the panel is ready.
				if(stopTracking && BeautySliderPanel.this.isReady()){
					updateCompareButton();
					// The value is written before applyEffect, which copies the edit session; in
					// the other order the render would use the previous value.
					writeValue(getEditSession(), progress);
					// A commit that does not come from the scrubber also requests a preview and a
					// history entry.
					applyEffect(false, !fromScrubber);
				}
			}
		};
		seekBar.setListener(ActivityTaskFactory.forEditor(this)
				.setMode(BusyIndicatorDialog.Text.PROCESSING.stringResId)
				.execute());

		// The session is rewritten with the truncated value so that it matches what the slider
		// shows.
		final float value = readValue(getEditSession());
		seekBar.setProgress((int)value);
		writeValue(
				getEditSession(),
				(int)value);
	}

	final void applyEffect(final boolean throttling, final boolean dry) {
        final BeautifierTaskInfo taskInfo = dry ?
				BeautifierTaskInfo.builder().withPreview().withRefresh().withHistory().build() :
				BeautifierTaskInfo.builder().withRefresh().build();

        // Apply the style on a copy of the current edit session.
        applyStyle(
				new Stylist.StylistTask.StylistTaskBuilder(
						new DataEditCenter(getEditSession()),
						taskInfo)
						.setThrottling(throttling)
						.setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
						.setSlot(resetViewerBuffer())
						.build());
	}

	@Override
	public void onDestroyView() {
		// Unregisters the status listener before the base view is torn down.
		setupQuickLaunch();
		super.onDestroyView();
	}

	private void setupColorPickerButton() {

		StatusManager.getCurrent().addToggleObserver(statusListener);


	}

	private void setupQuickLaunch() {

		StatusManager.getCurrent().removeToggleObserver(statusListener);
	}

	@Override
	public SkuPanel.SkuPanelChangeListener getSkuPanelMode() {
		return skuListener;
	}

	/**
	 * Values may be committed only while the panel is attached to the editor and its slider
	 * exists.
	 */
	boolean isReady() {
		return isAdded() && getEditViewActivity() != null && seekBar != null;
	}

	/**
	 * Marks the apply event on every committed slider value.
	 */
	static void updateCompareButton() {
        YMKApplyBaseEvent.markApplied();
	}

	private class StatusListener implements StatusManager.ToggleObserver {

		@Override
		public void onToggle(final boolean busy) {
			// Disables the slider while the status manager reports busy and enables it again
			// afterwards; seekBar already exists at that point, because it is created before the
			// listener is registered.
			seekBar.setEnabled(!busy);
		}
	}
}
