// Stands in for com.pf.common.glide.module.GlideRequest of the vendor common library: a Glide request of the app's
// generated API.
package com.pf.common.glide.module;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequest<T> extends RequestBuilder<T> {
    protected GlideRequest(Glide glide, RequestManager manager, Class<T> type, Context context) {
        super(glide, manager, type, context);
    }

    /** Applies the disk cache strategy to this request (RequestBuilder.apply returns this request). */
    public GlideRequest<T> diskCacheStrategy(DiskCacheStrategy strategy) {
        apply(RequestOptions.diskCacheStrategyOf(strategy));
        return this;
    }
}
