/*
 * Shows a non-cancelable loading dialog whose indicator appears only after an optional show delay
 * and, once the loading circle has started, stays up for at least a minimum time. onStart runs
 * scheduleShow, which runs showRunnable at once or posts it through Globals. showRunnable makes
 * the switcher visible and starts the circle, and startLoading records the start time in
 * shownAtMillis. dismiss compares the elapsed uptime against the minimum, then either dismisses
 * immediately or posts dismissRunnable for the remaining gap. A custom view can take the circle's
 * place in the switcher's second child; doing so clears the start time, so the minimum no longer
 * applies. Each instance may be started only once.
 */
package ui.dialogs;

import android.app.Activity;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.pf.common.base.StringNormalizer;
import com.pf.common.utility.PermissionChecker;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.DebugTrace;

import ui.BarrierView;
import ui.LoadingCircleView;

/**
 * Dialog that display loading indicator to user.
 * <p/>
 * <p>To show your custom UI, use {@link #setCustomView(View)}</p>
 */
public class BusyIndicatorDialog extends BaseDialog {

    /**
     * Making the switcher visible is what reveals the indicator after the delay. The circle starts
     * only while the switcher shows child 0, so no start time is stamped while a custom view is
     * displayed.
     */
    private final Runnable showRunnable = new Runnable() {

        @Override
        public void run() {
            switcher.setVisibility(View.VISIBLE);
            if (isIdle()) {
                startLoading();
            }
        }
    };
    /**
     * Calls the base dismiss directly rather than this class's override, so the minimum-visible
     * check is not repeated when the posted gap ends; it does so only when PermissionChecker
     * passes for the activity.
     */
    private final Runnable dismissRunnable = new Runnable() {

        @Override
        public void run() {
            if (PermissionChecker.of(getActivity()).pass()) {
                BusyIndicatorDialog.super.dismiss();
            }
        }
    };
    private final long showDelayMillis;
    private final long minVisibleMillis;
    private final ViewSwitcher switcher;
    private final LoadingCircleView loadingView;
    private final BarrierView barrierView;
    /**
     * Uptime in milliseconds when the loading circle last started. A value of -1 means it has not
     * started yet or a custom view replaced it, and either case turns off the minimum-visible wait
     * in dismiss.
     */
    private long shownAtMillis = -1;
    /**
     * Prevent showing same Dialog instance again.
     */
    private boolean canShow = true;
    private BackPressListener backPressListener;
    /**
     * Receives the touches that the barrier lets through; the constructor sets it to the owning
     * activity.
     */
    private Window.Callback touchEventTarget;

    /**
     * Private constructor for builder
     *
     * @param builder To construct.
     */
    private BusyIndicatorDialog(Builder builder) {
        super(builder.activity, R.layout.busy_indicator_dialog);

        DebugTrace.TraceSpan internalSpan = DebugTrace.begin("BusyIndicatorDialog",
                "BusyIndicatorDialog::constructor");

        this.showDelayMillis = builder.showDelayMillis;
        this.minVisibleMillis = builder.minVisibleMillis;

        DebugTrace.TraceSpan s1 = DebugTrace.begin("BusyIndicatorDialog",
                "setWindowAnimations");
        StringNormalizer.checkNotNull(getWindow()).setWindowAnimations(R.style.WindowFadeOutAnimationFast);
        s1.close();

        // The user cannot cancel the dialog, so it closes only through dismiss.
        setCancelable(false);

        DebugTrace.TraceSpan s2 = DebugTrace.begin("BusyIndicatorDialog",
                "findViewById(R.id.busy_indicator_switcher)");
        this.switcher = (ViewSwitcher) this.findViewById(R.id.busy_indicator_switcher);
        s2.close();

        DebugTrace.TraceSpan s3 = DebugTrace.begin("BusyIndicatorDialog",
                "createLoadingCircleView");
        this.loadingView = this.createLoadingCircleView();
        s3.close();

        DebugTrace.TraceSpan s4 = DebugTrace.begin("BusyIndicatorDialog",
                "findViewById(R.id.barrier_view)");
        BarrierView barrierView = (BarrierView) this.findViewById(R.id.barrier_view);
        s4.close();
        this.barrierView = barrierView;
        // Passthrough touches go to the activity unless setTouchEventTarget replaces the target.
        this.touchEventTarget = getActivity();

        internalSpan.close();
    }

