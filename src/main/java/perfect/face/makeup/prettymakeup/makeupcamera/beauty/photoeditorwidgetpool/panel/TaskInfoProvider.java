/*
 * Declares four asynchronous loaders, each returning a Guava ListenableFuture of
 * BeautifierTaskInfo; which task each one yields is left to the implementing class.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel;

import com.google.common.util.concurrent.ListenableFuture;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;

public interface TaskInfoProvider {
  ListenableFuture<BeautifierTaskInfo> loadDefault();

  ListenableFuture<BeautifierTaskInfo> loadCustom();

  ListenableFuture<BeautifierTaskInfo> loadPending();

  ListenableFuture<BeautifierTaskInfo> loadSpecial();
}
