/*
 * Null-tolerant wrappers around Android accessibility calls on views and activities, plus a lookup
 * of spoken labels for makeup feature modes. The view methods do nothing when given a null view,
 * so a findViewById result can be passed straight in; sendAccessibilityEventById does that lookup
 * itself after checking the activity. isEnabled keeps the system answer in two static fields
 * shared by all callers.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.pf.common.AppContext;
import com.pf.common.utility.PromisedTaskUtils;
import com.pf.ymk.model.SkuBeautyMode;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

public final class AccessibilityHelper {

    /**
     * Set by the first isEnabled call; from then on accessibilityEnabled is returned without
     * asking the system again.
     */
    private static boolean accessibilityChecked;
    private static boolean accessibilityEnabled;

    public static void setTraversalBefore(View currentView, int beforeId) {
        // setAccessibilityTraversalBefore only exists from API 22 (LOLLIPOP_MR1), so older devices
        // skip the call, as does a null view.
        if (currentView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            currentView.setAccessibilityTraversalBefore(beforeId);
        }
    }

    /**
     * Labels come from the application-wide context, so no Activity is needed; any FeatureMode not
     * listed yields an empty string, never null.
     */
    public static String getFeatureDescription(SkuBeautyMode.FeatureMode mode) {
        Resources resources = AppContext.get().getResources();
        switch (mode) {
            case BLUSH:
                return resources.getString(R.string.accessibility_complexion);
            case SKIN_TONE:
                return resources.getString(R.string.accessibility_skin_whiten);
            case EYE_SHADOW:
                return resources.getString(R.string.accessibility_eye_shadow);
            case EYE_LINE:
                return resources.getString(R.string.accessibility_eye_lines);
            case EYE_LASHES:
                return resources.getString(R.string.accessibility_eye_lashes);
            case MASCARA:
                return resources.getString(R.string.accessibility_mascara);
            case LIPSTICK:
                return resources.getString(R.string.accessibility_lip_stick);
            case EYE_BROW:
                return resources.getString(R.string.accessibility_eyebrow);
            case FACE_CONTOUR_PATTERN:
                return resources.getString(R.string.accessibility_contour);
            case FACE_HIGHLIGHT:
                return resources.getString(R.string.accessibility_highlight);
            default:
                return "";
        }
    }

    public static void sendAccessibilityEventById(Activity activity, int viewId) {
        // findViewById only runs on an activity that PromisedTaskUtils accepts; an unknown id
        // gives null, which sendAccessibilityEvent ignores.
        if (PromisedTaskUtils.isActivityValid(activity)) {
            View view = activity.findViewById(viewId);
            sendAccessibilityEvent(view);
        }
    }

    public static void sendAccessibilityEvent(View view) {
        if (view != null) {
            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }

    /**
     * action is an AccessibilityNodeInfo action constant and arguments may be null; the boolean
     * result of performAccessibilityAction is discarded.
     */
    public static void performAction(View view, int action, Bundle arguments) {
        if (view != null) {
            view.performAccessibilityAction(action, arguments);
        }
    }

    /** Moves accessibility focus to the view; a null view is ignored. */
    public static void focusView(View view) {
        performAction(view, android.view.accessibility.AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
    }

    public static void announceForAccessibility(View view, CharSequence text) {
        if (view != null) {
            view.announceForAccessibility(text);
        }
    }

    /**
     * The first call asks AccessibilityManager through the given context, and a missing manager
     * counts as disabled; every later call returns that stored answer whatever context is passed.
     */
    public static boolean isEnabled(Context context) {
        if (!accessibilityChecked) {
            AccessibilityManager accessibilityManager =
                    (AccessibilityManager) context.getSystemService(Context
                            .ACCESSIBILITY_SERVICE);

            accessibilityEnabled = (accessibilityManager != null && accessibilityManager
                    .isEnabled());

            accessibilityChecked = true;
        }

        return accessibilityEnabled;
    }
}
