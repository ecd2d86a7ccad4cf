package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.task;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;

/**
 * A download that can be cancelled: its id, category and source uri, and the version of what it
 * fetches (the download folders are per id and version).
 */
public interface CancelToken extends YMKNetworkAPI.AlternateThumbnailRequest {
    /**
     * A task without a version reports 0, which is the default in TaskInfo.
     */
    long getVersion();
}
