/*
 * Sends the emails that are still unsent and shows how many have gone. onCreate binds the views
 * and checks the network first. With no network it shows the network error. Otherwise it starts
 * sending and follows the progress stream on the main thread, filling the progress bar until
 * completion hides it or an error shows the network message.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pf.common.utility.NetworkStateChecker;

import io.reactivex.functions.Consumer;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationShareImageUnit;

public class SendMailProgressActivity extends BaseFragmentActivity {
    private ProgressBar progressBar;
    private TextView informationText;
    private View sendingText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_mail);
        bindViews();
        checkNetworkAndSend();
    }

    private void bindViews() {
        // The toolbar back button acts like the system back press.
        findViewById(R.id.topToolBarBackBtnContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        progressBar = (ProgressBar) findViewById(com.facebook.R.id.progress_bar);
        informationText = (TextView) findViewById(R.id.send_mail_information);
        sendingText = findViewById(R.id.sending_mail_text);
    }

    private void checkNetworkAndSend() {
        if (!NetworkStateChecker.isNetworkAvailable(Globals.getInstance())) {
            showNetworkError();
        } else {
            sendUnsentEmails();
        }
    }

    private void sendUnsentEmails() {
        ConsultationShareImageUnit.UnsentEmailUnit.SendTask unsents = ConsultationShareImageUnit.startSendingUnsentEmails();
        // With nothing to send, the progress is hidden at once and no stream is subscribed.
        if (unsents.total == 0) {
            hideProgress();
            return;
        }

        // The bar's maximum is the number of unsent emails, and each emitted value sets the count
        // sent so far. Example: a total of 4 and an emitted value of 2 fill half the bar.
        progressBar.setMax(unsents.total);
        // Updates are moved to the main thread because they change views.
        unsents.progress.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnComplete(new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        hideProgress();
                    }
                }).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                onProgress(integer);
            }

            private void onProgress(Integer sentCount) throws Exception {
                progressBar.setProgress(sentCount);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                onSendError(throwable);
            }

            private void onSendError(Throwable throwable) throws Exception {
                // Every send failure shows the same network-unavailable message.
                showNetworkError();
            }
        });
    }

    private void showNetworkError() {
        sendingText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        informationText.setVisibility(View.VISIBLE);
        informationText.setText(R.string.network_not_available);
    }

    private void hideProgress() {
        // Shows the information text without setting it, so whatever text the view already holds
        // is displayed.
        sendingText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        informationText.setVisibility(View.VISIBLE);
    }
}
