/*
 * Sends every touch on a view to both a gesture detector and a scale detector. The gesture
 * detector passes single taps and long presses, with the view last touched, to the
 * CameraTapListener, and passes flings to an optional FlingGestureListener. The scale detector
 * passes pinch events to the zoom view. The touched view is saved before each event is dispatched,
 * so the callbacks see the view that received it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.CameraTapListener;

/**
 * Receive touch events of a view and dispatch the events to the gesture detectors.
 */
public class MotionEventDispatcher implements View.OnTouchListener {

    /**
     * Updated on each onTouch before dispatch, so the tap and long-press callbacks get the view
     * that received the event.
     */
    private View touchedView;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public MotionEventDispatcher(
            final Context context,
            final CameraTapListener tapListener,
            final CameraZoomView zoomView,
            final FlingGestureListener flingGestureListener) {
        gestureDetector = new GestureDetector(context, new FlingGestureListener.SimpleGestureListener()
        {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                Log.d("MotionEventDispatcher", "onSingleTapConfirmed");
                // GestureDetector confirms a single tap only after the double-tap timeout has
                // passed with no second tap.
                return tapListener.onSingleTapConfirmed(touchedView, e);
            }

            @Override
            public void onFling(FlingGestureListener.Direction direction)
            {
                // The fling listener may be null, and then flings are ignored.
                if (flingGestureListener != null) {
                    flingGestureListener.onFling(direction);
                }
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                tapListener.onLongPress(touchedView, e);
            }
        });
        // The zoom view is passed in as the scale listener, so it gets the pinch callbacks
        // directly.
        scaleDetector = new ScaleGestureDetector(context, zoomView);
    }

    @Override
    public boolean onTouch(View view, MotionEvent e)
    {
        touchedView = view;
        // Both detectors see every event, so a pinch can zoom while the gesture detector is also
        // watching for taps.
        gestureDetector.onTouchEvent(e);
        scaleDetector.onTouchEvent(e);
        // Returning true claims the touch, so the view keeps getting the rest of each gesture
        // after ACTION_DOWN.
        return true;
    }

}
