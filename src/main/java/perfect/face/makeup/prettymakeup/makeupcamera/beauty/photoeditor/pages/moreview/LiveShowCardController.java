package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * The live-show card at the head of the launcher's list: a tap expands or collapses it, and it
 * collapses when it scrolls off or is hidden. It expands by itself only on the first show of the
 * launcher (no ad shown yet).
 */
public class LiveShowCardController {

    /** Told when the card expands, so other expanded cards can collapse. */
    public interface Callback {
        void onExpanded();
    }

    private final Activity activity;
    private final View cardView;
    private final ListView listView;
    private final Callback callback;
    private boolean expanded;
    private boolean visible = true;
    private boolean released;

    public LiveShowCardController(Activity activity, View cardView, int adShowCount, ListView listView, Callback callback) {
        this.activity = activity;
        this.cardView = cardView;
        this.listView = listView;
        this.callback = callback;
        // The listener is set before the automatic expand. That expand is skipped if the activity
        // is already finishing.
        cardView.setOnClickListener(v -> setExpanded(!expanded));
        if (adShowCount == 0) {
            setExpanded(true);
        }
    }

    private void setExpanded(boolean expand) {
        // Returning on an unchanged state means the callback fires only on a real change to
        // expanded. While released, scrolling and hiding change nothing either.
        if (released || activity.isFinishing() || expanded == expand) {
            return;
        }
        expanded = expand;
        if (cardView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) cardView;
            // The first child is the card's title row; the others are its details.
            for (int i = 1; i < group.getChildCount(); i++) {
                group.getChildAt(i).setVisibility(expand ? View.VISIBLE : View.GONE);
            }
        }
        if (expand && callback != null) {
            callback.onExpanded();
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    /** The list scrolled: the card collapses once part of it is off the top. */
    public void onScroll() {
        // Only while the card is a direct child of the list. A negative top means part of it is
        // above the list's top.
        if (expanded && cardView.getParent() == listView && cardView.getTop() < 0) {
            setExpanded(false);
        }
    }

    public void setVisible(boolean visible) {
        // The flag reaches the view only in resume(). Here hiding only collapses the card.
        this.visible = visible;
        if (!visible) {
            setExpanded(false);
        }
    }

    /** The launcher shows again. */
    public void resume() {
        released = false;
        // Set again because release() removed it.
        cardView.setOnClickListener(v -> setExpanded(!expanded));
        cardView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The launcher goes away: the card stops reacting. */
    public void release() {
        released = true;
        cardView.setOnClickListener(null);
    }
}
