package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

/**
 * The outcome of a SKU query or download: its result when it succeeded, else the error that made
 * it fail.
 *
 * @param <T> the type of the result
 */
public final class SkuResult<T> {

    private final T result;
    private final Throwable error;

    /** A success with the result. */
    public SkuResult(T result) {
        this.result = result;
        this.error = null;
    }

    /** A failure with its error. */
    public SkuResult(Throwable error) {
        this.result = null;
        // A null error is replaced so every failure still reports isSuccess false; after this
        // constructor getError is never null.
        this.error = error != null ? error : new IllegalStateException("unknown error");
    }

    public boolean isSuccess() {
        // Success depends on the error alone, so a success may carry a null result.
        return error == null;
    }

    /** The result; null when it failed. */
    public T getResult() {
        return result;
    }

    /** The error; null when it succeeded. */
    public Throwable getError() {
        return error;
    }

    @Override
    public String toString() {
        return isSuccess() ? "SkuResult{" + result + "}" : "SkuResult{error=" + error + "}";
    }
}
