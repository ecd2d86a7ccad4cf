/*
 * Carries a sharing event from an incoming link to the share dialog and prepares the before and
 * after images that dialog uses. putEventParams copies the link's query values into intent extras,
 * and resolveEvent turns them into a parcelable Event kept in the same intent. It builds a
 * free-gift event locally and asks the server for every other event id. The share-dialog methods
 * pick an event id from that Event or from the brand-campaign preference, and keep it in the
 * static current unit until the dialog is dismissed. The render methods turn edit documents into
 * bitmaps and cache the documents in the ViewEngine under two fixed keys, which clearEventViews
 * and hasBeforeDocument read back.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.core.ImageBufferBridge;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.facade.KernelFacade;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.EventsResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.BrandCampaignPreference;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionStatus;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.brandcampaign.ShareUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.AiBaUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.SaveMyLookCollageShareDialog;

/**
 * Instances hold only an event id, used to build the server query and to record which event's
 * dialog is showing; every other member is static.
 */
public class EventUnit {
    private final String eventId;

    public EventUnit(String eventId) {
        this.eventId = eventId;
    }

    /**
     * If the Uri lacks a value, null is stored under that key. For example,
     * ?EventId=42&EventType=BCContest with fromEvent false stores only EventId, so resolveEvent
     * later sees no type, parses it as NONE, and takes the server query path.
     */
    public static void putEventParams(Intent intent, Uri uri, boolean fromEvent) {
        intent.putExtra("EventId", uri.getQueryParameter("EventId"));
        if (fromEvent) {
            intent.putExtra("EventType", uri.getQueryParameter("EventType"));
        }
    }

    /**
     * Stores the whole Event as a parcelable under EVENT_INFO, replacing any earlier one;
     * getEventInfo reads it back.
     */
    private static void putEventInfo(Intent intent, Event event) {
        intent.putExtra("EVENT_INFO", event);
    }

    /**
     * Never returns null. A null intent or a missing extra yields Event.EMPTY, whose empty type
     * string parses to NONE.
     */
    public static Event getEventInfo(Intent intent) {
        if (intent != null && intent.getParcelableExtra("EVENT_INFO") != null) {
            return intent.getParcelableExtra("EVENT_INFO");
        }
        return Event.EMPTY;
    }

