/*
 * Carries a long-pressed look's menu choices back to LongPressRunnable. The favorite toggle goes
 * to add or remove depending on the state captured when the menu opened, and the edit actions
 * switch the adapter's editing mode.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;

class LookCameraCallback implements CameraCtrl.LookActionCallback {
    final LongPressRunnable longPressRunnable;

    final boolean isFavorite;

    final LookEffectItem item;

    LookCameraCallback(final LongPressRunnable longPressRunnable, final boolean isFavorite, final LookEffectItem item) {
        this.longPressRunnable = longPressRunnable;
        this.isFavorite = isFavorite;
        this.item = item;
    }

    @Override
    public void onToggleFavorite() {
        if (this.isFavorite) {
            this.longPressRunnable.removeFromFavorite(this.item);
        } else {
            this.longPressRunnable.addToFavorite(this.item);
        }
    }

    /**
     * Both edit handlers return early when the adapter is already in the requested mode; starting
     * edit also selects the long-pressed position.
     */
    @Override
    public void onStartEdit() {
        if (this.longPressRunnable.touchListener.panel.lookAdapter.isEditing()) {
            return;
        }
        this.longPressRunnable.touchListener.panel.lookAdapter.setEditing(true);
        this.longPressRunnable.touchListener.panel.selectLookAt(this.longPressRunnable.touchListener.lookPosition);
    }

    @Override
    public void onStopEdit() {
        if (!this.longPressRunnable.touchListener.panel.lookAdapter.isEditing()) {
            return;
        }
        this.longPressRunnable.touchListener.panel.lookAdapter.setEditing(false);
    }
}
