// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

/** The hair dye settings of a material. */
public class HairDyeParams {

    private final String materialId;

    public HairDyeParams(String materialId) {
        this.materialId = materialId;
    }

    public String getMaterialId() {
        return materialId;
    }
}
