/*
 * Shows the splash layout and, when the launching intent carries a non-empty EXCLUSIVE_MODE_ID
 * extra and consultation mode is off, runs an asynchronous exclusive-mode entry before closing
 * itself. The shared splash helper's progress indicator is shown before the entry starts and
 * hidden in doFinally, so it is hidden whether the entry completes or fails. Success simply
 * finishes. Failure logs the error and shows a dialog whose OK button opens the launcher and then
 * finishes. Any other intent finishes straight away.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.pf.common.utility.Log;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ExclusiveModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SkuDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationLogger;

import ui.dialogs.AlertDialog;

public class DataProcessingActivity extends BaseFragmentActivity {

    /**
     * Created when the activity object is built, so it uses the looper of the constructing thread;
     * it is handed to the splash helper below.
     */
    private final Handler handler = new Handler();

    private final SplashActivity.SplashHelper splashHelper = new SplashActivity.SplashHelper(this, handler);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // Without extras there is no exclusive-mode id to read, so the activity closes before
        // splashHelper.init runs.
        if (getIntent() == null || getIntent().getExtras() == null) {
            finish();
            return;
        }
        splashHelper.init(savedInstanceState);

        // TextUtils.isEmpty treats null as empty, so a missing id and an empty id both fall
        // through to finish, as does active consultation mode.
        if (!TextUtils.isEmpty(
                (getIntent().getStringExtra("EXCLUSIVE_MODE_ID")))
            && !QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            enterExclusiveMode();
        } else {
            finish();
        }
    }

    private void enterExclusiveMode() {
        splashHelper.showProgress();
        // The subscription is registered through the base activity's addDisposable rather than
        // kept in a field here.
        addDisposable(
            ExclusiveModeUnit.enter(this, getIntent().getStringExtra("EXCLUSIVE_MODE_ID"))
                          .observeOn(AndroidSchedulers.mainThread()).doFinally(new Action() {
                              @Override
                              public void run() throws Exception {
                                  splashHelper.hideProgress();
                              }
                          }).subscribe(new Action() {
                              @Override
                              public void run() throws Exception {
                                  finish();
                              }
                          }, new Consumer<Throwable>() {
                              @Override
                              public void accept(final Throwable throwable) throws Exception {
                                  Log.error("DataProcessingActivity",
                                      "enterExclusiveMode failed", throwable);
                                  ConsultationLogger
                                      .logDebugWithError("DataProcessingActivity",
                                          "enterExclusiveMode failed", throwable);

                                  // The message id comes from SkuDownloader.getErrorResId for this
                                  // throwable, with the unsupported-deeplink string passed as its
                                  // second argument.
                                  new AlertDialog.AlertDialogBuilder(DataProcessingActivity.this)
                                      .applyDefaultStyle().setMessage(
                                          SkuDownloader
                                              .getErrorResId(throwable,
                                                  R.string.Message_Dialog_unsupported_deeplink))
                                      .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(final DialogInterface dialog,
                                              final int which) {
                                              // The launcher is opened before this activity
                                              // finishes.
                                              ActivityHelper.openLauncher((Context) DataProcessingActivity.this);
                                              finish();
                                          }
                                      }).show();
                              }
                          }
                )
        );
    }
}
