/*
 * Six plain constants, with no fields or methods, naming pattern menu initialisation modes.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.wig;

enum PatternMenuInitType
{
    INIT,
    INIT_AND_USE_MAKEUP_SETTING,

    CHANGE_SKU,
    UPDATE_UI,

    UNDO_REDO,

    APPLY_INPLACE_DOWNLOAD;
}
