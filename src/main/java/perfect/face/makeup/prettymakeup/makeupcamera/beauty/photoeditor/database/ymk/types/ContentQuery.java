package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types;

/**
 * What an item-list request asks the store for: the category, the order, and for collages the
 * layout.
 */
public final class ContentQuery {

    private final CategoryType categoryType;
    private final OrderType orderType;
    private final CollageLayoutType collageLayoutType;

    /**
     * Category and order are kept as given, null included. Only the layout gets a default.
     */
    public ContentQuery(CategoryType categoryType, OrderType orderType, CollageLayoutType collageLayoutType) {
        this.categoryType = categoryType;
        this.orderType = orderType;
        // A null layout becomes NONE, so getCollageLayoutType never returns null.
        this.collageLayoutType = collageLayoutType != null ? collageLayoutType : CollageLayoutType.NONE;
    }

    public CategoryType getCategoryType() {
        return categoryType;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public CollageLayoutType getCollageLayoutType() {
        return collageLayoutType;
    }
}
