package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter;

/**
 * The makeup layers that are drawn over the photo as bitmaps after the engine ran (eye shadow,
 * eyeliner, blush, lashes, brows and lipstick), one layer each.
 */
public class AccessorySetting {

    /** The size a layer is drawn in, in photo pixels. */
    public static class SizeInfo {
        private float size;

        public SizeInfo(float size) {
            this.size = size;
        }

        public float getSize() {
            return size;
        }

        /**
         * SizeInfo is mutable, so a change here shows in every layer that holds this object.
         */
        public void setSize(float size) {
            this.size = size;
        }
    }

    /** One layer: whether it is drawn, its size and whether the size stays as it is at export scale. */
    public static class Layer {
        /**
         * These public fields have no lock, unlike the setting's accessors. Layers are shared by
         * reference, so changing a returned layer changes the setting.
         */
        public boolean enabled;
        public SizeInfo sizeInfo;
        public boolean keepSize;
    }

    private Layer eyeShadow;
    private Layer eyeLiner;
    private Layer blush;
    private Layer eyeLash;
    private Layer eyeBrow;
    private Layer lipstick;

    /** The layer exists and is drawn. */
    public static boolean isVisible(Layer layer) {
        // A null layer counts as not drawn.
        return layer != null && layer.enabled;
    }

    /** At least one layer is drawn. */
    public synchronized boolean hasAccessories() {
        // Synchronized, so the six layers are read as one state and not half-way through a setter.
        return isVisible(eyeShadow) || isVisible(eyeLiner) || isVisible(blush) || isVisible(eyeLash)
                || isVisible(eyeBrow) || isVisible(lipstick);
    }

    public synchronized Layer getEyeShadow() {
        return eyeShadow;
    }

    public synchronized void setEyeShadow(Layer layer) {
        eyeShadow = layer;
    }

    public synchronized Layer getEyeLiner() {
        return eyeLiner;
    }

    public synchronized void setEyeLiner(Layer layer) {
        eyeLiner = layer;
    }

    public synchronized Layer getBlush() {
        return blush;
    }

    public synchronized void setBlush(Layer layer) {
        blush = layer;
    }

    public synchronized Layer getEyeLash() {
        return eyeLash;
    }

    public synchronized void setEyeLash(Layer layer) {
        eyeLash = layer;
    }

    public synchronized Layer getEyeBrow() {
        return eyeBrow;
    }

    public synchronized void setEyeBrow(Layer layer) {
        eyeBrow = layer;
    }

    public synchronized Layer getLipstick() {
        return lipstick;
    }

    public synchronized void setLipstick(Layer layer) {
        lipstick = layer;
    }
}
