/*
 * Loads makeup item images into views with Glide and fetches makeup catalog data over the network.
 * Image loading picks a URL from the item metadata and skips the work when the view is missing or
 * the hosting activity fails its permission check. The catalog fetch chains a category list
 * request into a display request. The item response map comes from an in-memory cache while that
 * cache is unexpired and non-empty; otherwise it is fetched and stored into the cache.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.FluentFuture2;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.PermissionChecker;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.CancellationException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ItemsResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupTreeResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.MakeupItemTreeManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.MoreMakeupActivity;

/**
 * 图片加载库
 */

public class MakeupImageLoader {

    public static void loadMakeupImage(final MakeupItemMetadata m,
                                       final ImageView imageView,
                                       final PanelDataCenter.ImageType imageType,
                                       int replaceColor) {
        if (imageView == null || m == null || m == MakeupItemMetadata.EMPTY) {
            return;
        }

        Context context = imageView.getContext();
        // The permission check applies only when the view's context is an Activity; other contexts
        // go straight on to loading.
        if (context instanceof Activity && !PermissionChecker.check((Activity)context).pass()) {
            return;
        }

        URI url = null;
        switch (imageType) {
            // INPLACE prefers the in-place URL string and falls back to the thumbnail when that
            // string is null or empty; every type other than INPLACE and THUMBNAIL uses the full
            // image URI.
            case INPLACE:
                url = TextUtils.isEmpty(m.getInplaceUrl())
                        ? m.getThumbnailUri()
                        : URI.create(m.getInplaceUrl());
                break;
            case THUMBNAIL:
                url = m.getThumbnailUri();
                break;
            default:
                url = m.getImageUri();
                break;
        }

        // The java.net.URI is passed through its string form to become the Android Uri that Glide
        // loads.
        loadImage(Uri.parse(url.toString()), imageView, replaceColor);
    }

    public static void loadImage(Uri resourcePath, ImageView imageListView, int replaceColor) {
        if (imageListView == null) {
            return;
        }

        Context context = imageListView.getContext();
        if (context instanceof Activity && !PermissionChecker.check((Activity)context).pass()) {
            return;
        }

        RequestOptions options = new RequestOptions();
        // Only positive values are used as a placeholder resource ID; zero or a negative value
        // means no placeholder is shown while loading.
        if (replaceColor > 0) {
            options = options.placeholder(replaceColor);
        }

        // Glide loads asynchronously and sets the image on the view when the load completes.
        Glide.with(context)
                .load(resourcePath)
                .apply(options)
                .into(imageListView);
    }


    /**
     * 获取资源列表
     */

    public static io.reactivex.Single<MakeupTreeResponse> fetchMakeupItems(final MakeupItemTreeManager.DisplayMakeupType displayType) {
        // The category list value itself is not used. Once that request succeeds, the display
        // request runs with three arguments: the preference-stored display start, -1L and the
        // requested display type.
        return new NetworkApi.FetchAllTask().fetch()
                .flatMap(new io.reactivex.functions.Function<CategoryListResponse, io.reactivex.SingleSource<MakeupTreeResponse>>() {
                    @Override
                    public io.reactivex.SingleSource<MakeupTreeResponse> apply(CategoryListResponse resp) throws Exception {
                        return new NetworkApi.FetchDisplayTask(QuickLaunchPreferenceHelper.QuickLaunchDefaults.getDisplayStart(), -1L, displayType).fetch();
                    }
                })
                .doOnError(new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) throws Exception {
                        // On any error except cancellation, the makeup tree cache entry under the
                        // more-makeup screen's key is updated with the tree manager's current size
                        // map. doOnError still passes the error on to subscribers.
                        if (!(t instanceof CancellationException)) {
                            Map<Long, Long> sizeMap =

                                    MakeupItemTreeManager.INSTANCE.getSizeMap();
                            NetworkManager.getInstance().getMakeupTreeCache().update(MoreMakeupActivity.CACHE_KEY, sizeMap);
                        }

                    }
                });
    }

    public static ListenableFuture<Map<String, ItemsResponse.ResponseItem>> fetchResponseMap() {
        // Fast path: when the cache is unexpired and its response converts to a non-empty map,
        // that map is returned as an already completed future with no network call.
        if (!NetworkCaches.BC_POST_CACHE.isExpired()) {
            SettableFuture<Map<String, ItemsResponse.ResponseItem>> future = SettableFuture.create();
            final Map<String, ItemsResponse.ResponseItem> map = ItemsResponse.toMap(NetworkCaches.BC_POST_CACHE.getResponse());
            if (!map.isEmpty()) {
                future.set(map);

                return future;
            }
        }

        // Otherwise the fetched response is converted into the same map form once it arrives.
        return FluentFuture2.from(fetchResponse()).transform(new Function<ItemsResponse, Map<String, ItemsResponse.ResponseItem>>() {
            @Override
            public Map<String, ItemsResponse.ResponseItem> apply(ItemsResponse resp) {
                return ItemsResponse.toMap(resp);
            }
        });
    }

    /**
     * Bridges an Rx request into a Guava future. The request runs at high priority on the IO
     * scheduler. On success the response is stored in the post cache and then completes the
     * future; an error completes the future exceptionally.
     */
    private static ListenableFuture<ItemsResponse> fetchResponse() {
        final SettableFuture<ItemsResponse> future = SettableFuture.create();
        RequestBuilderHelper.l()
                .priority(NetworkTaskManager.TaskPriority.HIGH )                // 执行优先级
                .execute(NetworkTaskManagerProvider.getNetworkTaskManager(), io.reactivex.schedulers.Schedulers.io() )
                .subscribe(new io.reactivex.functions.Consumer<ItemsResponse>() {
                    @Override
                    public  void accept(ItemsResponse result)
                            throws Exception {
                        // Caching before set means any code woken by the future already sees the
                        // fresh cache.
                        NetworkCaches.BC_POST_CACHE.put(result);
                        future.set(result);
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        future.setException(throwable);
                    }
                }
                );
        return future;
    }
}
