package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Base of the brand wall pages of the video consultation screen (the first tab): the brands and
 * their beauty advisors to call, and the user's coin balance.
 */
public abstract class BaseBrandWallFragment extends Fragment {

    /**
     * The page was shown (its tab selected), so it counts as seen.
     */
    public void onShow() {
        markSeen();
    }

    /**
     * Marks the page as seen by the user.
     */
    public abstract void markSeen();

    /**
     * Loads the user's coin balance again.
     */
    public void refreshUserCredit() {
        // This goes through fetchUserCredit so that a page's override does the actual query.
        fetchUserCredit();
    }

    /**
     * Queries the user's coin balance from the server; pages that show one override this.
     */
    public void fetchUserCredit() {
    }

    /**
     * Loads the page again (brands, advisors and balance), e.g. after a gift changed the balance.
     * The page's views are made anew, which loads its data again.
     */
    public void reload() {
        refreshUserCredit();
        final FragmentManager manager = getFragmentManager();
        // Detaching and attaching recreates the views. This is skipped when the fragment is not
        // added or its state is already saved. The balance refresh above runs either way.
        if (manager != null && isAdded() && !manager.isStateSaved()) {
            manager.beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
        }
    }
}
