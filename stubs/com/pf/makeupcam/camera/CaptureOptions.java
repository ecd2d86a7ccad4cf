// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

/** What a capture should include. */
public class CaptureOptions {

    public final boolean backCamera;
    public final boolean includeMakeup;
    public final boolean includeFaceInfo;
    public final boolean includeSettings;
    public final boolean eyebrowApplied;
    public final boolean highQuality;

    CaptureOptions(CaptureOptionsBuilder builder) {
        backCamera = builder.backCamera;
        includeMakeup = builder.includeMakeup;
        includeFaceInfo = builder.includeFaceInfo;
        includeSettings = builder.includeSettings;
        eyebrowApplied = builder.eyebrowApplied;
        highQuality = builder.highQuality;
    }

    public static class CaptureOptionsBuilder {

        boolean backCamera;
        boolean includeMakeup;
        boolean includeFaceInfo;
        boolean includeSettings;
        boolean eyebrowApplied;

        public CaptureOptionsBuilder backCamera(boolean value) {
            backCamera = value;
            return this;
        }

        public CaptureOptionsBuilder includeMakeup(boolean value) {
            includeMakeup = value;
            return this;
        }

        public CaptureOptionsBuilder includeFaceInfo(boolean value) {
            includeFaceInfo = value;
            return this;
        }

        public CaptureOptionsBuilder includeSettings(boolean value) {
            includeSettings = value;
            return this;
        }

        boolean highQuality;

        public CaptureOptionsBuilder setHighQuality(boolean value) {
            highQuality = value;
            return this;
        }

        public CaptureOptionsBuilder eyebrowApplied(boolean value) {
            eyebrowApplied = value;
            return this;
        }

        public CaptureOptions build() {
            return new CaptureOptions(this);
        }
    }

    public static class Builder extends CaptureOptionsBuilder {
    }
}
