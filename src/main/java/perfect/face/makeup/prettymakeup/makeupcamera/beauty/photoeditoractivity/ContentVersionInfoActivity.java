/*
 * Lists content format versions on a screen. One row shows the template version from
 * TemplateUtils.VERSION and three rows show fixed strings for the SKU format, makeup collection
 * and SKU set versions. Rows are appended to the layout's list in that order, after the content
 * view is set.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.BaseActivity;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateUtils;

public class ContentVersionInfoActivity extends BaseActivity {
    public void showVersionInfo(){
        LinearLayout currentLayout = (LinearLayout) findViewById(R.id.list_content_version_info);
        // Joining with an empty string turns VERSION into text whatever its type.
        String strMakeupVersion = ""+ TemplateUtils.VERSION;
        View item = new TestSettingActivity.SettingItemView(this)
                .setTitle(R.string.test_setting_makeup_version)
                .setValue(strMakeupVersion)
                .build();
        currentLayout.addView(item);

        item = new TestSettingActivity.SettingItemView(this)
            .setTitle(R.string.test_setting_sku_format_version)
            .setValue("4.0")
            .build();
        currentLayout.addView(item);

        item = new TestSettingActivity.SettingItemView(this)

            .setTitle(R.string.test_setting_makeup_collection_version)
            .setValue("4.0")
            .build();
        currentLayout.addView(item);

        item = new TestSettingActivity.SettingItemView(this)

            .setTitle(R.string.test_setting_sku_set_version)
            .setValue("2.0")
            .build();
        currentLayout.addView(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view has to be set before showVersionInfo, because that method looks up the
        // list container and would get null without it.
        setContentView(R.layout.activity_content_version_info);
        showVersionInfo();
        setHeaderTitle(R.string.test_setting_content_version_info);
    }
}
