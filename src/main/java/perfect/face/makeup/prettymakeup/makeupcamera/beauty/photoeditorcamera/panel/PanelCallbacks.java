package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

/**
 * Callbacks a camera panel exposes so the host can reset its effect or tell it the panel was
 * hidden.
 */
public interface PanelCallbacks {
    void resetEffect();

    void onPanelHidden();

    /** The panel was shown. */
    default void onPanelShown() {
    }

    /** The view that lists the panel's items, or null when it has none (yet). */
    default android.view.View getItemListView() {
        return null;
    }

    /** Whether the panel has something to show now. */
    default boolean isAvailable() {
        return true;
    }
}
