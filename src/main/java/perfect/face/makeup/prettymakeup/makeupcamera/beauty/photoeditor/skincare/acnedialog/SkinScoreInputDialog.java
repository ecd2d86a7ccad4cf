/*
 * Lets the user edit the values of a skin analysis report by hand. onCreate binds the six text
 * fields, fills them from the report, and connects the save button. On save, the five scores are
 * checked against 0 to 100; only when all of them pass are the values written back into the same
 * report object and the dialog closed.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.acnedialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.pf.makeupcam.camera.SkinCare;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import ui.dialogs.BaseDialog;

public final class SkinScoreInputDialog extends BaseDialog {

    /**
     * The report is changed in place on save, so the caller sees the new values through its own
     * reference.
     */
    private final SkinCare.SkinAnalysisReport report;
    private EditText skinAgeEditText;
    private EditText totalScoreEditText;
    private EditText spotEditText;
    private EditText wrinkleEditText;
    private EditText textureEditText;
    private EditText darkCircleEditText;

    public SkinScoreInputDialog(Activity activity, SkinCare.SkinAnalysisReport report) {
        super(activity, R.layout.dialog_skin_care_score_input);
        this.report = report;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViews();
        populateFields();
    }

    private void bindViews() {
        skinAgeEditText = (EditText) findViewById(R.id.skinAgeEditText);
        totalScoreEditText = (EditText) findViewById(R.id.skinAllEditText);
        spotEditText = (EditText) findViewById(R.id.skinSpotEditText);
        wrinkleEditText = (EditText) findViewById(R.id.skinWrinkleEditText);
        textureEditText = (EditText) findViewById(R.id.skinTextureEditText);
        darkCircleEditText = (EditText) findViewById(R.id.skinDarkCircleEditText);
        SkinScoreInputDialog d = this;
        // The lambda calls through the captured local d, which is this dialog.
        findViewById(R.id.saveButton).setOnClickListener(view -> d.onSaveClicked(view));
    }

    /**
     * Each score must be in 0 to 100. All invalid fields are flagged before returning, so the user
     * sees every error at once. Empty or non-numeric score text is flagged like an out-of-range value.
     */
    private void onSaveClicked(View view) {
        boolean pass = true;

        int total_score = parseScore(totalScoreEditText);
        if (isOutOfRange(total_score)) {
            totalScoreEditText.setError("Range is NOT in 0~100.");
            pass = false;
        }
        int spot = parseScore(spotEditText);
        if (isOutOfRange(spot)) {
            spotEditText.setError("Range is NOT in 0~100.");
            pass = false;
        }
        int wrinkle = parseScore(wrinkleEditText);
        if (isOutOfRange(wrinkle)) {
            wrinkleEditText.setError("Range is NOT in 0~100.");
            pass = false;
        }
        int texture = parseScore(textureEditText);
        if (isOutOfRange(texture)) {
            textureEditText.setError("Range is NOT in 0~100.");
            pass = false;
        }
        int dark_circle = parseScore(darkCircleEditText);
        if (isOutOfRange(dark_circle)) {
            darkCircleEditText.setError("Range is NOT in 0~100.");
            pass = false;
        }

        if (!pass) {
            return;
        }

        // The skin age field is parsed directly and is not part of the range checks above.
        report.skin_age = Integer.parseInt(skinAgeEditText.getText().toString());
        report.total_score = total_score;
        report.spot_report = spot;
        report.wrinkle_report = wrinkle;
        report.texture_report = texture;
        report.dark_circle_report = dark_circle;

        dismiss();
    }

    private void populateFields() {
        skinAgeEditText.setText(String.valueOf(report.skin_age));
        totalScoreEditText.setText(String.valueOf(report.total_score));
        spotEditText.setText(String.valueOf(report.spot_report));
        wrinkleEditText.setText(String.valueOf(report.wrinkle_report));
        textureEditText.setText(String.valueOf(report.texture_report));
        darkCircleEditText.setText(String.valueOf(report.dark_circle_report));
    }

    /**
     * Both ends are inclusive: 0 and 100 pass, while -1 and 101 are flagged.
     */
    private static boolean isOutOfRange(int value) {
        return !(value >= 0 && value <= 100);
    }

    /**
     * A NumberFormatException becomes -1, which lies outside 0 to 100, so isOutOfRange flags it;
     * "42" returns 42, while "", "4.2" or " 42" return -1.
     */
    private static int parseScore(EditText editText) {
        try {
            return Integer.parseInt(editText.getText().toString());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
