/*
 * Singleton that, when first built, attaches a callback to the shared network task manager's init
 * future and spreads the init response through the app. On success it reads the parsed response
 * from YMKInitDomainHandler rather than from the result string. It then publishes misc, updates
 * the new-badge state, stores the default country, starts the circle library, sets and schedules
 * rule notifications, and refreshes consultation times. On failure only the consultation times are
 * refreshed, from the last-modified time stored earlier. It also keeps a synchronized list of
 * update listeners, a lazily created NewBadgeState and a single MakeupTreeCache.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager;

import android.os.Environment;

import com.cyberlink.beautycircle.model.CircleConfig;
import com.cyberlink.beautycircle.utility.CircleInitializer;
import com.google.common.util.concurrent.FutureCallback;
import com.perfectcorp.rulenotification.RuleNotificationManager;
import com.pf.common.guava.FutureUtils;
import com.pf.common.guava.SimpleFutureCallback;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.rx.RxObservers;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.DebugTrace;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BaseConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.AppInfoRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.InitResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.state.NewBadgeState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;

public final class NetworkManager {
    /**
     * Both paths are plain string concatenation, so basePath must end with a separator for the
     * files to land inside that folder.
     */
    public static final String REGID_FILE_PATH = BaseConfigHelper.basePath + "regid.txt";
    public static final String BAIDU_ID_FILE_PATH = BaseConfigHelper.basePath + "BaiduID.txt";

    /** The other services that the last init response names, or null before one answered. */
    public static volatile InitResponse.Misc misc;

    /**
     * Read and changed only in the constructor and in the three synchronized methods below, so the
     * instance's monitor guards it.
     */
    private final List<Listener> listeners;
    /*@Nullable*/
    private FutureCallback<String> initCallback;
    /*@Nullable*/
    private NewBadgeState newBadgeState;

    /**
     * Used only to create newBadgeState lazily, once.
     */
    private static final Object LOCK = new Object();

    public interface Listener {
        void onUpdate();
    }

    /**
     * Runs once, through the holder class, so the init callback is registered once per process;
     * the inner trace span closes before the outer one.
     */
    private NetworkManager() {
        DebugTrace.TraceSpan segment = DebugTrace.begin("NetworkManager", " - construct NetworkManager");
        NetworkTaskManager.setPrintNetworkRequest(TestConfigHelper.getInstance().isPrintNetworkRequest());
        listeners = new ArrayList<>();
        DebugTrace.TraceSpan segment0 = DebugTrace.begin("NetworkManager", " - init (background thread)");
        initialize();
        segment0.close();
        segment.close();
    }

    private void initialize() {
        // The response field is shared by the callback's methods: set in handleSuccess, read by
        // reportCircleRequest and updateRuleNotification, and cleared on failure.
        initCallback = new SimpleFutureCallback<String>() {
            /*@Nullable*/
            private InitResponse response;

            @Override
            public void onSuccess(final String result) {
                handleSuccess(result);
            }

            void handleSuccess(/*@NonNull*/String regId) {
                // The regId argument is not read; the response may be null, and each later step
                // copes with that in its own way.
                this.response = YMKInitDomainHandler.getInitResponse();
                misc = response != null ? response.getMisc() : null;
                DebugTrace.begin("NetworkManager", " - init - InitTask - onSuccess - SettingHelper.setDefaultCountryForNewUser").close();

                DebugTrace.TraceSpan segment = DebugTrace.begin("NetworkManager", " - init - InitTask - onSuccess - mNewBadgeState.updateServerValue");
                // Called even when the response is null, so NewBadgeState gets a null server value
                // in that case.
                getNewBadgeState().updateServerValue(response);
                segment.close();

                if (response != null) {
                    QuickLaunchPreferenceHelper.setDefaultCountry(response.getCountryCode());
                }

                reportCircleRequest();

                updateRuleNotification();

                // If the response or its consultation info is null, or either date fails to parse,
                // the catch logs the error and uses server date 0 with the stored last-modified
                // time.
                try {
                    final long time0 =  ConsultationModeUnit.dateFormat.parse(response.getConsultationInfo().lastModified).getTime();;
                    QuickLaunchPreferenceHelper.setConsultationLastModified(time0);
                    // Arguments are local now, server date and last-modified time, all as epoch
                    // milliseconds.
                    ConsultationModeUnit.updateConsultationTimes(System.currentTimeMillis(), ConsultationModeUnit.dateFormat.parse(response.getCurrentDate()).getTime(), time0);
                } catch (Throwable e) {
                    Log.e("NetworkManager", "" + e);
                    ConsultationModeUnit.updateConsultationTimes(System.currentTimeMillis(), 0,  QuickLaunchPreferenceHelper.getConsultationLastModified());
                }
            }

            @Override
            public void onFailure(final Throwable error) {
                response = null;
                // No other step of the success path runs after a failed init.
                ConsultationModeUnit.updateConsultationTimes(System.currentTimeMillis(), 0,  QuickLaunchPreferenceHelper.getConsultationLastModified());
            }

            void reportCircleRequest() {
                try {
                    // A null response makes getCircleDomain throw; the catch logs it, and the
                    // circle library is then left uninitialized.
                    CircleInitializer.init(new CircleConfig.Builder()
                            .downloadFolder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath())
                            .domain(YMKNetworkAPI.getDomain())
                            .circleDomain(response.getCircleDomain())
                            .apiVersion("1.0")
                            .appVersion("38.0")
                            .buildVersion(String.valueOf(4.0F))
                            .build());
                } catch (Exception e) {
                    Log.exception("NetworkManager", e);
                }
            }

            void updateRuleNotification() {
                // Runs only when both flag bits 1 and 4 are set.
                if ((Globals.featureFlags & 5) != 5) {
                    return;
                }
                // Without a response the old rules stay, but the exec time is still read and the
                // request still sent.
                if (response != null) {
                    RuleNotificationManager.setRules(response.getRuleList(), response.getRuleSetting());
                }

                final long execTimeMS = RuleNotificationManager.getExecTime();
                // No scheduler is applied, so the runnable runs on the subscribing callback
                // thread; errors go to the default observer.
                io.reactivex.Completable.fromRunnable(new Runnable() {
                    @Override
                    public void run() {
                        scheduleRuleNotification(execTimeMS);
                    }
                }).subscribe(RxObservers.defaultObserver());
            }

            private void scheduleRuleNotification(final long execTimeMS) {
                RuleNotificationManager.handleRequest(AppInfoRequests.appInfoRequest(execTimeMS));
            }
        };

        // The callback fires when the shared manager's init future completes, and the outcome
        // picks onSuccess or onFailure.
        FutureUtils.addCallback(NetworkTaskManagerProvider.getNetworkTaskManager().getInitFuture(), initCallback);
    }

    /*@NonNull*/
    public static NetworkManager getInstance() {
        // The holder class loads on the first call, so the constructor runs then and runs only
        // once.
        return NetworkManagerHolder.sInstance;
    }

    /**
     * Duplicates are found with equals and ignored, so a listener is notified at most once per
     * call.
     */
    public synchronized void addListener(/*@NonNull*/final Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(final Listener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Listeners run in the order added, on the caller's thread, while this instance's lock is
     * held.
     */
    public synchronized void notifyListeners() {
        for (Listener listener : listeners) {
            listener.onUpdate();
        }
    }

    /** The sizes (the item count of each category, by category id) of the makeup trees, kept by key. */
    public MakeupTreeCache getMakeupTreeCache() {
        // Returns the same object whatever NetworkManager instance asks for it.
        return MakeupTreeCache.INSTANCE;
    }

    /** Keeps makeup tree sizes in the app's preferences, so they outlive the process. */
    public static final class MakeupTreeCache {
        static final MakeupTreeCache INSTANCE = new MakeupTreeCache();

        private final com.pf.common.utility.TagLogger prefs = new com.pf.common.utility.TagLogger("MAKEUP_TREE_CACHE");

        /** Keeps the sizes under the key, in place of those kept before. */
        public void update(String key, java.util.Map<Long, Long> sizes) {
            // Gson turns the map into JSON text, such as {"3":12}, which replaces any earlier
            // value under the same key.
            prefs.edit().putString(key, new com.google.gson.Gson().toJson(sizes)).apply();
        }
    }

    // Nested Class
    private static final class NetworkManagerHolder {
        static final NetworkManager sInstance = new NetworkManager();
    }

    /*@NonNull*/
    public NewBadgeState getNewBadgeState() {
        // Created once under LOCK on first request and given this manager.
        if (newBadgeState == null) {
            synchronized (LOCK) {
                if (newBadgeState == null) {
                    newBadgeState = new NewBadgeState(this);
                }
            }
        }
        return newBadgeState;
    }
}
