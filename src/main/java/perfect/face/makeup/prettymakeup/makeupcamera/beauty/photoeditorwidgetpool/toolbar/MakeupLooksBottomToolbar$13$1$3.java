/*
 * Error handler for the favourites reload started by removeFavoriteAt. It only logs the failure
 * with the removed position, leaving the adapter's list and selection untouched.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import com.pf.common.utility.Log;

import io.reactivex.functions.Consumer;

class MakeupLooksBottomToolbar$13$1$3 implements Consumer<Throwable>
{
    final MakeupLooksBottomToolbar$13$1 this$2;
    final int val$position;
    
    MakeupLooksBottomToolbar$13$1$3(final MakeupLooksBottomToolbar$13$1 this$2, final int val$position) {
        this.this$2 = this$2;
        this.val$position = val$position;
    }
    
    @Override
    public void accept(final Throwable t) throws Exception {
        Log.e("MakeupLooksBottomToolbar", "onFavoriteRemoved error for position: " + this.val$position + ", with error: ", t);
    }
}
