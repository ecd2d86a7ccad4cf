// Stand-in for the GPU image renderer library (not available here): only what this project calls.
package com.cyberlink.clgpuimage;

/** A part of the live makeup filter; only its per-frame metadata type is used here. */
public class CLMakeupLiveSmoothFilter {

    public static class LiveSmoothMetadata {
    }
}
