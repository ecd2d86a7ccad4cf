package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.Intent;
import android.os.Bundle;

import com.pf.common.utility.Log;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.SkuTemplateUtils;

/**
 * The sponsor's consultation for a shop offer: the SKU of the offer (its try-it link, handed in
 * {@link SkuTemplateUtils#EXTRA_TRY_IT_URL}) is tried on in the live camera, which applies it from
 * the link. Without a link there is nothing to consult and the screen closes.
 */
public class SponsorConsultActivity extends BaseFragmentActivity {
    private static final String TAG = "SponsorConsultActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SkuTemplateUtils.SkuTryItUrl tryItUrl = SkuTemplateUtils.getSkuTryItUrl(this);
        if (tryItUrl == null) {
            Log.e(TAG, "no try-it link given");
        } else if (savedInstanceState == null) {
            startActivity(new Intent(this, CameraActivity.class)
                    .putExtra(SkuTemplateUtils.EXTRA_TRY_IT_URL, tryItUrl));
        }
        // Finishes in every case, so this screen never stays in the back stack.
        finish();
    }
}
