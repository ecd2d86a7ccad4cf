package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.os.Bundle;
import android.text.TextUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;

/**
 * The brand's promotion page of the consultation mode. When the brand locks the page, back only
 * goes back in the page's history and never leaves it. Started with
 * "AI_RECOMMEND_RETURN_TO_QR_CODE" and no url, it shows the brand's consultation page (with its QR
 * code) again.
 */
public class PromotionWebViewerActivity extends WebViewerExActivity {

    public static final String EXTRA_RETURN_TO_QR_CODE = "AI_RECOMMEND_RETURN_TO_QR_CODE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies only when the base class found no url. pageUrl is set before openUrl so that
        // later reads see the consultation page.
        if (TextUtils.isEmpty(pageUrl) && getIntent() != null && getIntent().getBooleanExtra(EXTRA_RETURN_TO_QR_CODE, false)) {
            pageUrl = ConsultationModeUnit.getBrandSetting().getConsultationPageUrl();
            openUrl(pageUrl);
        }
    }

    @Override
    protected String getPageName() {
        return "PromotionWebViewerActivity";
    }

    @Override
    protected boolean handleBack() {
        // The lock is read on every back press, so a change takes effect at once.
        if (ConsultationModeUnit.getBrandSetting().isPromotionPageLocked()) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            }
            // Back is consumed even with no history, so on the first page back does nothing.
            return true;
        }
        return super.handleBack();
    }

    /** Leaves the page, locked or not. */
    public void close() {
        // Calls finish directly, which bypasses handleBack and its lock.
        finish();
    }
}
