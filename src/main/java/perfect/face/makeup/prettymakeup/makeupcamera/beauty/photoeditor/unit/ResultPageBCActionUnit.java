/*
 * Fills up to three article cards (target action, feature-room action, trending) from a
 * result-pages network query, choosing the action codes either from the current makeup edit state
 * or from values handed in by the launcher. Each card's load subscribes to a query; the response
 * is filtered against a per-card local view history, cut to a three-article window that moves
 * through stored offsets, and bound to the card's post views by CardBinder. Show, seen and click
 * callbacks flow from the cards into a CardEvents object picked by Source, which sends analytics
 * events. Call setOnReady before initCards if a ready callback is wanted, and call initCards once.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.beautycircle.controller.clflurry.CreatePostUsage;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.perfectcorp.model.Model;
import com.perfectcorp.utility.DeepLinkParser;
import com.pf.common.AppContext;
import com.pf.common.debug.NotAnError;
import com.pf.common.text.StringNormalizer;
import com.pf.common.utility.ClickThrottle;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.PromisedTask.TaskError;
import com.pf.common.utility.TagLogger;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import io.reactivex.android.schedulers.AndroidSchedulers;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DisposableRegistry;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DisposableRegistryImpl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKDailyHoroscopeEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKResultPageEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.facade.KernelFacade;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.SkuTemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.ActionTable;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;

import ui.PfImageView;
import ui.ScrollView;

/**
 * Final, with two public constructors: one for the launcher, where no edit center is kept, and one
 * for the result page, which derives every action code from the edit state.
 */
public final class ResultPageBCActionUnit {

    /**
     * Shared log tag, also used by CardBinder, which as a static nested class has no instance of
     * this unit to log through.
     */
    private static final String TAG = "ResultPageBCActionUnit";

    /**
     * Analytics sink for the three cards. Each card subclass built in initCards forwards its show,
     * hide, click and per-item show calls here. show*Card fires when a card first comes into view
     * or on refresh, hide*Card when it first becomes fully visible, and show*Item once per bound
     * article each time the card is shown.
     */
    interface CardEvents {
        void showTargetCard();

        /**
         * Called from the post click listener before the history write and the deep-link
         * navigation.
         */
        void clickTargetItem(final GetResultPagesResponse.ArticleItem _item);

        void hideTargetCard();

        void showTargetItem(final GetResultPagesResponse.ArticleItem _item);

        void showFeatureRoomCard();

        void clickFeatureRoomItem(final GetResultPagesResponse.ArticleItem _item);

        void hideFeatureRoomCard();

        void showFeatureRoomItem(final GetResultPagesResponse.ArticleItem _item);

        void showTrendingCard();

        void clickTrendingItem(final GetResultPagesResponse.ArticleItem _item);

        void hideTrendingCard();

        void showTrendingItem(final GetResultPagesResponse.ArticleItem _item);

        /**
         * Reached only from the trending card's trending button, through
         * CardBinder.onTrendingButtonClicked.
         */
        void findInspiration();
    }

    // Celebrity look key -> action code
    private final static ImmutableMap<String, String> CELEBRITY_ACTIONS = new ImmutableMap.Builder<String, String>()
            .put("151209_AmyAdams_thumb", "CL_Amy_Adams")
            .put("160401_Mothers_day_01", "CL_Beyonce")
            .put("160401_Mothers_day_01_usa", "CL_Beyonce")
            .put("20151204_InStyle_Emma_Roberts", "CL_Emma_Roberts")
            .put("160401_Mothers_day_02", "CL_Gwyneth_Paltrow")
            .put("160401_Mothers_day_02_usa", "CL_Gwyneth_Paltrow")
            .put("160401_Mothers_day_04", "CL_Jessica_Alba")
            .put("160401_Mothers_day_04_usa", "CL_Jessica_Alba")
            .put("160401_Mothers_day_03", "CL_Jennifer_Lopez")
            .put("160401_Mothers_day_03_usa", "CL_Jennifer_Lopez")
            .put("160323_Karrueche_Tran", "CL_Karrueche")
            .put("160503_metgala_01", "CL_Kristen_Stewart")
            .put("160503_metgala_us_01", "CL_Kristen_Stewart")
            .put("160503_metgala_02", "CL_Kylie_Jenner")
            .put("160503_metgala_us_02", "CL_Kylie_Jenner")
            .put("160229_mod_01", "CL_Olivia_Holt")
            .put("Rocky_Barnes_thumb_01", "CL_Rocky_Barnes")
            .put("20151223_Serayah_McNeill", "CL_Serayah")
            .put("160503_metgala_03", "CL_Taylor_Swift")
            .put("160503_metgala_us_03", "CL_Taylor_Swift")
            .put("zd_151021_01", "CL_Zendaya")
            .build();


    /**
     * Action code queried for each applied mode on the feature-room card. Its key set is also the
     * whole candidate list in BeautyModeFilter.collectModes, so a mode missing here can never
     * yield a feature-room action. EYE_LASHES is listed so it can be a candidate, but actionFor
     * takes its code from SUB_TYPE_ACTIONS instead.
     */
    private final static ImmutableMap<BeautyMode, String> BEAUTY_MODE_ACTIONS = new ImmutableMap.Builder<BeautyMode, String>()
            .put(BeautyMode.LIP_STICK, "Lipstick")
            .put(BeautyMode.SKIN_TONER, "Foundation")
            .put(BeautyMode.EYE_BROW, "Eyebrows")
            .put(BeautyMode.EYE_LASHES, "Eye_lashes")
            .put(BeautyMode.EYE_LINES, "Eye_Liner")
            .put(BeautyMode.FACE_RESHAPER, "Face_Reshape")
            .put(BeautyMode.BLUSH, "Blush")
            .put(BeautyMode.TEETH_WHITENER, "Teeth_Whitener")
            .put(BeautyMode.FACE_CONTOUR, "Face_Contour")
            .put(BeautyMode.CONTOUR_NOSE, "Nose_Enhance")
            .put(BeautyMode.SHINE_REMOVAL, "Shine_Removal")
            .put(BeautyMode.EYE_SHADOW, "Eye_Shadow")
            .put(BeautyMode.WIG, "Wig")
            .put(BeautyMode.EYE_ENLARGER, "Eye_Enlarger")
            .put(BeautyMode.HAIR_DYE, "Hair_Color")
            .put(BeautyMode.EYE_WEAR, "Eye_Wear")
            .put(BeautyMode.BLEMISH_REMOVAL, "Blemish_Removal")
            .put(BeautyMode.EYE_BAG_REMOVAL, "Eye_bag_Removal")
            .put(BeautyMode.SKIN_SMOOTHER, "Skin_Smoother")
            .build();

    /**
     * Eyelash sub-type to action code, used by actionFor in place of the EYE_LASHES entry above;
     * MASCARA and NONE map to the same code as that entry, EYELASHES to its own, and any other
     * sub-type yields null.
     */
    private final static ImmutableMap<ItemSubType, String> SUB_TYPE_ACTIONS = ImmutableMap.of(ItemSubType.EYELASHES, "Fake_Eyelash", ItemSubType.MASCARA, "Eye_lashes", ItemSubType.NONE, "Eye_lashes");

    /**
     * Action codes for lip colour groups, reached through LIP_COLOR_ACTIONS by lipstick palette
     * GUID. NONE carries an empty code, which hasTargetAction and queryTargetAction read as having
     * no target action.
     */
    private enum LipColorAction {
        NONE(""),
        RED("ARL"),
        PINK("APIL"),
        PURPLE("APUL"),
        BROWN("ABL"),
        NUDE("ANL"),
        ORANGE("AOL"),;
        /**
         * Read directly by resolveLipAction, since the enum exposes no getter.
         */
        private final String mActionCode;

        LipColorAction(String actionCode) {
            mActionCode = actionCode;
        }
    }

