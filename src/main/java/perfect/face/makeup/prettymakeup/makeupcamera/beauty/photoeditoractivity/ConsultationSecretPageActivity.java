/*
 * Shows a settings page for consultation mode: the expiration date, brand ID, store ID and device
 * ID, plus rows to change the store, change the brand ID, send feedback and flush queued events.
 * initViews binds every row once, and the flush row is bound again after a flush dialog is
 * dismissed so its status text catches up. Changing the store loads on a background thread while a
 * session is held open, then clears the stored store and restarts setup on the main thread. Every
 * change action's click handler goes through PermissionChecker.wrap bound to this activity.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyberlink.uma.countly.EventQueue;
import com.pf.common.utility.LocaleHelper;
import com.pf.common.utility.PermissionChecker;

import java.text.SimpleDateFormat;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ViewBinder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.FlushEventsProgressDialog;

import ui.dialogs.AlertDialog;

public final class ConsultationSecretPageActivity extends FeedbackEntryActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_consultation_secret_page;
    }

    @Override
    protected String getPageName() {
        return "consultationSecretPageActivity";
    }

    @Override
    protected void initViews() {
        setupBackButton();
        setupChangeStoreButton();
        setupFeedbackButton();

        // The three ID rows just copy the current values from ConsultationModeUnit and are not
        // refreshed later while the page stays open.
        showExpiredDate();
        showBrandId();
        setupChangeBrandIdButton();

        showStoreId();

        showDeviceId();

        setupFlushEventsButton();
    }

    private void setupBackButton() {
        ImageView mBackImageView = findViewById(R.id.btn_setting_back);
        mBackImageView.setImageResource(R.drawable.image_selector_camera_back_btn);
        // Uses the same path as the system back key, so any onBackPressed handling in the parent
        // classes also applies to this button.
        mBackImageView.setOnClickListener(v -> onBackClicked(v));
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void setupChangeStoreButton() {
        ViewBinder.bindGotoRow(findViewById(R.id.changeStoreButton), R.string.consultation_change_store, PermissionChecker.wrap(PermissionChecker.of(this), (View.OnClickListener) v -> onChangeStoreClicked(v)));
    }

    private void onChangeStoreClicked(View view) {
        changeStore();
    }

    private void changeStore() {
        // The session opened here stays open for the whole store-change request, so it is opened
        // before subscribing and not inside the chain.
        final Session session = openEmptySession();

        // Work runs on the RxJava io scheduler, and the result is observed on the main thread so
        // clearStore and restartSetup run there. doFinally closes the session on completion, error
        // or disposal. Errors go to an empty consumer, so a failed prepare leaves the store as it
        // was and shows nothing. The subscription is passed to addDisposable so it can be disposed
        // with the activity.
        addDisposable(ConsultationModeUnit.prepareStoreChange()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(session::close)
                .subscribe(() -> onStoreChangeConfirmed(), io.reactivex.internal.functions.Functions.emptyConsumer()));
    }

    private void onStoreChangeConfirmed() throws Exception {
        // The store is cleared before setup restarts, so the setup flow starts with no store
        // selected.
        ConsultationModeUnit.clearStore();
        ConsultationModeUnit.restartSetup(this);
    }

    private void setupFeedbackButton() {
        ViewBinder.bindGotoRow(findViewById(R.id.sendFeedbackButton), R.string.consultation_feedback, feedbackClickListener2);
    }

    private void showExpiredDate() {
        final TextView expiredDate = findViewById(R.id.consultationExpiredDate);

        final long expiredTime = QuickLaunchPreferenceHelper.QuickLaunchDefaults.getExpirationTime();
        // A stored time of zero or less counts as unset, and the text view keeps whatever the
        // layout gives it. A positive value is epoch milliseconds, formatted in the current locale
        // as year/month/day and 24-hour time.
        if (expiredTime > 0) {
            expiredDate.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", LocaleHelper.getCurrentLocale()).format(expiredTime));
        }
    }

    private void showBrandId() {
        final TextView brandId = findViewById(R.id.consultationBrandID);
        brandId.setText(ConsultationModeUnit.getBrandId());
    }

    private void setupChangeBrandIdButton() {
        ViewBinder.bindGotoRow(findViewById(R.id.changeBrandIdButton), R.string.consultation_change_id, PermissionChecker.wrap(PermissionChecker.of(this), (View.OnClickListener) v -> onChangeBrandIdClicked(v)));
    }

    private void onChangeBrandIdClicked(View view) {
        ConsultationModeUnit.changeBrandId(this, support);
    }

    private void showStoreId() {
        final TextView storeId = findViewById(R.id.consultationStoreID);
        storeId.setText(ConsultationModeUnit.getStoreId());
    }

    private void showDeviceId() {
        final TextView deviceId = findViewById(R.id.consultationDeviceID);
        deviceId.setText(ConsultationModeUnit.getDeviceId());
    }

    private void setupFlushEventsButton() {
        final RelativeLayout flushEvents = findViewById(R.id.flushAllEventsBtn);
        final TextView flushEventsStatus = findViewById(R.id.eventsQueueStatus);

        // The status is read only when this method runs. When nothing is pending the listener is
        // removed, so tapping the row does nothing until the method runs again.
        if (EventQueue.hasPendingEvents()) {
            flushEventsStatus.setText(R.string.pending);
            flushEvents.setOnClickListener(PermissionChecker.wrap(PermissionChecker.of(this), (View.OnClickListener) v -> onFeedbackButtonClicked(v)));
        } else {
            flushEventsStatus.setText(R.string.all_sent);
            flushEvents.setOnClickListener(null);
        }
    }

    /**
     * Handles taps on the flush row when events are pending.
     */
    private void onFeedbackButtonClicked(View view) {
        if (YMKNetworkAPI.isNetworkAvailable()) {
            // The refresh is passed down as the progress dialog's dismiss action, so the row shows
            // "all sent" only if the queue is empty once flushing ends.
            showFlushConfirmDialog(() -> setupFlushEventsButton());
        } else {
            showNoConnectionDialog();
        }
    }

    /**
     * Cancel has no listener, so declining leaves the row and its status as they were. Only Yes
     * passes onDismiss on to the progress dialog.
     */
    private void showFlushConfirmDialog(final Runnable onDismiss) {
        new AlertDialog.AlertDialogBuilder(this)
                .noTitle()
                .setMessage(R.string.flush_events_prompt)
                .setPositiveButton(R.string.btn_yes, PermissionChecker.wrap(PermissionChecker.of(this), (dialog, which) -> onFlushConfirmed(onDismiss, dialog, which)))
                .setNegativeButton(R.string.dialog_Cancel, null)
                .show();
    }

    private void onFlushConfirmed(final Runnable onDismiss, final DialogInterface dialog, final int which) {
        // dialog and which are ignored. The progress dialog does the flush and calls onDismiss
        // when it closes.
        new FlushEventsProgressDialog(this, onDismiss).show();
    }

    /**
     * No listener is attached to the retry button, so it starts no retry itself. The user has to
     * tap the flush row again.
     */
    private void showNoConnectionDialog() {
        new AlertDialog.AlertDialogBuilder(this)
                .noTitle()
                .setMessage(R.string.check_connection_prompt)
                .setPositiveButton(R.string.more_retry, null)
                .show();
    }
}
