/*
 * Uploads consultation photos and asks the brand service to mail them, keeping mails that could
 * not go out in a JSON file until they can be resent. upload and share each send a file through a
 * different upload task and turn the response into a Uri. sendMail uploads the photo again, then
 * posts the mail request carrying the photo's address, the products and the brand GUID. A mail
 * that finds no network, or whose send fails, is appended to the kept list. A receiver registered
 * by startMonitorNetworkCondition runs UnsentEmailUnit.startSending when connectivity returns,
 * which resends kept mails in order and drops each one that goes out.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.pf.common.AppContext;
import com.pf.common.annotation.JsonKeep;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkStateChecker;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.BrandInfoRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.UploadFileResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.SharePageWebViewActivity;

/**
 * Shares the photos made in consultation mode: uploads a photo (its address goes into QR codes and
 * mails) and mails it with the products tried to the address the customer typed. A mail that
 * can't go out for lack of network is kept and sent once the network is back.
 */
public final class ConsultationShareImageUnit {
    private static final String TAG = "ConsultationShareImageUnit";
    private static final Gson GSON = new Gson();
    /**
     * The single shared instance. Kept mails live in the static nested unit, so every caller
     * shares the same file.
     */
    private static final ConsultationShareImageUnit INSTANCE = new ConsultationShareImageUnit();

    /**
     * Set once by startMonitorNetworkCondition; non-null means the receiver is already registered,
     * so later calls return early.
     */
    private static BroadcastReceiver networkReceiver;

    private ConsultationShareImageUnit() {
    }

    public static ConsultationShareImageUnit getInstance() {
        return INSTANCE;
    }

    /** What the share page asks for when it mails a photo. */
    @JsonKeep
    public static final class SendMailParams {
        /**
         * The JSON keys match what the share page sends. email and smtpServer start empty, so a
         * missing key leaves a non-null string.
         */
        @SerializedName("email")
        public String email = "";
        @SerializedName("photonumber")
        public int photoNumber;
        @SerializedName("receiveflag")
        public boolean receiveFlag;
        @SerializedName("smtpserver")
        public String smtpServer = "";

        public int getPhotoNumber() {
            return photoNumber;
        }
    }

    /** Uploads the photo; the result is the address where it can be fetched. */
    public Single<Uri> upload(File file) {
        return new NetworkApi.UploadSingleFileTask(file).fetch().map(ConsultationShareImageUnit::toUri);
    }

    /** Uploads the photo to the public store (for printing and sharing); the result is its address. */
    public Single<Uri> share(File file) {
        return new NetworkApi.UploadFileWithMetaTask(file).fetch().map(ConsultationShareImageUnit::toUri);
    }

    private static Uri toUri(UploadFileResponse response) {
        // An empty address counts as a failed upload: the exception thrown inside map ends the
        // Single with an error instead of emitting an unusable Uri.
        if (response == null || TextUtils.isEmpty(response.getUrl())) {
            throw new IllegalStateException("upload gave no address: " + response);
        }
        return Uri.parse(response.getUrl());
    }

    /** Mails the photo of the path with the products, as the share page asked. */
    public Single<BrandInfoRequests.BrandInfoParams> sendMail(SendMailParams request, String photoPath,
                                                                List<SharePageWebViewActivity.ProductInfo> products) {
        // The products go through Gson to JSON text and back into a JSONArray inside fromCallable,
        // so a conversion error becomes the Single's error rather than a throw at the call.
        return Single.fromCallable(() -> new JSONArray(GSON.toJson(products)))
                .flatMap(skus -> sendMail(new File(photoPath), request.email, skus, request.receiveFlag, request.smtpServer));
    }

    /** Mails the photo with the products (one JSON object each) to the address. */
    public Single<BrandInfoRequests.BrandInfoParams> sendMail(File photo, String email, JSONArray products, boolean receiveFlag) {
        // Passes null as the SMTP server; only the share-page overload supplies one.
        return sendMail(photo, email, products, receiveFlag, null);
    }

