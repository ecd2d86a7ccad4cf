// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

/**
 * The shape parameters of a makeup setter. They are the engine's form of a pattern's mask (shape,
 * size, position), so they serve wherever a mask is asked for.
 */
public class NativeMakeupParams extends com.pf.ymk.model.YMKPrimitiveData.Mask {

    private float size;

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }
}
