/*
 * A task that can be run with execute or called off with cancel.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

/**
 *
 * 回调写成接口
 */
public interface ActivityTask {
    void execute();

    void cancel();

}