    // Lip color reverse-mapping
    private final static ImmutableMap<String, LipColorAction> LIP_COLOR_ACTIONS = new ImmutableMap.Builder<String, LipColorAction>()
            .put("EA_20151109_LS_01_01", LipColorAction.BROWN)
            .put("EA_20151109_LS_01_02", LipColorAction.PINK)
            .put("EA_20151109_LS_01_05", LipColorAction.NUDE)
            .put("EA_20151109_LS_01_03", LipColorAction.RED)
            .put("EA_20151109_LS_01_04", LipColorAction.ORANGE)
            .put("EA_20151109_LS_01_06", LipColorAction.NUDE)
            .put("EA_20151109_LS_01_07", LipColorAction.PINK)
            .put("EA_20151109_LS_02_01", LipColorAction.RED)
            .put("EA_20151109_LS_02_02", LipColorAction.ORANGE)
            .put("EA_20151109_LS_02_03", LipColorAction.NUDE)
            .put("EA_20151109_LS_02_04", LipColorAction.RED)
            .put("EA_20151109_LS_02_05", LipColorAction.PINK)
            .put("EA_20151109_LS_02_06", LipColorAction.RED)
            .put("EA_20151109_LS_02_07", LipColorAction.BROWN)
            .put("EA_20151224_LS_01_01", LipColorAction.RED)
            .put("EA_8CR2_20151109_LS_01_01", LipColorAction.RED)
            .put("EA_8CR2_20151109_LS_01_02", LipColorAction.PINK)
            .put("EA_8CR2_20151109_LS_01_07", LipColorAction.NUDE)
            .put("EA_8CR2_20151109_LS_01_03", LipColorAction.BROWN)
            .put("EA_8CR2_20151109_LS_01_04", LipColorAction.RED)
            .put("EA_8CR2_20151109_LS_01_05", LipColorAction.RED)
            .put("EA_8CR2_20151109_LS_01_06", LipColorAction.PINK)
            .put("EA_8CR2_20151109_LS_01_08", LipColorAction.PURPLE)
            .put("EA_8CR2_20151109_LS_01_09", LipColorAction.NUDE)
            .put("LAG_20160326_LS_01_01", LipColorAction.RED)
            .put("LAG_20160326_LS_01_02", LipColorAction.RED)
            .put("LAG_20160326_LS_01_03", LipColorAction.ORANGE)
            .put("LAG_20160326_LS_01_04", LipColorAction.ORANGE)
            .put("LAG_20160326_LS_01_05", LipColorAction.NUDE)
            .put("LAG_20160326_LS_02_01", LipColorAction.ORANGE)
            .put("LAG_20160326_LS_02_02", LipColorAction.RED)
            .put("LAG_20160326_LS_02_03", LipColorAction.NUDE)
            .put("lipstick_palette_02_01", LipColorAction.PINK)
            .put("lipstick_palette_02_02", LipColorAction.NUDE)
            .put("lipstick_palette_02_03", LipColorAction.PURPLE)
            .put("lipstick_palette_02_04", LipColorAction.PURPLE)
            .put("lipstick_palette_01_01", LipColorAction.PINK)
            .put("lipstick_palette_01_02", LipColorAction.PINK)
            .put("lipstick_palette_01_23_150903", LipColorAction.PINK)
            .put("lipstick_palette_01_03", LipColorAction.RED)
            .put("lipstick_palette_01_04", LipColorAction.RED)
            .put("lipstick_palette_01_05", LipColorAction.RED)
            .put("lipstick_palette_01_06", LipColorAction.PINK)
            .put("lipstick_palette_01_07", LipColorAction.NUDE)
            .put("lipstick_palette_01_08", LipColorAction.RED)
            .put("lipstick_palette_01_09", LipColorAction.PINK)
            .put("lipstick_palette_01_10", LipColorAction.PINK)
            .put("lipstick_palette_01_19", LipColorAction.PINK)
            .put("lipstick_palette_01_39", LipColorAction.PURPLE)
            .put("lipstick_palette_01_11", LipColorAction.PURPLE)
            .put("lipstick_palette_01_25", LipColorAction.PURPLE)
            .put("lipstick_palette_01_36", LipColorAction.PURPLE)
            .put("lipstick_palette_01_12", LipColorAction.PURPLE)
            .put("lipstick_palette_01_33", LipColorAction.PURPLE)
            .put("lipstick_palette_01_30", LipColorAction.PURPLE)
            .put("lipstick_palette_01_35", LipColorAction.PINK)
            .put("lipstick_palette_01_31", LipColorAction.RED)
            .put("lipstick_palette_01_13", LipColorAction.RED)
            .put("lipstick_palette_01_20", LipColorAction.RED)
            .put("lipstick_palette_01_34", LipColorAction.ORANGE)
            .put("lipstick_palette_01_38", LipColorAction.ORANGE)
            .put("lipstick_palette_01_24_150903", LipColorAction.NUDE)
            .put("lipstick_palette_01_18", LipColorAction.NUDE)
            .put("lipstick_palette_01_32", LipColorAction.NUDE)
            .put("lipstick_palette_01_37", LipColorAction.RED)
            .put("lipstick_palette_01_27", LipColorAction.RED)
            .put("lipstick_palette_01_40", LipColorAction.RED)
            .put("lipstick_palette_01_21", LipColorAction.RED)
            .put("lipstick_palette_01_29", LipColorAction.BROWN)
            .put("lipstick_palette_01_15", LipColorAction.PURPLE)
            .put("lipstick_palette_01_26", LipColorAction.PURPLE)
            .put("lipstick_palette_01_28", LipColorAction.PURPLE)
            .put("lipstick_palette_01_47", LipColorAction.ORANGE)
            .build();

    /**
     * Identifies which card a query serves. The constant name (toString) keys the stored window
     * offset in tagLogger, while the name field builds the history storage key, shows up in error
     * logs and, for trending, is the action code sent to the server.
     */
    enum ActionType {
        TARGET_ACTION("TargetAction"),
        FEATURE_ROOM_ACTION("FeatureRoomAction"),
        GENERAL_ACTION_TRENDING("TD"),;


        private final String name;

        ActionType(final String _name) {
            name = _name;
        }

        /**
         * Builds the LocalStorage key of this card's view history, e.g. TARGET_ACTION on
         * RESULT_PAGE gives "TargetAction-result_age.history". The null returned for LAUNCHER
         * makes ActionHistory inert, so launcher cards neither filter nor record seen articles.
         */
        private String historyKey(final Source _source) {
            if (Source.LAUNCHER == _source) {
                return null;// no history for launcher
            }
            return name + "-" + _source.name + ".history";
        }

        /**
         * Used by queryTrendingAction, where the name of GENERAL_ACTION_TRENDING is itself the
         * action code.
         */
        public String getName() {
            return name;
        }
    }

    /**
     * Where the unit runs. It decides which CardEvents implementation is built, whether view
     * histories are kept, how onItemsLoaded fires show events, and which referrer a post's deep
     * link is opened with.
     */
    public enum Source {
        LAUNCHER("launcher"),
        RESULT_PAGE("result_age"),;
        /**
         * Part of the history storage key and of CardBinder's error log.
         */
        private final String name;

        Source(final String _name) {
            name = _name;
        }
    }

    /**
     * Holds per-card integer offsets, keyed by ActionType constant name and read with a default of
     * 3, that toResultItem uses as the end of the shown window and loadThumbnails advances after a
     * full preload.
     */
    private final TagLogger tagLogger = new TagLogger("ResultPageBCActionUnit");
    /**
     * Built once in each constructor by createEvents; the card subclasses call it from their event
     * methods.
     */
    final CardEvents events;
    /**
     * Picks which pending feature-room action the next queryFeatureRoomAction call removes.
     */
    private final Random random = new Random();
    /**
     * Filled only by initCards, whose non-empty check blocks a second setup; refreshCards,
     * updateVisibility and resetCards walk it in insertion order.
     */
    private final List<BaseCard> cards = new LinkedList<>();
    /**
     * Null in the launcher constructor. The result-page constructor falls back to KernelFacade's
     * current edit center when none is passed, and only the result-page resolution methods read
     * it.
     */
    private final @Nullable
    DataEditCenter editCenter;
    /**
     * Action code for the target card; may be empty, in which case the target card shows a
     * feature-room action instead.
     */
    private final String targetAction;
    /**
     * Pending feature-room codes. queryFeatureRoomAction removes one per call, so the list must be
     * mutable, and it is shared by the target card's fallback and the feature-room card.
     */
    private final List<String> featureRoomActions;
    /**
     * Look GUID on the result page, checked against CELEBRITY_ACTIONS and saved to preferences;
     * the launcher passes it in directly.
     */
    private final String sourceKey;
    private final Source source;

