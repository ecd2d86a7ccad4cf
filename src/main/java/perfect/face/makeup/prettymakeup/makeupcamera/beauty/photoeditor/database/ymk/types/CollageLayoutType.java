package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types;

/**
 * The layout of the collages the store lists. The constant's name is what the item-list request
 * sends as "collagelayout"; NONE sends no layout.
 */
public enum CollageLayoutType {
    /**
     * This is the only layout, and ContentQuery falls back to it when given null.
     */
    NONE
}
