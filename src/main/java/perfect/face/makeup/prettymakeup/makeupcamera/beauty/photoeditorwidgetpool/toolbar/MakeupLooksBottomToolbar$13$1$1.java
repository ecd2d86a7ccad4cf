/*
 * Listener for the look action menu opened by MakeupLooksBottomToolbar$13$1. The favourite button
 * toggles from the favourite state captured when the menu opened. The action button starts the
 * toolbar's look action for the long-pressed position only while lookActionLock is free.
 * Dismissing the menu leaves edit mode.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;

class MakeupLooksBottomToolbar$13$1$1 implements EditViewActivity.LookActionListener
{
    final MakeupLooksBottomToolbar$13$1 this$2;
    final boolean val$isFavorite;
    
    MakeupLooksBottomToolbar$13$1$1(final MakeupLooksBottomToolbar$13$1 this$2, final boolean val$isFavorite) {
        this.this$2 = this$2;
        this.val$isFavorite = val$isFavorite;
    }
    
    @Override
    public void onFavoriteClicked() {
        if (this.val$isFavorite) {
            this.this$2.removeFromFavorite();
        }
        else {
            this.this$2.addToFavorite();
        }
    }
    
    @Override
    public void onActionClicked() {
        // While the lock is held, taps return early. The lock is set before the action starts, so
        // a second tap cannot start another action.
        if (this.this$2.this$1.toolbar.lookActionLock.isLocked()) {
            return;
        }
        this.this$2.this$1.toolbar.lookActionLock.setLocked(true);
        this.this$2.this$1.toolbar.handleLookAction(this.this$2.this$1.position);
    }
    
    @Override
    public void onDismissed() {
        if (this.this$2.this$1.toolbar.getLooksAdapter().isEditMode()) {
            this.this$2.this$1.toolbar.getLooksAdapter().setEditMode(false);
        }
    }
}
