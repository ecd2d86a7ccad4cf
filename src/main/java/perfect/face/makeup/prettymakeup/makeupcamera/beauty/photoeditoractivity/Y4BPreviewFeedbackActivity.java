/*
 * Sends user feedback as an HTML mail request after uploading its attachments. sendFeedback chains
 * uploadAttachments, which turns each attachment file into a URL, with buildSendRequest, which
 * builds a subject from the GMT time and a unique id and a body table from the feedback fields and
 * those URLs. Network work runs on the io scheduler and results come back on the main thread,
 * where success shows a confirmation dialog whose OK button returns RESULT_OK, and an error shows
 * a toast. The subscription is kept so onDestroy can dispose it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.DialogInterface;
import android.os.Build;

import com.cyberlink.beautycircle.controller.activity.PreviewFeedbackActivity;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.uma.UMAUniqueID;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ToastUtils;

import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;

import ui.dialogs.AlertDialog;

public final class Y4BPreviewFeedbackActivity extends PreviewFeedbackActivity {
    /**
     * Subscription of the latest send; disposed in onDestroy so no dialog or toast is delivered
     * after the activity is gone.
     */
    private io.reactivex.disposables.Disposable sendDisposable;
    /**
     * Cached list of uploaded attachment URLs, null until the first upload with attachments starts
     * and again after a failed one.
     */
    private Single<List<String>> attachmentUploads;

    @Override
    protected void sendFeedback(final String method, final NetworkFeedback.FeedbackInfo feedback) {
        // Uploads come first and the mail request is built only once every URL is known; an upload
        // error skips the request and goes straight to onSendFailed, and dismissProgress runs
        // through doFinally on success, error or disposal.
        sendDisposable = uploadAttachments(feedback)
                .flatMapCompletable(attachmentUrls -> buildSendRequest(feedback, attachmentUrls))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(this::dismissProgress)
                .subscribe(this::showSendConfirmDialog, Y4BPreviewFeedbackActivity::onSendFailed);
    }

    private static CompletableSource buildSendRequest(NetworkFeedback.FeedbackInfo feedback, List<String> attachmentUrls) throws Exception {
        // A null or empty email becomes an empty string, so the first request argument is never
        // null.
        String to = StringUtils.isNullOrEmpty(feedback.email) ? "" : feedback.email;
        // ignoreElement drops the response value, so only completion or an error reaches the
        // subscriber in sendFeedback.
        return new NetworkApi.FetchSkuItemsTask(to, Collections.singleton("feedback@mail.example"), buildSubject(), buildHtmlBody(feedback, attachmentUrls))
                .send()
                .ignoreElement();
    }

    /**
     * Runs on the main thread as the success callback; the builder is given only an OK button.
     */
    private void showSendConfirmDialog() throws Exception {
        new AlertDialog.AlertDialogBuilder(Y4BPreviewFeedbackActivity.this)
                .setPositiveButton(R.string.bc_dialog_button_ok, (dialog, which) -> onSendConfirmed(dialog, which))
                .setTitle(R.string.bc_feedback_title_send_ok)
                .setMessage(R.string.bc_feedback_dialog_send_ok)
                .show();
    }

    private void onSendConfirmed(DialogInterface dialog, int which) {
        // The result is set before finishPage so the activity that started this screen for a
        // result receives RESULT_OK; the feedback helper is notified afterwards with the
        // application context.
        setResult(RESULT_OK);
        finishPage();
        com.perfectcorp.utility.FeedbackHelper.onFeedbackSent(com.perfectcorp.utility.ContextHelper.from(getApplicationContext()));
    }

    private static void onSendFailed(Throwable throwable) throws Exception {
        // Failures of either the uploads or the mail request end here; the progress indicator is
        // still dismissed by doFinally.
        Log.error("Y4BPreviewFeedbackActivity", "send feedback failed", throwable);
        ToastUtils.showMessage(R.string.bc_feedback_message_send_fail);
    }

    private Single<List<String>> uploadAttachments(NetworkFeedback.FeedbackInfo feedback) {
        ArrayList<NetworkFile.FileInfo> attachments = feedback.attachments;
        // Null or empty attachments give an empty URL list at once without touching the cached
        // field.
        if (CollectionUtils.isEmpty(attachments)) {
            return Single.just(Collections.emptyList());
        }
        // Built once per activity and reused by later calls; a failed upload is dropped so the
        // next call uploads again.
        if (attachmentUploads == null) {
            // Each attachment becomes one upload mapped to its URL; toList waits for all of them,
            // so one failing upload fails the whole list.
            attachmentUploads = Observable.fromIterable(attachments)
                    .flatMap(attachment -> uploadAttachment(attachment))
                    .toList()
                    .doOnError(throwable -> attachmentUploads = null)
                    .cache();
        }
        return attachmentUploads;
    }

    private static ObservableSource<String> uploadAttachment(NetworkFile.FileInfo attachment) throws Exception {
        // A null attachment path throws inside the flatMap mapper, which RxJava turns into an
        // error of the upload list.
        return new NetworkApi.UploadFileWithMetaTask(
                new File(Objects.requireNonNull(attachment.path)),
                true,
                "UserFeedback",
                "Y4B_Android")
                .fetch()
                .toObservable()
                .map(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.UploadFileResponse::getUrl);
    }

    /**
     * Builds a two-column table with one row per label and value; values are inserted with %s, so
     * a null field prints as the text null, for example a null feedback.sr gives a cell reading
     * null.
     */
    private static String buildHtmlBody(NetworkFeedback.FeedbackInfo feedback, List<String> attachmentUrls) {
        StringBuilder html = new StringBuilder();

        html.append("<html>");
        html.append("<head>");
        html.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=us-ascii\">");
        html.append("</head>");
        html.append("<body>");
        // Defines two text classes sharing the font list Arial, Helvetica, sans-serif: e12 at 12px
        // with 15px line height, used by the table and label cells, and eb12 at 14px bold.
        html.append("<style type=\"text/css\"><!--.e12{").append("font-family:\"").append("Arial").append("\",\"").append("Helvetica").append("\",\"").append("sans-serif").append("\";font-size:12px;line-height:15px}.eb12{font-family:\"").append("Arial").append("\",\"").append("Helvetica").append("\",\"").append("sans-serif").append("\";font-size:14px;line-height:18px;font-weight:bold}--></style>");
        html.append("<div>");
        html.append("<table width=\"100%\" border=\"1\" cellspacing=\"1\" cellpadding=\"1\" class=\"e12\">");
        html.append("<tbody>");

        {
            // The first row holds the description followed by attachment links; break-word lets
            // long URLs wrap inside the cell.
            html
                    .append("<tr>")
                    .append(String.format("<td class=\"e12\">%s</td>", "Feedback"))
                    .append(String.format("<td style=\"word-break:break-word\">%s</td>", buildAttachmentsHtml(feedback, attachmentUrls)))
                    .append("</tr>");
        }
        {
            // The product cell shows the fixed text Face Makeup, with a trailing space, when
            // PackageUtils.isFaceMakeupPackage() is true, otherwise feedback.product.
            html
                    .append("<tr>")
                    .append(String.format("<td class=\"e12\">%s</td>", "Product"))
                    .append(String.format("<td>%s</td>", PackageUtils.isFaceMakeupPackage() ? "Face Makeup " : feedback.product))
                    .append("</tr>");
        }
        {
            html
                    .append("<tr>")
                    .append(String.format("<td class=\"e12\">%s</td>", "Version Type"))
                    .append(String.format("<td>for Android</td>"))
                    .append("</tr>");
        }
        {
            html
                    .append("<tr>")
                    .append(String.format("<td class=\"e12\">%s</td>", "APP Version"))
                    .append(String.format("<td>%s</td>", Value.getAppVersion()))
                    .append("</tr>");
        }
        {
            html
                    .append("<tr>")
                    .append(String.format("<td class=\"e12\">%s</td>", "Time zone"))
                    .append(String.format("<td>%s</td>", feedback.timeZone))
                    .append("</tr>");
        }
        {
            html
                    .append("<tr>")
                    .append(String.format("<td class=\"e12\">%s</td>", "Platform"))
                    .append(String.format("<td>%s</td>", "Android"))
                    .append("</tr>");
        }
        {
            // OS Version is the API level integer from Build.VERSION.SDK_INT, for example 30, not
            // a release name.
            html
                    .append("<tr>")
                    .append(String.format("<td class=\"e12\">%s</td>", "OS Version"))
                    .append(String.format("<td>%s</td>", String.valueOf(Build.VERSION.SDK_INT)))
                    .append("</tr>");
        }
        {
            html
                    .append("<tr>")
                    .append(String.format("<td class=\"e12\">%s</td>", "SR"))
                    .append(String.format("<td>%s</td>", feedback.sr))
                    .append("</tr>");
        }
        {
            html
                    .append("<tr>")
                    .append(String.format("<td class=\"e12\">%s</td>", "Language"))
                    .append(String.format("<td>%s</td>", feedback.language))
                    .append("</tr>");
        }
        {
            html
                    .append("<tr>")
                    .append(String.format("<td class=\"e12\">%s</td>", "Vendor"))
                    .append(String.format("<td>%s</td>", feedback.vendor))
                    .append("</tr>");
        }
        {
            html
                    .append("<tr>")
                    .append(String.format("<td class=\"e12\">%s</td>", "Model"))
                    .append(String.format("<td>%s</td>", feedback.model))
                    .append("</tr>");
        }
        {
            html
                    .append("<tr>")
                    .append(String.format("<td class=\"e12\">%s</td>", "Screen Resolution"))
                    .append(String.format("<td>%s</td>", feedback.resolution))
                    .append("</tr>");
        }
        // The Uma-ID row is wrapped in an HTML comment so it is not shown in the mail.
        html.append("<!--");
        {
            html
                    .append("<tr>")
                    .append(String.format("<td class=\"e12\">%s</td>", "Uma-ID"))
                    .append(String.format("<td>%s</td>", feedback.umaId))
                    .append("</tr>");
        }
        // Closing the comment here keeps the Code Name and Rooted rows visible.
        html.append("-->");
        {
            html
                    .append("<tr>")
                    .append(String.format("<td class=\"e12\">%s</td>", "Code Name"))
                    .append(String.format("<td>%s</td>", feedback.codeName))
                    .append("</tr>");
        }
        {
            html
                    .append("<tr>")
                    .append(String.format("<td class=\"e12\">%s</td>", "Rooted"))
                    .append(String.format("<td>%s</td>", feedback.rooted))
                    .append("</tr>");
        }
        html.append("</tbody>");
        html.append("</table>");
        html.append("</div>");
        html.append("</body>");
        html.append("</html>");
        return html.toString();
    }

    private static String buildAttachmentsHtml(NetworkFeedback.FeedbackInfo feedback, List<String> attachmentUrls) {
        // Starts from the description, or an empty string when it is null or empty.
        StringBuilder sb = new StringBuilder(StringUtils.isNullOrEmpty(feedback.description) ? "" : feedback.description);
        // Links are added only when there is exactly one URL per attachment: with two attachments
        // and two URLs, URL i is paired with the name of attachment i; with two attachments and
        // one URL no links appear.
        if (feedback.attachments != null && attachmentUrls.size() == feedback.attachments.size()) {
            for (int i = 0; i < attachmentUrls.size(); i++) {
                sb.append(String.format("<br>Attach File : <a href=\"%s\" target=\"_blank\">%s</a>", attachmentUrls.get(i), feedback.attachments.get(i).name));
            }
        }
        return sb.toString();
    }

    private static String buildSubject() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US);
        // The timestamp is taken in GMT with the US locale, so every device produces the same
        // pattern: [Feedback][Y4B][Android] yyyyMMdd_HHmm_ followed by the unique id.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return String.format("[Feedback][Y4B][Android] %s_%s", dateFormat.format(new Date()), UMAUniqueID.getUniqueId(AppContext.get()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers destruction before sendFeedback ever ran; disposing afterwards
        // drops any pending dialog or toast callback.
        if (sendDisposable != null) {
            sendDisposable.dispose();
        }
    }
}
