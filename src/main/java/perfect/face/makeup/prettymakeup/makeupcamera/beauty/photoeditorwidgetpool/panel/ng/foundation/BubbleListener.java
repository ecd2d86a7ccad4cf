package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.foundation;

/**
 * Told when the foundation bubble is shown and when it goes idle (hides after its delay).
 */
interface BubbleListener {
    /**
     * Empty default, so implementations need only handle onBubbleIdle.
     */
    default void onShow() {
    }

    void onBubbleIdle();
}