    /**
     * Receives each card's query subscription in load().
     */
    private final DisposableRegistry disposables;
    /**
     * One-shot callback, run by the first card whose items load and then cleared.
     */
    private @Nullable
    Runnable onReady;
    /**
     * Set by initCards; launcher cards hand it to updateVisibility once their items load.
     */
    private @Nullable
    ScrollView scrollView;

    /**
     * Gives CardBinder the source, since as a static class it reaches the unit only through a
     * reference.
     */
    private Source getSource() {
        return source;
    }

    /**
     * Launcher setup: the action codes arrive ready-made and no edit center is kept.
     * _featureRoomActions is held by reference and entries are removed from it as queries run, so
     * it must support remove.
     */
    public ResultPageBCActionUnit(final String _targetAction, final List<String> _featureRoomActions,
            final String _sourceKey, final DisposableRegistryImpl _disposables) {
        editCenter = null;
        targetAction = _targetAction;
        featureRoomActions = _featureRoomActions;
        sourceKey = _sourceKey;
        // source must be set before createEvents, which switches on it.
        source = Source.LAUNCHER;
        // init events
        events = createEvents(source);
        disposables = _disposables;
    }

    /**
     * Result-page setup: every action code is derived from the edit state, then written through
     * PreferenceHelper together with the look GUID.
     */
    public ResultPageBCActionUnit(final @Nullable DataEditCenter _editCenter,
            final DisposableRegistry _disposables) {
        // A null argument falls back to KernelFacade's current edit center.
        editCenter = _editCenter == null ? KernelFacade.getCurrentDataEditCenter() : _editCenter;
        // the look key is needed to resolve the target action
        sourceKey = editCenter.getLookGuid();
        // targetAction must be resolved before createEvents below, whose RESULT_PAGE branch reads
        // it through hasTargetAction to choose the analytics operations.
        targetAction = resolveTargetAction();
        // resolveFeatureRoomActions returns a fresh ArrayList, so the removals in
        // queryFeatureRoomAction are allowed.
        featureRoomActions = resolveFeatureRoomActions();
        source = Source.RESULT_PAGE;
        // init events
        events = createEvents(source);
        disposables = _disposables;
        // Persists the resolved codes and the look GUID through PreferenceHelper.
        PreferenceHelper.setTargetAction(targetAction);
        PreferenceHelper.setFeatureRoomActions(featureRoomActions);
        PreferenceHelper.setLookGuid(sourceKey);
    }

    /**
     * Chooses the target action in priority order: a celebrity look's mapped code, else a random
     * brand action from the applied SKUs, else the lip colour code. A look whose key is not in
     * CELEBRITY_ACTIONS, with no mapped SKU and an unlisted lipstick palette, ends with
     * LipColorAction.NONE's empty code, meaning no target action.
     */
    private String resolveTargetAction() {
        if (isKnownCelebrity(sourceKey)) {
            // isKnownCelebrity has just confirmed the key is present, so checkNotNull only
            // satisfies the nullable map lookup.
            return StringNormalizer.checkNotNull(CELEBRITY_ACTIONS.get(sourceKey));
        } else {
            final String brandAction = pickRandomBrandAction(editCenter);
            if (!TextUtils.isEmpty(brandAction)) {
                return brandAction;
            }
        }
        return resolveLipAction();
    }

    /**
     * Collects the brand action of every applied SKU whose GUID appears in
     * ActionTable.BRAND_ACTIONS and returns one at random, or an empty string when none match.
     * Modes whose feature type is UNDEFINED, or that SkuTemplateUtils excludes, are skipped. A
     * brand action reached through two modes is added twice, which doubles its chance: with
     * entries [X, X, Y], X is chosen two times in three.
     */
    private static String pickRandomBrandAction(final DataEditCenter _dataEditCenter) {
        final List<ActionTable.BrandAction> brandActions = new ArrayList<>();
        for (BeautyMode value : BeautyMode.values()) {
            if (value.getFeatureType() == SkuBeautyMode.FeatureType.UNDEFINED) {
                continue;
            }
            if (SkuTemplateUtils.isExcludedMode(value)) {
                continue;
            }
            final DataEditCenter.DataEditItem item = _dataEditCenter.getItem(value);
            // Modes without an item or without a SKU GUID contribute nothing.
            if (item != null && item.getSkuGuid() != null) {
                final ActionTable.BrandAction brandAction = ActionTable.BRAND_ACTIONS.get(item.getSkuGuid());
                if (brandAction != null) {
                    brandActions.add(brandAction);
                }
            }
        }
        if (!brandActions.isEmpty()) {
            // nextInt(size) gives an index in [0, size), and size is at least 1 here.
            return brandActions.get(new Random().nextInt(brandActions.size())).mActionCode;
        }
        return "";
    }

    /**
     * Maps the lipstick palette GUID to its colour group's code; a missing lipstick, an empty
     * palette GUID, or a GUID absent from LIP_COLOR_ACTIONS all give NONE's empty code.
     */
    private String resolveLipAction() {
        if (editCenter.getLipstick() != null && !TextUtils.isEmpty(editCenter.getLipstick().getPaletteGuid())) {
            final String itemGuid = editCenter.getLipstick().getPaletteGuid();
            if (LIP_COLOR_ACTIONS.containsKey(itemGuid)) {
                return StringNormalizer.checkNotNull(LIP_COLOR_ACTIONS.get(itemGuid)).mActionCode;
            } else {
                return LipColorAction.NONE.mActionCode;
            }
        } else {
            return LipColorAction.NONE.mActionCode;
        }
    }

    /**
     * Turns the applied modes into at most five action codes in random order.
     */
    private List<String> resolveFeatureRoomActions() {
        return pickActions(BeautyModeFilter.collectModes(editCenter));
    }

    /**
     * Shuffles _modes in place, so the caller must pass a mutable list whose order it no longer
     * needs, then maps the first min(size, 5) modes to codes. With 8 applied modes five codes come
     * back; with 2, both come back; with none, the list is empty and the feature-room card is
     * never bound.
     */
    private List<String> pickActions(final List<BeautyMode> _modes) {
        Collections.shuffle(_modes);
        // select top 5
        final List<String> actions = new ArrayList<>();
        for (int i = 0, z = Math.min(_modes.size(), 5); i < z; ++i) {
            actions.add(actionFor(_modes.get(i)));
        }
        return actions;
    }

    /**
     * Turns a response into the item list for one card. The first result entry's list is filtered
     * in place against the card's view history, a window of up to three articles ending at the
     * stored offset is kept, the thumbnails of the following window are preloaded, and the kept
     * articles are counted as seen and saved. Runs in the queries' map step after
     * observeOn(mainThread), so the history's storage read and write happen on the main thread.
     */
    private GetResultPagesResponse.ResultListItem toResultItem(final GetResultPagesResponse _response, final ActionType _type) {
        final GetResultPagesResponse.ResultListItem result = _response.getResultList().get(0);
        @SuppressWarnings("UnnecessaryLocalVariable")
        final List<GetResultPagesResponse.ArticleItem> items = result.items;
        final String historyKey = _type.historyKey(source);
        // For LAUNCHER the key is null and this history neither filters nor records.
        final ActionHistory history = new ActionHistory(historyKey);
        history.filterSeen(items);
        // set items to result
        final int offset = tagLogger.getInt(_type.toString(), 3);
        final int end = offset > items.size() ? Math.min(3, items.size()) : offset;
        // Preloads from a copy of the whole filtered list, taken before result.items is replaced
        // by the window, so the background task works on its own list.
        loadThumbnails(new ArrayList<>(result.items), _type.toString());
        // Copies the subList so the card gets a list independent of the full response list.
        result.items = new ArrayList<>(items.subList(Math.max(0, end - 3), end));
        // Counts only the kept articles as seen; the saved counts then drive filterSeen on later
        // queries.
        history.recordSeen(result.items);
        history.save();
        return result;
    }

