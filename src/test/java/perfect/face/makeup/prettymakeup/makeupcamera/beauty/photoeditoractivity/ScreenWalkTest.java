/*
 * Walks each route in WAYS from a fresh start of the app, touching one step after another, and
 * checks the top window after every touch. Every fault found is collected in a shared list, and
 * the single assertion at the end reports all of them together. faults() walks the view tree: a
 * view is flagged when it has no size, when too little of it is on screen and no scroller can
 * bring it there, or when another clickable view takes the touch at its centre. It also flags
 * shown texts whose word areas overlap. hit() and takes() stand in for touch dispatch in that last
 * check.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.FacePictures;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.albumpage.AlbumItemView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.photopage.PhotoItemView;
import server.RunningServer;

/**
 * A user's walk by touch from the first screen on a phone of 360 x 740 dp: on each screen reached, every shown
 * control and text has a size, lies on the screen (or in a list that scrolls to it) and takes the touch at its centre.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class ScreenWalkTest {
    /** Each way: the texts touched in turn, or the class of the first such view shown (a list's item). */
    private static final Object[][] WAYS = {
        {"Makeup camera", "MAKEUP", "Lip stick"},
        {"Makeup camera", "HAIR", "LOOKS", "EFFECTS", "PREMIUM", "Take photo"},
        {"Edit a photo", AlbumItemView.class, PhotoItemView.class},
        {"Skin care", "Analyze skin"},
        {"Settings", "About"},
        {"More makeup", "Looks"},
    };

    @Rule
    public final RunningServer server = new RunningServer();

    @Test
    public void eachWayInFromTheStartShowsItsControlsWhereATouchReachesThem() throws Exception {
        // The photo is placed where the picker route reads it, behind a provider registered under
        // MediaStore's authority, and it is also shown to the camera.
        LibraryPickerActivityTest.photo = FacePictures.face("face.jpg", FacePictures.LIGHT_SKIN, 0, 0);
        Robolectric.setupContentProvider(LibraryPickerActivityTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        FacePictures.showToCamera(LibraryPickerActivityTest.photo);
        // Faults are collected across all routes instead of failing at the first, so one run lists
        // them all.
        List<String> faults = new ArrayList<>();
        for (Object[] way : WAYS) {
            String name = Arrays.toString(way);
            // Each route starts over from a new launch, so the routes do not depend on one
            // another.
            Activity screen = Start.launch("");
            settle(screen);
            faults(top(screen), name + ": start", faults);
            for (Object step : way) {
                // A class step touches the first shown view of that class, such as a list item; a
                // text step touches the view carrying that text.
                View target = step instanceof Class ? LibraryPickerActivityTest.find(top(screen),
                        ((Class<?>) step).asSubclass(View.class)) : Start.find(top(screen), (String) step);
                assertNotNull(step + " is not on the screen", target);
                touch(target);
                settle(screen);
                // The screen is replaced by what Start.follow returns, so the next step searches
                // the screen that the touch opened.
                screen = Start.follow(screen);
                faults(top(screen), name + ": after " + step, faults);
            }
        }
        assertTrue(String.join("\n", faults), faults.isEmpty());
    }

    /** Two seconds of the device's part, time for the lists and screens that load in the background. */
    private static void settle(Activity screen) {
        for (int wait = 0; wait < 4; wait++) {
            Start.settle(screen);
        }
    }

    /** The window on top: the last dialog that the screen shows, or the screen's own. */
    private static View top(Activity screen) {
        // ShadowDialog keeps every dialog shown during the run, including those of earlier routes.
        // Only dialogs that are still showing and owned by this screen count, and the last one of
        // them wins.
        View top = screen.getWindow().getDecorView();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            android.content.Context owner = dialog.getContext();
            // Dialogs often get a wrapped context, so the wrappers are unwrapped until an Activity
            // is reached.
            while (!(owner instanceof Activity) && owner instanceof android.content.ContextWrapper) {
                owner = ((android.content.ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && owner == screen) {
                top = dialog.getWindow().getDecorView();
            }
        }
        return top;
    }

    /** A finger's tap at the centre of the view's shown part, dispatched to its window as the device does. */
    private static void touch(View view) {
        Rect shown = new Rect();
        // getGlobalVisibleRect returns false when no part of the view shows.
        assertTrue(view + " does not show", view.getGlobalVisibleRect(shown));
        long now = SystemClock.uptimeMillis();
        // DOWN and then UP at the same point and time are dispatched from the root. Android's own
        // dispatch picks the receiver, so a view lying on top takes the tap.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, shown.exactCenterX(), shown.exactCenterY(), 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The faults of the screen's shown controls and texts; texts that lie on one another are a fault too. */
    private static void faults(View root, String where, List<String> out) {
        List<View> texts = new ArrayList<>();
        // The first pass records faults and gathers the shown texts; the nested loops then compare
        // every pair of them once.
        faults(root, root, where, out, texts);
        for (int i = 0; i < texts.size(); i++) {
            for (int j = i + 1; j < texts.size(); j++) {
                Rect a = words((TextView) texts.get(i));
                Rect b = words((TextView) texts.get(j));
                // The smaller area is taken before intersect(), because intersect() shrinks a to
                // the overlap.
                int smaller = Math.min(a.width() * a.height(), b.width() * b.height());
                // A pair is a fault when the overlap is more than a quarter of the smaller text.
                // For 100×20 and 40×20 text areas, an overlap of 15×20 gives 300 × 4 = 1200 > 800,
                // a fault; an overlap of 10×20 gives 800, which is not.
                if (a.intersect(b) && a.width() * a.height() * 4 > smaller) {
                    out.add(where + ": '" + ((TextView) texts.get(i)).getText() + "' lies on '"
                            + ((TextView) texts.get(j)).getText() + "'");
                }
            }
        }
    }

    /** Where the text's words show on the screen. */
    private static Rect words(TextView view) {
        Rect shown = new Rect();
        view.getGlobalVisibleRect(shown);
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        android.text.Layout layout = view.getLayout();
        // Without a layout the whole shown rectangle stands for the words.
        if (layout == null) {
            return shown;
        }
        float left = Float.MAX_VALUE;
        float right = 0;
        // The words span from the leftmost line start to the rightmost line end, so short lines or
        // centred text give a narrower area than the view.
        for (int line = 0; line < layout.getLineCount(); line++) {
            left = Math.min(left, layout.getLineLeft(line));
            right = Math.max(right, layout.getLineRight(line));
        }
        // The text origin is placed as TextView draws it: on-screen position plus the padding,
        // including drawables, less the scroll.
        int x = at[0] + view.getTotalPaddingLeft() - view.getScrollX();
        int y = at[1] + view.getExtendedPaddingTop() - view.getScrollY();
        Rect words = new Rect(x + (int) left, y, x + (int) right, y + layout.getHeight());
        // The area is clipped to the shown part; an empty Rect never intersects another, so hidden
        // words are never flagged.
        return words.intersect(shown) ? words : new Rect();
    }

    private static void faults(View root, View view, String where, List<String> out, List<View> texts) {
        // An invisible or fully transparent view ends the walk of its whole subtree.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) {
            return;
        }
        boolean text = view instanceof TextView && ((TextView) view).getText().length() > 0;
        // Only clickable views and non-empty texts are checked, and not those on a pager or
        // flipper page that is not shown. Their children are still walked below.
        if ((view.isClickable() || text) && !inOtherPage(view)) {
            String name = where + ": " + view.getClass().getSimpleName() + " "
                    + (view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "")
                    + (text ? " '" + ((TextView) view).getText() + "'" : "");
            Rect shown = new Rect();
            if (text && view.getGlobalVisibleRect(shown)) {
                texts.add(view);
            }
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                out.add(name + " is 0 px");
            } else if (!moved(view) && (!view.getGlobalVisibleRect(shown) ? !scrolls(view, true) && !scrolls(view, false)
                    : shown.height() * 2 < view.getHeight() && !scrolls(view, true)
                    || shown.width() * 2 < view.getWidth() && !scrolls(view, false))) {
                out.add(name + " is off the screen");
            } else if (view.isClickable() && !shown.isEmpty()) {
                // The touch point is the centre of the shown part, the same point that touch()
                // uses.
                View hit = hit(root, shown.centerX(), shown.centerY());
                if (!takes(view, hit)) {
                    out.add(name + " is covered by " + hit);
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            faults(root, ((ViewGroup) view).getChildAt(i), where, out, texts);
        }
    }

    /** A page of a pager or flipper beside the one shown. */
    private static boolean inOtherPage(View view) {
        // A ViewPager page counts as another page when it lies wholly outside the pager's scrolled
        // window. With a pager 360 px wide at scrollX 360, a page from 0 to 360 has right ≤ 360
        // and counts. For a ViewAnimator, any child that is not the current view counts.
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            View parent = (View) v.getParent();
            if ((parent instanceof android.support.v4.view.ViewPager && (v.getRight() <= parent.getScrollX()
                    || v.getLeft() >= parent.getScrollX() + parent.getWidth()))
                    || (parent instanceof android.widget.ViewAnimator
                    && ((android.widget.ViewAnimator) parent).getCurrentView() != v)) {
                return true;
            }
        }
        return false;
    }

    /** Placed beyond the edge on purpose: moved by an animation, or given a negative margin (a tab that peeks in). */
    private static boolean moved(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // Layout params without margins count as zero margins.
            ViewGroup.MarginLayoutParams margins = v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                    ? (ViewGroup.MarginLayoutParams) v.getLayoutParams() : new ViewGroup.MarginLayoutParams(0, 0);
            // A translation or any negative margin on the view or on any ancestor counts as moved.
            if (v.getTranslationX() != 0 || v.getTranslationY() != 0 || Math.min(Math.min(margins.leftMargin,
                    margins.rightMargin), Math.min(margins.topMargin, margins.bottomMargin)) < 0) {
                return true;
            }
        }
        return false;
    }

    /** In a list or scroller that brings it on screen, scrolling up and down or sideways. */
    private static boolean scrolls(View view, boolean vertically) {
        // Only ancestors are asked, on the one axis, in either direction.
        for (Object p = view.getParent(); p instanceof View; p = ((View) p).getParent()) {
            View scroller = (View) p;
            if (vertically ? scroller.canScrollVertically(1) || scroller.canScrollVertically(-1)
                    : scroller.canScrollHorizontally(1) || scroller.canScrollHorizontally(-1)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a touch that lands on hit reaches the view: it lands on the view, inside it or on its clickable row. */
    private static boolean takes(View view, View hit) {
        // The touch counts as reaching the view when the hit lies inside the view, or when the hit
        // is an ancestor of the view, such as its clickable row.
        for (View v = hit; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == view) {
                return true;
            }
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == hit) {
                return true;
            }
        }
        return false;
    }

    /** The topmost shown clickable view at a point of the screen. */
    private static View hit(View view, int x, int y) {
        Rect shown = new Rect();
        // The point has to fall within the view's shown part; otherwise nothing in this subtree is
        // hit.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0 || !view.getGlobalVisibleRect(shown)
                || !shown.contains(x, y)) {
            return null;
        }
        // Children are tried from last to first, because later children draw on top. The deepest
        // clickable view found wins, and a view that is not clickable is never returned as the
        // hit.
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View hit = hit(((ViewGroup) view).getChildAt(i), x, y);
            if (hit != null) {
                return hit;
            }
        }
        return view.isClickable() ? view : null;
    }
}
