/*
 * Camera activity that rebuilds its intent from stored preferences while restoring saved state. It
 * does so only when the current intent carries neither a SKU id nor a look id, letting the live
 * camera reopen the last stored selection.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.cyberlink.beautycircle.Config;

public class LiveCameraActivity extends CameraActivity {

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Rebuild the live camera intent from the saved preferences when it carries no SKU or look
        if (getIntent() != null &&
                TextUtils.isEmpty(getIntent().getStringExtra("extra_sku_guid")) &&
                TextUtils.isEmpty(getIntent().getStringExtra("extra_look_guid"))) {
            // A fresh intent replaces the old one, so the old intent's other extras are dropped.
            // Each preference that is missing becomes a null extra.
            Intent intent = new Intent();
            intent.putExtra("LiveCameraMode", true);
            intent.putExtra("extra_sku_guid", Config.getPreferences().getString("PREF_SKU_GUID", null));
            intent.putExtra("extra_sku_pattern_guid", Config.getPreferences().getString("PREF_SKU_PATTERN_GUID", null));
            intent.putExtra("extra_sku_type", Config.getPreferences().getString("PREF_SKU_TYPE", null));
            intent.putExtra("extra_sku_item_guid", Config.getPreferences().getString("PREF_SKU_ITEM_GUID", null));
            intent.putExtra("extra_history_sku_list", Config.getPreferences().getString("PREF_HISTORY_SKU_INFO", null));
            intent.putExtra("extra_look_guid", Config.getPreferences().getString("PREF_LOOK_GUID", null));
            intent.putExtra("extra_download_url", Config.getPreferences().getString("PREF_LOOK_DOWNLOAD_URL", null));
            setIntent(intent);
        }
    }

}
