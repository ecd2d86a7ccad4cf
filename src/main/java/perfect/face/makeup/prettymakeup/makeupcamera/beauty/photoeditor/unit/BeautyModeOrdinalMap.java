/*
 * Declares an empty final class with no members or behavior.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

public final class BeautyModeOrdinalMap {
}