    /**
     * The mode's key is set to true in the arguments so the dialog can tell which mode opened it.
     * The dialog is only shown when the permission check passes and the activity is a
     * FragmentActivity; otherwise it is built but never shown, and the dismiss listener never
     * fires.
     */
    public static void showSaveMyLookDialog(Activity activity, PanelDataCenter.LookType lookType,
                                                    SaveMyLookCollageShareDialog.Mode type, DialogInterface.OnDismissListener listener) {

        final SaveMyLookCollageShareDialog dialog = new SaveMyLookCollageShareDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean(type.getKey(), true);
        bundle.putString("eventId", EventUnit.getEventId(activity, type));
        dialog.setLookType(lookType);
        dialog.setArguments(bundle);
        dialog.loadState();
        dialog.setOnDismissListener(listener);
        final PermissionChecker checker = PermissionChecker.of(activity);
        if (checker.pass() && activity instanceof FragmentActivity) {
            FragmentManager fragmentManager = ((FragmentActivity)activity).getSupportFragmentManager();
            // A missing or destroyed fragment manager cannot run a transaction, so the method
            // returns and nothing is shown.
            if (fragmentManager == null || fragmentManager.isDestroyed()) {
                return;
            }
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Removing an earlier dialog with the same tag in the same transaction keeps a single
            // copy on screen.
            Fragment prev = fragmentManager.findFragmentByTag("SaveMyLookCollageShareDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            // Committing after the state is saved throws IllegalStateException. In that case show
            // is skipped, so the queued removal is never committed either.
            if (!fragmentManager.isStateSaved()) {
                ft.addToBackStack(null);
                dialog.show(ft, "SaveMyLookCollageShareDialog");
            }
        }
    }

    /** The unit of the event whose share dialog is shown now (an empty one when none is). */
    private static volatile EventUnit current = new EventUnit("");

    /**
     * Never returns null, because current starts non-null and is only ever replaced with a new
     * unit.
     */
    public static EventUnit getInstance() {
        return current;
    }

    /** Shows the share dialog of the activity's event (see showSaveMyLookDialog) and makes it the current one. */
    public static void showShareDialog(Activity activity, PanelDataCenter.LookType lookType,
                                       SaveMyLookCollageShareDialog.Mode type, DialogInterface.OnDismissListener listener) {
        // current is set before the show attempt, so it keeps this id even when the dialog is not
        // shown, until onDialogDismissed runs.
        current = new EventUnit(getEventId(activity, type));
        showSaveMyLookDialog(activity, lookType, type, listener);
    }

    /** Records that the current event's result is being shared (written to the log; no analytics server here). */
    public static void recordEvent() {
        // Reads current at call time, so a call made after dismissal logs an empty id.
        Log.d("EventUnit", "share of event '" + current.eventId + "'");
    }

    /** The share dialog was closed: no event is current any more. */
    public static void onDialogDismissed() {
        current = new EventUnit("");
    }

    /**
     * For BC_CONTEST, an intent with no event info gives Event.EMPTY and so an empty id. For
     * BRAND_CAMPAIGN, the id comes from the preference that queryEvents fills. Every other mode
     * gets an empty id.
     */
    private static String getEventId(Activity activity, SaveMyLookCollageShareDialog.Mode type) {
        switch (type) {
            case BC_CONTEST:
                Event eventInfo = EventUnit.getEventInfo(activity.getIntent());
                if (eventInfo == null) {
                    return "";
                }
                return eventInfo.getEventId();
            case BRAND_CAMPAIGN:
                return BrandCampaignPreference.getInstance().getEventId();
            default:
                return "";
        }
    }

    /**
     * onComplete runs once on every path. It runs synchronously for missing extras, FREE_GIFT and
     * an empty id, and on the main thread after the server query succeeds or fails. Callers must
     * wait for it before reading getEventInfo on this intent. A null onComplete is allowed.
     */
    public static void resolveEvent(Intent intent, Runnable onComplete) {
        if (intent == null || intent.getExtras() == null) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }

        final Intent refIntent = intent;
        Bundle bundle = refIntent.getExtras();
        String eventId = bundle.getString("EventId");
        String typeStr = bundle.getString("EventType");
        // Matching is case-insensitive, so "freegift" selects FREE_GIFT. A missing EventType
        // parses to NONE.
        Event.Type type = Event.Type.fromKey(typeStr);

        // Only FREE_GIFT is handled here. It is built locally with the create_my_look string as
        // post title, and onComplete runs at once. No server query follows for it.
        switch (type) {
            case FREE_GIFT:
                // The gift event gets an empty slogan and share button, no collage, and an empty
                // share list, so getFirstShareTo returns ShareTo.EMPTY. It is stored even when
                // eventId is null.
                putEventInfo(intent, new Event(eventId, typeStr, "",
                        "", Globals.getInstance().getString(R.string.create_my_look), false));
                if (onComplete != null) {
                    onComplete.run();
                }
                return;
        }

        // Without an id there is nothing to query, so the intent is left without event info.
        if (TextUtils.isEmpty(eventId)) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }

