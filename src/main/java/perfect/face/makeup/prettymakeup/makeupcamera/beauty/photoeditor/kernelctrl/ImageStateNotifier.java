/*
 * Base for objects that publish image state changes. Listeners are kept in a ListenerRegistry
 * under the ImageStateListener type, and dispatchImageStateChanged passes one event through the
 * registry to each of them.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl;

import com.pf.common.utility.ListenerRegistry;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateChangedEvent;

public abstract class ImageStateNotifier implements ImageStateObserver {
    private final ListenerRegistry eventBus = new ListenerRegistry();

    public void dispatchImageStateChanged(final ImageStateChangedEvent event) {
        // The same event instance reaches each registered listener, in whatever order the registry
        // uses.
        eventBus.dispatch(ImageStateListener.class, new ListenerRegistry.Action<ImageStateListener>() {
            @Override
            public void run(ImageStateListener imageStateListener) {
                imageStateListener.onImageStateChanged(event);
            }
        });
    }

    @Override
    public void addImageStateListener(ImageStateListener listener) {
        eventBus.register(ImageStateListener.class, listener);
    }

    @Override
    public void removeImageStateListener(ImageStateListener listener) {
        eventBus.unregister(ImageStateListener.class, listener);
    }

    public final void clearListeners() {
        // Removes every registration at once; it is declared final, so subclasses cannot override
        // it.
        eventBus.clear();
    }
}
