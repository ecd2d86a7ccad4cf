package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.EnumMap;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types.CategoryType;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.state.NewBadgeState;

/**
 * Helpers of the "more" pages (notices, beauty tips, more makeup): their waiting cursor, their
 * error view with a retry button, and the "new" state of their categories. A page is found by its
 * kind among the open activities; a page that is not open is left alone.
 */
public final class MoreViewHelper {
    /**
     * Keyed by page kind: one cursor id and one error view per kind. A second show replaces the
     * first.
     */
    private static final Map<Globals.ActivityType, Integer> waitingCursors = new EnumMap<>(Globals.ActivityType.class);
    /**
     * Holds the views themselves until hideError removes them.
     */
    private static final Map<Globals.ActivityType, View> errorViews = new EnumMap<>(Globals.ActivityType.class);

    private MoreViewHelper() {
    }

    private static Activity activityOf(Globals.ActivityType type) {
        final Globals globals = Globals.getInstance();
        return globals != null ? globals.getActivity(type) : null;
    }

    private static NewBadgeState badgeState() {
        final NetworkManager manager = NetworkManager.getInstance();
        return manager != null ? manager.getNewBadgeState() : null;
    }

    /** Whether the category of the kind of content has something the user has not seen. */
    public static boolean hasNewItems(String type, long categoryId) {
        final NewBadgeState state = badgeState();
        // Without a network manager, nothing counts as new.
        return state != null && state.isNew(type, categoryId);
    }

    /** Whether the makeup category (null: none) has a new item under the key. */
    public static boolean hasNewItem(String key, CategoryType category) {
        // A null category is never new, and the badge state is not consulted.
        return category != null && hasNewItems(key, CategoryType.getCategoryId(category));
    }

    /** The user saw the tips of the category. */
    public static void setTipShown(String type, long categoryId) {
        final NewBadgeState state = badgeState();
        if (state != null) {
            state.markAsSeen(type, categoryId);
        }
    }

    /** The page of the category is closed: what it showed counts as seen. */
    public static void releaseCategory(String type, long categoryId) {
        // Closing a category's page marks it seen, just as showing its tips does.
        setTipShown(type, categoryId);
    }

    /** Shows the waiting cursor (the view of the id) of the page. */
    public static void showWaitingCursor(Globals.ActivityType type, int cursorId) {
        synchronized (waitingCursors) {
            // The id is kept even when the page is not open, so a later hideWaitingCursor still
            // knows it.
            waitingCursors.put(type, cursorId);
        }
        final Activity activity = activityOf(type);
        final View cursor = activity != null ? activity.findViewById(cursorId) : null;
        if (cursor != null) {
            cursor.setVisibility(View.VISIBLE);
        }
    }

    /** Hides the waiting cursor that {@link #showWaitingCursor} showed on the page. */
    public static void hideWaitingCursor(Globals.ActivityType type) {
        final Integer cursorId;
        synchronized (waitingCursors) {
            // Removed, so a second hide without a new show does nothing.
            cursorId = waitingCursors.remove(type);
        }
        final Activity activity = activityOf(type);
        // If the page has closed, the id is still dropped.
        final View cursor = activity != null && cursorId != null ? activity.findViewById(cursorId) : null;
        if (cursor != null) {
            cursor.setVisibility(View.GONE);
        }
    }

    /** Whether the page shows its error view. */
    public static boolean isErrorVisible(Globals.ActivityType type) {
        final View errorView = errorViews.get(type);
        // An error view that has been taken out of its page counts as not shown.
        return errorView != null && errorView.getParent() != null && errorView.getVisibility() == View.VISIBLE;
    }

    /** Same as {@link #isErrorVisible}. */
    public static boolean isErrorShown(Globals.ActivityType type) {
        return isErrorVisible(type);
    }

    /** Shows the error text over the page with a retry button that calls the listener. */
    public static void showError(Globals.ActivityType type, View.OnClickListener retryListener, String errorText) {
        final Activity activity = activityOf(type);
        // Nothing is shown or stored, so isErrorVisible stays false for this kind.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Removes any earlier error view, so repeated calls do not stack views.
        hideError(type);
        final ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        final LinearLayout errorView = new LinearLayout(activity);
        errorView.setOrientation(LinearLayout.VERTICAL);
        errorView.setGravity(Gravity.CENTER);
        // Clickable so taps do not reach the page underneath.
        errorView.setClickable(true);
        final TextView message = new TextView(activity);
        message.setGravity(Gravity.CENTER);
        // A null or empty text falls back to the general message.
        message.setText(errorText != null && !errorText.isEmpty() ? errorText : activity.getString(R.string.more_error));
        errorView.addView(message);
        final TextView retry = new TextView(activity);
        retry.setGravity(Gravity.CENTER);
        retry.setText(R.string.more_retry);
        retry.setOnClickListener(v -> {
            // Hidden before the listener runs, so an error the listener shows again is not removed
            // right after.
            hideError(type);
            if (retryListener != null) {
                retryListener.onClick(v);
            }
        });
        errorView.addView(retry);
        // Full size and added last to the content frame, so it covers the page.
        content.addView(errorView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        errorViews.put(type, errorView);
    }

    /** Same as {@link #showError}, for a page that loaded nothing. */
    public static void showErrorPage(Globals.ActivityType type, View.OnClickListener retryListener, String errorText) {
        showError(type, retryListener, errorText);
    }

    /** Same as {@link #showError}, for a failed request. */
    public static void showNetworkError(Globals.ActivityType type, View.OnClickListener retryListener, String errorText) {
        showError(type, retryListener, errorText);
    }

    /** Removes the error view of the page. */
    public static void hideError(Globals.ActivityType type) {
        final View errorView = errorViews.remove(type);
        // The entry leaves the map even if the view was already detached.
        if (errorView != null && errorView.getParent() instanceof ViewGroup) {
            ((ViewGroup) errorView.getParent()).removeView(errorView);
        }
    }
}
