/*
 * Runs a named task at a fixed interval on its own background thread while an activity is resumed.
 * start creates a HandlerThread named after the task and posts the first delayed message with what
 * 1. Each such message runs the task on that thread and posts the next one only while the resumed
 * flag is set. A pause therefore lets the pending run happen and then ends the chain, and a resume
 * restarts it when nothing is pending.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.TimeUnit;

public final class ActivityForegroundTimer implements Application.ActivityLifecycleCallbacks
{
    private final long intervalMs;
    private final NamedTask task;

    private Handler handler;
    private boolean resumed;

    public static class ActivityForegroundTimerBuilder
    {
        private final NamedTask task;
        private final long intervalMs;

        public ActivityForegroundTimerBuilder(NamedTask task, long interval, TimeUnit timeUnit)
        {
            this.task = task;
            this.intervalMs = timeUnit.toMillis(interval);
        }

        public ActivityForegroundTimer build()
        {
            return new ActivityForegroundTimer(this);
        }

        public ActivityForegroundTimer buildAndStart()
        {
            ActivityForegroundTimer timer = build();
            timer.start();
            return timer;
        }
    }

    private ActivityForegroundTimer(ActivityForegroundTimerBuilder builder)
    {
        this.intervalMs = builder.intervalMs;
        this.task = builder.task;
    }

    public void start()
    {
        HandlerThread handlerThread = new HandlerThread(task.getName());
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper(), message -> handleMessage(message));

        // This first run is posted whatever the flag says; if no activity has resumed by then, the
        // task runs once and then waits for the next resume.
        scheduleNext();
    }

    private boolean handleMessage(Message message)
    {
        if (message.what != 1) {
            return false;
        }

        task.getRunnable().run();

        // With a 30 s interval and a resume right after start, runs happen at 30 s and 60 s. A
        // pause at 45 s still lets the 60 s run happen but posts none after it. A resume at 100 s
        // posts the next run for 130 s.
        if (resumed) {
            scheduleNext();
        }

        return true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {

    }

    @Override
    public void onActivityStarted(Activity activity)
    {

    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        resumed = true;
        // if we have not currently planned to run the task we plan it
        if (!hasScheduled()) {
            scheduleNext();
        }
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        resumed = false;
    }

    @Override
    public void onActivityStopped(Activity activity)
    {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {

    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {

    }

    /**
     * handler exists only after start, so start must run before any resume callback reaches this
     * object.
     */
    private void scheduleNext()
    {
        handler.sendEmptyMessageDelayed(1, intervalMs);
    }

    private boolean hasScheduled()
    {
        return handler.hasMessages(1);
    }

    public static class NamedTask
    {
        private final String name;
        private final Runnable runnable;

        public NamedTask(String name, Runnable runnable)
        {
            this.name = name;
            this.runnable = runnable;
        }

        String getName()
        {
            return name;
        }

        Runnable getRunnable()
        {
            return runnable;
        }
    }
}
