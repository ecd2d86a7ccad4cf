package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.task;

/**
 * A download task: what it fetches (id, name, category, version) and from where.
 */
public interface TaskInfo extends CancelToken {
    /** The task's name; by default its id. */
    default String getName() {
        // For example, an id of 42 gives the name "42".
        return String.valueOf(getId());
    }

    /** The version of what the task fetches; 0 when the task has none. */
    @Override
    default long getVersion() {
        // Tasks whose content has a version must override this method. Otherwise they all report
        // 0.
        return 0L;
    }
}
