// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import com.pf.ymk.model.BeautyMode;

/** What the live makeup shows now. */
public class LiveMakeupState {

    public static LiveMakeupState getInstance() {
        return MakeupCameraManager.getInstance().getCurrentState();
    }

    public LiveMakeupSettings getCurrentSetting() {
        return MakeupCameraManager.getInstance().getLiveSettings();
    }

    public String getAppliedPatternGuid(BeautyMode mode) {
        return MakeupCameraManager.getInstance().getPatternGuid(mode);
    }
}
