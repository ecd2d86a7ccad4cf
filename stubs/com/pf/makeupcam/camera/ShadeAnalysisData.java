// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

/** A shade report with the quality of the frame it came from. */
public class ShadeAnalysisData {

    public final ShadeReport report;
    public final ShadeFinderQualityCheck quality;

    public ShadeAnalysisData(ShadeReport report, ShadeFinderQualityCheck quality) {
        this.report = report;
        this.quality = quality;
    }
}
