package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

/**
 * Marks a screen that turns to landscape when the consultation mode runs in landscape; such a
 * screen sets its orientation itself in onCreate.
 */
public interface LandscapeMode {
}
