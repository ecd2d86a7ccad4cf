/*
 * Declares a deprecated one-method contract whose implementations hand back a future that
 * completes with a BeautifierTaskInfo.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel;

import com.google.common.util.concurrent.ListenableFuture;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;

@Deprecated
public interface BeautifierTaskProvider {
  ListenableFuture<BeautifierTaskInfo> loadTaskInfo();
}
