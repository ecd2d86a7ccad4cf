// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

/** The values of a live eyebrow. */
public class EyebrowSetting {

    public int width;
    public int length;
    public int tilt;
    public int position;
    public int shape;
    public int spacing;
    public int thickness;

    public static class Builder {

        private final EyebrowSetting setting = new EyebrowSetting();

        public Builder setWidth(int value) {
            setting.width = value;
            return this;
        }

        public Builder setLength(int value) {
            setting.length = value;
            return this;
        }

        public Builder setTilt(int value) {
            setting.tilt = value;
            return this;
        }

        public Builder setPosition(int value) {
            setting.position = value;
            return this;
        }

        public Builder setShape(int value) {
            setting.shape = value;
            return this;
        }

        public Builder setSpacing(int value) {
            setting.spacing = value;
            return this;
        }

        public Builder setThickness(int value) {
            setting.thickness = value;
            return this;
        }

        public EyebrowSetting build() {
            return setting;
        }
    }
}
