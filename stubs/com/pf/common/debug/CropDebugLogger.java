// Stands in for com.pf.common.debug.CropDebugLogger of the vendor common library: logs how long sections of code take.
package com.pf.common.debug;

public final class CropDebugLogger {
    private final boolean enabled;
    private final String name;

    private CropDebugLogger(boolean enabled, String name) {
        this.enabled = enabled;
        this.name = name;
    }

    public static CropDebugLogger create(boolean enabled, String name) {
        return new CropDebugLogger(enabled, name);
    }
}
