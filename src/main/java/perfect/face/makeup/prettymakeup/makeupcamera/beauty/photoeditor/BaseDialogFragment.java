/*
 * Base dialog fragment whose dialog reports each key, key-shortcut, touch, trackball and
 * generic-motion dispatch to the host activity's onUserInteraction. The dialog also recolors the
 * status bar after every setContentView. The window theme is picked in onCreate from whether the
 * activity's window is full screen, and onCreateDialog later reads it through getTheme. A
 * CompositeDisposable collects subscriptions registered through addDisposable and is disposed in
 * onDestroy, so they end with the fragment. An optional dismiss listener runs after the
 * framework's own dismissal handling, but only while the fragment is resumed.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.context.StringNormalizer;
import com.pf.common.utility.PromisedTaskUtils;
import com.pf.common.utility.WindowUtils;

public abstract class BaseDialogFragment extends DialogFragment implements DisposableRegistry {

    /**
     * Lives exactly as long as the fragment; once disposed, RxJava's CompositeDisposable disposes
     * anything added later at once instead of holding it.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Null means no extra listener; setOnDismissListener replaces any earlier one.
     */
    private DialogInterface.OnDismissListener dismissListener = null;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Context context = StringNormalizer.wrapContext(getActivity());
        // getTheme returns the style set by applyWindowStyle in onCreate, which runs before
        // DialogFragment asks for the dialog.
        return new Dialog(context, getTheme()) {
            @Override
            public boolean dispatchKeyEvent(@NonNull final KeyEvent event) {
                // Reported before the dialog handles the event and regardless of its result; a key
                // press that also reaches onKeyDown is reported there too.
                notifyUserInteraction();
                return super.dispatchKeyEvent(event);
            }

            @Override
            public boolean dispatchKeyShortcutEvent(@NonNull final KeyEvent event) {
                notifyUserInteraction();
                return super.dispatchKeyShortcutEvent(event);
            }

            @Override
            public boolean dispatchTouchEvent(@NonNull final MotionEvent ev) {
                notifyUserInteraction();
                return super.dispatchTouchEvent(ev);
            }

            @Override
            public boolean dispatchTrackballEvent(@NonNull final MotionEvent ev) {
                notifyUserInteraction();
                return super.dispatchTrackballEvent(ev);
            }

            @Override
            public boolean dispatchGenericMotionEvent(@NonNull final MotionEvent ev) {
                notifyUserInteraction();
                return super.dispatchGenericMotionEvent(ev);
            }

            @Override
            public boolean onKeyDown(final int keyCode, final KeyEvent event) {
                notifyUserInteraction();
                return super.onKeyDown(keyCode, event);
            }

            @Override
            public void setContentView(final View view, final ViewGroup.LayoutParams params) {
                super.setContentView(view, params);
                // Applied after the content is set so the color is in place for the window showing
                // that layout; all three overloads do the same.
                applyStatusBarColor();
            }

            @Override
            public void setContentView(final int layoutResID) {
                super.setContentView(layoutResID);
                applyStatusBarColor();
            }

            @Override
            public void setContentView(final View view) {
                super.setContentView(view);
                applyStatusBarColor();
            }

            private void applyStatusBarColor() {
                WindowUtils.setStatusBarColor(getWindow(), R.color.pfcommon_status_bar);
            }

            private void notifyUserInteraction() {
                // getActivity() is read again after the check, so forwarding happens only when
                // PromisedTaskUtils.isActivityValid accepts the current host.
                if (PromisedTaskUtils.isActivityValid(BaseDialogFragment.this.getActivity())) {
                    BaseDialogFragment.this.getActivity().onUserInteraction();
                }
            }
        };
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run here, before onCreateDialog, or the dialog would be built with the default
        // theme.
        applyWindowStyle();
    }

    protected void applyWindowStyle() {
        // Without a valid activity the style stays at DialogFragment's default.
        if (!PromisedTaskUtils.isActivityValid(getActivity())) {
            return;
        }
        // Example: an activity window in full screen yields FullScreenWindow, otherwise
        // NonFullScreenWindow; STYLE_NO_TITLE drops the title bar in both cases.
        setStyle(STYLE_NO_TITLE, WindowUtils.isFullScreen(getActivity().getWindow()) ? R.style.FullScreenWindow : R.style.NonFullScreenWindow);
    }

    // dismissals arriving while the fragment is not resumed are ignored
    @Override
    public void onDismiss(final DialogInterface dialog) {
        if (!isResumed()) {
            return;
        }

        // The framework's dismissal handling finishes first; the extra listener sees the dialog
        // only after that.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    public void setOnDismissListener(final DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hands this dialog to the leak watch, then disposes every registered disposable.
        Globals.watchForLeak(this);
        disposables.dispose();
    }

    @Override
    public void addDisposable(io.reactivex.disposables.Disposable disposable) {
        disposables.add(disposable);
    }

    @Override
    public void removeDisposable(io.reactivex.disposables.Disposable disposable) {
        // CompositeDisposable.remove also disposes the removed item, unlike delete.
        disposables.remove(disposable);
    }
}
