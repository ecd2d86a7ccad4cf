/*
 * Wraps one slider panel, found by id in a host view, and turns SeekBar callbacks into calls of
 * the overridable onProgressCommitted hook. Changes made by code are committed at once. Changes
 * the user drags are merged into pendingEvent and flushed on a posted ProgressUpdater run, but
 * only while isBusy() is false. When a flush is refused, the BufferChangeListener registered at
 * drag start retries it through applyPendingChange each time the curView buffer changes, until the
 * state is IDLE and nothing is pending. Flags force the panel invisible whatever visibility
 * callers set, and styleSeekBar rebuilds the bar's drawables as a two-way bar split at its
 * midpoint.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ThrottleHelper;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKFeatureRoomOperationEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.panzoomviewer.ImageLoader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ColorResolver;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ValueScale;

import ui.HalfColorDrawable;
import ui.ReverseClipDrawable;

/**
 * Encapsulates and simplifies {@code SeekBar} operations.
 */
public class SeekBarUnit {
    /**
     * Active flags. While either one is present the panel stays invisible (see setVisibility).
     */
    private final Set<Flag> flags = new HashSet<>();

    /**
     * Started when a user change begins to be applied (drag end or zero tap) and cancelled once
     * applyPendingChange finds the bar idle. It is never null, because setListener swaps null for
     * NO_OP.
     */
    @Deprecated
    private ActivityTask listener = ActivityTaskFactory.NO_OP;

    /**
     * Drag phase: TRACKING between touch start and stop, PENDING_STOP_TRACKING_EVENT after stop
     * until the last dragged value has been flushed, IDLE otherwise.
     */
    private State state = State.IDLE;

    private final ProgressUpdater progressUpdater = new ProgressUpdater();

    private final BufferChangeListener bufferListener = new BufferChangeListener(this);

    /**
     * Latest user change not yet committed. Newer changes overwrite it, so each flush delivers
     * only the last one.
     */
    private ProgressChange pendingEvent = null;
    /**
     * Last user change of the current drag. It survives commits so that the drag end can deliver
     * it again with tracking false; null means the drag produced no change.
     */
    private ProgressChange lastEvent = null;

    private final SeekBar seekBar;
    private final TextView titleText;
    private final TextView progressText;
    private final TextView zeroText;
    protected final View view;
    private boolean hasProgressText;
    /**
     * Visibility last asked for by callers, restored once no hiding flag is set.
     */
    private int visibility;

    /**
     * The label is set here as well, because SeekBar reports no change when the value is
     * unchanged.
     */
    public final void setProgress(int progress) {
        seekBar.setProgress(progress);
        updateProgressText(progress);
    }

    public final int getProgress() {
        return seekBar.getProgress();
    }

    public final void setTitle(int resId) {
        if (titleText != null) {
            titleText.setText(resId);
        }
    }


    public final boolean isTracking() {
        return state == State.TRACKING;
    }


    public final void setEnabled(boolean visible) {
        seekBar.setEnabled(visible);
    }