    /**
     * Downloads through Glide the up to three articles that follow the current window, and only
     * when all three succeed advances the stored offset so the next query shows them. start is the
     * offset, or 0 when fewer than three articles remain from it. With 10 items: offset 3 preloads
     * 3..5 and stores 6, offset 6 preloads 6..8 and stores 9, and offset 9 wraps to preload 0..2
     * and stores 3.
     */
    private void loadThumbnails(final List<GetResultPagesResponse.ArticleItem> thumbnails, final String key) {
        final int offset = tagLogger.getInt(key, 3);
        final int start = (offset + 3 > thumbnails.size()) ? 0 : offset;
        new PromisedTask<Void, Void, Void>() {

            private com.bumptech.glide.request.RequestListener<File> thumbnailListener = new com.bumptech.glide.request.RequestListener<File>() {

                // Counts successful downloads only; shared by all requests of this task.
                int loadedCount;

                @Override
                public boolean onResourceReady(
                        final File _resource,
                        final Object _model,
                        final com.bumptech.glide.request.target.Target<File> _target,
                        final DataSource _dataSource,
                        final boolean _isFirstResource) {
                    // A failed download, or a preload window of fewer than three (a 2-item list
                    // preloads only 0..1), never reaches 3, so the offset stays put and the same
                    // window is shown next time.
                    ++loadedCount;
                    // once all three are loaded, advance the offset for the next query
                    if (loadedCount == 3) {
                        tagLogger.putInt(key, start + 3);
                    }
                    // Returning false lets Glide carry on with its normal handling of the finished
                    // request.
                    return false;
                }

                @Override
                public boolean onLoadFailed(
                        final GlideException _e,
                        final Object _model,
                        final com.bumptech.glide.request.target.Target<File> _target,
                        final boolean _isFirstResource) {
                    // Failures are not counted, which is what holds the offset back when any
                    // download fails.
                    return false;
                }

            };

            @Override
            protected Void run(final Void _param) throws TaskError {
                // The end is clamped to the list size, so a short list yields fewer requests.
                for (final GetResultPagesResponse.ArticleItem item : thumbnails.subList(start, Math.min(start + 3, thumbnails.size()))) {
                    Glide.with(AppContext.get()).download(item.url)
                            .listener(thumbnailListener)
                            .submit();

                }
                return null;
            }

        }.execute(null);
    }

    /**
     * Used as the filter in every query: a null response, an empty result list or an empty first
     * entry makes the Maybe complete without a value, so the card's binder never runs. Only the
     * first entry is checked, matching toResultItem, which reads only that one.
     */
    private boolean hasResponseItems(final @Nullable GetResultPagesResponse _responseItem) {
        if (_responseItem == null) {
            return false;
        }
        final List<GetResultPagesResponse.ResultListItem> list = _responseItem.getResultList();
        if (list == null || list.isEmpty()) {
            return false;
        }
        final GetResultPagesResponse.ResultListItem item = list.get(0);
        return item != null && item.items != null && !item.items.isEmpty();
    }

    /**
     * Read during construction by createEvents to pick analytics operations, so targetAction must
     * already be assigned.
     */
    private boolean hasTargetAction() {
        return !targetAction.isEmpty();
    }

    /**
     * With no target action the target card takes a feature-room action instead, mapped with
     * FEATURE_ROOM_ACTION's offset and history; this removes one entry from featureRoomActions,
     * and because initCards loads the target card first, the feature-room card then draws from
     * what remains. Otherwise it fetches the single target code and maps the response with
     * TARGET_ACTION's offset and history.
     */
    private io.reactivex.Maybe<GetResultPagesResponse.ResultListItem> queryTargetAction() {
        if (targetAction.isEmpty()) {
            return queryFeatureRoomAction();
        }
        // get targetAction
        final Collection<String> actionCodes = new ArrayList<>();
        actionCodes.add(targetAction);
        Log.debug(TAG, "QueryBC TargetAction=" + targetAction);
        // The filter drops empty responses before the hop to the main thread, where toResultItem
        // runs.
        return new NetworkApi.FetchResultPagesTask(actionCodes).fetch().filter(new io.reactivex.functions.Predicate<GetResultPagesResponse>() {
            @Override
            public boolean test(final GetResultPagesResponse _response) throws Exception {
                return hasResponseItems(_response);
            }
        }).observeOn(AndroidSchedulers.mainThread()).map(new io.reactivex.functions.Function<GetResultPagesResponse, GetResultPagesResponse.ResultListItem>() {
            @Override
            public GetResultPagesResponse.ResultListItem apply(final GetResultPagesResponse _getResultPagesResponse) throws Exception {
                return toResultItem(_getResultPagesResponse, ActionType.TARGET_ACTION);
            }
        });
    }

    /**
     * Removes one random pending code when called, not when subscribed, since the removal happens
     * while the Maybe is built. An empty list gives Maybe.empty, so the card is never bound. E.g.
     * with pending [A, B, C], the target card's fallback may take B, and the feature-room card
     * then picks from [A, C].
     */
    private io.reactivex.Maybe<GetResultPagesResponse.ResultListItem> queryFeatureRoomAction() {
        if (featureRoomActions.isEmpty()) {
            return io.reactivex.Maybe.empty();
        }
        // get featureRoomAction
        final Collection<String> actionCodes = new ArrayList<>();
        // random.nextInt(size) is in [0, size), and size is at least 1 after the empty check.
        final int idx = random.nextInt(featureRoomActions.size());
        final String action = featureRoomActions.remove(idx);
        actionCodes.add(action);
        Log.debug(TAG, "QueryBC FeatureRoomAction=" + action);
        return new NetworkApi.FetchResultPagesTask(actionCodes).fetch().filter(new io.reactivex.functions.Predicate<GetResultPagesResponse>() {
            @Override
            public boolean test(final GetResultPagesResponse _response) throws Exception {
                return hasResponseItems(_response);
            }
        }).observeOn(AndroidSchedulers.mainThread()).map(new io.reactivex.functions.Function<GetResultPagesResponse, GetResultPagesResponse.ResultListItem>() {
            @Override
            public GetResultPagesResponse.ResultListItem apply(final GetResultPagesResponse _response) throws Exception {
                return toResultItem(_response, ActionType.FEATURE_ROOM_ACTION);
            }
        });
    }

    /**
     * Always queries the fixed trending code, independent of the edit state, and keeps its own
     * offset and history under GENERAL_ACTION_TRENDING.
     */
    private io.reactivex.Maybe<GetResultPagesResponse.ResultListItem> queryTrendingAction() {
        // build codes
        final Collection<String> actionCodes = new ArrayList<>();
        actionCodes.add(ActionType.GENERAL_ACTION_TRENDING.getName());
        Log.debug(TAG, "QueryBC Trending TD");
        return new NetworkApi.FetchResultPagesTask(actionCodes).fetch().filter(new io.reactivex.functions.Predicate<GetResultPagesResponse>() {
            @Override
            public boolean test(final GetResultPagesResponse _response) throws Exception {
                return hasResponseItems(_response);
            }
        }).observeOn(AndroidSchedulers.mainThread()).map(new io.reactivex.functions.Function<GetResultPagesResponse, GetResultPagesResponse.ResultListItem>() {
            @Override
            public GetResultPagesResponse.ResultListItem apply(final GetResultPagesResponse _response) throws Exception {
                return toResultItem(_response, ActionType.GENERAL_ACTION_TRENDING);
            }
        });
    }

    /**
     * Sets a clicked article's deep link to a count of 100 in the card type's history, well above
     * filterSeen's limit of 2, so the article is dropped from later queries of that card. Runs on
     * AsyncTask's shared executor, off the click handler, and reads a fresh history from storage.
     * Does nothing for LAUNCHER, whose history key is null. _historyKey holds the deep link
     * string, not a storage key.
     */
    private void logHistory(final String _historyKey, final ActionType _type) {
        final Runnable task = new Runnable() {

            @Override
            public void run() {
                final ActionHistory history = new ActionHistory(_type.historyKey(source));
                history.putCount(_historyKey, 100);
                history.save();
            }

        };
        AsyncTask.execute(task);
    }

    /**
     * Null and empty keys count as unknown.
     */
    private static boolean isKnownCelebrity(final String _key) {
        return !TextUtils.isEmpty(_key) && CELEBRITY_ACTIONS.containsKey(_key);
    }

