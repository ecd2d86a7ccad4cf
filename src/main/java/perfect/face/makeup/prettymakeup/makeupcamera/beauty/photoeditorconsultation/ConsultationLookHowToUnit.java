package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.BrandImageDownloader;

/**
 * The buttons the brand setting puts on its looks (how-to, free gift, shopping cart), looked up by
 * look GUID, and the promotion button thumbnails that go with them.
 */
public final class ConsultationLookHowToUnit {

    public enum LookButtonType {
        /**
         * NONE's empty key is never matched, because of() skips NONE.
         */
        NONE(""),
        HOW_TO("howto"),
        FREE_GIFT("freegift"),
        SHOPPING_CART("shoppingcart");

        private final String key;

        LookButtonType(String key) {
            this.key = key;
        }

        /**
         * Matches the setting's "lookButtonType" without case, spaces, '_' or '-'; anything else is
         * NONE.
         */
        public static LookButtonType of(String type) {
            if (!TextUtils.isEmpty(type)) {
                // For example, "Free_Gift" and "free gift" both become "freegift", and
                // "Shopping-Cart" becomes "shoppingcart".
                String normalized = type.replaceAll("[\\s_-]", "").toLowerCase(Locale.US);
                for (LookButtonType value : values()) {
                    if (value != NONE && value.key.equals(normalized)) {
                        return value;
                    }
                }
            }
            return NONE;
        }
    }

    /** Told the GUID of the look whose button the user activated. */
    public interface ItemActivatedListener {
        void onItemActivated(String guid);
    }

    /** The look whose how-to is open now; empty when none is. */
    private static volatile String currentGuid = "";

    /** Local paths of the downloaded promotion button thumbnails, by look GUID. */
    private static final Map<String, String> thumbnailPaths = new ConcurrentHashMap<>();

    private ConsultationLookHowToUnit() {
    }

    public static void setCurrentGuid(String guid) {
        // Null is stored as empty, so comparisons never see null.
        currentGuid = guid == null ? "" : guid;
    }

    /** The video consultation camera clears the open how-to under this name. */
    public static void setHowToGuid(String guid) {
        setCurrentGuid(guid);
    }

    /** True for the look whose how-to is open now. */
    public static boolean isHowToChecked(String guid) {
        // The match ignores case. An empty GUID never counts as checked, not even when no how-to
        // is open.
        return !TextUtils.isEmpty(guid) && guid.equalsIgnoreCase(currentGuid);
    }

    /** The brand setting's button entry for this look, or null when the look has none. */
    public static ConsultationModeUnit.LookBannerInfo getHowTo(String guid) {
        if (TextUtils.isEmpty(guid)) {
            return null;
        }
        for (ConsultationModeUnit.LookBannerInfo info : ConsultationModeUnit.getBrandSetting().getLookBannerInfos()) {
            // The GUID matches without case, and with duplicate entries the first one wins.
            if (guid.equalsIgnoreCase(info.getGuid())) {
                return info;
            }
        }
        return null;
    }

    /** True when the brand setting gives this look a button of any kind. */
    public static boolean hasHowTo(String guid) {
        ConsultationModeUnit.LookBannerInfo info = getHowTo(guid);
        return info != null && LookButtonType.of(info.getLookButtonType()) != LookButtonType.NONE;
    }

    /** True when the brand setting gives this look a how-to button. */
    public static boolean isHowToLook(String guid) {
        ConsultationModeUnit.LookBannerInfo info = getHowTo(guid);
        return info != null && LookButtonType.of(info.getLookButtonType()) == LookButtonType.HOW_TO;
    }

    /** The looks whose promotion button thumbnail is configured but not on the device yet. */
    private static List<ConsultationModeUnit.LookBannerInfo> pendingThumbnails() {
        List<ConsultationModeUnit.LookBannerInfo> pending = new ArrayList<>();
        for (ConsultationModeUnit.LookBannerInfo info : ConsultationModeUnit.getBrandSetting().getLookBannerInfos()) {
            if (TextUtils.isEmpty(info.getPromotionButtonThumbnail())) {
                continue;
            }
            String path = thumbnailPaths.get(info.getGuid());
            // A recorded path whose file has gone is downloaded again.
            if (path == null || !new File(path).exists()) {
                pending.add(info);
            }
        }
        return pending;
    }

    static Single<Integer> countDownloads() {
        return Single.fromCallable(() -> pendingThumbnails().size());
    }

    /**
     * Downloads each pending thumbnail; the listener is told once per stored file. One failing
     * download does not stop the others; the error is reported at the end.
     */
    static Completable downloadLookHowTo(final ConsultationModeUnit.SimpleListener listener) {
        ConsultationModeUnit.log("Test_Log", "start download look how-to");
        // Because of defer, the pending list is built at subscribe time, so a second subscription
        // fetches only what is still missing.
        return Observable.defer(() -> Observable.fromIterable(pendingThumbnails()))
                .flatMapCompletable(info -> BrandImageDownloader.fetchBrandImage(info.getPromotionButtonThumbnail())
                        .doOnSuccess(path -> {
                            // Paths are keyed by the GUID exactly as the setting gives it.
                            thumbnailPaths.put(info.getGuid(), path);
                            listener.onEnter();
                        })
                        .ignoreElement(), true)
                .doOnError(t -> ConsultationModeUnit.logError("Test_Log", "download look how-to failed", t))
                .doFinally(() -> ConsultationModeUnit.log("Test_Log", "download look how-to finish"))
                .subscribeOn(Schedulers.io());
    }

    /** Deletes the thumbnails of these looks and forgets them. */
    static Completable deleteFiles(final Collection<String> guids) {
        return Completable.fromAction(() -> {
            for (String guid : guids) {
                // The entry is removed before deleting the file. GUIDs without a recorded path are
                // skipped, and the delete's result is ignored.
                String path = thumbnailPaths.remove(guid);
                if (path != null) {
                    new File(path).delete();
                }
            }
        }).subscribeOn(Schedulers.io());
    }
}
