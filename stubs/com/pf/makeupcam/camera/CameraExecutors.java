// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import java.util.concurrent.Executor;

public class CameraExecutors {

    /** The worker that runs effect requests. */
    public static final Executor DEFAULT = MakeupCamKernel.EXECUTOR;
}
