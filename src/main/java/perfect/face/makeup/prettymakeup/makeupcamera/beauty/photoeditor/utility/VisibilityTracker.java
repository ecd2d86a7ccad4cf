package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Tells which of some views are shown on screen inside a container: a view counts as visible when
 * it is shown and some part of it lies within the container's visible area. update() measures
 * again; the answers are those of the last update.
 */
public class VisibilityTracker {
    private View container;
    private final List<View> views = new ArrayList<>();
    private final Set<View> visibleViews = new LinkedHashSet<>();

    /**
     * Null entries are dropped, so the tracked views are never null. The constructor measures once
     * so the answers hold before the first update().
     */
    public VisibilityTracker(View container, View... views) {
        this.container = container;
        for (View view : views) {
            if (view != null) {
                this.views.add(view);
            }
        }
        update();
    }

    public void update() {
        visibleViews.clear();
        if (container == null) {
            return;
        }
        final Rect containerRect = new Rect();
        // If the container is hidden or has no part on screen, the set stays empty and every view
        // reads as not visible.
        if (!container.isShown() || !container.getGlobalVisibleRect(containerRect)) {
            return;
        }
        // One Rect serves every view, since getGlobalVisibleRect overwrites it on each call.
        final Rect viewRect = new Rect();
        for (View view : views) {
            if (view.isShown() && view.getGlobalVisibleRect(viewRect) && Rect.intersects(containerRect, viewRect)) {
                visibleViews.add(view);
            }
        }
    }

    /**
     * This measures again, so it also changes what getVisibleViews() returns afterwards.
     */
    public boolean isVisible(View view) {
        update();
        return visibleViews.contains(view);
    }

    public Set<View> getVisibleViews() {
        // A snapshot: later updates don't change it, and it keeps the order the views were given
        // in.
        return Collections.unmodifiableSet(new LinkedHashSet<>(visibleViews));
    }

    /**
     * After this, update() finds no container and every view reads as not visible.
     */
    public void release() {
        views.clear();
        visibleViews.clear();
        container = null;
    }
}
