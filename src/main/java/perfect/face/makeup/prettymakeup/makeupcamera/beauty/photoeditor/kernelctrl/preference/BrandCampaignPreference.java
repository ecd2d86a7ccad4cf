/*
 * Holds a brand campaign event in memory, backed by its own SharedPreferences file. setEvent
 * commits the event's fields and then calls refresh, which reloads every cached field from the
 * file; getInstance does the first load lazily. Every accessor synchronizes on the single
 * instance, so a getter waits for any running refresh. Absent or null values are held as empty
 * strings, and isActive treats an empty event id as no campaign.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pf.common.AppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event.EventUnit;

/**
 * The brand campaign event that is running: its id, texts, share target and looks. It is saved when
 * the event is queried, and a campaign counts as active while an event id is saved.
 */
public final class BrandCampaignPreference {

    private static final String PREFERENCE_NAME = "BrandCampaignPreference";
    private static final String KEY_EVENT_ID = "EVENT_ID";
    private static final String KEY_TITLE = "TITLE";
    private static final String KEY_SHARE_BUTTON_TEXT = "SHARE_BUTTON_TEXT";
    private static final String KEY_SHARE_CONTENT = "SHARE_CONTENT";
    private static final String KEY_SHARE_TARGET = "SHARE_TARGET";
    private static final String KEY_PAGE_ID = "PAGE_ID";
    /**
     * Stored as one comma-separated string and split when it is read.
     */
    private static final String KEY_LOOK_IDS = "LOOK_IDS";

    /**
     * Built eagerly but filled only by ensureLoaded, so creating it does not touch any Context.
     */
    private static final BrandCampaignPreference INSTANCE = new BrandCampaignPreference();

    private String eventId = "";
    private String title = "";
    private String shareButtonText = "";
    private String shareContent = "";
    private String shareTarget = "";
    private String pageId = "";
    private List<String> lookIds = Collections.emptyList();
    /**
     * Set by refresh; false until the first read from the file.
     */
    private boolean loaded;

    private BrandCampaignPreference() {
    }

    public static BrandCampaignPreference getInstance() {
        INSTANCE.ensureLoaded();
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * getInstance calls this on every call, but after the first refresh it does nothing. Later
     * changes to the file show up only through refresh or setEvent.
     */
    private synchronized void ensureLoaded() {
        if (!loaded) {
            refresh();
        }
    }

    /** Reads the saved campaign again. */
    public synchronized void refresh() {
        SharedPreferences p = prefs();
        eventId = p.getString(KEY_EVENT_ID, "");
        title = p.getString(KEY_TITLE, "");
        shareButtonText = p.getString(KEY_SHARE_BUTTON_TEXT, "");
        shareContent = p.getString(KEY_SHARE_CONTENT, "");
        shareTarget = p.getString(KEY_SHARE_TARGET, "");
        pageId = p.getString(KEY_PAGE_ID, "");
        String ids = p.getString(KEY_LOOK_IDS, "");
        // An empty string gives an empty list rather than a list holding one empty id; "a,b"
        // becomes [a, b]. String.split drops trailing empty parts, so "a," gives [a]. The result
        // is read-only.
        lookIds = TextUtils.isEmpty(ids) ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(Arrays.asList(ids.split(","))));
        loaded = true;
    }

    /** Saves a brand campaign event in place of the one before. */
    public synchronized void setEvent(EventUnit.Event event) {
        EventUnit.ShareTo shareTo = event.getFirstShareTo();
        // commit() writes to disk before returning; refresh then reloads every field, including
        // the look ids, which this method does not write and so keeps from before. With no share
        // target, both the target and the page id are stored empty.
        prefs().edit()
                .putString(KEY_EVENT_ID, nonNull(event.getEventId()))
                .putString(KEY_TITLE, nonNull(event.getEventSlogan()))
                .putString(KEY_SHARE_BUTTON_TEXT, nonNull(event.getShareButton()))
                .putString(KEY_SHARE_CONTENT, nonNull(event.getDefaultPostTitle()))
                .putString(KEY_SHARE_TARGET, shareTo == null ? "" : shareTo.getType().getKey())
                .putString(KEY_PAGE_ID, shareTo == null ? "" : nonNull(shareTo.getPageId()))
                .commit();
        refresh();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * An event whose id is null is stored as "" and therefore leaves the campaign inactive.
     */
    public synchronized boolean isActive() {
        return !TextUtils.isEmpty(eventId);
    }

    public synchronized String getEventId() {
        return eventId;
    }

    public synchronized String getTitle() {
        return title;
    }

    public synchronized String getShareButtonText() {
        return shareButtonText;
    }

    public synchronized String getShareContent() {
        return shareContent;
    }

    /** The key of the share target, such as "FBPost". */
    public synchronized String getShareTarget() {
        return shareTarget;
    }

    /** The page id the share goes to; empty when it goes to no page. */
    public synchronized String getPageIdType() {
        return pageId;
    }

    public synchronized List<String> getLookIds() {
        return lookIds;
    }
}
