// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

/** The shape values of a live eyebrow. */
public class EyebrowShapeSetting {

    public int height;
    public int width;
    public int tilt;
    public int spacing;
    public int shape;
    public int arch;
    public int thickness;
    public int color;

    public static class Builder {

        private final EyebrowShapeSetting setting = new EyebrowShapeSetting();

        public Builder setHeight(int value) {
            setting.height = value;
            return this;
        }

        public Builder setWidth(int value) {
            setting.width = value;
            return this;
        }

        public Builder setTilt(int value) {
            setting.tilt = value;
            return this;
        }

        public Builder setSpacing(int value) {
            setting.spacing = value;
            return this;
        }

        public Builder setShape(int value) {
            setting.shape = value;
            return this;
        }

        public Builder setArch(int value) {
            setting.arch = value;
            return this;
        }

        public Builder setThickness(int value) {
            setting.thickness = value;
            return this;
        }

        public EyebrowShapeSetting build() {
            return setting;
        }
    }
}
