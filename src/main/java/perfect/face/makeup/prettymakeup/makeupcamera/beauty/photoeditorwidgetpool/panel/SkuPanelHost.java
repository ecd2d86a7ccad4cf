package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel;

/**
 * A panel that shows a SKU panel: it gives the task info of each source and tells whether the
 * user may start editing now.
 */
public interface SkuPanelHost extends TaskInfoProvider {
    /**
     * False while editing is not allowed, e.g. while the SKU panel itself is busy.
     */
    boolean canStartEdit();
}
