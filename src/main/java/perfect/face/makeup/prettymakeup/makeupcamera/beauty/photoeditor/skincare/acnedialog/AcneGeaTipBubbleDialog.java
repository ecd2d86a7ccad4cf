/*
 * Tip bubble dialog placed from an anchor point given in window coordinates. The bubble is moved
 * vertically by anchorY minus bubbleOffset, and its pointer is moved horizontally by anchorX minus
 * indicatorOffset, so both follow the tapped tip view. Tapping the background dismisses the
 * dialog.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.acnedialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pf.common.utility.ResourceUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import ui.dialogs.BaseDialog;

public class AcneGeaTipBubbleDialog extends BaseDialog {

    private final int anchorX;
    private final int anchorY;
    /**
     * Both offsets are read as pixel sizes from dimension resources when the dialog is
     * constructed.
     */
    private final int bubbleOffset = ResourceUtils.getDimensionPixelSize(R.dimen.t128dp);
    private final int indicatorOffset = ResourceUtils.getDimensionPixelSize(R.dimen.t39dp);
    private View tipBubble;
    private View tipBubbleIndicator;
    private View tipBubbleBackground;

    public AcneGeaTipBubbleDialog(Activity context, int anchorX, int anchorY) {
        super(context, R.layout.dialog_acne_gea_tip_bubble);
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tipBubble = findViewById(R.id.tipBubble);
        // These are translations, so the layout's own positions stay as they are and only the
        // drawing is shifted by the anchor.
        tipBubble.setTranslationY(anchorY - bubbleOffset);

        tipBubbleIndicator = findViewById(R.id.tipBubbleIndicator);
        tipBubbleIndicator.setTranslationX(anchorX - indicatorOffset);

        tipBubbleBackground = findViewById(R.id.tipBubbleBackground);
        tipBubbleBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
