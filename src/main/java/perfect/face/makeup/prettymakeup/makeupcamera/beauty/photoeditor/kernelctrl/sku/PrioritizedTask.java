/*
 * Orders tasks by priority and then by creation time. Tasks whose TaskPriority constant comes
 * later in the enum sort first. Within one priority, the earlier-created task sorts first.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

import com.pf.common.network.NetworkTaskManager;

public abstract class PrioritizedTask implements Comparable {
    private final NetworkTaskManager.TaskPriority priority;
    private final long createdAt;

    PrioritizedTask(final NetworkTaskManager.TaskPriority priority) {
        this.priority = priority;
        this.createdAt = System.nanoTime();
    }

    /**
     * Example: with equal priority, a task created at 100 ns compared with one created at 200 ns
     * returns -1.
     */
    public int comparePriority(final PrioritizedTask another) {
        if (priority == another.priority) {
            if (this.createdAt == another.createdAt) {
                return 0;
            } else {
                return createdAt > another.createdAt ? 1 : -1;
            }
        }
        return another.priority.compareTo(priority);
    }

    @Override
    public int compareTo(final Object another) {
        return comparePriority((PrioritizedTask) another);
    }
}
