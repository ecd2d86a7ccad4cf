// Stand-in for the GPU image renderer library (not available here): only what this project calls.
package com.cyberlink.clgpuimage;

/** A filter group that is told the output size (subclasses override onOutputSizeChanged). */
public class OutputSizeListener extends CLFilterGroup {

    /** The filter that draws through this listener; it is told every output size. */
    public void setFilter(GPUImageFilter filter) {
        addFilter(filter);
    }
}
