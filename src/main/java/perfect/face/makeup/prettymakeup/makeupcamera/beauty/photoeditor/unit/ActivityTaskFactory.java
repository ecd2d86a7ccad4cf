/*
 * Builds ActivityTask objects that open an editing session with a timestamp and mode, aimed either
 * at an editing panel or at an activity. Callers pick a target with forPanel, forActivity or
 * forEditor, set values with the chained setters, and then call the builder's execute to get a
 * task. Panel tasks read the builder's timestamp and mode when the task runs, so setter calls made
 * later still take effect. Activity tasks copy those values when they are built, and they look up
 * the activity again on every execute or cancel.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

import com.pf.common.base.StringNormalizer;
import com.pf.common.utility.ExceptionUtils;

import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;

public class ActivityTaskFactory {
    /**
     * Shared task whose two methods do nothing, for callers that need a task but have no work.
     */
    public static final ActivityTask NO_OP = new NoOpTask();

    public static ActivityTaskFactory.ActivityTaskBuilder forPanel(EditingSessionPanel.LegacyEditingSessionPanel panel) {
        return new perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ActivityTaskFactory.ActivityTaskBuilder.PanelTaskBuilder(StringNormalizer.checkNotNull(panel));
    }

    public static ActivityTaskFactory.ActivityTaskBuilder forActivity(BaseFragmentActivity activity) {
        // The activity is captured now, so the provider returns this same reference each time; if
        // it is null, the task's execute and cancel do nothing.
        return new ActivityTaskFactory.ActivityTaskBuilder.CallableTaskBuilder(() -> activity);
    }

    public static ActivityTaskFactory.ActivityTaskBuilder forEditor(EditViewActivity.EditToolbarFragment fragment) {
        // getEditViewActivity is called on each execute or cancel, not here, so the task reaches
        // whatever activity the fragment has at that moment.
        return new ActivityTaskFactory.ActivityTaskBuilder.CallableTaskBuilder(() -> fragment.getEditViewActivity());
    }

    public static class NoOpTask implements ActivityTask {
        public NoOpTask() {
        }

        @Override
        public void execute() {
        }

        @Override
        public void cancel() {
        }
    }

    private static class ShowActivityTask extends ActivityTaskFactory.ActivityTaskBase {
        ShowActivityTask(ActivityTaskFactory.ActivityTaskBuilder.CallableTaskBuilder builder) {
            super(builder);
        }

        @Override
        void executeOn(BaseFragmentActivity activity) {
            // Uses the timestamp and mode copied from the builder when this task was created.
            activity.openSession(this.timestamp, this.mode);
        }

        @Override
        void cancelOn(BaseFragmentActivity activity) {
            // Cancelling only hides the busy indicator on the activity.
            activity.hideBusyIndicator();
        }
    }

    private abstract static class ActivityTaskBase implements ActivityTask {
        /**
         * timestamp and mode are copied from the builder in the constructor, so setter calls made
         * after the task is built do not change it.
         */
        final long timestamp;
        final int mode;
        private final Callable<BaseFragmentActivity> activityProvider;

        ActivityTaskBase(ActivityTaskFactory.ActivityTaskBuilder.CallableTaskBuilder builder) {
            this.activityProvider = builder.activityProvider;
            this.mode = builder.mode;
            this.timestamp = builder.timestamp;
        }

        @Override
        public void execute() {
            // The provider is asked again on each call; a null activity makes the call a no-op.
            BaseFragmentActivity activity = ExceptionUtils.callQuietly(this.activityProvider);
            if (activity != null) {
                this.executeOn(activity);
            }

        }

        @Override
        public void cancel() {
            BaseFragmentActivity activity = ExceptionUtils.callQuietly(this.activityProvider);
            if (activity != null) {
                this.cancelOn(activity);
            }

        }

        /**
         * Runs only when the provider gave a non-null activity.
         */
        abstract void executeOn(BaseFragmentActivity activity);

        abstract void cancelOn(BaseFragmentActivity activity);
    }

    public abstract static class ActivityTaskBuilder {
        /**
         * Both values stay 0 unless their setters are called before execute.
         */
        long timestamp;
        int mode;

        public ActivityTaskBuilder() {
        }

        public ActivityTaskFactory.ActivityTaskBuilder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public ActivityTaskFactory.ActivityTaskBuilder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        /**
         * Returns a new task and does not run it; the caller must invoke the task's own execute.
         */
        public abstract ActivityTask execute();

        private static class PanelTaskBuilder extends ActivityTaskFactory.ActivityTaskBuilder {
            private final EditingSessionPanel.LegacyEditingSessionPanel panel;

            private PanelTaskBuilder(EditingSessionPanel.LegacyEditingSessionPanel panel) {
                this.panel = panel;
            }

            @Override
            public ActivityTask execute() {
                return new ActivityTask() {
                    @Override
                    public void execute() {
                        // The timestamp and mode are read through PanelTaskBuilder.this when this
                        // runs, so they are the builder's current values, not a snapshot.
                        PanelTaskBuilder.this.panel.setSession(PanelTaskBuilder.this.panel.openSession(PanelTaskBuilder.this.timestamp, PanelTaskBuilder.this.mode));
                    }

                    @Override
                    public void cancel() {
                        // Cancelling calls createTemplate on the panel and opens no session.
                        PanelTaskBuilder.this.panel.createTemplate();
                    }
                };
            }
        }

        private static class CallableTaskBuilder extends ActivityTaskFactory.ActivityTaskBuilder {
            private final Callable<BaseFragmentActivity> activityProvider;

            private CallableTaskBuilder(Callable<BaseFragmentActivity> activityProvider) {
                this.activityProvider = activityProvider;
            }

            @Override
            public ActivityTask execute() {
                // Each call makes a new task holding the timestamp and mode set at this moment.
                return new ActivityTaskFactory.ShowActivityTask(this);
            }

        }
    }

}
