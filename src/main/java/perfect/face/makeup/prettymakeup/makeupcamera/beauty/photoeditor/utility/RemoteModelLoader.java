/*
 * Fetches a colour code from the network and stores it in ColorCodeStore; an empty string is
 * stored when the request fails.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import com.pf.ymk.model.ColorCodeStore;

import io.reactivex.Single;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ColorCodeResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;

public class RemoteModelLoader
{
    public static void loadModel()
    {
        // The fetch is scheduled on the scheduler returned by AndroidSchedulers.mainThread() before the
        // observer subscribes.
        Single<ColorCodeResponse> request = new NetworkApi.FetchSetupTask().fetch()
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());

        io.reactivex.observers.DisposableSingleObserver<ColorCodeResponse> observer =  new io.reactivex.observers.DisposableSingleObserver<ColorCodeResponse>()
        {
            @Override
            public void onSuccess(ColorCodeResponse response)
            {
                ColorCodeStore.setColorCode(response.getColorCode());
            }

            @Override
            public void onError(Throwable e)
            {
                ColorCodeStore.setColorCode("");
            }
        };

        // The request starts here, at subscription; observeOn only moves delivery of onSuccess and
        // onError to the main thread.
        request.subscribeWith(observer);

    }
}
