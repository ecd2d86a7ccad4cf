// Stand-in for the face engine (native, not available here): an engine that also has a face classifier model.
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.core;

/** A Venus engine with a classifier model of its own. */
public interface VenusClassifierEngine {
    /** The path of the classifier model of the version. */
    String getClassifierModelPath(String classifierVersion);
}
