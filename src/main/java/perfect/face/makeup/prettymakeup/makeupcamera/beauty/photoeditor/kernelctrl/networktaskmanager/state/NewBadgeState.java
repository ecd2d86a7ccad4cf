package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.state;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.InitResponse;

/**
 * Which parts of the app hold content the user has not seen yet (the "new" badges): the versions
 * of the server's content, the newest id of each category and the last id the user saw, kept in
 * the preferences.
 */
public final class NewBadgeState {
    /**
     * The preferences file name. Renaming it loses every badge flag, version and seen id already
     * stored.
     */
    private static final String PREFERENCES = "NewBadgeState";

    /** A place in the app that shows a "new" badge. */
    public enum BadgeItemType {
        MoreItem, ExtrasItem, NoticeItem, LauncherSettingItem
    }

    /** Content of the server whose version tells whether there is something new; the item it badges. */
    public enum BadgeDataType {
        BeautyTip("beautyTip", BadgeItemType.MoreItem),
        Extra("extra", BadgeItemType.ExtrasItem);

        private final String serverKey;
        private final BadgeItemType item;

        BadgeDataType(String serverKey, BadgeItemType item) {
            this.serverKey = serverKey;
            this.item = item;
        }
    }

    /** A view whose last opening time is kept. */
    public enum BadgeViewType {
        NoticeView
    }

    private final NetworkManager manager;

    public NewBadgeState(NetworkManager manager) {
        this.manager = manager;
    }

    /**
     * Fetched on every call. Android caches SharedPreferences by name, so each call returns the
     * same instance.
     */
    private static SharedPreferences preferences() {
        return Globals.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * With no manager the preferences still change, but nothing is notified.
     */
    private void changed() {
        if (manager != null) {
            manager.notifyListeners();
        }
    }

    public boolean isNew(BadgeItemType item) {
        // Keys are built from enum names, so renaming a constant orphans its stored flag.
        return preferences().getBoolean("new_" + item.name(), false);
    }

    public void clear(BadgeItemType item) {
        // apply writes to disk in the background, but the in-memory value changes at once. isNew
        // called straight after sees false.
        preferences().edit().putBoolean("new_" + item.name(), false).apply();
        changed();
    }

    /** Marks the items as new. */
    public void updateBadgeItems(Collection<BadgeItemType> items) {
        // All flags go through one editor, so they are written together and followed by a single
        // notification.
        SharedPreferences.Editor editor = preferences().edit();
        for (BadgeItemType item : items) {
            editor.putBoolean("new_" + item.name(), true);
        }
        editor.apply();
        changed();
    }

    /** Keeps the server's version of the content; a version above the kept one marks its item new. */
    public void updateVersion(BadgeDataType type, long version) {
        SharedPreferences prefs = preferences();
        // 0 means no version has been kept yet.
        long old = prefs.getLong("version_" + type.name(), 0L);
        // An equal or older version changes nothing and notifies no one. For example, if 5 is
        // kept, receiving 5 or 3 does nothing.
        if (version <= old) {
            return;
        }
        // For example, with 0 kept, receiving 4 stores 4 and sets no badge. Receiving 6 after that
        // stores 6 and marks the item new.
        SharedPreferences.Editor editor = prefs.edit().putLong("version_" + type.name(), version);
        // The first version seen is only recorded: there is nothing older to compare with.
        if (old != 0L) {
            editor.putBoolean("new_" + type.item.name(), true);
        }
        editor.apply();
        changed();
    }

    /** Keeps the version of the content and the newest id of each of its categories (under the key). */
    public void update(BadgeDataType type, long version, String key, Map<Long, Long> newestIds) {
        // Ids are written before the version. Listeners are notified once for the ids and again
        // only if the version rose.
        update(key, newestIds);
        updateVersion(type, version);
    }

    /** Keeps the newest id of each category of the kind of content. */
    public void update(String type, Map<Long, Long> newestIds) {
        SharedPreferences.Editor editor = preferences().edit();
        for (Map.Entry<Long, Long> e : newestIds.entrySet()) {
            // Null keys or values are skipped, because putLong needs a number.
            if (e.getKey() != null && e.getValue() != null) {
                // For example, type "tip" and category 12 give the key "newest_tip_12". The
                // matching last-seen id is under "seen_tip_12".
                editor.putLong("newest_" + type + "_" + e.getKey(), e.getValue());
            }
        }
        editor.apply();
        changed();
    }

    /** The last id of the category that the user saw (0 when none). */
    public long getLastSeenId(String type, long categoryId) {
        return preferences().getLong("seen_" + type + "_" + categoryId, 0L);
    }

    /** Whether the category has an id newer than the last one the user saw. */
    public boolean isNew(String type, long categoryId) {
        // Both values default to 0, so a category with no stored newest id is never new. For
        // example, newest 40 and seen 35 give true.
        return preferences().getLong("newest_" + type + "_" + categoryId, 0L) > getLastSeenId(type, categoryId);
    }

    /** The user saw the category: its newest id becomes the last seen one. */
    public void markAsSeen(String type, long categoryId) {
        SharedPreferences prefs = preferences();
        // The newest id is copied, so the badge returns once a larger newest id is stored.
        long newest = prefs.getLong("newest_" + type + "_" + categoryId, 0L);
        prefs.edit().putLong("seen_" + type + "_" + categoryId, newest).apply();
        changed();
    }

    /** When the view was last opened (0 when never). */
    public long getLastClickTime(BadgeViewType view) {
        return preferences().getLong("click_" + view.name(), 0L);
    }

    /** Applies the content versions of the server's status. */
    public void updateStatus(CategoryListResponse status) {
        if (status == null) {
            return;
        }
        // Each version is compared on its own, so both items can become new from one status.
        updateVersion(BadgeDataType.BeautyTip, status.getVersion());
        updateVersion(BadgeDataType.Extra, status.getExtraVersion());
    }

    /** Applies the content versions that the init response names in its "newBadge" object. */
    public void updateServerValue(InitResponse response) {
        JSONObject versions = response != null ? response.getNewBadgeVersions() : null;
        if (versions == null) {
            return;
        }
        for (BadgeDataType type : BadgeDataType.values()) {
            // A missing key is skipped instead of being read as 0.
            if (versions.has(type.serverKey)) {
                updateVersion(type, versions.optLong(type.serverKey));
            }
        }
    }
}