    private Single<BrandInfoRequests.BrandInfoParams> sendMail(File photo, String email, JSONArray products,
                                                               boolean receiveFlag, String smtpServer) {
        // The record is built before the network check, so the same values are kept whether the
        // mail is queued offline or its send fails. Products are stored as JSON text, which Gson
        // can write to the file.
        final UnsentEmailUnit.UnsentEmail mail = new UnsentEmailUnit.UnsentEmail(photo.getAbsolutePath(), email,
                products != null ? products.toString() : null, receiveFlag, smtpServer);
        if (!NetworkStateChecker.isNetworkAvailable()) {
            UnsentEmailUnit.add(mail);
            // The caller still gets an error, even though the mail is kept and goes out with a
            // later resend.
            return Single.error(new IOException("no network; the mail is sent later"));
        }
        // Any failure of the upload or the mail request keeps the mail; a success keeps nothing.
        return send(mail).doOnError(e -> UnsentEmailUnit.add(mail));
    }

    private static Single<BrandInfoRequests.BrandInfoParams> send(UnsentEmailUnit.UnsentEmail mail) {
        // The photo is uploaded on every send, so a kept mail re-uploads from its stored path and
        // needs that file to exist at resend time.
        return new NetworkApi.UploadSingleFileTask(new File(mail.photoPath)).fetch()
                .map(ConsultationShareImageUnit::toUri)
                .flatMap(uri -> {
                    // The brand GUID is read when the request is built, not when the mail was
                    // kept, so a resend goes out under the brand current at that moment.
                    BrandInfoRequests.BrandInfoBuilder builder = new BrandInfoRequests.BrandInfoBuilder(mail.email,
                            ConsultationModeUnit.getBrandGuid(), uri.toString())
                            .setReceiveFlag(mail.receiveFlag)
                            .setSmtpServer(mail.smtpServer);
                    if (!TextUtils.isEmpty(mail.products)) {
                        builder.setSkus(new JSONArray(mail.products));
                    }
                    final BrandInfoRequests.BrandInfoParams params = builder.build();
                    // The request's own result is dropped, and the Single emits the params that
                    // were sent.
                    return RequestBuilderHelper.a(params)
                            .execute(NetworkTaskManagerProvider.getNetworkTaskManager(), Schedulers.io())
                            .map(result -> params);
                });
    }

