/*
 * Deprecated callback interface with three no-argument hooks: a first, second and third action.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor;

@Deprecated
public interface ActionCallback {
    @Deprecated
    void onAction();

    @Deprecated
    void onSecondAction();

    @Deprecated
    void onThirdAction();
}
