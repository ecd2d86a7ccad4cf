/*
 * Shows a single-choice dialog of front-camera preview sizes and writes the chosen size into the
 * TestConfigHelper singleton. On each click, loadPreviewSizes opens the front camera, reads its
 * supported preview sizes, and keeps only those whose width and height match a LiveMakeupBenchmark
 * encoding profile. Each kept size is labelled "WxH", and a "Disabled" entry is put in front of
 * the list. selectedPreviewIndex is shared between loading and the dialog callback, and is shifted
 * by one to allow for that leading entry. Picking an item marks the owning activity as changed,
 * enables its apply button, and stores either 0x0 or the parsed width and height.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.DialogInterface;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.View;

import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.pf.common.checks.StringNormalizer;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.utility.CameraUtils;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper;

import ui.dialogs.AlertDialog;

class PreviewSizeClickListener implements View.OnClickListener {
    private static final String TAG = "TestSettingActivity";

    /**
     * Owning screen; it is the dialog's context, and its markChangedAndAlert and applyButton are
     * used when an item is picked.
     */
    final TestSettingActivity activity;
    /**
     * Positions match the dialog rows: index 0 is always "Disabled" and index i+1 is the i-th
     * filtered camera size. The list is rebuilt on every click.
     */
    List<String> previewSizeLabels;
    /**
     * Dialog position of the size currently stored in TestConfigHelper; 0 means "Disabled" or no
     * match.
     */
    int selectedPreviewIndex;

    PreviewSizeClickListener(TestSettingActivity activity) {
        this.activity = activity;
        selectedPreviewIndex = -1;
    }

    private void loadPreviewSizes() {
        selectedPreviewIndex = -1;
        previewSizeLabels = new ArrayList<>();
        final List<Point> candidates = filterByEncodingProfiles(openCameraPreviewSizes());
        for (int i = 0; i < candidates.size(); i++) {
            final Point point = candidates.get(i);
            previewSizeLabels.add(String.format(Locale.US, "%dx%d", point.x, point.y));
            // If the same size appears more than once among the candidates, the last match wins.
            if (point.x == TestConfigHelper.getInstance().getCameraPreviewWidth()
                    && point.y == TestConfigHelper.getInstance().getCameraPreviewHeight()) {
                selectedPreviewIndex = i;
            }
        }
        // The matching candidate moves down one row once "Disabled" is inserted at 0, so a match
        // at candidate 2 becomes row 3. With no match, -1 becomes 0 and "Disabled" is preselected.
        selectedPreviewIndex++;
        previewSizeLabels.add(0, "Disabled");
    }

    /**
     * The camera is held only long enough to read its parameters. Any failure to open or query it
     * gives an empty list, so the dialog then offers only "Disabled".
     */
    private Iterable<Camera.Size> openCameraPreviewSizes() {
        int cameraId = CameraUtils.findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
        Camera cameraObject = null;
        try {
            cameraObject = Camera.open(cameraId);
            // The finally block still releases the camera after this return value has been
            // computed.
            return cameraObject.getParameters().getSupportedPreviewSizes();
        } catch (final Throwable ignore) {
            Log.e(TAG, "onCameraPreviewSizeClick", ignore);
        } finally {
            if (cameraObject != null) {
                try {
                    cameraObject.release();
                } catch (Exception e) {
                    Log.e(TAG, "onCameraPreviewSizeClick::release", e);
                }
            }
        }
        return Collections.emptyList();
    }

    private List<Point> filterByEncodingProfiles(final Iterable<Camera.Size> iterable) {
        return FluentIterable.from(iterable)
                .transform(size -> toPoint(size))
                .filter(Predicates.in(getEncodingProfilePoints()))
                .toList();
    }

    private static Point toPoint(final Camera.Size size) {
        StringNormalizer.checkNotNull(size);
        return new Point(size.width, size.height);
    }

    private Collection<Point> getEncodingProfilePoints() {
        return FluentIterable.from(LiveMakeupBenchmark.EncodingProfile.values())
                .transform(profile -> profileToPoint(profile))
                .toSet();
    }

    private static Point profileToPoint(LiveMakeupBenchmark.EncodingProfile profile) {
        StringNormalizer.checkNotNull(profile);
        return new Point(profile.width, profile.height);
    }

    @Override
    public void onClick(final View view) {
        loadPreviewSizes();
        new AlertDialog.AlertDialogBuilder(activity)
                .setSingleChoiceItems(previewSizeLabels, selectedPreviewIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        activity.markChangedAndAlert(view);
                        activity.applyButton.setEnabled(true);

                        // Row 0 stores 0x0, which stands for "Disabled".
                        if (which == 0) {
                            TestConfigHelper.getInstance().setCameraPreviewSize(0, 0);
                        } else if (which > 0) {
                            String value = previewSizeLabels.get(which);
                            // A label such as "1280x720" splits into "1280" and "720", which are
                            // parsed back to ints.
                            String[] values = value.split("x");
                            TestConfigHelper.getInstance().setCameraPreviewSize(Integer.parseInt(values[0]), Integer.parseInt(values[1]));
                        }

                        // A negative position leaves the previous selection unchanged.
                        selectedPreviewIndex = (which < 0) ? selectedPreviewIndex : which;
                        ToastUtils.show(R.string.test_setting_camera_preview_size_hint);
                        dialog.dismiss();
                    }
                })
                .setTitle(R.string.test_setting_camera_preview_size)
                .show();
    }
}
