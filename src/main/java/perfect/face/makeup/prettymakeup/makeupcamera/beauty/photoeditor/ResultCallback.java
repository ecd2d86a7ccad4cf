/*
 * Deprecated generic callback reporting one outcome: result, error or cancellation, each with its
 * own payload type.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor;

@Deprecated
public interface ResultCallback<T_Result, T_Error, T_Cancel> {
    @Deprecated
    void onResult(T_Result result);

    @Deprecated
    void onError(T_Error result);

    @Deprecated
    void onCancel(T_Cancel result);
}
