/*
 * Supplies the photo editor host object to callers of this contract.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.PhotoEditorHost;

public interface ConfigProvider {
    PhotoEditorHost getEditorHost();
}
