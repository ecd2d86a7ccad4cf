package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

import android.view.View;
import android.view.Window;

import ui.dialogs.BackPressListener;

public interface OverlayController extends Session {
    void setLevel(int level);

    void attachView(View view);

    void setWindowCallback(Window.Callback callback);

    void setViews(Iterable<View> views);

    void setDialog(BackPressListener dialog);

    void setVisible(boolean visible);

    /** The screen's own views stay usable over the overlay (see {@link #setViews(Iterable)}). */
    default void attachView(Iterable<View> views) {
        setViews(views);
    }

    /** Back presses on the overlay go to the dialog under it. */
    default void setDialog(android.app.Dialog dialog) {
        setDialog(() -> {
            dialog.onBackPressed();
            return true;
        });
    }

    /** The back key on the overlay goes to the callback (true: handled). */
    default void setWindowCallback(BackPressListener callback) {
        setDialog(callback);
    }

    /**
     * Controller whose methods all do nothing.
     */
    OverlayController NONE2 = new OverlayController() {
        @Override
        public void setLevel(int level) {
        }

        @Override
        public void attachView(View view) {
        }

        @Override
        public void setWindowCallback(Window.Callback callback) {
        }

        @Override
        public void setViews(Iterable<View> views) {
        }

        @Override
        public void setDialog(BackPressListener dialog) {
        }

        @Override
        public void setVisible(boolean visible) {
        }

        @Override
        public void close() {
        }
    };

}
