/*
 * Declares three no-argument hooks, start, stop and release, for implementers.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

public interface Lifecycle
{
    void onStart();

    void onStop();

    void onRelease();
}
