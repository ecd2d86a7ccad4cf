/*
 * Shows a photo beside a QR code for it, generating the QR code when the caller did not pass one.
 * Each onResume rebinds the views, shows the image from KEY_IMAGE_URI and runs loadQrCode. That
 * method takes the KEY_QR_CODE_URI extra first, then the static cache, and otherwise fetches in
 * two steps: a share URI for the image path, then a QR image made from it. A generated QR code is
 * cached by image URI, and every QR code shown is reported as a SHOW event. Any failure shows an
 * error layout after one second, and tapping it retries.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.utility.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKPhoto_QrcodeEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;

import ui.LoadingCircleView;

public class PhotoQRCodeActivity extends BaseFragmentActivity {
    /**
     * Static, so QR codes generated by one instance are reused by later ones for the same image
     * URI until clearCache empties the map.
     */
    private static final Map<Uri, Uri> imageCache = new HashMap<>();
    private View errorLayout;
    private LoadingCircleView loadingView;
    private View contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_qr_code);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatusManager.getCurrent().setCurrentPage("photoQRCode");
        Globals.getInstance().setPausedPage(null);
        // Runs on every resume, not just once, so returning to the screen loads the QR code again
        // and reports another SHOW event.
        initViews();
    }

    private void initViews() {
        errorLayout = findViewById(R.id.photoQRCodeErrorLayout);
        contentLayout = findViewById(R.id.photoQRCodeContentLayout);
        loadingView = (LoadingCircleView) findViewById(R.id.photoQRCodeLoadingLayout);

        findViewById(R.id.photoQRCodeBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When this is the last activity in its task, the launcher screen is started
                // before finishing, so closing this screen does not leave the task empty.
                if (isTaskRoot()) {
                    Intent intent = new Intent(PhotoQRCodeActivity.this, LauncherActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });

        showImage((Uri) getIntent().getParcelableExtra("KEY_IMAGE_URI"));
        loadQrCode();
    }

    private void loadQrCode() {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startLoading();
        Uri qrCodeUri = getIntent().getParcelableExtra("KEY_QR_CODE_URI");
        // A QR URI passed in the intent wins and needs no request; otherwise the cache is tried
        // before generating one. Example: opening the same image a second time without that extra
        // finds the entry stored on the first run and skips both requests.
        if (qrCodeUri == null) {
            Uri imageUri = getIntent().getParcelableExtra("KEY_IMAGE_URI");
            if (imageCache.containsKey(imageUri)) {
                showQrImage(imageCache.get(imageUri));
            } else {
                fetchQrCode(imageUri);
            }
        } else {
            showQrImage(qrCodeUri);
        }
    }

    private void showQrImage(Uri qrCodeImageUri) {
        ((ImageView) findViewById(R.id.photoQRCodeContentImage)).setImageURI(qrCodeImageUri);
        loadingView.setVisibility(View.GONE);
        // Called for every QR code shown, whether it came from the intent, the cache or a new
        // fetch.
        reportShowEvent();
    }

    private void reportShowEvent() {
        YMKPhoto_QrcodeEvent.Source source = YMKPhoto_QrcodeEvent.Source.fromIntent(getIntent());
        // The event is sent only when the intent yields a source.
        if (source != null) {
            new YMKPhoto_QrcodeEvent.QrcodeEventBuilder(YMKPhoto_QrcodeEvent.Operation.SHOW, source).submit();
        }
    }

    private void fetchQrCode(final Uri imageUri) {
        // With no image URI there is nothing to share, so the error layout is shown instead.
        if (imageUri != null) {
            CallbackBinder.bind(ConsultationModeUnit.getShareUri(imageUri.getPath()), new CallbackAdapter() {
                @Override
                public void onSuccess(Object o) {
                    onQrReady((Uri) o);
                }

                private void onQrReady(Uri uri) {
                    generateQrCode(imageUri, uri);
                }

                @Override
                public void onFailure(Throwable error) {
                    showError();
                }
            });
        } else {
            showError();
        }
    }

    public static void clearCache() {
        imageCache.clear();
    }

    private void generateQrCode(final Uri imageUri, Uri shareUri) {
        // The current time is passed along with the share URI each time a QR code is created.
        CallbackBinder.bind(ConsultationModeUnit.createQrCode(System.currentTimeMillis(), shareUri), new CallbackAdapter() {
            @Override
            public void onSuccess(Object o) {
                onQrReady((Uri) o);
            }

            private void onQrReady(Uri uri) {
                // Cached before it is shown, so a retry or a later visit with the same image skips
                // both requests.
                imageCache.put(imageUri, uri);
                showQrImage(uri);
            }

            @Override
            public void onFailure(Throwable error) {
                showError();
            }
        });
    }

    private void showError() {
        // The error layout appears one second after the failure. Tapping it brings the content
        // layout back, removes its own click listener so one error cannot start two retries, and
        // calls loadQrCode again, which shows the loading view.
        Globals.postDelayed(new Runnable() {
            @Override
            public void run() {
                contentLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                errorLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        contentLayout.setVisibility(View.VISIBLE);
                        errorLayout.setVisibility(View.GONE);
                        errorLayout.setOnClickListener(null);
                        loadQrCode();
                    }
                });
            }
        }, TimeUnit.SECONDS.toMillis(1));
    }

    private void showImage(Uri imageUri) {
        // A missing image only logs an error; loadQrCode still runs afterwards.
        if (imageUri == null) {
            Log.e("PhotoQRCodeActivity", "image uri should not be null");
            return;
        }

        ((ImageView) findViewById(R.id.photoQRCodeImage)).setImageURI(imageUri);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedPage("photoQRCode");
        super.onPause();
    }
}
