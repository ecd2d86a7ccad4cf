// Stand-in for the app maker's JobIntentService helper of the support library (not served here): survives a failed dequeue or completion.
package android.support.v4.app;

import android.content.Intent;
import android.util.Log;

/**
 * A {@link JobIntentService} that keeps running when the system fails it: a dequeue that throws
 * (the job was already stopped) ends the queue instead of crashing, and completing a work item the
 * system no longer knows is ignored.
 */
public abstract class PfSafeJobIntentService extends JobIntentService {

    private static final String TAG = "PfSafeJobIntentService";

    @Override
    GenericWorkItem dequeueWork() {
        try {
            final GenericWorkItem item = super.dequeueWork();
            return item == null ? null : new SafeWorkItem(item);
        } catch (SecurityException e) {
            Log.w(TAG, "dequeueWork failed", e);
            return null;
        }
    }

    private static final class SafeWorkItem implements GenericWorkItem {

        private final GenericWorkItem item;

        SafeWorkItem(GenericWorkItem item) {
            this.item = item;
        }

        @Override
        public Intent getIntent() {
            return item.getIntent();
        }

        @Override
        public void complete() {
            try {
                item.complete();
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "complete failed", e);
            }
        }
    }
}
