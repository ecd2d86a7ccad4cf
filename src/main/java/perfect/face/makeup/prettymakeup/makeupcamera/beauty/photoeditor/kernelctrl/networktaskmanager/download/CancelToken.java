/*
 * Exposes an entry's id, name, path and URI through read-only getters.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.download;

import java.net.URI;

public interface CancelToken {
   long getId();

   String getName();

   String getPath();

   URI getUri();
}
