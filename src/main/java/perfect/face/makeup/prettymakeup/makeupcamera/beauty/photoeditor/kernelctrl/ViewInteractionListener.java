/*
 * Callbacks for touch events on a view, presses of a view, and changes to whether touch handling
 * allows several pointers; both flags are boxed Booleans, so they can be null.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl;

import android.view.MotionEvent;
import android.view.View;

public interface ViewInteractionListener {
    void onTouch(MotionEvent event, Boolean allowMultiTouch);

    void onViewPressed(View view);

    void onFlagChanged(Boolean willOnTouchAllowMultiTouch);
}
