/*
 * Gesture listener that TouchHandler feeds only while advisor mode blocks interaction. A confirmed
 * single tap then shows a message asking the user to get help from their beauty advisor, and every
 * tap is reported as handled.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.paging;

import android.view.GestureDetector;
import android.view.MotionEvent;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

class TapListener extends GestureDetector.SimpleOnGestureListener {
    final TouchHandler handler;

    TapListener(final TouchHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent motionEvent) {
        if (this.handler.panel.advisorMode.isActive() && !this.handler.panel.advisorMode.isInteractionAllowed()) {
            this.handler.panel.showMessage(R.string.ask_your_beauty_advisor_for_help);
        }
        return true;
    }

    @Override
    public boolean onDown(final MotionEvent motionEvent) {
        return true;
    }
}
