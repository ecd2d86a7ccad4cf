// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

/** The live makeup's effects, mode by mode. */
public class MakeupState {

    private static final MakeupState INSTANCE = new MakeupState();

    public static MakeupState getInstance() {
        return INSTANCE;
    }

    /** The mode's effect data (its parameters), or null. */
    public Object getEffect(BeautyMode mode) {
        return MakeupCameraManager.getInstance().getParams(mode);
    }

    public YMKPrimitiveData.Look getCurrentLook() {
        return MakeupCameraManager.getInstance().getCurrentLook();
    }
}