    public final void setVisibility(int visibility) {
        this.visibility = visibility;
        if (flags.contains(Flag.MODE_COLOR_PICKER) || flags.contains(Flag.MODE_FORCE_HIDE)) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(visibility);
        }
    }


    /**
     * Like setVisibility this checks both hiding flags, so the stored visibility comes back only
     * once neither flag is set.
     */
    private void updateVisibility() {
        if (flags.contains(Flag.MODE_COLOR_PICKER) || flags.contains(Flag.MODE_FORCE_HIDE)) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(visibility);
        }
    }

    /**
     * resId names the panel inside hostView, and that panel must hold a SeekBar with id
     * unitSeekBar. The seek bar's context must implement ThrottleHelper.Provider, or the cast
     * below throws ClassCastException.
     */
    protected SeekBarUnit(View hostView, int resId) {
        view = hostView.findViewById(resId);
        visibility = view.getVisibility();
        seekBar = (SeekBar) view.findViewById(R.id.unitSeekBar);
        titleText = (TextView) view.findViewById(R.id.seekbarTitleText);
        // The progress label is looked up in the host view rather than in the panel. When it is
        // absent, hasProgressText turns every label call into a no-op.
        progressText = (TextView) hostView.findViewById(R.id.seekbarProgressText);
        zeroText = (TextView) view.findViewById(R.id.bidirectionalZeroText);
        hasProgressText = progressText != null;

        // Every unit starts with the vertical slider layer list. styleSeekBar later casts it to
        // LayerDrawable and replaces its progress and background layers.
        Drawable d = Globals.getInstance().getResources().getDrawable(R.drawable.layer_list_slider_vertical);
        seekBar.setProgressDrawable(d);

        // the listener is bound through the hosting activity's throttle helper
        ((ThrottleHelper.Provider) seekBar.getContext()).getThrottleHelper()
                .bind(seekBar, new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The label follows every change, by user or code, before any commit.
                        updateProgressText(progress);

                        // Changes made by code skip the queue and are committed at once, even
                        // while isBusy() is true.
                        if (!fromUser) {
                            assert state != State.TRACKING;

                            commitProgress(progress, false);
                            return;
                        }

                        // Both fields point at the same change: pendingEvent is cleared after a
                        // commit, while lastEvent keeps it for the drag end.
                        lastEvent = pendingEvent = new ProgressChange(progress, true);
                        // schedule posts at most one run at a time, so a fast drag collapses into
                        // one commit per posted run.
                        progressUpdater.schedule();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Shows the label with the current value before any movement.
                        updateProgressText(seekBar.getProgress());
                        setProgressTextVisibility(View.VISIBLE);

                        state = State.TRACKING;
                        // Clearing lastEvent lets onStopTrackingTouch tell whether this drag
                        // changed anything.
                        lastEvent = null;

                        // when track start
                        bufferListener.register();
                    }

                    // onStopTrackingTouch moves the state to PENDING_STOP_TRACKING_EVENT instead of IDLE;
                    // the last change is applied once flushPending succeeds.
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Logs an intensity operation at every drag end, whether or not the bar
                        // moved.
                        new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.INTENSITY)
                                .send();

                        setProgressTextVisibility(View.INVISIBLE);

                        // No change during the drag means nothing needs to be delivered again, so
                        // the state goes straight to IDLE.
                        if (lastEvent == null) {
                            state = State.IDLE;
                            return;
                        }

                        state = State.PENDING_STOP_TRACKING_EVENT;
                        // The listener task is started before the flush, so it runs before the
                        // final value is committed.
                        listener.execute();
                        // While busy this flush does nothing and the buffer observer finishes it
                        // later. When it succeeds the state becomes IDLE first, so the final
                        // commit reports tracking as false.
                        flushPending();
                    }
                });

    }

    /**
     * Adding or removing a flag re-applies visibility at once. The Set makes a repeated add change
     * nothing.
     */
    public final void addFlag(Flag mode) {
        flags.add(mode);
        updateVisibility();
    }

    public final void removeFlag(Flag mode) {
        flags.remove(mode);
        updateVisibility();
    }

    @Deprecated
    public final void setListener(@Nullable ActivityTask listener) {
        this.listener = listener == null ? ActivityTaskFactory.NO_OP : listener;
    }

    /**
     * Called on each curView buffer change while the observer is registered. It first tries to
     * commit; if a change is still held back it posts another attempt. Only when nothing is
     * pending and the state is IDLE does it cancel the listener and stop observing.
     */
    private void applyPendingChange() {
        if (flushPending()) {
            return;
        }

        if (pendingEvent != null) {
            progressUpdater.schedule();
            return;
        }

        // tracking finished: cancel the listener and stop observing buffer changes
        if (state == State.IDLE) {
            listener.cancel();
            bufferListener.unregister();
        }
    }

    /**
     * Returns true only when a change was committed, and returns false without touching any state
     * while busy. Example: a drag ends at 40 while busy, so the state stays
     * PENDING_STOP_TRACKING_EVENT; on a later buffer change with nothing busy, 40 moves into
     * pendingEvent, the state turns IDLE and 40 is committed with tracking false.
     */
    private boolean flushPending() {
        if (isBusy()) {
            return false;
        }

        // flush events
        if (state == State.PENDING_STOP_TRACKING_EVENT) {
            // The state must change before the commit, since commitProgress reads isTracking().
            state = State.IDLE;

            pendingEvent = lastEvent;
            lastEvent = null;
        }

        if (pendingEvent == null) {
            return false;
        }

        // The tracking flag is read at commit time, so commits during a drag report true and the
        // final one reports false.
        commitProgress(pendingEvent.progress, pendingEvent.fromUser);
        pendingEvent = null;
        return true;
    }

    private void commitProgress(int progress, boolean fromUser) {
        onProgressCommitted(progress, fromUser, isTracking());
    }

    /**
     * Default busy test. Overriding either this method or isSeekBlocked holds back user commits.
     */
    protected boolean isBusy() {
        return isSeekBlocked();
    }

    /**
     * Whether seeking is held back; by default while the beautifier still has tasks pending.
     * Subclasses override this (or {@link #isBusy()}) to hold it back on their own condition.
     */
    protected boolean isSeekBlocked() {
        return BeautifierManager.getInstance().hasPendingTasks();
    }

    /**
     * Every commit passes through here, whether immediate or flushed. The default forwards to
     * onProgressChanged, so a subclass may override either hook.
     */
    protected void onProgressCommitted(int progress, boolean fromUser, boolean tracking) {
        onProgressChanged(progress, fromUser, tracking);
    }

    /**
     * The same hook under the name some panels use: a committed progress, whether the user made
     * it, and whether it came while the bar was still being dragged.
     */
    protected void onProgressChanged(int percent, boolean byUser, boolean tracking) {
    }

    /**
     * Shows the raw seek bar progress, not a scaled value.
     */
    protected void updateProgressText(int progress) {
        if (hasProgressText) progressText.setText(String.valueOf(progress));
    }

    private void setProgressTextVisibility(int visibility) {
        if (hasProgressText) progressText.setVisibility(visibility);
    }


    public void setMax(int max) {
        seekBar.setMax(max);
    }

    public void setZeroTextColor(int color) {
        if (zeroText != null) {
            zeroText.setTextColor(color);
        }
    }

    /** Colors the bar's thumb and track. */
    public void setProgressColor(@ColorInt int color) {
        // SRC_IN keeps each drawable's shape and alpha but paints it in the given color. The thumb
        // is skipped when the bar has none.
        seekBar.getProgressDrawable().setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        if (seekBar.getThumb() != null) {
            seekBar.getThumb().setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /** Colors the bar's title, progress and zero texts. */
    public void setTextColor(@ColorInt int color) {
        if (titleText != null) {
            titleText.setTextColor(color);
        }
        if (progressText != null) {
            progressText.setTextColor(color);
        }
        setZeroTextColor(color);
    }

    /**
     * Either flag hides the panel. They are kept separately, so removing one leaves the other in
     * force.
     */
    public enum Flag {
        MODE_COLOR_PICKER,
        MODE_FORCE_HIDE,
    }

    //have zero value text
    public void bindZeroText(int zeroColor) {
        // Requires the panel to contain bidirectionalZeroText, because zeroText is used here
        // without a null check.
        zeroText.setVisibility(View.VISIBLE);
        zeroText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap moves the bar to the progress that ValueScale maps from 0. It then follows
                // the same queued path as a drag: it registers the observer and starts the
                // listener, so the change is retried while busy.
                int zeroValue = ValueScale.toProgress(0);
                setProgress(zeroValue);
                bufferListener.register();
                listener.execute();
                lastEvent = pendingEvent = new ProgressChange(zeroValue, true);
                progressUpdater.schedule();
            }
        });
        // Also restyles the bar as a two-way bar in zeroColor.
        styleSeekBar(seekBar, zeroColor);

    }

    private enum State {
        IDLE,
        TRACKING,
        PENDING_STOP_TRACKING_EVENT
    }

    /**
     * Immutable record of one progress value and whether the user made it.
     */
    private static class ProgressChange {
        private final int progress;
        private final boolean fromUser;

        private ProgressChange(int progress, boolean fromUser) {
            this.progress = progress;
            this.fromUser = fromUser;
        }
    }

    /**
     * Posts itself on the seek bar's message queue, so pending changes are flushed on the UI
     * thread.
     */
    private class ProgressUpdater implements Runnable {
        private boolean posted;

        /**
         * posted stays true until run finishes, so repeated calls add no extra runs.
         */
        private void schedule() {
            if (!posted) {
                seekBar.post(this);
                posted = true;
            }
        }

        @Override
        public void run() {
            // posted is reset only after flushing, so a schedule call made during the flush adds
            // no second run.
            flushPending();
            posted = false;
        }
    }

    /**
     * Holds the unit weakly, so registration with the status manager does not keep the unit alive.
     * Once the unit is collected, the next callback unregisters this observer.
     */
    private static class BufferChangeListener implements StatusManager.BufferObserver {
        private final WeakReference<SeekBarUnit> unitRef;

        private BufferChangeListener(SeekBarUnit unit) {
            this.unitRef = new WeakReference<>(unit);
        }

        @Override
        public void onBufferChanged(ImageLoader.BufferName bufferName) {
            SeekBarUnit unit = unitRef.get();
            if (unit == null) {
                unregister();
                return;
            }

            // Only changes to the curView buffer retry the flush; other buffers are ignored.
            if (bufferName != ImageLoader.BufferName.curView) {
                return;
            }

            unit.applyPendingChange();
        }

        /**
         * Called at each drag start and each zero tap.
         */
        void register() {
            StatusManager.getCurrent().addBufferObserver(this);
        }

        void unregister() {
            StatusManager.getCurrent().removeBufferObserver(this);
        }
    }

    public static class SecondSeekBarUnit extends SeekBarUnit {
        public SecondSeekBarUnit(View host) {
            super(host, R.id.seek_bar_unit_2);
        }
    }

    public static class FirstSeekBarUnit extends SeekBarUnit {
        public FirstSeekBarUnit(View host) {
            super(host, R.id.seek_bar_unit_1);
        }
    }

    @Deprecated
    public static class LooksSeekBarUnit extends SeekBarUnit {
        public LooksSeekBarUnit(View host) {
            super(host, R.id.seek_bar_unit_looks);
        }
    }

    public static class TitledSeekBarUnit extends SeekBarUnit {
        /**
         * Field initialisers run after the super constructor, so view is already set. The panel
         * must contain firstTitle and secondTitle.
         */
        private final TextView firstTitle = ((TextView) view.findViewById(R.id.firstTitle));
        private final TextView secondTitle = ((TextView) view.findViewById(R.id.secondTitle));

        public TitledSeekBarUnit(View host, int id, @ColorInt int color) {
            super(host, id);

            firstTitle.setTextColor(color);
            secondTitle.setTextColor(color);
        }

        public void setTitles(String first, String second) {
            firstTitle.setText(first);
            secondTitle.setText(second);
        }

        /** Same as {@link #setTitles(String, String)}. */
        public final void setLabels(String first, String second) {
            setTitles(first, second);
        }

        @Override
        public void setTextColor(@ColorInt int color) {
            super.setTextColor(color);
            firstTitle.setTextColor(color);
            secondTitle.setTextColor(color);
        }

        public final void setContentDescriptions(String first, String second) {
            firstTitle.setContentDescription(first);
            secondTitle.setContentDescription(second);
        }

        /** Same as {@link #setContentDescriptions(String, String)}. */
        public final void setDescriptions(String first, String second) {
            setContentDescriptions(first, second);
        }
    }

    /**
     * Replaces the progress layer with a level list plus a dot in clickColor, and the background
     * with a thin bar in clickColor. The bar's progress drawable must be a LayerDrawable with
     * progress and background layers.
     */
    public static void styleSeekBar(SeekBar seekBar, int clickColor) {
        // Width and height of the dot.
        final int dim = ResourceUtils.getDimen(R.dimen.t5dp);

        LayerDrawable thumbDrawable = new LayerDrawable(new Drawable[]{createLevelDrawable(), createOvalDrawable(dim, dim, clickColor)});
        LayerDrawable progressDrawable = (LayerDrawable) seekBar.getProgressDrawable();
        progressDrawable.setDrawableByLayerId(android.R.id.progress, thumbDrawable);
        progressDrawable.setDrawableByLayerId(android.R.id.background, createRectDrawable(clickColor));

        seekBar.setProgressDrawable(progressDrawable);
        // Setting the max up and back leaves it unchanged but makes ProgressBar refresh its
        // progress, so the new drawables get their level at once.
        seekBar.setMax(seekBar.getMax() + 1);
        seekBar.setMax(seekBar.getMax() - 1);
    }

    /**
     * A bar of t2dp height, centred vertically in whatever bounds it is given.
     */
    private static Drawable createRectDrawable(int color) {
        ShapeDrawable drawable = new ShapeDrawable(new RectShape()) {
            private final int height = ResourceUtils.getDimen(R.dimen.t2dp);

            @Override
            public void setBounds(int left, int top, int right, int bottom) {
                // avg is top plus bottom, twice the centre. Example: bounds 0 to 20 with height 4
                // give 8 to 12.
                int avg = top + bottom;
                super.setBounds(left, (avg - getIntrinsicHeight()) / 2, right, (avg + getIntrinsicHeight()) / 2);
            }

            @Override
            public int getIntrinsicWidth() {
                return super.getIntrinsicWidth();
            }

            @Override
            public int getIntrinsicHeight() {
                return height;
            }
        };

        drawable.getPaint().setColor(color);
        return drawable;
    }

    /**
     * ProgressBar sets the progress layer's level from 0 to 10000 in proportion to progress over
     * max, and this list picks its drawable by that level, centred vertically like the track.
     */
    private static LevelListDrawable createLevelDrawable() {
        LevelListDrawable drawable = new LevelListDrawable() {
            private final int height = ResourceUtils.getDimen(R.dimen.t2dp);

            @Override
            public void setBounds(int left, int top, int right, int bottom) {
                int avg = top + bottom;
                super.setBounds(left, (avg - getIntrinsicHeight()) / 2, right, (avg + getIntrinsicHeight()) / 2);
            }

            @Override
            public int getIntrinsicWidth() {
                return super.getIntrinsicWidth();
            }

            @Override
            public int getIntrinsicHeight() {
                return height;
            }

        };

        // Levels up to 5000 mean progress at or below half the max. Example: progress 30 of 100
        // gives level 3000, so this reverse clip is drawn.
        drawable.addLevel(0, 5000, new ReverseClipDrawable(
                new HalfColorDrawable(ColorResolver.getColor(R.color.seek_bar_progress), HalfColorDrawable.Align.LEFT),
                ReverseClipDrawable.Orientation.HORIZONTAL));
        // Levels above 5000: progress 70 of 100 gives 7000, and this ClipDrawable, anchored left,
        // draws the left 70 percent of its content.
        drawable.addLevel(5001, 10000, new ClipDrawable(new HalfColorDrawable(ColorResolver.getColor(R.color.seek_bar_progress), HalfColorDrawable.Align.RIGHT), Gravity.LEFT, ClipDrawable.HORIZONTAL));
        return drawable;
    }

    /**
     * A fixed width-by-height oval centred in the bounds it is given. Example: bounds 0 to 40 wide
     * with width 10 give 15 to 25.
     */
    private static Drawable createOvalDrawable(final int width, final int height, int color) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape()) {

            @Override
            public void setBounds(int left, int top, int right, int bottom) {
                left += (right - left - getIntrinsicWidth()) / 2;
                top += (bottom - top - getIntrinsicHeight()) / 2;
                super.setBounds(left, top, left + getIntrinsicWidth(), top + getIntrinsicHeight());
            }

            @Override
            public int getIntrinsicWidth() {
                return width;
            }

            @Override
            public int getIntrinsicHeight() {
                return height;
            }
        };

        drawable.getPaint().setColor(color);
        return drawable;
    }

}
