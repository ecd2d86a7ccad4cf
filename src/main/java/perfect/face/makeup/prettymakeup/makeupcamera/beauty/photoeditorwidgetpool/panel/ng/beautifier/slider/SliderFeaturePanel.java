/*
 * Drives a seek bar capped at 200 for beauty features whose effect is rendered from task info that
 * each subclass prepares. Setup reads the stored value, positions the slider from it and writes
 * the same value back. Each committed drag stores the ValueScale-converted value, then runs
 * prepareTaskInfo and applies the effect once that finishes, with results observed on the main
 * thread.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautifier.slider;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.internal.functions.Functions;
import io.reactivex.Single;

import com.pf.common.rx.RxUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ActivityTaskFactory;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ColorResolver;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ValueScale;

import ui.dialogs.BusyIndicatorDialog;

public abstract class SliderFeaturePanel extends BeautySliderPanel {
    @Override
    protected void setupButtons() {

        this.seekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressCommitted(final int productToCommit, final boolean uiChange, final boolean seekFinish) {
                // Changes that do not come from the UI, and any commit before the panel is ready,
                // are ignored and write nothing to the session.
                if (uiChange && isReady()) {
                    BeautySliderPanel.updateCompareButton();
                    // The raw progress goes through ValueScale before storing, so the session
                    // holds the feature value rather than the slider position.
                    writeValue(getEditSession(), ValueScale.toValue(productToCommit));
                    addDisposable(
                            prepareTaskInfo()
                                    .doFinally(new Action() {
                                        @Override
                                        public void run() throws Exception {
                                            applyEffect(false, !seekFinish);
                                        }
                                    })
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(Functions.emptyConsumer(), RxUtils.ERROR_CONSUMER)
                    );
                }
            }

            @Override
            protected void updateProgressText(final int product) {
                super.updateProgressText(ValueScale.toValue(product));
            }
        };

        seekBar.setListener(ActivityTaskFactory.forEditor(this).setMode(BusyIndicatorDialog.Text.PROCESSING.stringResId).execute());

        final float value = readValue(getEditSession());

        seekBar.bindZeroText(ColorResolver.getColor2(R.color.seek_bar_progress_bg_feature_room));
        seekBar.setMax(200);


        // The stored float is truncated to int both for positioning and for the write-back, so
        // 37.8, for example, leaves the session holding 37.
        seekBar.setProgress(ValueScale.toProgress((int) value));
        final int sliderValue = (int) value;
        writeValue(getEditSession(), sliderValue);
    }

    protected abstract Single<BeautifierTaskInfo> prepareTaskInfo();

    @Override
    protected void setToolbarVisibility(final int newVisibility) {
        // The argument is treated as a feature value and converted by ValueScale into a slider
        // position.
        seekBar.setProgress(ValueScale.toProgress(newVisibility));
    }
}
