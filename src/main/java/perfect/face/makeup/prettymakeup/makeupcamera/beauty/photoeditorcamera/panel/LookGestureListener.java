/*
 * Receives touches on looks only while edit mode is enabled and still locked, and answers a
 * confirmed single tap with a help message.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import android.view.GestureDetector;
import android.view.MotionEvent;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

class LookGestureListener extends GestureDetector.SimpleOnGestureListener {
    final LookTouchListener touchListener;
    LookGestureListener(final LookTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * Returning true claims the gesture, which GestureDetector needs before it can report a
     * confirmed single tap.
     */
    @Override
    public boolean onDown(final MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e) {
        if (this.touchListener.panel.editMode.isEnabled() && !this.touchListener.panel.editMode.isUnlocked()) {
            this.touchListener.panel.showMessage(R.string.ask_your_beauty_advisor_for_help);
        }
        return true;
    }
}
