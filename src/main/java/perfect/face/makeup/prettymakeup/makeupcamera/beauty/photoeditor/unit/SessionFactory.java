/*
 * Opens sessions, either empty or for a timestamp and mode.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

public interface SessionFactory {
    Session openEmptySession();

    Session openSession(long timestamp, int mode);
}
