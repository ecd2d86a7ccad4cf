package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

/**
 * Work that can be cancelled; long steps check it and stop once it is.
 */
interface Cancellable {
    /**
     * Long steps poll this between units of work and stop once it returns true.
     */
    boolean isCancelled();
}
