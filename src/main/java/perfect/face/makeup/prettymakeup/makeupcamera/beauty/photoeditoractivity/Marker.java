/*
 * Declares an empty public interface with no methods or constants.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

public interface Marker {
}
