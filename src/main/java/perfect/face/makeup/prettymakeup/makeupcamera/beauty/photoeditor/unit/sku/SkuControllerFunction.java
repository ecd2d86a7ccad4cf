/*
 * An RxJava Function that captures a SkuController, three AtomicReference holders, SKU metadata, a
 * TemplateSetting and a long-tap flag when it is built. When it is applied, it passes all of them,
 * plus its input cast to Boolean, to the static SkuController.onResult and returns that result. A
 * non-Boolean input fails the cast with a ClassCastException.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku;

import io.reactivex.functions.Function;

import java.util.concurrent.atomic.AtomicReference;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateSetting;

// Compiler-generated function
public final class SkuControllerFunction implements Function {

    /**
     * Each reference is stored unchanged, so the function and its creator share the same
     * AtomicReference holders and see each other's updates.
     */
    public SkuControllerFunction(SkuController controller, AtomicReference xRef, SkuMetadata skuMetadata, AtomicReference productGuidRef, AtomicReference productTypeRef, TemplateSetting tts, boolean longTap) {
        this.controller = controller;
        this.xRef = xRef;
        this.skuMetadata = skuMetadata;
        this.productGuidRef = productGuidRef;
        this.productTypeRef = productTypeRef;
        this.tts = tts;
        this.longTap = longTap;
    }

    private final SkuController controller;
    private final AtomicReference xRef;
    private final SkuMetadata skuMetadata;
    private final AtomicReference productGuidRef;
    private final AtomicReference productTypeRef;
    private final TemplateSetting tts;
    private final boolean longTap;

    @Override
    public final Object apply(Object agg) {
        return SkuController.onResult(controller, xRef, skuMetadata, productGuidRef, productTypeRef, tts, longTap, (Boolean) agg);
    }
}
