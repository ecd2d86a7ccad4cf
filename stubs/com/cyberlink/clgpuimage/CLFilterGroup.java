// Stand-in for the GPU image renderer library (not available here): only what this project calls.
package com.cyberlink.clgpuimage;

import java.util.ArrayList;
import java.util.List;

/** Filters run one after the other. */
public class CLFilterGroup extends GPUImageFilter {

    private final List<GPUImageFilter> filters = new ArrayList<>();

    public void addFilter(GPUImageFilter filter) {
        filters.add(filter);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        for (GPUImageFilter filter : filters) {
            filter.onOutputSizeChanged(width, height);
        }
    }
}
