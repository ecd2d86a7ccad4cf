package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.pip;

import android.app.Activity;
import android.content.res.Resources;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewPropertyAnimator;

import com.cyberlink.beautycircle.view.LauncherCameraView;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

/**
 * The picture-in-picture camera panel over a web page (the brand wall): a camera view that slides
 * up (expand) over the page or down out of it (collapse). Touches on the panel go to the page's
 * gesture detector.
 */
public class CameraPanelUIControl {
    /** The height of the collapsed panel strip, in dp. */
    private static final int PANEL_HEIGHT_DP = 56;
    /**
     * This is the length of one animated slide, in both directions.
     */
    private static final long ANIMATION_MS = 300L;

    private final Activity activity;
    private final GestureDetector gestureDetector;
    private final CameraPanelTransition transition;
    private CameraPanelListener listener;

    public CameraPanelUIControl(Activity activity, GestureDetector gestureDetector) {
        this.activity = activity;
        this.gestureDetector = gestureDetector;
        this.transition = new CameraPanelTransition(this);
    }

    /** Whether the link opens the camera panel: the app's own makeup camera link. */
    public static boolean canHandle(Uri uri) {
        if (uri == null) {
            return false;
        }
        // The strings come from the application context, so this works without an activity. Scheme
        // and host must both match exactly, case included.
        final String appScheme = appString(R.string.appscheme);
        final String cameraHost = appString(R.string.host_makeupcam);
        return appScheme.equals(uri.getScheme()) && cameraHost.equals(uri.getHost());
    }

    private static String appString(int id) {
        return com.pf.common.AppContextHolder.getContext().getString(id);
    }

    /** The height in pixels that the collapsed panel keeps at the bottom of the screen. */
    public static int getPanelHeight() {
        // This uses the system display density. For example, 56 dp at density 2.75 gives 154 px.
        return Math.round(PANEL_HEIGHT_DP * Resources.getSystem().getDisplayMetrics().density);
    }

    public void setListener(CameraPanelListener listener) {
        this.listener = listener;
    }

    public CameraPanelTransition getTransition() {
        return transition;
    }

    /** Stops a running slide; the panel stays where it is. */
    public void pause() {
        // Cancelling skips the move's end action, so finish does not run and isShown keeps its old
        // value.
        final View view = transition.getDraggedView();
        if (view != null) {
            view.animate().cancel();
        }
    }

    public CameraPanelTransition.Move expand() {
        // Each call gives a new Move. Nothing slides until its start() is called.
        return transition.new Move(true);
    }

    public CameraPanelTransition.Move collapse() {
        return transition.new Move(false);
    }

    /** Moves the panel's view (the page's camera view) and tells the listeners when it shows or hides. */
    public static final class CameraPanelTransition implements LauncherCameraView.DraggedViewSource {
        private final CameraPanelUIControl control;
        /**
         * This is set only when a move finishes, so during a slide it still holds the previous
         * state.
         */
        private boolean shown;

        /** Hears when a move of the panel has ended with the panel shown or hidden. */
        public interface TransitionListener {
            void onCameraPanelVisibilityChanged(boolean show);
        }

        CameraPanelTransition(CameraPanelUIControl control) {
            this.control = control;
        }

        /** The view that slides: the page's camera view; null before the page has its views. */
        @Override
        public View getDraggedView() {
            // The view is looked up again on every call. Its touch listener is set anew each time,
            // replacing any earlier one.
            final View view = control.activity.findViewById(R.id.pip_camera_reference_view);
            if (view != null) {
                view.setOnTouchListener((v, event) -> control.gestureDetector.onTouchEvent(event));
            }
            return view;
        }

        public boolean isShown() {
            return shown;
        }

        /** One slide of the panel, started with {@link #start()}. */
        public final class Move {
            private final boolean show;
            private boolean animated = true;

            Move(boolean show) {
                this.show = show;
            }

            public Move setAnimated(boolean animated) {
                this.animated = animated;
                return this;
            }

            public void start() {
                final View view = getDraggedView();
                if (view == null) {
                    // Without a view, the move still finishes at once, so isShown and the
                    // listeners take the new state.
                    finish();
                    return;
                }
                // Shown means translation 0. Collapsed moves the view down by its height less the
                // strip: a 1000 px view with a 154 px strip goes to 846. A view shorter than the
                // strip stays at 0.
                final float target = show ? 0 : Math.max(0, view.getHeight() - getPanelHeight());
                // Cancelling a running slide drops that slide's end action. Only the latest move
                // reports its state.
                view.animate().cancel();
                if (!animated) {
                    view.setTranslationY(target);
                    finish();
                    return;
                }
                final ViewPropertyAnimator animator = view.animate().translationY(target).setDuration(ANIMATION_MS);
                // The end action runs only when the slide ends normally, not when it is cancelled
                // by pause() or by a later move.
                animator.withEndAction(this::finish).start();
            }

            private void finish() {
                shown = show;
                if (control.listener != null) {
                    control.listener.onCameraPanelVisibilityChanged(show);
                }
                // The activity is told as well when it is a TransitionListener. It is skipped when
                // it is already the listener, so it never hears one change twice.
                if (control.activity instanceof TransitionListener && control.activity != control.listener) {
                    ((TransitionListener) control.activity).onCameraPanelVisibilityChanged(show);
                }
            }
        }
    }
}