    /**
     * Creates the loading circle with the builtIn frame as its parent, adds it there and returns
     * it for the final loadingView field.
     */
    private LoadingCircleView createLoadingCircleView() {

        DebugTrace.TraceSpan s1 = DebugTrace.begin("BusyIndicatorDialog",
                "setWindowAnimations");
        final FrameLayout builtIn = (FrameLayout) this.findViewById(R.id.builtIn);
        s1.close();

        DebugTrace.TraceSpan s2 = DebugTrace.begin("BusyIndicatorDialog",
                "LoadingCircleView.create()");
        final LoadingCircleView loadingView = LoadingCircleView.create(getActivity(), builtIn);
        s2.close();

        DebugTrace.TraceSpan s3 = DebugTrace.begin("BusyIndicatorDialog",
                "builtIn.addView()");
        builtIn.addView(loadingView);
        s3.close();

        return loadingView;
    }

    /**
     * Starting the circle and stamping the time together means dismiss measures visibility from
     * the moment the circle began to spin.
     */
    private void startLoading() {
        this.loadingView.start();
        //noinspection WrongConstant
        this.shownAtMillis = SystemClock.uptimeMillis();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A second show of the same instance throws, because canShow is set to false here and
        // nothing sets it back.
        if (!canShow) {
            throw new IllegalStateException("Can't show same instance again!!!");
        }
        canShow = false;

        scheduleShow();
    }

    private void scheduleShow() {
        // Removing any pending post first keeps at most one scheduled show for this dialog.
        Globals.removeCallbacks(this.showRunnable);
        // A delay of zero or less shows the indicator synchronously within onStart.
        if (this.showDelayMillis > 0) {
            Globals.postDelayed(this.showRunnable, this.showDelayMillis);
        } else {
            this.showRunnable.run();
        }
    }

    @Override
    protected void onStop() {
        // Cancels a pending show, so a dialog stopped during the delay never turns the switcher
        // visible later.
        Globals.removeCallbacks(showRunnable);
        super.onStop();
    }

