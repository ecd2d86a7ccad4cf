package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import com.google.common.util.concurrent.Runnables;
import com.pf.common.utility.Log;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;

/**
 * Target Activity should extend from ExceptionHandlerActivity
 */
public abstract class ExceptionHandlerActivity extends BaseFragmentActivity {

    private CleanupHandler cleanupHandler;

    /**
     * To app can start the cleanup properly after the exception is detected, call this function before expect exception
     * @param cleanupRunnable the cleanup job to perform
     */
    protected final void setCleanupRunnable(Runnable cleanupRunnable) {
        // Clearing the old handler first means an earlier cleanup job no longer runs once a new
        // one is set.
        cancelCleanup();

        cleanupHandler = new CleanupHandler(cleanupRunnable);
   }

    /**
     * To cancel the cleanup job
     * It is called in onPause (when finishing), onDestroy and finish.
     */
    protected final void cancelCleanup() {
        if (cleanupHandler != null) {
            cleanupHandler.clear();
        }
    }

    @Override
    protected void onPause() {
        // Cleanup is only cancelled when leaving for good; a plain pause keeps it armed.
        if (isFinishing()) {
            cancelCleanup();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        cancelCleanup();
        super.onDestroy();
    }

    @Override
    public void finish() {
        cancelCleanup();
        super.finish();
    }

    public static class CleanupHandler {
        public CleanupHandler(Runnable cleanupRunnable) {
            // A null job becomes a no-op, so the handler never has to null-check before running
            // it.
            this.cleanupRunnable = Runnables.doNothing();
            if (cleanupRunnable != null) {
                this.cleanupRunnable = cleanupRunnable;
            }

            // The handler is installed on the calling thread only, chaining to whatever handler
            // that thread had before.
            final Thread t = Thread.currentThread();
            final Thread.UncaughtExceptionHandler prevHandler = t.getUncaughtExceptionHandler();

            t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @SuppressWarnings("CatchMayIgnoreException")
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    Log.e("UnexpectedTerminationHelper", "thread=" + t, e);

                    // The job is read and cleared before running so it runs at most once, even if
                    // it throws and a later exception re-enters.
                    Runnable r = CleanupHandler.this.cleanupRunnable;
                    clear();
                    // Any exception from the cleanup is swallowed so the previous handler still
                    // receives the original crash.
                    try {
                        r.run();
                    } catch (Exception ignored) {
                    }
                    // With no previous handler, nothing further is reported after cleanup.
                    if (prevHandler != null) {
                        prevHandler.uncaughtException(t, e);
                    }
                }});
        }

        /** Make cleanupRunnable a do-nothing */
        public void clear() {
            this.cleanupRunnable = Runnables.doNothing();
        }

        /** The job no longer runs on a crash (the thread's handler then only passes the crash on). */
        public void unregister() {
            clear();
        }

        private Runnable cleanupRunnable = Runnables.doNothing();
    }
}
