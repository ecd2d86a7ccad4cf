// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

/** The eyebrow shape values that go with an SKU effect request. */
public class SkuRequest {

    public final int height;
    public final int width;
    public final int tilt;
    public final int spacing;
    public final int shape;
    public final int arch;
    public final int thickness;

    SkuRequest(Builder builder) {
        height = builder.height;
        width = builder.width;
        tilt = builder.tilt;
        spacing = builder.spacing;
        shape = builder.shape;
        arch = builder.arch;
        thickness = builder.thickness;
    }

    public static class Builder {

        int height;
        int width;
        int tilt;
        int spacing;
        int shape;
        int arch;
        int thickness;

        public Builder setHeight(int value) {
            height = value;
            return this;
        }

        public Builder setWidth(int value) {
            width = value;
            return this;
        }

        public Builder setTilt(int value) {
            tilt = value;
            return this;
        }

        public Builder setSpacing(int value) {
            spacing = value;
            return this;
        }

        public Builder setShape(int value) {
            shape = value;
            return this;
        }

        public Builder setArch(int value) {
            arch = value;
            return this;
        }

        public Builder setThickness(int value) {
            thickness = value;
            return this;
        }

        public SkuRequest build() {
            return new SkuRequest(this);
        }
    }
}
