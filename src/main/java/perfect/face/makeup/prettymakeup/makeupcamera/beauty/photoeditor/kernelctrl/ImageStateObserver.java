/*
 * Contract for adding and removing listeners of image state changes. The nested listener type
 * extends ListenerRegistry.Listener, so a ListenerRegistry can hold it and call
 * onImageStateChanged with each event.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl;

import com.pf.common.utility.ListenerRegistry;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateChangedEvent;

public interface ImageStateObserver {
    public void addImageStateListener(ImageStateListener listener);
    public void removeImageStateListener(ImageStateListener listener);

    public interface ImageStateListener extends ListenerRegistry.Listener {
        public void onImageStateChanged(ImageStateChangedEvent event);
    }
}
