/*
 * A web page viewer that lets the loaded page ask, through a JavaScript object named control, to
 * show a QR code, set a consultant name or go back. The QR code URL and consultant name come from
 * intent extras in onCreate. The page calls ControlBridge.action with a command and a JSON
 * parameter string. Each matching command is answered by posting a JS call built from those extras
 * and the target ID parsed from the parameters.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cyberlink.beautycircle.utility.js.JsBridge;
import com.google.gson.GsonBuilder;
import com.pf.common.AppContext;
import com.pf.common.annotation.JsonKeep;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.JsCallFactory;

import ui.dialogs.AlertDialog;

public class QRCodeWebViewActivity extends WebViewerExActivity {
    private final com.google.gson.Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private String qrCodeUrl;
    private String consultantName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            qrCodeUrl = intent.getStringExtra("QR_CODE_URL");
            consultantName = intent.getStringExtra("CONSULTANT_NAME");
        }

        // pageUrl comes from the parent activity. When it is empty, an error dialog is shown, and
        // its OK button finishes the activity.
        if (TextUtils.isEmpty(pageUrl)) {
            new AlertDialog.Builder(this).applyAlertStyle().setMessage(R.string.bc_dialog_title_error)
                    .setPositiveButton(R.string.dialog_Ok, this::onDialogOk)
                    .show();
        }
    }

    private void onDialogOk(DialogInterface dialogInterface, int i) {
        finish();
    }

    @Override
    protected void initWebView(WebView webView) {
        super.initWebView(webView);
        // Exposes ControlBridge to page scripts as the object control; only its
        // JavascriptInterface-annotated action method can be called from JavaScript.
        webView.addJavascriptInterface(new ControlBridge(), "control");
    }

    @Override
    protected boolean handleBack() {
        // Always finishes, then lets the parent handle back, and reports the back press as
        // handled.
        finish();
        super.handleBack();
        return true;
    }

    /**
     * The JSON key targetid maps to targetId; when the key is absent, the empty-string default is
     * kept.
     */
    @JsonKeep
    private static final class ConsultantParams {
        @com.google.gson.annotations.SerializedName(value = "targetid")
        private String targetId = "";
    }

    @JsonKeep
    private static final class QrCodeParams {
        @com.google.gson.annotations.SerializedName(value = "targetid")
        private String targetId = "";
        @com.google.gson.annotations.SerializedName(value = "photonumber")
        private int photoNumber = 0;
    }

    private class ControlBridge {
        @JavascriptInterface
        public void action(final String command, final String params) {
            Log.debug("QRCodeWebViewActivity", "action command " + command + " params " + params);
            if ("showQRCode".equalsIgnoreCase(command)
                    && !TextUtils.isEmpty(qrCodeUrl)) {
                postJsCall(new Callable<JsBridge.JsCall>() {
                    @Override
                    public JsBridge.JsCall call() throws Exception {
                        QrCodeParams qrParams = gson.fromJson(params, QrCodeParams.class);
                        return JsCallFactory.createShowQrCodeCall(qrCodeUrl, qrParams.targetId);
                    }
                });
            } else if ("setConsultant".equalsIgnoreCase(command)
                    && !TextUtils.isEmpty(consultantName)) {
                postJsCall(new Callable<JsBridge.JsCall>() {
                    @Override
                    public JsBridge.JsCall call() throws Exception {
                        ConsultantParams consultantParams = gson.fromJson(params, ConsultantParams.class);
                        return JsCallFactory.createSetConsultantCall(consultantParams.targetId, consultantName);
                    }
                });
            } else if ("backToPreviousPage".equalsIgnoreCase(command)) {
                AppContext.runOnMainThread(PermissionChecker.wrap(PermissionChecker.forActivity(QRCodeWebViewActivity.this),
                        new Runnable() {
                            @Override
                            public void run() {
                                handleBack();
                            }
                        }));
            }
        }
    }
}
