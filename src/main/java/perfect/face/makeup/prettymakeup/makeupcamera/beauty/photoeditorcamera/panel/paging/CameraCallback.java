/*
 * Receives the result of the favorite menu that LongPressTask asks CameraCtrl to show, and keeps
 * the look's favorite state and the panel's visibility in step with it. The favorite flag is
 * captured when the menu opens, so onApplied toggles from that snapshot rather than from the
 * item's current state.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.paging;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;

class CameraCallback implements CameraCtrl.CameraActionCallback {
    final LookEffectItem item;
    final boolean wasFavorite;
    final LongPressTask task;

    CameraCallback(final LongPressTask task, final boolean wasFavorite, final LookEffectItem item) {
        this.task = task;
        this.wasFavorite = wasFavorite;
        this.item = item;
    }

    @Override
    public void onApplied() {
        // The guid set changes at once, but the stored favorite and the item's flag change only
        // later, in LongPressTask's asynchronous subscribers.
        if (this.wasFavorite) {
            this.task.removeFromFavorite(this.item);
            this.task.handler.panel.favoriteGuids.remove(this.item.getGuid());
        } else {
            this.task.addToFavorite(this.item);
            this.task.handler.panel.favoriteGuids.add(this.item.getGuid());
        }
    }

    @Override
    public void onRequestPurchase() {
        // The early return means selectItem runs only when the adapter goes from hidden to
        // visible, at the position the touch handler last recorded.
        if (this.task.handler.panel.lookAdapter.isVisible()) {
            return;
        }
        this.task.handler.panel.lookAdapter.setVisible(true);
        this.task.handler.panel.selectItem(this.task.handler.position);
    }

    @Override
    public void onDismissed() {
        if (this.task.handler.panel.lookAdapter.isVisible()) {
            this.task.handler.panel.lookAdapter.setVisible(false);
        }
    }
}
