package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.Collection;
import java.util.LinkedHashSet;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skus.SkuTreeResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;

/**
 * Fetches SKU guids from the server's SKU tree and keeps the SKU status of a category list.
 */
final class SkuFetcher {
    private SkuFetcher() {
    }

    /**
     * The guids of every SKU in the tree of the given types, in tree order, followed by the extra
     * guids; each guid appears once.
     */
    static Single<Collection<String>> fetchGuids(final SkuMetadataRequest.Params params) {
        // concatMapSingle fetches one type at a time, in the order of params.types, which keeps
        // the tree order. A failed fetch for any type fails the whole Single.
        return Observable.fromIterable(params.types)
                .concatMapSingle(type -> new NetworkApi.FetchSkuDetailTask(type,
                        new SkuRequest.SkuRequestParams.SkuRequestParamsBuilder().skuType(type)
                                .language(params.language).priority(params.priority).build())
                        .setPriority(params.priority).fetch())
                .concatMapIterable(SkuTreeResponse::getSkus)
                .map(SkuTreeResponse.SkuTreeEntry::getSkuGuid)
                .collectInto(new LinkedHashSet<String>(), LinkedHashSet::add)
                .map(guids -> {
                    // Extra guids go after the tree guids. An extra guid already in the tree keeps
                    // its earlier place, because LinkedHashSet ignores a repeated add. For
                    // example, tree [a, b] with extras [b, c] gives [a, b, c].
                    guids.addAll(params.extraGuids);
                    return (Collection<String>) guids;
                });
    }

    static void cacheResponse(CategoryListResponse response) {
        FunctionAction.updateStatusCache(response);
    }
}
