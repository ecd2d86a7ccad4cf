package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.options;

/**
 * Which buttons of the editor's top toolbar are on: the first to fourth button, from the left.
 */
public class ToolbarOptions {
    /**
     * All flags start false, so a new object has every button off.
     */
    public boolean firstFlag;
    public boolean secondFlag;
    public boolean thirdFlag;
    public boolean fourthFlag;
}
