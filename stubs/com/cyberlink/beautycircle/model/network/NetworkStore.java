// Stand-in for the social (beauty circle) SDK NetworkStore (not rebuilt): the store requests; with no server each fails.
package com.cyberlink.beautycircle.model.network;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.perfectcorp.model.network.store.AddProductResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.perfectcorp.model.network.store.QueryShoppingCartResponse;

import java.io.IOException;
import java.util.List;

public final class NetworkStore {
    public static final NetworkStore INSTANCE = new NetworkStore();

    private NetworkStore() {
    }

    private static <T> ListenableFuture<T> offline(String request) {
        return Futures.immediateFailedFuture(new IOException(request + ": no server is connected"));
    }

    /** Queries the products of the given skus. */
    public ListenableFuture<List<QueryProductBySkuResponse>> a(List<String> skuGuids) {
        return offline("NetworkStore.queryProductsBySku");
    }

    /** Adds a product to a cart. */
    public ListenableFuture<AddProductResponse> a(String productId, Long cartId) {
        return addProduct(productId, cartId);
    }

    public ListenableFuture<AddProductResponse> addProduct(String productId, Long cartId) {
        return offline("NetworkStore.addProduct");
    }

    public ListenableFuture<QueryShoppingCartResponse> queryShoppingCart(Long cartId, String cookie) {
        return offline("NetworkStore.queryShoppingCart");
    }
}