        // observeOn moves both the consumer and doFinally to the main thread, so the intent is
        // changed and onComplete runs there, in that order.
        new EventUnit(eventId).queryEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        if (onComplete != null) {
                            onComplete.run();
                        }
                    }
                })
                .subscribe(new Consumer<Event>() {
                    @Override
                    public void accept(Event event) throws Exception {
                        // Only contest events go into the intent. An id the server did not return
                        // arrives as Event.EMPTY, whose type is NONE, so it is dropped here.
                        // Brand-campaign events were already saved to the preference by
                        // queryEvents.
                        if (event != null && event.getType() == Event.Type.BC_CONTEST) {
                            putEventInfo(refIntent, event);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure the intent keeps no event info, and doFinally still runs
                        // onComplete.
                        Log.e("EventUnit", "queryEvents onFailure", throwable);
                    }
                });
    }

    /**
     * Requests the single id this unit holds and picks that id's entry from the response map. If
     * the id is absent, the result is Event.EMPTY rather than an error. Saving a brand-campaign
     * event to the preference happens inside the map step, before any subscriber sees the event.
     */
    private Single<Event> queryEvents() {
        return RequestBuilderHelper.g(Collections.singleton(eventId))
                .execute(NetworkTaskManagerProvider.getNetworkTaskManager(), Schedulers.io())
                .map(new Function<EventsResponse, Event>() {
                    @Override
                    public Event apply(EventsResponse response) throws Exception {
                        Log.debug("EventUnit", "queryEvents onSuccess");
                        final Map<String, Event> map = response.getEvents();
                        final Event event;
                        if (map.containsKey(eventId)) {
                            event = map.get(eventId);
                        } else {
                            event = Event.EMPTY;
                        }
                        if (event != null && event.getType() == Event.Type.BRAND_CAMPAIGN) {
                            BrandCampaignPreference.getInstance().setEvent(event);
                        }
                        return event;
                    }
                });
    }

    public static void refreshEventState() {
        // Same as passing false, so the choice depends only on isEventBlocked.
        refreshEventState(false);
    }

    /**
     * Both branches first refresh the before image under key -10. If the refresh is forced, or
     * consultation, live or preview mode blocks it, the after image comes from the live camera
     * capture. Otherwise it is the session's current image. For example, live mode on with
     * refreshViewEngine false takes the capture branch.
     */
    public static void refreshEventState(boolean refreshViewEngine) {
        if (refreshViewEngine || isEventBlocked(KernelFacade.getCurrentDataEditCenter())) {
            showLiveMakeupView();
        } else {
            // The returned bitmap is discarded; the call is made for its side effect of caching
            // the compare document under -10.
            getCurrentBeforeBitmap();
            long imageId = StatusManager.getCurrent().getImageId();
            EditDocument document = StatusManager.getCurrent().getStatus(imageId).getSessionState().getImage();
            renderDocumentBitmap(document);
        }
    }

    /**
     * Unlike refreshEventState, the before image here is the session's current image, not its
     * compare state. The after image is AiBaUtils' managed bitmap wrapped in a new document.
     */
    public static void showCurrentDocument() {
        long imageId = StatusManager.getCurrent().getImageId();
        EditDocument beautyDocument = StatusManager.getCurrent()
                .getStatus(imageId).getSessionState().getImage();
        EventUnit.renderBeforeBitmap(beautyDocument);

        final EditDocument afterDocument = new EditDocument();
        afterDocument.loadBitmap(AiBaUtils.getManagedBitmap());
        EventUnit.renderDocumentBitmap(afterDocument);
    }

    /**
     * Short-circuit order means settings is only read when consultation mode is off, so a null
     * settings only throws outside that mode.
     */
    public static boolean isEventBlocked(DataEditCenter settings) {
        return ConsultationModeUnit.isConsultationMode() || settings.isLiveMode() || settings.isPreviewMode();
    }

    /**
     * The capture is wrapped in a fresh document and cached as the after image, after the before
     * image has been refreshed.
     */
    private static void showLiveMakeupView() {
        getCurrentBeforeBitmap();
        EditDocument document = new EditDocument();
        document.loadBitmap(LiveMakeupCtrl.getCapturedImage());
        ViewEngine.getInstance().cacheDocument(-11L, document);
    }

    /**
     * Returns null without caching anything when the session has no compare state or that state
     * has no image. Otherwise renderBeforeBitmap builds the bitmap and caches the document.
     */
    public static Bitmap getCurrentBeforeBitmap() {
        long imageId = StatusManager.getCurrent().getImageId();
        SessionStatus status = StatusManager.getCurrent().getStatus(imageId);
        final EditDocument beautyDocument = (status.getCompareState() != null) ? status.getCompareState().getImage() : null;
        if (beautyDocument == null) {
            return null;
        }
        return renderBeforeBitmap(beautyDocument);
    }

    /**
     * A null bitmap is reported as an OutOfMemoryError but is still returned, and the document is
     * cached either way. The finally block releases the document even when createBitmap throws.
     */
    private static Bitmap renderBeforeBitmap(EditDocument beautyDocument) {
        try {
            Bitmap bitmap = ImageBufferBridge.createBitmap(beautyDocument.getImageBuffer());
            if (bitmap == null) {
                com.pf.common.utility.Log.report("EventUnit", "setupAndReturnCollageBeforeBitmap",
                        new OutOfMemoryError("bitmap == null"));
            }
            ViewEngine.getInstance().cacheDocument(-10L, beautyDocument);
            return bitmap;
        } finally {
            beautyDocument.release();
        }
    }

    /**
     * Same steps as renderBeforeBitmap, with a null guard first and caching under the after key. A
     * null document caches nothing and returns null.
     */
    public static Bitmap renderDocumentBitmap(EditDocument beautyDocument) {
        if (beautyDocument == null) {
            return null;
        }
        try {
            Bitmap bitmap = ImageBufferBridge.createBitmap(beautyDocument.getImageBuffer());
            if (bitmap == null) {
                Log.report("EventUnit", "setupAndReturnCollageBeforeBitmap",
                        new OutOfMemoryError("bitmap == null"));
            }
            ViewEngine.getInstance().cacheDocument(-11L, beautyDocument);
            return bitmap;
        } finally {
            beautyDocument.release();
        }
    }

    // -10 holds the before image, -11 the after image
    public static void clearEventViews() {
        ViewEngine.getInstance().removeCachedDocument(-10L, false);
        ViewEngine.getInstance().removeCachedDocument(-11L, false);
    }

    /**
     * Only the presence of a cached document matters here. The fetched document is released before
     * the answer is returned.
     */
    public static boolean hasBeforeDocument() {
        EditDocument beforeDocument = ViewEngine.getInstance().getCachedDocument(-10L);
        if (beforeDocument != null) {
            beforeDocument.release();
        }
        return beforeDocument != null;
    }

    /** Whether the collage images are cached (the before image under -10; see refreshEventState). */
    public static boolean isReady() {
        return hasBeforeDocument();
    }

    /** Same as {@link #getEventInfo}. */
    public static Event getEvent(Intent intent) {
        return getEventInfo(intent);
    }

    /** Same as {@link #isEventAvailable}. */
    public static boolean hasEvent(Intent intent) {
        return isEventAvailable(intent);
    }

    /** Same as {@link #isEventAvailable}. */
    public static boolean hasEventIntent(Intent intent) {
        return isEventAvailable(intent);
    }

    /** Same as {@link #isEventAvailable}. */
    public static boolean isEventIntent(Intent intent) {
        return isEventAvailable(intent);
    }

    /**
     * An active brand campaign makes every intent count, even a null one. Otherwise only a
     * BC_CONTEST event stored in the intent counts, so a FREE_GIFT event gives false.
     */
    public static boolean isEventAvailable(Intent intent) {
        if (BrandCampaignPreference.getInstance().isActive()) {
            return true;
        }
        final Event event = getEventInfo(intent);
        return event.getType() == Event.Type.BC_CONTEST;
    }

    /**
     * Holds an event's texts and share targets as received from the server or built locally. The
     * parcel constructor reads the fields in exactly the order writeToParcel writes them.
     */
    public static class Event implements Parcelable {
        /**
         * All fields are empty, so getType is NONE, isValid is false and there are no share
         * targets.
         */
        public static final Event EMPTY = new Event("", "", "", "", "", false);

        private String eventId = "";
        private String type = "";
        private String eventSlogan = "";
        private String shareButton = "";
        private String defaultPostTitle = "";
        private final boolean hasCollage;
        private List<ShareTo> shareTo;

        /**
         * optString and optBoolean give empty strings and false for missing fields, but
         * getJSONArray throws JSONException when "shareTo" is absent. So {"eventId":"7"} alone
         * fails while {"eventId":"7","shareTo":[]} builds an event with no targets.
         */
        public Event(JSONObject jsonObj) throws JSONException {
            this(jsonObj.optString("eventId"), jsonObj.optString("type"), jsonObj.optString("eventSlogan"),
                    jsonObj.optString("shareButton"), jsonObj.optString("defaultPostTitle"),
                    jsonObj.optBoolean("hasCollage", false));
            JSONArray shareToArray = jsonObj.getJSONArray("shareTo");
            shareTo = new ArrayList<ShareTo>();
            for (int i = 0; i < shareToArray.length(); i++) {
                shareTo.add(new ShareTo(shareToArray.getJSONObject(i)));
            }
        }

        /**
         * shareTo starts as an immutable empty list; only the JSON constructor fills it.
         */
        public Event(String eventId, String type, String eventSlogan, String shareButton,
                     String defaultPostTitle, boolean hasCollage) {
            this.eventId = eventId;
            this.type = type;
            this.eventSlogan = eventSlogan;
            this.shareButton = shareButton;
            this.defaultPostTitle = defaultPostTitle;
            this.hasCollage = hasCollage;
            this.shareTo = Collections.emptyList();
        }

        protected Event(Parcel in) {
            eventId = in.readString();
            type = in.readString();
            eventSlogan = in.readString();
            shareButton = in.readString();
            defaultPostTitle = in.readString();
            hasCollage = in.readByte() != 0;
            // The class loader is needed to unparcel ShareTo elements. A null array, which
            // writeToParcel writes for an empty list, becomes an empty list again, so emptiness
            // survives the round trip.
            Parcelable[] parcelables=  in.readParcelableArray(ShareTo.class.getClassLoader());
            if (parcelables != null) {
                // The copy turns the untyped array into a ShareTo[]. Arrays.asList wraps it in a
                // fixed-size list.
                shareTo = Arrays.asList(Arrays.copyOf(parcelables, parcelables.length, ShareTo[].class));
            } else {
                shareTo = Collections.emptyList();
            }
        }

        public static final Creator<Event> CREATOR = new Creator<Event>() {
            @Override
            public Event createFromParcel(Parcel in) {
                return new Event(in);
            }

            @Override
            public Event[] newArray(int size) {
                return new Event[size];
            }
        };

        boolean hasCollage() {
            return hasCollage;
        }

        public String getShareButton() {
            return shareButton;
        }

        /**
         * The raw type string is parsed on every call, and unknown keys give NONE.
         */
        public Type getType() {
            return Type.fromKey(type);
        }

        public String getEventId() {
            return eventId;
        }

        public String getEventSlogan() {
            return eventSlogan;
        }

        /** Whether this is a real event (it has an id). */
        public boolean isValid() {
            return !TextUtils.isEmpty(eventId);
        }

        /** The title of a post made for the event. */
        public String getTitle() {
            return defaultPostTitle;
        }

        public String getDefaultPostTitle() {
            return defaultPostTitle;
        }

        /** The title a contest post starts with. */
        public String getContestTitle() {
            return defaultPostTitle;
        }

        /** The text of the event's share button (empty for the default text). */
        public String getShareButtonText() {
            return shareButton;
        }

        /** The contest a BC_CONTEST event runs; the event's id is the contest's id. */
        public Contest getContest() {
            // A new Contest is built on each call, carrying the event id unchanged.
            return new Contest(eventId);
        }

        /** A contest of the social network, known by its (numeric) id. */
        public static final class Contest {
            private final String id;

            Contest(String id) {
                this.id = id;
            }

            public String getId() {
                return id;
            }
        }

        /**
         * Never returns null: with no targets it gives ShareTo.EMPTY, whose getType resolves to
         * NONE.
         */
        public ShareTo getFirstShareTo() {
            return shareTo.isEmpty() ? ShareTo.EMPTY : shareTo.get(0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(eventId);
            dest.writeString(type);
            dest.writeString(eventSlogan);
            dest.writeString(shareButton);
            dest.writeString(defaultPostTitle);
            dest.writeByte((byte) (hasCollage ? 1 : 0));
            // An empty list is written as a null array, which the parcel constructor turns back
            // into an empty list.
            Object[] array = shareTo.toArray();
            ShareTo[] shareTos = CollectionUtils.isEmpty(array) ? null :
                    Arrays.copyOf(array, array.length, ShareTo[].class);
            dest.writeParcelableArray(shareTos, flags);
        }

        /**
         * Maps the server's type strings to constants. fromKey ignores case, and null or unknown
         * keys give NONE.
         */
        public enum Type {
            BC_CONTEST("BCContest"), BRAND_CAMPAIGN("BrandCampaign"), FREE_GIFT("FreeGift"), NONE("None");
            private final String key;

            Type(String key) {
                this.key = key;
            }

            public static Type fromKey(String key) {
                for (Type type : Type.values()) {
                    if (type.key.equalsIgnoreCase(key)) {
                        return type;
                    }
                }
                return NONE;
            }
        }
    }

    public static class ShareTo implements Parcelable {
        /**
         * With an empty type and pageId, getType looks up "" with PageIdType.NONE. No key matches,
         * so it falls back to Type.NONE.
         */
        private static final ShareTo EMPTY = new ShareTo("", "", "", "", "");

        public static final Creator<ShareTo> CREATOR = new Creator<ShareTo>() {
            @Override
            public ShareTo createFromParcel(Parcel in) {
                return new ShareTo(in);
            }

            @Override
            public ShareTo[] newArray(int size) {
                return new ShareTo[size];
            }
        };

        private String type = "";
        private String pageId = "";
        private String storyId = "";
        private String contestId = "";
        private String hashTag = "";

        ShareTo(JSONObject jsonObj) {
            this(jsonObj.optString("type"), jsonObj.optString("pageId"),
                    jsonObj.optString("storyId"), jsonObj.optString("contestId"),
                    jsonObj.optString("hashTag"));
        }

        ShareTo(String type, String pageId, String storyId, String contestId, String hashTag) {
            this.type = type;
            this.pageId = pageId;
            this.storyId = storyId;
            this.contestId = contestId;
            this.hashTag = hashTag;
        }

        /**
         * Reads the five strings in the order writeToParcel writes them.
         */
        ShareTo(Parcel in) {
            type = in.readString();
            pageId = in.readString();
            storyId = in.readString();
            contestId = in.readString();
            hashTag = in.readString();
        }

        String getContestId() {
            return contestId;
        }

        /**
         * The result depends on both strings. "FBPost" with pageId "12345" parses the page as ME
         * and gives FACEBOOK_ME. "FBPost" with an empty pageId parses as NONE and matches nothing,
         * so it gives Type.NONE. "Twitter" with pageId "me" also gives Type.NONE.
         */
        public Type getType() {
            return Type.find(type, PageIdType.fromValue(pageId));
        }

        public String getPageId() {
            return pageId;
        }

        public String getStoryId() {
            return storyId;
        }

        public String getHashTag() {
            return hashTag;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type);
            dest.writeString(pageId);
            dest.writeString(storyId);
            dest.writeString(contestId);
            dest.writeString(hashTag);
        }

        public enum PageIdType {
            ME("me"), NONE("none");
            private final String key;

            PageIdType(String key) {
                this.key = key;
            }

            public static PageIdType of(String value) {
                return fromValue(value);
            }

            /**
             * The keys are tried first, ignoring case, so "NONE" gives NONE and "Me" gives ME. Any
             * other non-empty value, such as a numeric page id, counts as ME, while null or empty
             * gives NONE.
             */
            public static PageIdType fromValue(String value) {
                for (PageIdType t : values()) {
                    if (t.key.equalsIgnoreCase(value)) {
                        return t;
                    }
                }
                return TextUtils.isEmpty(value) ? NONE : ME;
            }
        }

        /**
         * Each target pairs a server key with a share target and the page-id kind it needs, so the
         * same key with the wrong page-id kind does not match.
         */
        public enum Type {
            FACEBOOK_ME("FBPost", ShareUtils.Target.FACEBOOK_ME, PageIdType.ME),
            TWITTER("Twitter", ShareUtils.Target.TWITTER, PageIdType.NONE),
            INSTAGRAM("Instagram", ShareUtils.Target.INSTAGRAM, PageIdType.NONE),
            WECHAT("WeChat", ShareUtils.Target.WECHAT, PageIdType.NONE),
            WECHAT_MOMENT("WeChatMoments", ShareUtils.Target.WECHAT_MOMENT, PageIdType.NONE),
            NONE("None", ShareUtils.Target.NONE, PageIdType.NONE);
            private final String key;
            private final ShareUtils.Target target;
            private final PageIdType pageIdType;

            Type(String key, ShareUtils.Target target, PageIdType pageIdType) {
                this.key = key;
                this.target = target;
                this.pageIdType = pageIdType;
            }

            public static Type of(String type, PageIdType pageIdType) {
                return find(type, pageIdType);
            }

            /**
             * Both the key (ignoring case) and the page-id kind must match. The keys are distinct,
             * so at most one constant matches; when none does, the result is NONE.
             */
            public static Type find(String type, PageIdType pageIdType) {
                for (Type t : values()) {
                    if (t.key.equalsIgnoreCase(type) && pageIdType == t.pageIdType) {
                        return t;
                    }
                }
                return NONE;
            }

            public String getKey() {
                return key;
            }

            public ShareUtils.Target getTarget() {
                return target;
            }

            /**
             * Returns the same target as getTarget.
             */
            public ShareUtils.Target getShareTarget() {
                return target;
            }
        }
    }
}
