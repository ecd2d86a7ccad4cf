package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs;

/**
 * The share chooser of the collage screen: the same list of share targets as {@link ShareDialog}
 * (arguments BUNDLE_KEY_TITLE, BUNDLE_KEY_URI).
 */
public class ShareChooserDialog extends ShareDialog {
    /**
     * The title here equals ShareDialog's DEFAULT marker, so ShareDialog shows its localized
     * default title for it.
     */
    public static final class Titles {
        public static final class Share {
            /** The default "Share to" title. */
            public static final String TEXT = Config.Title.DEFAULT;
        }
    }
}
