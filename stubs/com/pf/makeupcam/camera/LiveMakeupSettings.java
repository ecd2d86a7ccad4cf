// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

/** The live makeup's settings per mode; they are kept by the makeup camera manager. */
public class LiveMakeupSettings {

    public static LiveMakeupSettings getInstance() {
        return MakeupCameraManager.getInstance().getLiveSettings();
    }

    public void setParams(com.pf.ymk.model.BeautyMode mode, Object params) {
        MakeupCameraManager.getInstance().setParams(mode, params);
    }

    public Object getParams(com.pf.ymk.model.BeautyMode mode) {
        return MakeupCameraManager.getInstance().getParams(mode);
    }
}
