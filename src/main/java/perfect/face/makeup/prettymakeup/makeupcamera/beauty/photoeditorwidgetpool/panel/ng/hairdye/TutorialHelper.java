/*
 * Maps editing modes and tutorial buttons to tutorial posts. Each constant holds a button id,
 * TUTORIAL_BY_MODE finds a constant by BeautyMode, and POST_IDS maps button ids to post ids once
 * loadPostIds succeeds. Until then, or after clearCache, hasPostId is false for every id, and
 * getPostUri yields a loaded post id only when hasPostId is true. fetchPostIds prefers an
 * unexpired cache slot and falls back to the network.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.hairdye;

import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.ImmutableMap;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.PostIdsResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CacheSlot;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;

public enum TutorialHelper {
    EYE_SHADOW("tutorial_button_edit_eye_shadow"),
    FACE_CONTOUR("tutorial_button_edit_face_contour_pattern"),
    EYE_WEAR("tutorial_button_edit_eye_wear"),
    HAIRBAND("tutorial_button_edit_hair_band"),
    NECKLACE("tutorial_button_edit_necklace"),
    EARRINGS("tutorial_button_edit_earrings"),
    FACE_ART("tutorial_button_edit_face_art"),
    LIPSTICK("tutorial_button_edit_lipstick"),
    TEETH_WHITENER("tutorial_button_edit_whiten_teeth"),
    BLEMISH_REMOVAL("tutorial_button_edit_blemish_removal"),
    EYE_BROW("tutorial_button_edit_eye_brow"),
    WIG("tutorial_button_edit_wig"),
    HAIR_DYE("tutorial_button_edit_hairdye"),
    HAIR_DYE_FINE_TUNE("tutorial_button_edit_hairdye_fine_tune"),
    SKIN_CARE("tutorial_button_skincare");

    private final String mButtonId;

    TutorialHelper(String buttonId) {
        mButtonId = buttonId;
    }

    public String getButtonId() {
        return mButtonId;
    }

    public static String getButtonIdForMode(BeautyMode beautyMode) {
        final TutorialHelper helper = TUTORIAL_BY_MODE.get(beautyMode);
        // Modes without an entry give an empty string rather than null.
        return helper != null ? helper.mButtonId : "";
    }

    public static boolean hasPostId(String buttonId) {
        return POST_IDS.containsKey(buttonId);
    }

    /**
     * Same as {@link #getButtonId()}.
     */
    public String getKey() {
        return mButtonId;
    }

    /**
     * Same as {@link #hasPostId(String)}.
     */
    public static boolean isAvailable(String buttonId) {
        return hasPostId(buttonId);
    }

    /**
     * Same as {@link #getPostUri(String)}.
     */
    public static Uri getTutorialUri(String buttonId) {
        return getPostUri(buttonId);
    }

    public static Uri getPostUri(String buttonId) {
        // Rejects null or empty ids with IllegalArgumentException before building the URI from the
        // loaded post id.
        if (TextUtils.isEmpty(buttonId)) {
            throw new IllegalArgumentException();
        }
        return Uri.parse("ybc://post/" + POST_IDS.get(buttonId));
    }

    /**
     * Filled only by loadPostIds and emptied by clearCache; keys are button ids.
     */
    private static final Map<String, Long> POST_IDS = new HashMap<>();

    public static Single<Map<String, Long>> loadPostIds() {
        // The map is replaced only on success, clearing before putAll so ids missing from the new
        // result do not survive; on error the old entries stay.
        return fetchPostIds().doOnSuccess(new Consumer<Map<String, Long>>() {
            @Override
            public void accept(Map<String, Long> result) throws Exception {
                Log.info("TutorialHelper", "processTutorialPostIds: " + result);
                POST_IDS.clear();
                POST_IDS.putAll(result);
            }
        });
    }

    /**
     * Empties both the cache slot and the in-memory map, so hasPostId is false for every id until
     * the next successful load.
     */
    public static void clearCache() {
        CacheSlot.POST_IDS.clear();
        POST_IDS.clear();
    }

    /**
     * HAIR_DYE_FINE_TUNE and SKIN_CARE have no mode here, so getButtonIdForMode never returns
     * their ids.
     */
    private static final Map<BeautyMode, TutorialHelper> TUTORIAL_BY_MODE =
            new ImmutableMap.Builder<BeautyMode, TutorialHelper>()
                    .put(BeautyMode.EYE_SHADOW, EYE_SHADOW)
                    .put(BeautyMode.FACE_CONTOUR, FACE_CONTOUR)
                    .put(BeautyMode.EYE_WEAR, EYE_WEAR)
                    .put(BeautyMode.HAIR_BAND, HAIRBAND)
                    .put(BeautyMode.NECKLACE, NECKLACE)
                    .put(BeautyMode.EARRINGS, EARRINGS)
                    .put(BeautyMode.FACE_ART, FACE_ART)
                    .put(BeautyMode.LIP_STICK, LIPSTICK)
                    .put(BeautyMode.TEETH_WHITENER, TEETH_WHITENER)
                    .put(BeautyMode.BLEMISH_REMOVAL, BLEMISH_REMOVAL)
                    .put(BeautyMode.EYE_BROW, EYE_BROW)
                    .put(BeautyMode.WIG, WIG)
                    .put(BeautyMode.HAIR_DYE, HAIR_DYE)
                    .build();

    private static Single<Map<String, Long>> fetchPostIds() {
        // An unexpired cache is used only if it reads as JSON and parses to at least one entry; a
        // missing or empty result falls through to the network fetch.
        if (!CacheSlot.POST_IDS.isExpired()) {
            final JSONObject janson = CacheSlot.POST_IDS.readJson();
            final Map<String, Long> result = (janson != null) ? PostIdsResponse.parse(janson) : Collections.<String, Long>emptyMap();
            if (!result.isEmpty()) {
                return Single.just(result);
            }
        }
        // On the network path the fetched response is reduced to its post id map.
        return new NetworkApi.FetchStatusTask(CacheSlot.POST_IDS)
                .fetch()
                .map(new Function<PostIdsResponse, Map<String, Long>>() {
                    @Override
                    public Map<String, Long> apply(PostIdsResponse response) throws Exception {
                        return response.getPostIds();
                    }
                });
    }
}
