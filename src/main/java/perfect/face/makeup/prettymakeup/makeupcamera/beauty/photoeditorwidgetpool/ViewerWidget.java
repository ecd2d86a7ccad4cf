package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool;

import android.app.Activity;
import android.view.View;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.panzoomviewer.ImageLoader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.panzoomviewer.ImageViewer;

/** The widgets of an editing screen that show the photo. */
public final class ViewerWidget {
    private ViewerWidget() {
    }

    /**
     * The image viewer of an editing activity (R.id.panZoomViewer), loaded with the current image
     * of the view engine when the pool is made; released with the activity.
     */
    public static final class WidgetPool {
        private final ImageViewer.InitParam initParam;
        private ImageViewer viewer;

        public WidgetPool(Activity activity, ImageViewer.InitParam initParam) {
            this.initParam = initParam;
            final View view = activity.findViewById(R.id.panZoomViewer);
            // A layout without this id, or with another view under it, leaves the viewer null
            // instead of failing the cast.
            viewer = view instanceof ImageViewer ? (ImageViewer) view : null;
            if (viewer != null) {
                final ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
                // The buffer is reloaded only here, once, when the pool is made.
                options.forceUpdate = true;
                viewer.reloadBuffer(ImageLoader.BufferName.curView, options);
            }
        }

        /** The viewer of the screen; null when the layout has none or the pool was released. */
        public ImageViewer getViewer() {
            return viewer;
        }

        public ImageViewer.InitParam getInitParam() {
            return initParam;
        }

        /** Lets go of the viewer (the activity is going away). */
        public void release() {
            // initParam is kept; only the viewer is dropped, so getViewer returns null from now
            // on.
            viewer = null;
        }
    }
}
