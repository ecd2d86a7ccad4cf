package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types;

/**
 * The order in which the store lists its items. The constant's name is what the item-list request
 * sends as "ordertype".
 */
public enum OrderType {
    /**
     * The names are sent as they stand, so renaming a constant changes the request.
     */
    NEWEST,
    POPULAR
}
