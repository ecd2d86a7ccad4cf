// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

/** A shade finder report: the measured skin colour, the nearest Pantone colour and the two best matches. */
public class ShadeReport {

    public interface ReportListener {
        void onReport(ShadeReport report, SkinCare.SkinCareCheckResult result, LiveMakeupCtrl.PreviewFrame frame);
    }

    public int skin_color;
    public int pantone_color;
    public String imatch_color_name_1st = "";
    public String imatch_color_name_2nd = "";

    public ShadeReport() {
    }

    public ShadeReport(ShadeReport other) {
        skin_color = other.skin_color;
        pantone_color = other.pantone_color;
        imatch_color_name_1st = other.imatch_color_name_1st;
        imatch_color_name_2nd = other.imatch_color_name_2nd;
    }
}