    @Override
    public void dismiss() {
        // A dialog that is not showing is a no-op here, and no dismiss is scheduled for it.
        if (!isShowing()) {
            return;
        }

        // A repeat dismiss during the wait replaces the pending post with a freshly computed gap.
        Globals.removeCallbacks(this.dismissRunnable);

        //noinspection WrongConstant
        final long elapsedShowTimeMillis = SystemClock.uptimeMillis() - shownAtMillis;
        // Example: with minVisible 500 and the circle started 200 ms ago, the gap is 300 and
        // dismissal is posted 300 ms later. Had it started 600 ms ago, the gap would be -100 and
        // dismissal is immediate. When shownAtMillis is -1, because the show delay has not yet run
        // or a custom view is shown, dismissal is also immediate.
        final long gapMillis = minVisibleMillis - elapsedShowTimeMillis;
        if (minVisibleMillis > 0 && shownAtMillis >= 0 && gapMillis > 0) {
            Globals.postDelayed(this.dismissRunnable, gapMillis);
        } else {
            super.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // A listener that returns true consumes the back press; otherwise the base handling runs.
        if (backPressListener == null || !backPressListener.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Set content view by layout resource id
     *
     * @param layoutId Resource layout id
     */
    public void setContentLayout(int layoutId) {

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // The layout is inflated against builtIn for its layout params but not attached;
        // setCustomView then puts it in the custom frame.
        final View content = inflater.inflate(layoutId, (ViewGroup) this
                .findViewById(R.id.builtIn), false);
        this.setCustomView(content);
    }

    /**
     * Shows the given view in place of the loading circle; null switches back to the loading circle.
     *
     * @param view custom view to set inside.
     */
    public void setCustomView(View view) {

        if (view != null) {

            // Child 1 holds the custom frame; child 0 holds the loading circle, which is what
            // isIdle checks.
            switcher.setDisplayedChild(1);

            final FrameLayout custom = (FrameLayout) findViewById(R.id.custom);
            custom.removeAllViews();
            custom.addView(view);

            // Clears the start time so dismiss does not impose the minimum visible time on custom
            // content.
            shownAtMillis = -1;

        } else if (!isIdle()) {

            // Null has an effect only while a custom view is shown. The circle restarts here only
            // if the show delay has already passed, meaning the switcher is visible; otherwise
            // showRunnable starts it later.
            switcher.setDisplayedChild(0);

            if (switcher.getVisibility() == View.VISIBLE) {
                startLoading();
            }
        }
    }

    /**
     * Views whose touches on the barrier are dispatched to the touch event target.
     *
     * @param views that pass the touch event to the touch target.
     */
    public void setPassthroughViews(Iterable<View> views) {
        barrierView.setPassthroughViews(views);
        // Touches that the barrier reports as attachedTo are forwarded to touchEventTarget, and
        // the flag is returned as the handled result.
        barrierView.setOnBarrierTouchListener(new BarrierView.OnBarrierTouchListener() {

            @Override
            public boolean onBarrierTouch(View barrierView, MotionEvent ev, boolean attachedTo) {
                if (attachedTo) {
                    touchEventTarget.dispatchTouchEvent(ev);
                }
                return attachedTo;
            }
        });
    }

    public void setBackPressListener(BackPressListener backPressListener) {
        this.backPressListener = backPressListener;
    }

    public void setTouchEventTarget(Window.Callback target) {
        // A null target is rejected with the given message, so the barrier listener always has a
        // target to dispatch to.
        this.touchEventTarget = StringNormalizer.requireNonNull(target, "touchEventDispatchingTarget can't be null");
    }

    /**
     * True when the loading-circle child is displayed, whether or not the circle is running.
     */
    private boolean isIdle() {
        return switcher.getDisplayedChild() == 0;
    }

    /**
     * Each constant carries a string resource id in stringResId; NO_CHANGE holds -1000 instead of
     * a resource id.
     */
    @Deprecated
    public enum Text {
        LOOKS(R.string.waiting_cursor_apply_look_effect),
        PROCESSING(R.string.waiting_cursor_processing_effect),
        ACCESSORY(R.string.waiting_cursor_apply_accessory_effect),
        FACE_SCANNING(R.string.waiting_cursor_face_scanning),
        KAI_EYEBROW(R.string.kai_calculating),
        NO_CHANGE(-1000);
        public final int stringResId;

        Text(int stringResId) {
            this.stringResId = stringResId;
        }
    }

    /**
     * Builder for {@link BusyIndicatorDialog}.
     * <p/>
     * <p>Call {@link #build()} for creating an instance.</p>
     */
    public final static class Builder {

        private final Activity activity;
        /**
         * Both values default to 0, which means the indicator shows at once and has no minimum
         * visible time.
         */
        private long showDelayMillis;
        private long minVisibleMillis;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * delay between .show() call and actual showing to user.
         *
         * @param millis delay in milliseconds.
         * @return The same instance.
         */
        public Builder setShowDelay(long millis) {
            this.showDelayMillis = millis;
            return this;
        }

        /**
         * minimum milliseconds to show indicator.
         *
         * @param millis delay in milliseconds.
         * @return The same instance.
         */
        public Builder setMinVisible(long millis) {
            this.minVisibleMillis = millis;
            return this;
        }

        /**
         * Builds an instance using properties.
         *
         * @return New instance.
         */
        public BusyIndicatorDialog build() {

            DebugTrace.TraceSpan s1 = DebugTrace.begin("BusyIndicatorDialog",
                    "BusyIndicatorDialog::Builder::build");
            // The dialog copies the builder's values into final fields, so later builder changes
            // do not affect an instance already built.
            BusyIndicatorDialog dialog = new BusyIndicatorDialog(this);
            s1.close();

            return dialog;
        }
    }
}
