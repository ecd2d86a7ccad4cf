package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview;

import android.app.Activity;
import android.view.View;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.state.NewBadgeState;

/**
 * The "new" badges of the launcher's tiles, as the {@link NewBadgeState} of the network manager
 * keeps them.
 */
public final class NewBadgeHelper {

    /**
     * No instances; the class only holds static helpers.
     */
    private NewBadgeHelper() {
    }

    /** Whether the item has something the user has not seen; false before the network manager is up. */
    public static boolean isNew(NewBadgeState.BadgeItemType item) {
        NetworkManager networkManager = NetworkManager.getInstance();
        return networkManager != null && networkManager.getNewBadgeState().isNew(item);
    }

    /** Shows the badge view while the item is new, hides it otherwise. */
    public static void showBadge(Activity activity, View badge, NewBadgeState.BadgeItemType item) {
        // A finishing activity is left alone so that no view of a closing screen is changed; a
        // null badge view is skipped as well.
        if (activity == null || activity.isFinishing() || badge == null) {
            return;
        }
        // GONE rather than INVISIBLE, so a hidden badge takes no space in the tile.
        badge.setVisibility(isNew(item) ? View.VISIBLE : View.GONE);
    }
}