    /**
     * Takes effect only if set before the first card's items load; BaseCard.onItemsLoaded runs it
     * at most once and then clears it.
     */
    public void setOnReady(final Runnable _onReady) {

        onReady = _onReady;
    }

    /**
     * Builds the target and feature-room cards, plus the trending card only when _animate is true,
     * each forwarding its events to this unit's CardEvents, then starts every card's query in that
     * order. The order matters because the target card's load may take a feature-room action
     * before the feature-room card picks its own. A second call logs a warning and returns,
     * leaving existing cards and subscriptions as they are. The activity must implement
     * ClickThrottle.Provider, or CardBinder throws during load.
     */
    public void initCards(final Activity _activity, final View _root, final ScrollView _scrollView, final boolean _animate) {
        if (!cards.isEmpty()) {
            Log.warn(TAG, "cards already initialized.", new NotAnError());
            return;
        }
        // Only the launcher path reads scrollView, from onItemsLoaded.
        scrollView = _scrollView;
        cards.add(new TargetCard(_activity, _root, ActionType.TARGET_ACTION) {
            @Override
            void showCard() {
                events.showTargetCard();
            }

            @Override
            void hideCard() {
                events.hideTargetCard();
            }

            @Override
            void clickItem(final GetResultPagesResponse.ArticleItem _item) {
                events.clickTargetItem(_item);
            }

            @Override
            void showItem(final GetResultPagesResponse.ArticleItem _item) {
                events.showTargetItem(_item);
            }
        });
        cards.add(new FeatureRoomCard(_activity, _root, ActionType.FEATURE_ROOM_ACTION) {
            @Override
            void showCard() {
                events.showFeatureRoomCard();
            }

            @Override
            void hideCard() {
                events.hideFeatureRoomCard();
            }

            @Override
            void clickItem(final GetResultPagesResponse.ArticleItem _item) {
                events.clickFeatureRoomItem(_item);
            }

            @Override
            void showItem(final GetResultPagesResponse.ArticleItem _item) {
                events.showFeatureRoomItem(_item);
            }
        });
        if (_animate) {
            cards.add(new TrendingCard(_activity, _root, ActionType.GENERAL_ACTION_TRENDING) {

                @Override
                void showCard() {
                    events.showTrendingCard();
                }

                @Override
                void hideCard() {
                    events.hideTrendingCard();
                }

                @Override
                void clickItem(final GetResultPagesResponse.ArticleItem _item) {
                    events.clickTrendingItem(_item);
                }

                @Override
                void showItem(final GetResultPagesResponse.ArticleItem _item) {
                    events.showTrendingItem(_item);
                }

                @Override
                void findInspiration() {
                    events.findInspiration();
                }
            });
        }

        // Each load subscribes right away; results arrive later on the main thread.
        for (final BaseCard card : cards) {
            card.load();
        }
    }

    /**
     * Re-sends the show event of every visible card and of each of its items, without touching the
     * shown or fully-visible flags, so updateVisibility still fires its own first-time events.
     */
    public void refreshCards() {
        for (final BaseCard card : cards) {
            if (card.isViewVisible()) {
                card.showCard();
                card.showItems();
            }
        }
    }

    /**
     * Drives show and seen events from scroll position. A visible card fires showCard and
     * showItems the first time any part of it is on screen, and hideCard the first time all of it
     * is; each fires once until resetCards clears the flags. Both can fire in the same call when a
     * card first appears whole. Cards that are not visible are skipped, and a null ScrollView does
     * nothing.
     */
    public void updateVisibility(final @Nullable ScrollView _scrollView) {
        if (null == _scrollView) {
            return;
        }
        for (final BaseCard card : cards) {
            if (!card.isViewVisible()) {
                continue;
            }
            final boolean $contains = _scrollView.isPartiallyVisible(card.getView()) && _scrollView.isFullyVisible(card.getView());
            final boolean $scrolled = _scrollView.isPartiallyVisible(card.getView());
            // show card
            if ($scrolled && !card.isShown()) {
                card.showCard();
                card.showItems();
                card.setShown(true);
            }
            // hide card
            if ($contains && !card.isFullyVisible()) {
                card.hideCard();
                card.setFullyVisible(true);
            }
        }
    }

    /**
     * Clears both flags so the next updateVisibility re-sends show and seen events for cards on
     * screen.
     */
    public void resetCards() {
        for (final BaseCard card : cards) {
            card.resetFlags();
        }
    }

    /**
     * EYE_LASHES resolves through the current eyelash sub-type: MASCARA gives the same code as the
     * plain entry, EYELASHES gives its own, and a sub-type absent from SUB_TYPE_ACTIONS gives
     * null. Every other mode uses BEAUTY_MODE_ACTIONS and gives null if unlisted. Reads
     * editCenter, so only the result-page path calls it.
     */
    @Nullable
    private String actionFor(final BeautyMode _mode) {
        if (_mode == BeautyMode.EYE_LASHES) {
            // eye lashes need detail ...
            final String subType = editCenter.getMakeupState().getEyelashSetting().getSubType();
            final ItemSubType type = ItemSubType.of(BeautyMode.EYE_LASHES, subType);
            return SUB_TYPE_ACTIONS.get(type);
        } else {
            return BEAUTY_MODE_ACTIONS.get(_mode);
        }
    }

    /**
     * Builds the analytics callbacks for the source. LAUNCHER sends YMKDailyHoroscopeEvent naming
     * the card as shown, seen or clicked, and ignores per-item shows. RESULT_PAGE sends
     * YMKResultPageEvent carrying each post's id from its deep link, and ignores hides of the
     * target and feature-room cards. Called from the constructors, so for RESULT_PAGE targetAction
     * must already be set.
     */
    private CardEvents createEvents(final Source _source) {
        CardEvents result;
        switch (_source) {
            case LAUNCHER:
                result = new CardEvents() {
                    @Override
                    public void showTargetCard() {
                        // show cards
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE).setShownCard(YMKDailyHoroscopeEvent.Card.TARGET_ACTION).send();
                    }

                    @Override
                    public void hideTargetCard() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE).setSeenCard(YMKDailyHoroscopeEvent.Card.TARGET_ACTION).send();
                    }

