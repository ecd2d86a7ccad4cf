/*
 * Shows a toast-like message in a borderless Dialog instead of a system Toast. makeToast builds
 * the dialog and its content view. show displays the dialog and schedules fadeOut after duration
 * milliseconds. fadeOut cancels any pending timer, plays a 300 ms fade and dismisses the dialog
 * when the fade ends. Dialog work is posted to a Handler created in the constructor, so it runs on
 * the looper of the thread that made the toast. ToastBuilder keeps one current toast and fades it
 * before showing the next.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.pf.common.utility.ResourceUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

public class SimpleToast {
    private Handler handler= null;
    private Dialog dialog = null;
    private View view = null;
    private int duration = 0;
    /**
     * Non-null only between show and the first fadeOut; fadeOut acts only while it is set, so
     * later calls do nothing.
     */
    private Runnable hideRunnable = null;

    private SimpleToast() {
        handler = new Handler();
    }

    /**
     * Callable from the timer or a touch; the work is posted so it runs on the handler's thread
     * after any pending show.
     */
    public void fadeOut() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (hideRunnable != null ) {
                    // Cancels the scheduled timer when the fade was triggered by a touch.
                    handler.removeCallbacks(hideRunnable);
                    hideRunnable = null;

                    // Only a visible dialog is faded and dismissed.
                    if (dialog.isShowing()) {
                        // fade out
                        AlphaAnimation inAnimation = new AlphaAnimation(1.0f, 0.0f);
                        inAnimation.setDuration(300);
                        view.setAnimation(inAnimation);
                        view.startAnimation(inAnimation);
                        inAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Dismissal waits for the fade to end so the view is seen fading
                                // first.
                                dialog.dismiss();
                                dialog = null;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    }
                }
            }
        });
    }

    public void show() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dialog.show();
                hideRunnable = new Runnable() {
                    @Override
                    public void run() {
                        fadeOut();
                    }
                };

                // For example, a duration of 2000 starts the fade about 2 s after show, and the
                // dialog is gone roughly 300 ms later.
                handler.postDelayed(hideRunnable, duration);
            }
        });
    }

    public static class ToastBuilder {
        private String text = null;
        private SimpleToast toast = null;
        /**
         * Read once when the builder is created and applied to every toast it makes.
         */
        private final int backgroundColor = ResourceUtils.getColor(R.color.alert_dialog_background_color_pink);
        private final int textResId;

        public ToastBuilder() {
            this.textResId = 0;
        }

        public ToastBuilder(int textResId) {
            this.textResId = textResId;
        }

        /**
         * Fades the previous toast before a new one replaces it, so no more than one toast from
         * this builder stays on screen.
         */
        private void dismissToast() {
            if (toast != null) {
                toast.fadeOut();
                toast = null;
            }
        }

        public void showResource(Activity activity, int duration, boolean showUpAlign) {
            dismissToast();

            final boolean isResReady = textResId > 0;
            // text is resolved only while it is still null, so the first call caches the string
            // and later calls reuse it.
            final boolean isTextRead = text == null;

            if (isResReady && isTextRead) {
                text = activity.getResources().getString(textResId);
            }

            showText(activity, text, duration, showUpAlign);

        }

        public void showText(Activity activity, String text, int duration, boolean showUpAlign) {
            dismissToast();

            toast = SimpleToast.makeToast(activity, text, duration, showUpAlign, backgroundColor);
            toast.show();
        }
    }

    public static SimpleToast makeToast(final Activity activity, CharSequence text, int duration, boolean aligntop, int backgroundColor) {
        final SimpleToast toast = new SimpleToast();
        toast.duration = duration;
        toast.dialog = createDialog(activity);

        LayoutInflater mInflater = LayoutInflater.from(activity);
        View dialogView = mInflater.inflate(R.layout.simple_custom_toast, null);

        dialogView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                toast.fadeOut();
                return true;
            }
        });

        // A value of -1 leaves the layout's own background color in place.
        if (backgroundColor!=-1) {
            View background = dialogView.findViewById(R.id.dialog_background);
            background.setBackgroundColor(backgroundColor);
        }

        TextView textview = (TextView) dialogView.findViewById(R.id.hintTextView);

        textview.setText(text);

        // When aligntop is true the text is left-aligned; otherwise the layout's gravity stays.
        if (aligntop) {
            textview.setGravity(Gravity.LEFT);
        }

        toast.view = dialogView;
        toast.dialog.setContentView(dialogView);
        return toast;

    }

    private static Dialog createDialog(Activity activity) {
        // The theme matches the host window, so a full-screen activity gets a full-screen dialog
        // style.
        final int resid = isFullScreen(activity.getWindow()) ? R.style.FullScreenWindow :R.style.NonFullScreenWindow;

        Dialog dialog = new Dialog(activity, resid) {
            @Override
            public void dismiss() {
                super.dismiss();
            }
        };
        Window window = dialog.getWindow();
        if (window != null) {
            // Must run before setContentView in makeToast, because window features cannot be
            // requested once content is set.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        return dialog;
    }

    public static boolean isFullScreen(Window window) {
        // Masks the window flags with FLAG_FULLSCREEN; any set bit gives a nonzero result and so
        // true.
        return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) > 0;
    }
}
