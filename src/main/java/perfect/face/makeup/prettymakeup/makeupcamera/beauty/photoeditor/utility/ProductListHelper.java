/*
 * Singleton holding the brand list that product names are derived from. fetchItems only returns
 * the request, delivered on the main thread, and stores nothing. Callers pass the brands to
 * setItems, and until then both name lists are empty.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.Single;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BrandListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;

public class ProductListHelper
{
    private List<BrandListResponse.Brand> items = Collections.emptyList();

    private ProductListHelper()
    {
    }

    public static ProductListHelper getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    public static Single<BrandListResponse> fetchItems()
    {
        return new NetworkApi.FetchPolicyTask()
                .fetch()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    public void setItems(List<BrandListResponse.Brand> items)
    {
        this.items = items;
    }

    /**
     * Gives names in first-seen order without duplicates: brands A, B, A give [A, B].
     */
    public List<String> getProductNames()
    {
        List<String> productNames = new ArrayList<>();
        // contains scans the list on each pass, so cost grows with the square of the brand count.
        for (BrandListResponse.Brand x : items) {
            if (!productNames.contains(x.getName())) {
                productNames.add(x.getName());
            }
        }

        return productNames;
    }

    /**
     * Unlike getProductNames this keeps duplicates: enabled brands A, A give [A, A].
     */
    public List<String> getEnabledProductNames()
    {
        List<String> productNames = new ArrayList<>();
        for (BrandListResponse.Brand x : items) {
            if (x.isEnabled()) {
                productNames.add(x.getName());
            }
        }

        return productNames;
    }

    private static class InstanceHolder
    {
        private static final ProductListHelper INSTANCE = new ProductListHelper();
    }
}
