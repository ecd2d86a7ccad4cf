// Stands in for the com.bumptech.glide.GeneratedAppGlideModuleImpl that Glide's annotation processor generates from the
// vendor common library's AppGlideModule: Glide finds it by name and builds every request manager through its
// factory, so that GlideApp.with(..) hands out GlideRequests.
package com.bumptech.glide;

import com.pf.common.glide.module.GlideRequests;

import java.util.Collections;
import java.util.Set;

import com.bumptech.glide.manager.RequestManagerRetriever;

@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    GeneratedAppGlideModuleImpl() {
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Unlike Glide's generated class, the app module's options and components are never
        // applied here.
        return GlideRequests::new;
    }
}
