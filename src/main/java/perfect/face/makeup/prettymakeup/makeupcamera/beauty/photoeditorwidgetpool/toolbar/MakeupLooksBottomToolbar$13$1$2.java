/*
 * Success handler for reloading the looks list after a favourite is removed. It installs the
 * reloaded list in the adapter, repairs the selection and edit mode, and then refreshes the views.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import com.pf.common.utility.Log;

import io.reactivex.functions.Consumer;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.lookspanel.LooksImageAdapter;

class MakeupLooksBottomToolbar$13$1$2 implements Consumer<LooksImageAdapter.LookList>
{
    final MakeupLooksBottomToolbar$13$1 this$2;
    /**
     * This flag receives the isMyLook value that removeFavoriteAt passes in.
     */
    final boolean val$isUserMode;
    final int val$position;
    final int val$selectPosition;
    
    MakeupLooksBottomToolbar$13$1$2(final MakeupLooksBottomToolbar$13$1 this$2, final int val$position, final int val$selectPosition, final boolean val$isUserMode) {
        this.this$2 = this$2;
        this.val$position = val$position;
        this.val$selectPosition = val$selectPosition;
        this.val$isUserMode = val$isUserMode;
    }
    
    @Override
    public void accept(final LooksImageAdapter.LookList lookList) throws Exception {
        Log.debug("MakeupLooksBottomToolbar", "onFavoriteRemoved succeed for position: " + this.val$position);
        this.this$2.this$1.toolbar.getLooksAdapter().setLooks(lookList);
        int n = this.val$selectPosition;
        // When the flag is false, updateLookSelection recomputes the selection instead of shifting
        // it by index.
        if (!this.val$isUserMode) {
            this.this$2.this$1.toolbar.updateLookSelection();
            if (this.this$2.this$1.toolbar.getLooksAdapter().isEditMode() && !this.this$2.this$1.toolbar.getLooksAdapter().hasEditableItems()) {
                this.this$2.this$1.toolbar.exitEditMode();
            }
            this.this$2.this$1.toolbar.refreshViews(true);
            MakeupLooksBottomToolbar.access$4800(this.this$2.this$1.toolbar, true);
        }
        else {
            // When the flag is true, the saved selected index is shifted to match a list that lost
            // one item. Removing the selected item resets to the default original look at index 0,
            // and removing an earlier item moves the selection down by one. For example, selected
            // 5 with 2 removed gives 4, while selected 1 with 3 removed stays 1.
            if (n == this.val$position) {
                MakeupLooksBottomToolbar.access$3700(this.this$2.this$1.toolbar, "default_original_looks", null, false);
                this.this$2.this$1.toolbar.getLooksAdapter().setSelectedPosition(0);
            }
            else if (n > this.val$position) {
                this.this$2.this$1.toolbar.getLooksAdapter().setSelectedPosition(n - 1);
            }
            // Edit mode is left when no editable item remains, because the reload may have removed
            // the last one.
            if (this.this$2.this$1.toolbar.getLooksAdapter().isEditMode() && !this.this$2.this$1.toolbar.getLooksAdapter().hasEditableItems()) {
                this.this$2.this$1.toolbar.exitEditMode();
            }
            this.this$2.this$1.toolbar.getLooksAdapter().refresh();
            this.this$2.this$1.toolbar.refreshViews(true);
            MakeupLooksBottomToolbar.access$4800(this.this$2.this$1.toolbar, true);
        }
    }
}
