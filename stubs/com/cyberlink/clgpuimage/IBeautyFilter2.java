// Stand-in for the GPU image renderer library (not available here): only what this project calls.
package com.cyberlink.clgpuimage;

public interface IBeautyFilter2 {

    /** A colour effect of the live filter. */
    enum EffectMode {
        NONE
    }
}
