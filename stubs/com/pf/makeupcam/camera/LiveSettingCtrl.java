// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import com.pf.ymk.model.YMKPrimitiveData;

/** The look that the live camera uses. */
public class LiveSettingCtrl {

    private static final LiveSettingCtrl INSTANCE = new LiveSettingCtrl();

    public static LiveSettingCtrl getInstance() {
        return INSTANCE;
    }

    public String getUsingLookGuid() {
        return MakeupCameraManager.getInstance().getLookGuid();
    }

    public YMKPrimitiveData.LiveLook getUsingLook() {
        return MakeupCameraManager.getInstance().getLiveLook();
    }
}
