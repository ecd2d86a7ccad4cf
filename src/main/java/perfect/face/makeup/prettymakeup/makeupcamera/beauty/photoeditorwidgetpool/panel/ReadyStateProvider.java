/*
 * Declares one query that reports whether the implementer has finished loading.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel;

public interface ReadyStateProvider {
  boolean isLoaded();
}
