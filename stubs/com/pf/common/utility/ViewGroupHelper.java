// Stands in for com.pf.common.utility.ViewGroupHelper of the vendor common library: a group of views changed together
// (visibility, enabled state, visitors), built from views and from ids looked up in a root.
package com.pf.common.utility;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class ViewGroupHelper implements Iterable<View> {
    /** Visits each view of a group. */
    public interface ViewVisitor {
        void set(View view);
    }

    /** Acts on each view of a group. */
    public interface ViewAction {
        void apply(View view);
    }

    private final List<View> views = new ArrayList<>();
    private final List<Collection<View>> targets = new ArrayList<>();

    private ViewGroupHelper() {
    }

    /** Adds the items: views, ids (looked up in the root), arrays or iterables of them; collections of views given
     * after the root are the groups that {@link #commit()} adds the views to. */
    @SuppressWarnings("unchecked")
    private ViewGroupHelper addAll(Object root, Object[] items) {
        for (Object item : items) {
            if (item instanceof View) {
                views.add((View) item);
            } else if (item instanceof Integer) {
                View v = find(root, (Integer) item);
                if (v != null) {
                    views.add(v);
                }
            } else if (item instanceof Collection && root != null) {
                targets.add((Collection<View>) item);
            } else if (item instanceof Iterable) {
                for (Object o : (Iterable<?>) item) {
                    addAll(root, new Object[]{o});
                }
            } else if (item instanceof Object[]) {
                addAll(root, (Object[]) item);
            }
        }
        return this;
    }

    /** The view with the id in the root (a view, activity or fragment), or null. */
    public static View find(Object root, int id) {
        if (root instanceof View) {
            return ((View) root).findViewById(id);
        } else if (root instanceof Activity) {
            return ((Activity) root).findViewById(id);
        } else if (root instanceof Fragment && ((Fragment) root).getView() != null) {
            return ((Fragment) root).getView().findViewById(id);
        }
        return null;
    }

    public static ViewGroupHelper of(View... views) {
        return new ViewGroupHelper().addAll(null, views);
    }

    public static ViewGroupHelper of(Iterable<? extends View> views) {
        return new ViewGroupHelper().addAll(null, new Object[]{views});
    }

    /** The views and the views with the ids in the root. */
    public static ViewGroupHelper of(View root, Object... items) {
        return new ViewGroupHelper().addAll(root, items);
    }

    public static ViewGroupHelper of(Activity root, Object... items) {
        return new ViewGroupHelper().addAll(root, items);
    }

    public static ViewGroupHelper forViews(Activity root, Object... items) {
        return new ViewGroupHelper().addAll(root, items);
    }

    /** The root (a view, activity or fragment) and items as {@link #of(View, Object...)}. */
    public static ViewGroupHelper create(Object root, Object... items) {
        return new ViewGroupHelper().addAll(root, items);
    }

    /** The views with the given ids under root (same as {@link #fromIds(View, int...)}). */
    public static ViewGroupHelper withId(View root, int... ids) {
        return fromIds(root, ids);
    }

    public static ViewGroupHelper fromIds(View root, int... ids) {
        ViewGroupHelper g = new ViewGroupHelper();
        for (int id : ids) {
            g.addAll(root, new Object[]{id});
        }
        return g;
    }

    /** The views with the ids in the activity. */
    public static ViewGroupHelper ofIds(Activity root, int... ids) {
        ViewGroupHelper g = new ViewGroupHelper();
        for (int id : ids) {
            g.addAll(root, new Object[]{id});
        }
        return g;
    }

    public static ViewGroupHelper get(Activity root, int... ids) {
        return ofIds(root, ids);
    }

    /** Shrunk name of {@link #ofIds(Activity, int...)}. */
    public static ViewGroupHelper a(Activity root, int... ids) {
        return ofIds(root, ids);
    }

    public static ViewGroupHelper fromViews(View... views) {
        return of(views);
    }

    public static ViewGroupHelper createGroup(View... views) {
        return of(views);
    }

    public static ViewGroupHelper findViews(Object root, Integer... ids) {
        return new ViewGroupHelper().addAll(root, ids);
    }

    public static View findView(Object root, int id) {
        return find(root, id);
    }

    public static List<View> toList(View... views) {
        return new ArrayList<>(Arrays.asList(views));
    }

    /** The root's direct children except the given views. */
    public static ViewGroupHelper excluding(View root, Object[] excluded) {
        ViewGroupHelper g = new ViewGroupHelper();
        if (root instanceof ViewGroup) {
            List<Object> ex = Arrays.asList(excluded);
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                if (!ex.contains(vg.getChildAt(i))) {
                    g.views.add(vg.getChildAt(i));
                }
            }
        }
        return g;
    }

    @Override
    public Iterator<View> iterator() {
        return Collections.unmodifiableList(views).iterator();
    }

    /** Adds this group's views to the view groups given at creation. */
    public ViewGroupHelper commit() {
        for (Collection<View> t : targets) {
            t.addAll(views);
        }
        return this;
    }

    public ViewGroupHelper apply(ViewVisitor... visitors) {
        for (View v : views) {
            for (ViewVisitor visitor : visitors) {
                visitor.set(v);
            }
        }
        return this;
    }

    public ViewGroupHelper applyToAll(ViewAction... actions) {
        for (View v : views) {
            for (ViewAction a : actions) {
                a.apply(v);
            }
        }
        return this;
    }

    public ViewGroupHelper setVisibility(int visibility) {
        for (View v : views) {
            v.setVisibility(visibility);
        }
        return this;
    }

    public ViewGroupHelper show() {
        return setVisibility(View.VISIBLE);
    }

    public ViewGroupHelper hide() {
        return setVisibility(View.GONE);
    }

    public ViewGroupHelper hideAll() {
        return hide();
    }

    public ViewGroupHelper setEnabled(boolean enabled) {
        for (View v : views) {
            v.setEnabled(enabled);
        }
        return this;
    }

    public ViewGroupHelper setClickable(boolean clickable) {
        for (View v : views) {
            v.setClickable(clickable);
        }
        return this;
    }

    public ViewGroupHelper setPressed(boolean pressed) {
        for (View v : views) {
            v.setPressed(pressed);
        }
        return this;
    }
}