                    @Override
                    public void clickTargetItem(final GetResultPagesResponse.ArticleItem _item) {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.CLICK_POST).setClickedCard(YMKDailyHoroscopeEvent.Card.TARGET_ACTION).send();
                    }

                    @Override
                    public void showTargetItem(final GetResultPagesResponse.ArticleItem _item) {

                    }

                    @Override
                    public void showFeatureRoomCard() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE).setShownCard(YMKDailyHoroscopeEvent.Card.FEATURE_ROOM_ACTION).send();
                    }

                    @Override
                    public void hideFeatureRoomCard() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE).setSeenCard(YMKDailyHoroscopeEvent.Card.FEATURE_ROOM_ACTION).send();
                    }

                    @Override
                    public void clickFeatureRoomItem(final GetResultPagesResponse.ArticleItem _item) {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.CLICK_POST).setClickedCard(YMKDailyHoroscopeEvent.Card.FEATURE_ROOM_ACTION).send();
                    }

                    @Override
                    public void showFeatureRoomItem(final GetResultPagesResponse.ArticleItem _item) {

                    }

                    @Override
                    public void showTrendingCard() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE).setShownCard(YMKDailyHoroscopeEvent.Card.TRENDING).send();
                    }

                    @Override
                    public void hideTrendingCard() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE).setSeenCard(YMKDailyHoroscopeEvent.Card.TRENDING).send();
                    }

                    @Override
                    public void clickTrendingItem(final GetResultPagesResponse.ArticleItem _item) {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.CLICK_POST).setClickedCard(YMKDailyHoroscopeEvent.Card.TRENDING).send();
                    }

                    @Override
                    public void showTrendingItem(final GetResultPagesResponse.ArticleItem _item) {

                    }

                    @Override
                    public void findInspiration() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.FIND_INSPIRATION).setClickedCard(YMKDailyHoroscopeEvent.Card.TRENDING).send();
                    }
                };
                break;
            case RESULT_PAGE:
                final YMKResultPageEvent.Operation targetOperation;
                final YMKResultPageEvent.Operation featureOperation;
                // With no target action the target card shows a feature-room action (see
                // queryTargetAction), so the two cards report as the first and second feature
                // actions; otherwise they report as the target and the first feature action.
                if (hasTargetAction()) {
                    targetOperation = YMKResultPageEvent.Operation.BC_TARGET_ACTION;
                    featureOperation = YMKResultPageEvent.Operation.BC_FEATURE_ACTION_1;
                } else {
                    targetOperation = YMKResultPageEvent.Operation.BC_FEATURE_ACTION_1;
                    featureOperation = YMKResultPageEvent.Operation.BC_FEATURE_ACTION_2;
                }
                result = new CardEvents() {
                    @Override
                    public void showTargetCard() {
                        new YMKResultPageEvent(targetOperation).send();
                    }

                    @Override
                    public void clickTargetItem(final GetResultPagesResponse.ArticleItem _item) {
                        new YMKResultPageEvent(targetOperation, false).send();
                        // Each click sends two events: the card's operation with a false flag,
                        // then a POST_CLICK event with the post id parsed from the article's deep
                        // link.
                        new YMKResultPageEvent(targetOperation, YMKResultPageEvent.Operation.POST_CLICK, DeepLinkParser.parse(_item.deeplink).postId).send();
                    }

                    @Override
                    public void showTargetItem(final GetResultPagesResponse.ArticleItem _item) {
                        // Sent once per bound article whenever showItems runs for this card.
                        new YMKResultPageEvent(targetOperation, YMKResultPageEvent.Operation.POST_SHOW, DeepLinkParser.parse(_item.deeplink).postId).send();
                    }

                    @Override
                    public void showFeatureRoomCard() {
                        new YMKResultPageEvent(featureOperation).send();
                    }

                    @Override
                    public void clickFeatureRoomItem(final GetResultPagesResponse.ArticleItem _item) {
                        new YMKResultPageEvent(featureOperation, false).send();
                        new YMKResultPageEvent(featureOperation, YMKResultPageEvent.Operation.POST_CLICK, DeepLinkParser.parse(_item.deeplink).postId).send();
                    }

                    @Override
                    public void showFeatureRoomItem(final GetResultPagesResponse.ArticleItem _item) {
                        new YMKResultPageEvent(featureOperation, YMKResultPageEvent.Operation.POST_SHOW, DeepLinkParser.parse(_item.deeplink).postId).send();
                    }

                    @Override
                    public void showTrendingCard() {
                        new YMKResultPageEvent(YMKResultPageEvent.Operation.BC_TRENDING).send();
                    }

                    @Override
                    public void hideTrendingCard() {

                    }

                    @Override
                    public void clickTrendingItem(final GetResultPagesResponse.ArticleItem _item) {
                        new YMKResultPageEvent(YMKResultPageEvent.Operation.BC_TRENDING, false).send();
                        new YMKResultPageEvent(YMKResultPageEvent.Operation.BC_TRENDING, YMKResultPageEvent.Operation.POST_CLICK, DeepLinkParser.parse(_item.deeplink).postId).send();
                    }

                    @Override
                    public void showTrendingItem(final GetResultPagesResponse.ArticleItem _item) {
                        new YMKResultPageEvent(YMKResultPageEvent.Operation.BC_TRENDING, YMKResultPageEvent.Operation.POST_SHOW, DeepLinkParser.parse(_item.deeplink).postId).send();
                    }

                    @Override
                    public void findInspiration() {
                        // The trending button reuses the trending operation with the false flag
                        // and no post id.
                        new YMKResultPageEvent(YMKResultPageEvent.Operation.BC_TRENDING, false).send();
                    }

                    @Override
                    public void hideTargetCard() {

                    }

                    @Override
                    public void hideFeatureRoomCard() {

                    }
                };
                break;
            // Reached only for a Source constant not handled above; the error is logged and every
            // event is then dropped.
            default:
                Log.error(TAG, new Throwable("invalid source"));
                result = new CardEvents() {
                    @Override
                    public void showTargetCard() {

                    }

                    @Override
                    public void clickTargetItem(final GetResultPagesResponse.ArticleItem _item) {

                    }

                    @Override
                    public void hideTargetCard() {

                    }

                    @Override
                    public void showTargetItem(final GetResultPagesResponse.ArticleItem _item) {

                    }

                    @Override
                    public void showFeatureRoomCard() {

                    }

                    @Override
                    public void clickFeatureRoomItem(final GetResultPagesResponse.ArticleItem _item) {

                    }

                    @Override
                    public void hideFeatureRoomCard() {

                    }

                    @Override
                    public void showFeatureRoomItem(final GetResultPagesResponse.ArticleItem _item) {

                    }

                    @Override
                    public void showTrendingCard() {

                    }

                    @Override
                    public void clickTrendingItem(final GetResultPagesResponse.ArticleItem _item) {

                    }

                    @Override
                    public void hideTrendingCard() {

                    }

                    @Override
                    public void showTrendingItem(final GetResultPagesResponse.ArticleItem _item) {

                    }

                    @Override
                    public void findInspiration() {

                    }
                };
        }
        return result;
    }

    /**
     * Picks which feature-room candidate modes count as applied in the edit center.
     */
    private static final class BeautyModeFilter {
        /*
        * BeautyMode bucket assignment:
        *
        * A: removal effects = blemish, red eye
        * B: fixed face, entire face = teeth, nose, eye-bags, reshape ...
        * C: movable elements, or decoration = eye cosmetics, accessories, hair ...
        *
        * Each bucket is checked against the edit center with its own query.
        */
        private final static ImmutableSet<BeautyMode> GROUP_A = ImmutableSet.of(BeautyMode.BLEMISH_REMOVAL, BeautyMode.RED_EYE_REMOVAL);
        private final static ImmutableSet<BeautyMode> GROUP_B = ImmutableSet.of(BeautyMode.EYE_ENLARGER, BeautyMode.EYE_BAG_REMOVAL, BeautyMode.SHINE_REMOVAL, BeautyMode.SKIN_SMOOTHER, BeautyMode.CONTOUR_NOSE, BeautyMode.FACE_RESHAPER, BeautyMode.TEETH_WHITENER, BeautyMode.EYE_SPARKLE);
        /**
         * Every key of BEAUTY_MODE_ACTIONS appears in one of the three groups, while group members
         * that are not keys, such as RED_EYE_REMOVAL, EYE_SPARKLE or NECKLACE, are never offered
         * as candidates.
         */
        private final static ImmutableSet<BeautyMode> GROUP_C = ImmutableSet.of(BeautyMode.EYE_SHADOW, BeautyMode.EYE_BROW, BeautyMode.EYE_CONTACT, BeautyMode.DOUBLE_EYELID, BeautyMode.WIG, BeautyMode.EYE_WEAR, BeautyMode.HAIR_BAND, BeautyMode.NECKLACE, BeautyMode.EARRINGS, BeautyMode.HAT, BeautyMode.EYE_LINES, BeautyMode.EYE_LASHES, BeautyMode.BLUSH, BeautyMode.SKIN_TONER, BeautyMode.LIP_STICK, BeautyMode.FACE_CONTOUR, BeautyMode.HAIR_DYE, BeautyMode.FACE_ART, BeautyMode.MUSTACHE);

        /**
         * Walks BEAUTY_MODE_ACTIONS keys in their insertion order and keeps those isModeEnabled
         * accepts; the returned list is a fresh mutable ArrayList, which pickActions needs for its
         * in-place shuffle.
         */
        private static List<BeautyMode> collectModes(final DataEditCenter _dataEditCenter) {
            final Iterable<BeautyMode> candidates = BEAUTY_MODE_ACTIONS.keySet();
            final List<BeautyMode> modes = new ArrayList<>();
            for (final BeautyMode candidate : candidates) {
                if (isModeEnabled(_dataEditCenter, candidate)) {
                    modes.add(candidate);
                }
            }
            return modes;
        }

        /**
         * Accepts a mode that is in any group and applied. All three branches make the same
         * isApplied call, so for the candidates from collectModes, which all sit in some group,
         * the result equals isApplied(mode).
         */
        private static boolean isModeEnabled(final DataEditCenter _dataEditCenter, final BeautyMode mode) {
            return GROUP_A.contains(mode) && _dataEditCenter.isApplied(mode) ||
                    GROUP_B.contains(mode) && _dataEditCenter.isApplied(mode) ||
                    GROUP_C.contains(mode) && _dataEditCenter.isApplied(mode);
        }

    }

    /**
     * Binds one query result to a card view: reveals the view, fills the title, the trending
     * button and up to three post slots, wires throttled click handlers, and reports the bound
     * articles through onItemsReady. A new binder is created by each card load, so its items list
     * starts empty.
     */
    private abstract static class CardBinder {

        /**
         * Accumulates the articles bound to post slots, in slot order, for onItemsReady.
         */
        private final List<GetResultPagesResponse.ArticleItem> items = new LinkedList<>();
        private final Activity activity;
        private final View view;
        private final ActionType type;
        private final Source source;
        private final ResultPageBCActionUnit unit;
        /**
         * Every click listener this binder sets is wrapped through it.
         */
        private final ClickThrottle throttle;

        CardBinder(final Activity activity, final View view, final ActionType type, final ResultPageBCActionUnit unit) {
            this.activity = activity;
            this.view = view;
            this.type = type;
            this.unit = unit;
            // The check happens in the constructor, so a card's load() throws before subscribing
            // if the activity lacks the provider.
            if (activity instanceof ClickThrottle.Provider) {
                throttle = ((ClickThrottle.Provider) activity).getClickThrottle();
            } else {
                throw new IllegalArgumentException("activity should implement throttle");
            }
            this.source = unit.getSource();
        }

        private static boolean hasItems(@Nullable final GetResultPagesResponse.ResultListItem _result) {
            return null != _result &&
                    null != _result.items &&
                    !_result.items.isEmpty();
        }

        /**
         * Called once after the post slots are filled, with the binder's list of bound articles.
         */
        abstract void onItemsReady(final List<GetResultPagesResponse.ArticleItem> _items);

        abstract void onItemClicked(final GetResultPagesResponse.ArticleItem _item);

        /**
         * Hook run before the main activity opens; only the trending card overrides it.
         */
        protected void onTrendingButtonClicked() {
            // do nothing
        }

        /**
         * A failed query ends in a log entry naming source and card type; the card is left unbound
         * and onReady is not run for it.
         */
        io.reactivex.functions.Consumer<Throwable> errorConsumer() {
            return new io.reactivex.functions.Consumer<Throwable>() {
                @Override
                public void accept(final Throwable _throwable) throws Exception {
                    logError(_throwable);
                }

                public void logError(final Throwable _throwable) throws Exception {
                    Log.e(TAG, "get action card failed with source=" + source.name + " type=" + type.name, _throwable);
                }
            };
        }

        /**
         * Receives the windowed result on the main thread, after toResultItem.
         */
        io.reactivex.functions.Consumer<GetResultPagesResponse.ResultListItem> resultConsumer() {
            return new io.reactivex.functions.Consumer<GetResultPagesResponse.ResultListItem>() {
                @Override
                public void accept(final GetResultPagesResponse.ResultListItem _item) throws Exception {
                    bindResult(_item);
                }

                public void bindResult(final GetResultPagesResponse.ResultListItem _item) throws Exception {
                    // An empty window, possible once filterSeen has removed every article, leaves
                    // the card untouched.
                    if (hasItems(_item)) {
                        // If the permission check fails the result is dropped, so the card is not
                        // revealed and sends no ready event.
                        if (!PermissionChecker.check(activity).pass()) {
                            return;
                        }
                        final List<GetResultPagesResponse.ArticleItem> dataList = _item.items;
                        // show self
                        view.setVisibility(View.VISIBLE);

                        // setup title
                        final TextView title = (TextView) view.findViewById(R.id.sharePageBCRTitle);
                        if (null != title) {
                            final String actionTip = _item.actionTip;
                            // An empty actionTip falls back to the default trending title.
                            title.setText(TextUtils.isEmpty(actionTip) ? Globals.getInstance().getString(R.string.card_bc_trending_title) : actionTip);
                        }
                        // go-to-trending button
                        final View trendingButton = view.findViewById(R.id.sharePageBCRTrendingBtn);
                        if (null != trendingButton) {
                            trendingButton.setOnClickListener(throttle.wrap(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    // For a signed-out user on the result page, CreatePostUsage's
                                    // source fields are set to the string "null" before
                                    // navigating; on the launcher they are left alone.
                                    if (AccountManager.getAccountToken() == null) {
                                        switch (source) {
                                            case RESULT_PAGE:
                                                CreatePostUsage.sourceId = "null";
                                                CreatePostUsage.sourceType = "null";
                                                break;
                                        }
                                    }
                                    onTrendingButtonClicked();
                                    Intents.openMainActivity(activity, MainActivity.TabPage.DISCOVERY);
                                }
                            }));
                        }
                        // setup postN
                        final View[] posts = new View[]{
                                view.findViewById(R.id.post1),
                                view.findViewById(R.id.post2),
                                view.findViewById(R.id.post3),
                        };
                        // Slots and data pair by index: with 2 articles, post1 and post2 are
                        // filled and post3 is hidden. A missing slot view ends the loop, so that
                        // slot and the ones after it stay untouched.
                        for (int i = 0; i < posts.length; ++i) {
                            final View post = posts[i];
                            if (null == post) {
                                break;
                            }
                            if (i >= dataList.size()) {
                                post.setVisibility(View.GONE);
                            } else {
                                // set image
                                final GetResultPagesResponse.ArticleItem article = dataList.get(i);
                                items.add(article);
                                final PfImageView image = (PfImageView) post.findViewById(R.id.bcrPostImage);
                                image.setImageURI(article.url);
                                // set title
                                final TextView postTitle = (TextView) post.findViewById(R.id.bcrPostTitle);
                                postTitle.setText(article.title);
                                // set user
                                final View outer = post.findViewById(R.id.post_author_outter);
                                final PfImageView avatar = (PfImageView) post.findViewById(R.id.post_avatar);
                                final TextView author = (TextView) post.findViewById(R.id.post_author);
                                // The author row is hidden when either the avatar or the user name
                                // is missing.
                                if (null == article.avatar || TextUtils.isEmpty(article.userName)) {
                                    if (null != outer) {
                                        outer.setVisibility(View.GONE);
                                    }
                                } else {
                                    if (null != avatar) {
                                        avatar.setImageURI(article.avatar);
                                    }
                                    if (null != author) {
                                        author.setText(article.userName);
                                    }
                                }
                                // click
                                post.setOnClickListener(throttle.wrap(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View _v) {
                                        // Articles without a deep link ignore clicks, sending no
                                        // event and writing no history.
                                        if (article.deeplink == null) {
                                            return;
                                        }
                                        // Unlike the trending button, this clears the usage fields
                                        // for signed-out users on either source.
                                        if (AccountManager.getAccountToken() == null) {
                                            CreatePostUsage.sourceId = "null";
                                            CreatePostUsage.sourceType = "null";
                                        }
                                        // The click event goes out before the history write and
                                        // the navigation.
                                        onItemClicked(article);
                                        final String referrer = source == Source.LAUNCHER ? "YMK_Launcher_Card" : "Result_Page";
                                        unit.logHistory(article.deeplink.toString(), type);
                                        Intents.openDeepLink(activity, article.deeplink, referrer, null);
                                    }
                                }));
                            }
                        }
                        onItemsReady(items);
                    }
                }
            };
        }
    }

    /**
     * Per-card, per-source count of how often each article deep link has been shown, kept as a
     * JSON map in LocalStorage under the key from ActionType.historyKey. A null key disables it:
     * counts stays null and every method returns without effect. Each instance reads storage once,
     * in its constructor, and its changes persist only after save().
     */
    private static class ActionHistory {
        private final @Nullable
        Model.JSONMap<Integer> counts;
        private final @Nullable
        String key;

        ActionHistory(final @Nullable String _key) {
            if (null == _key) {
                counts = null;
                key = null;
            } else {
                counts = Model.parseJSONMap(Integer.class, com.perfectcorp.utility.LocalStorage.read(false, _key));
                key = _key;
            }
        }

        public void save() {
            if (null == counts) {
                return;
            }
            // Writes the whole map back under key, replacing what was stored.
            com.perfectcorp.utility.LocalStorage.write(false, Model.toJSON(counts).toString(), key);
        }

        /**
         * Removes null articles and those whose deep link already has a count of 2 or more;
         * articles without a deep link are kept, since they cannot be counted. E.g. counts {L: 2,
         * M: 1} drop the article linking to L and keep the one linking to M.
         */
        void filterSeen(final List<GetResultPagesResponse.ArticleItem> _articles) {
            if (_articles == null || counts == null) {
                return;
            }
            final Iterator<GetResultPagesResponse.ArticleItem> iterator = _articles.iterator();
            while (iterator.hasNext()) {
                final GetResultPagesResponse.ArticleItem article = iterator.next();
                // filter if article null
                if (null == article) {
                    iterator.remove();
                    continue;
                }
                if (null == article.deeplink) {
                    continue;
                }
                // drop articles already shown twice
                final Integer count = counts.get(article.deeplink.toString());
                if (count != null && count >= 2) {
                    iterator.remove();
                }
            }
        }

        /**
         * Adds one to each article's count, starting at 1, so an article shown in two queries
         * reaches 2 and is filtered from the third. Expects no null articles, which holds for a
         * window cut from a list filterSeen has already cleaned.
         */
        void recordSeen(final List<GetResultPagesResponse.ArticleItem> _articles) {
            if (_articles == null || counts == null) {
                return;
            }
            for (final GetResultPagesResponse.ArticleItem article : _articles) {
                if (null == article.deeplink) {
                    continue;
                }
                final Integer count = counts.get(article.deeplink.toString());
                final int newCount = (count != null) ? 1 + count : 1;
                counts.put(article.deeplink.toString(), newCount);
            }
        }

        /**
         * Sets a count outright, replacing any earlier value; returns what counts.put returns, or
         * null when the history is disabled.
         */
        public Integer putCount(final String _deeplink, final Integer _count) {
            return counts != null ? counts.put(_deeplink, _count) : null;
        }
    }

    /**
     * Inner, non-static base for the three cards, so it reads the unit's source, onReady and
     * scrollView. Holds the bound items and two one-shot flags, shown and fullyVisible, which
     * updateVisibility uses to send each card's show and seen events once until resetCards.
     */
    abstract class BaseCard {

        final Activity activity;
        final View view;
        final ActionType type;
        /**
         * Null until the binder reports, and set only when the view is visible.
         */
        List<GetResultPagesResponse.ArticleItem> items;
        boolean shown;
        boolean fullyVisible;

        BaseCard(final Activity _activity, final View _root, final int _id, final ActionType _type) {
            activity = _activity;
            type = _type;
            // view is null when _root lacks the id; isViewVisible then reports false, so refresh
            // and visibility updates skip the card.
            view = _root.findViewById(_id);
        }

        /**
         * load items from server. will be called immediately
         */
        abstract void load();

        /**
         * an event called when a card show
         */
        abstract void showCard();

        /**
         * an event called when user clicks an item
         */
        abstract void clickItem(final GetResultPagesResponse.ArticleItem _item);

        /**
         * an event called when a card fully seen.
         */
        abstract void hideCard();

        /**
         * log item is seen
         */
        abstract void showItem(final GetResultPagesResponse.ArticleItem _item);

        public View getView() {
            return view;
        }

        /**
         * Runs when a card's items arrive. The first card to get here runs onReady and clears it.
         * On the launcher, show events wait for scroll visibility through updateVisibility; on the
         * result page they fire at once and do not set the shown flag.
         */
        void onItemsLoaded() {
            if (null != onReady) {
                onReady.run();
                ResultPageBCActionUnit.this.onReady = null;
            }
            switch (source) {
                case LAUNCHER:
                    updateVisibility(scrollView);
                    break;
                case RESULT_PAGE:
                    showCard();
                    showItems();
                    break;
            }
        }

        /**
         * Null-safe check used to skip cards that are not on display.
         */
        boolean isViewVisible() {
            return null != view && view.getVisibility() == View.VISIBLE;
        }

        void setItems(final List<GetResultPagesResponse.ArticleItem> _items) {
            items = _items;
        }

        /**
         * Show all items.
         */
        void showItems() {
            // Sends one item event per stored article; does nothing before items are set.
            if (null != items && !items.isEmpty()) {
                for (final GetResultPagesResponse.ArticleItem item : items) {
                    showItem(item);
                }
            }
        }

        void setShown(final boolean _shown) {
            shown = _shown;
        }

        boolean isShown() {
            return shown;
        }

        void setFullyVisible(final boolean _fullyVisible) {
            fullyVisible = _fullyVisible;
        }

        boolean isFullyVisible() {
            return fullyVisible;
        }

        /**
         * Lets updateVisibility treat the card as never seen again.
         */
        void resetFlags() {
            setShown(false);
            setFullyVisible(false);
        }
    }

    /**
     * Target card bound to R.id.bcCardTarget; its load subscribes to queryTargetAction, which may
     * fall back to a feature-room action.
     */
    abstract class TargetCard extends BaseCard {

        TargetCard(final Activity _activity, final View _root, final ActionType _type) {
            super(_activity, _root, R.id.bcCardTarget, _type);
        }

        @Override
        void load() {
            final CardBinder binder = new CardBinder(activity, view, type, ResultPageBCActionUnit.this) {
                @Override
                void onItemsReady(final List<GetResultPagesResponse.ArticleItem> _items) {
                    // If the view is not visible the items are not stored and onItemsLoaded is not
                    // called.
                    if (isViewVisible()) {
                        setItems(_items);
                        onItemsLoaded();
                    }
                }

                @Override
                void onItemClicked(final GetResultPagesResponse.ArticleItem _item) {
                    clickItem(_item);
                }
            };
            // The subscription is registered with the shared registry; the results already arrive
            // on the main thread, and this observeOn keeps the consumers there.
            disposables.addDisposable(queryTargetAction()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(binder.resultConsumer(), binder.errorConsumer()));
        }
    }

    /**
     * Feature-room card bound to R.id.bcCardFeatureRoom; its load removes one pending feature-room
     * action.
     */
    abstract class FeatureRoomCard extends BaseCard {

        FeatureRoomCard(final Activity _activity, final View _root, final ActionType _type) {
            super(_activity, _root, R.id.bcCardFeatureRoom, _type);
        }

        @Override
        void load() {
            final CardBinder binder = new CardBinder(activity, view, type, ResultPageBCActionUnit.this) {
                @Override
                void onItemsReady(final List<GetResultPagesResponse.ArticleItem> _items) {
                    if (isViewVisible()) {
                        setItems(_items);
                        onItemsLoaded();
                    }
                }

                @Override
                void onItemClicked(final GetResultPagesResponse.ArticleItem _item) {
                    clickItem(_item);
                }
            };
            disposables.addDisposable(queryFeatureRoomAction()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(binder.resultConsumer(), binder.errorConsumer()));
        }
    }

    /**
     * Trending card bound to R.id.bcCardTrending, created only when initCards gets _animate true;
     * its trending button also triggers findInspiration.
     */
    abstract class TrendingCard extends BaseCard {

        TrendingCard(final Activity _activity, final View _root, final ActionType _type) {
            super(_activity, _root, R.id.bcCardTrending, _type);
        }

        @Override
        void load() {
            final CardBinder binder = new CardBinder(activity, view, type, ResultPageBCActionUnit.this) {
                @Override
                void onItemsReady(final List<GetResultPagesResponse.ArticleItem> _items) {
                    if (isViewVisible()) {
                        setItems(_items);
                        onItemsLoaded();
                    }
                }

                @Override
                void onItemClicked(final GetResultPagesResponse.ArticleItem _item) {
                    clickItem(_item);
                }

                @Override
                protected void onTrendingButtonClicked() {
                    // Runs before CardBinder opens the main activity's discovery tab.
                    findInspiration();
                }
            };
            disposables.addDisposable(queryTrendingAction()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(binder.resultConsumer(), binder.errorConsumer()));
        }

        /**
         * an action when user clicks the trending button
         */
        abstract void findInspiration();
    }

}
