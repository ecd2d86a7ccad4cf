/*
 * Extends FlingGestureListener with a gesture-end callback and a query for whether the listener
 * takes the gesture.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.FlingGestureListener;

public interface AccessibilityGestureListener extends FlingGestureListener {
    void onGestureEnd();

    boolean consumesGesture();
}
