// Stand-in for the makeup engine's face data (not available here): only what this project calls.
package com.pf.ymk.engine;

import com.cyberlink.youcammakeup.jniproxy.IntVector;

/** A face with its face model (the landmark values the detector gave). */
public class FaceInfo extends FaceData {

    /** The face model of a face: its landmark values. */
    public static class FaceModel {

        private final IntVector landmarks = new IntVector();

        public IntVector getLandmarks() {
            return landmarks;
        }
    }

    private final FaceModel faceModel = new FaceModel();

    public FaceInfo() {
        super(0);
    }

    public FaceModel getFaceModel() {
        return faceModel;
    }
}
