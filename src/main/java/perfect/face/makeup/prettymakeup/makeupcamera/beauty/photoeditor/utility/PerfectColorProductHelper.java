/*
 * Lazily created singleton that holds product names fetched from the network. fetchProducts starts
 * a request whose result arrives on the main thread and replaces the list with the response's
 * guids. Until then, and after a failed request, getProductNames returns the previous list, which
 * is empty at first.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import com.pf.common.utility.Log;

import java.util.Collections;
import java.util.List;

import io.reactivex.Single;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.GuidListResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;

public class PerfectColorProductHelper
{
    private List<String> productNames = Collections.emptyList();

    private PerfectColorProductHelper()
    {
    }

    public static PerfectColorProductHelper getInstance()
    {
        return PerfectColorProductHelper.InstanceHolder.INSTANCE;
    }

    private void setProductNames(List<String> productNames)
    {
        this.productNames = productNames;
    }

    public List<String> getProductNames()
    {
        return productNames;
    }

    public void fetchProducts()
    {
        Single<GuidListResponse2> request = new NetworkApi.FetchVersionTask()
                .fetch()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());


        io.reactivex.observers.DisposableSingleObserver<GuidListResponse2> observer = new io.reactivex.observers.DisposableSingleObserver<GuidListResponse2>()
        {
            @Override
            public void onSuccess(GuidListResponse2 response)
            {
                setProductNames(response.getGuids());
            }

            @Override
            public void onError(Throwable e)
            {
                Log.e("GetProductForPerfectColorHelper", "GetProductForPerfectColorHelper " + e);
            }
        };

        // Each call starts a new request; the Disposable is not kept, so a request cannot be
        // cancelled from here.
        request.subscribeWith(observer);
    }

    private static class InstanceHolder
    {
        /**
         * Created on the first getInstance call by class initialisation, which the JVM runs once
         * and thread-safely.
         */
        private static final PerfectColorProductHelper INSTANCE = new PerfectColorProductHelper();
    }
}
