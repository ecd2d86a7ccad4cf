/*
 * Shows a read-only list of values that bound photo output size. It has one row per photo quality
 * with its output size, then rows for the maximum GPU texture length, the device texture size, the
 * camera's largest stored resolution and the current memory criteria.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.BaseActivity;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.setting.PhotoQuality;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.TextureUtility;

public class PhotoOutputSizeInfoActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_output_size_info);
        buildInfoViews();
        setTopBarTitle(R.string.test_setting_title_photo_output_size);
    }

    /**
     * Rows are added to the list layout in a fixed order. Numbers become text by concatenating
     * them with an empty string, and the memory criteria row shows the enum constant's name.
     */
    public void buildInfoViews() {
        LinearLayout listView = (LinearLayout) findViewById(R.id.list_output_size_info);
        for (PhotoQuality photoQuality : PhotoQuality.getQualities()) {
            listView.addView(new TestSettingActivity.SettingItemView(this).setTitle(photoQuality.getLabel()).setValue("" + PhotoQuality.getOutputSize(photoQuality)).build());
        }
        listView.addView(new TestSettingActivity.SettingItemView(this).setTitle(R.string.test_setting_max_length_between_GPU_texture).setValue("" + PhotoQuality.getMaxTextureLength()).build());
        listView.addView(new TestSettingActivity.SettingItemView(this).setTitle(R.string.test_setting_device_texture_size).setValue("" + TextureUtility.getDeviceTextureSize()).build());
        // Only the stored resolution for argument 0 is shown.
        listView.addView(new TestSettingActivity.SettingItemView(this).setTitle(R.string.test_setting_camera_biggest_resolution).setValue("" + QuickLaunchPreferenceHelper.getCameraMaxResolution(0)).build());
        listView.addView(new TestSettingActivity.SettingItemView(this).setTitle(R.string.test_setting_memory_criteria).setValue(PhotoQuality.MemoryCriteria.getCurrent().name()).build());
    }
}