    /** Sends the kept mails each time the network comes back; later calls do nothing. */
    public static synchronized void startMonitorNetworkCondition() {
        if (networkReceiver != null) {
            return;
        }
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Sends only when connectivity is present and something is kept. If a send is
                // already running, startSending returns it rather than starting another, and its
                // replayed progress is subscribed to again.
                if (NetworkStateChecker.isNetworkAvailable(context) && UnsentEmailUnit.count() > 0) {
                    startSendingUnsentEmails().progress.subscribe(sent -> {
                    }, e -> Log.e(TAG, "sending kept mails failed", e));
                }
            }
        };
        NetworkStateChecker.register(AppContext.get(), networkReceiver);
    }

    /** Starts sending the kept mails; the task tells how many there are and counts those sent. */
    public static UnsentEmailUnit.SendTask startSendingUnsentEmails() {
        return UnsentEmailUnit.startSending();
    }

    /** The mails kept for later (a JSON file in the app's files). */
    public static final class UnsentEmailUnit {
        private static final String FILE_NAME = "consultation_unsent_emails.json";

        private UnsentEmailUnit() {
        }

        @JsonKeep
        static final class UnsentEmail {
            final String photoPath;
            final String email;
            final String products;
            final boolean receiveFlag;
            final String smtpServer;

            UnsentEmail(String photoPath, String email, String products, boolean receiveFlag, String smtpServer) {
                this.photoPath = photoPath;
                this.email = email;
                this.products = products;
                this.receiveFlag = receiveFlag;
                this.smtpServer = smtpServer;
            }
        }

        /** A running send of the kept mails: how many there are, and the count sent so far. */
        public static final class SendTask {
            public final int total;
            public final Observable<Integer> progress;

            SendTask(int total, Observable<Integer> progress) {
                this.total = total;
                this.progress = progress;
            }
        }

        private static File file() {
            return new File(AppContext.get().getFilesDir(), FILE_NAME);
        }

        /**
         * Always returns a new mutable list. A missing file gives an empty one, and an unreadable
         * or malformed file is logged and also treated as empty.
         */
        private static synchronized List<UnsentEmail> load() {
            final File file = file();
            if (!file.exists()) {
                return new ArrayList<>();
            }
            try {
                List<UnsentEmail> mails = GSON.fromJson(FileUtils.readFileToString(file, StandardCharsets.UTF_8),
                        new TypeToken<List<UnsentEmail>>() {
                        }.getType());
                return mails != null ? new ArrayList<>(mails) : new ArrayList<>();
            } catch (Throwable e) {
                Log.e(TAG, "cannot read the kept mails", e);
                return new ArrayList<>();
            }
        }

        private static synchronized void save(List<UnsentEmail> mails) {
            try {
                // The whole list is rewritten each time, and a write error is only logged, not
                // rethrown.
                FileUtils.writeStringToFile(file(), GSON.toJson(mails), StandardCharsets.UTF_8);
            } catch (IOException e) {
                Log.e(TAG, "cannot keep the mails", e);
            }
        }

        /**
         * Appends to whatever the file holds, so the same photo and address can be kept more than
         * once.
         */
        static synchronized void add(UnsentEmail mail) {
            List<UnsentEmail> mails = load();
            mails.add(mail);
            save(mails);
        }

        private static synchronized void remove(UnsentEmail mail) {
            List<UnsentEmail> mails = load();
            for (int i = 0; i < mails.size(); i++) {
                UnsentEmail m = mails.get(i);
                // A mail is matched by photo path and address only, and only the first match is
                // removed. A mail kept twice therefore needs two successful sends to leave the
                // list.
                if (TextUtils.equals(m.photoPath, mail.photoPath) && TextUtils.equals(m.email, mail.email)) {
                    mails.remove(i);
                    break;
                }
            }
            save(mails);
        }

        /**
         * Reads and parses the file on every call.
         */
        static int count() {
            return load().size();
        }

        /**
         * The send in progress, guarded by the class lock and cleared when its stream ends.
         */
        private static SendTask running;

        /**
         * Sends the kept mails one after another; a sent mail is no longer kept. While a send runs,
         * the running one is returned instead of starting another.
         */
        static synchronized SendTask startSending() {
            if (running != null) {
                return running;
            }
            final List<UnsentEmail> mails = load();
            if (mails.isEmpty()) {
                // With nothing kept, an empty task is returned but not remembered, so the next
                // call loads the file again.
                return new SendTask(0, Observable.empty());
            }
            // Mails go one at a time. concatMapDelayError keeps going past a failure and reports
            // the error only after the rest have been tried, and a failed mail is never removed,
            // so it stays kept. scan counts successes from 0 and skip(1) drops that seed: with
            // three mails all sent, progress emits 1, 2, 3. replay().autoConnect() starts the work
            // at the first subscriber and lets later subscribers see the counts already emitted.
            Observable<Integer> progress = Observable.fromIterable(mails)
                    .concatMapDelayError(mail -> send(mail).doOnSuccess(p -> remove(mail)).toObservable())
                    .scan(0, (sent, params) -> sent + 1)
                    .skip(1)
                    .doFinally(UnsentEmailUnit::onSendingEnded)
                    .subscribeOn(Schedulers.io())
                    .replay()
                    .autoConnect();
            // Remembered so that calls made while it runs share it. total is the number kept at
            // the start, not the number that will succeed.
            running = new SendTask(mails.size(), progress);
            return running;
        }

        private static synchronized void onSendingEnded() {
            // Runs through doFinally on completion, error or disposal, so the next startSending
            // reloads the file and retries the mails still kept.
            running = null;
        }
    }
}
