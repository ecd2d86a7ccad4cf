/*
 * Runs a tap-to-scan flow over a BaseCamera live view. A tap takes a JPEG, ZXing decodes a barcode
 * from it off the main thread, and the request from RequestBuilderHelper.a is executed with that
 * barcode. A matching entry is then handed to ExclusiveModeUnit.enterFromBarcode on the main
 * thread. The scanning flag lets only one scan run at a time, and every scan subscription sits in
 * one CompositeDisposable that onPause clears. onCreateView must run before onResume and onPause,
 * which start and stop the live view it creates.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.pf.cameraview.BaseCamera;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BarcodeListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ExclusiveModeUnit;

/**
 * The barcode scanner of the barcode camera: the camera's live view, where a tap takes a picture
 * and reads the product barcode in it. A barcode the server knows enters the exclusive (barcode)
 * mode, which opens the product in the live camera; otherwise the user is told and can try again.
 */
public class CameraFragment extends Fragment {
    private static final String TAG = "CameraFragment";

    /**
     * Holds each scan's subscription so onPause can dispose any scan still running; clear, unlike
     * dispose, leaves it usable for scans after resume.
     */
    private final CompositeDisposable scans = new CompositeDisposable();
    private BaseCamera cameraView;
    /**
     * True from a tap until its scan completes or fails; the subscribe callbacks that reset it run
     * after observeOn(mainThread), as does the tap that sets it.
     */
    private boolean scanning;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final FrameLayout root = new FrameLayout(inflater.getContext());
        cameraView = new BaseCamera(inflater.getContext());
        cameraView.setCameraLiveViewEventsListener(new BaseCamera.CameraLiveViewEventsListener() {
            @Override
            public void onLiveViewStarted(BaseCamera camera) {
            }

            @Override
            public void onLiveViewStopped(BaseCamera camera) {
            }

            @Override
            public void onError(Throwable t) {
                Log.e(TAG, "live view failed", t);
            }
        });
        // A tap anywhere on the preview starts a scan; taps during a running scan are dropped by
        // scan.
        cameraView.setOnClickListener(v -> scan());
        root.addView(cameraView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraView.startLiveView(new BaseCamera.Params(false));
    }

    @Override
    public void onPause() {
        // Disposed scans never reach their subscribe callbacks, so scanning is reset here;
        // otherwise a scan cut off by pause would block every tap after resume.
        scans.clear();
        scanning = false;
        cameraView.stopLiveView();
        super.onPause();
    }

    /** Back leaves the scanner. */
    public void handleBackPress() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /** Takes a picture of the live view and looks the barcode in it up; a scan already running is let finish. */
    private void scan() {
        final BaseCamera.Controller controller = cameraView.getController();
        // No controller means the live view is not ready, so the tap is ignored without setting
        // scanning.
        if (controller == null || scanning) {
            return;
        }
        scanning = true;
        // Decoding runs on the computation scheduler and the request on io, then the chain
        // switches to the main thread before entering the mode. A decode NotFoundException, an
        // unknown barcode from findBarcode or a request error skips the remaining steps and goes
        // to onScanFailed.
        controller.takePicture(jpegData -> scans.add(Single.fromCallable(() -> readBarcode(jpegData))
                .subscribeOn(Schedulers.computation())
                .flatMap(barcode -> RequestBuilderHelper.a(Collections.singletonList(barcode), getCustomerId())
                        .execute(NetworkTaskManagerProvider.getNetworkTaskManager(), Schedulers.io())
                        .map(response -> findBarcode(response, barcode)))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(barcode -> ExclusiveModeUnit.enterFromBarcode(getActivity(), barcode))
                .subscribe(() -> scanning = false, this::onScanFailed)));
    }

    private void onScanFailed(Throwable error) {
        scanning = false;
        Log.e(TAG, "scan failed", error);
        // Only a failed decode gives the not-found message; an unknown barcode, a failed request
        // or a failed mode entry all give the no-product message.
        ToastUtils.show(error instanceof NotFoundException ? R.string.consultation_error_not_found : R.string.no_product_try_on);
    }

    private String getCustomerId() {
        final Activity activity = getActivity();
        final String customerId = activity != null ? activity.getIntent().getStringExtra("CustomerID") : null;
        // A missing activity or intent extra gives an empty id, so the request never gets null.
        return customerId != null ? customerId : "";
    }

    /** The text of the barcode in the picture; NotFoundException when there is none. */
    private static String readBarcode(byte[] jpegData) throws NotFoundException {
        // An undecodable JPEG gives a null bitmap, turned into NotFoundException so the user sees
        // the same message as for a picture without a barcode.
        final Bitmap picture = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
        if (picture == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        // One ARGB int per pixel: a 1920 by 1080 picture needs 2,073,600 ints, about 8 MB, on top
        // of the bitmap itself.
        final int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        final BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(picture.getWidth(), picture.getHeight(), pixels)));
        final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER makes ZXing spend more time searching, which costs no responsiveness here
        // since decoding runs off the main thread.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // decode throws NotFoundException when no supported format is found, ending the scan
        // through onScanFailed.
        return new MultiFormatReader().decode(image, hints).getText();
    }

    /** The server's entry of the barcode; NoSuchElementException when the server does not know it. */
    private static BarcodeListResponse.Barcode findBarcode(BarcodeListResponse response, String barcode) {
        final List<BarcodeListResponse.Barcode> barcodes = response.getBarcodes();
        if (barcodes != null) {
            for (BarcodeListResponse.Barcode entry : barcodes) {
                // Null entries are skipped and the match is exact and case-sensitive; when the
                // server lists a barcode twice, the first entry wins.
                if (entry != null && barcode.equals(entry.barcode)) {
                    return entry;
                }
            }
        }
        throw new NoSuchElementException("unknown barcode " + barcode);
    }
}
