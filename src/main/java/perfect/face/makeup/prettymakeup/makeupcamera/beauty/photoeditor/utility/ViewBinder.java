/*
 * Fills in settings-style rows. A switch row gets its checked state, label and listener. A goto
 * row gets a click listener and a label, and its right-hand text view is returned for the caller
 * to fill. Both methods return null for a null row.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pf.common.text.StringNormalizer;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

public class ViewBinder {

    public static View bindSwitchRow(View row, int resId,
                                     CompoundButton.OnCheckedChangeListener listener, boolean checked) {
        if (row == null) {
            return null;
        }

        CompoundButton switchButton = (CompoundButton) row.findViewById(R.id.item_switch);
        StringNormalizer.normalize(switchButton);
        // The state is set before the listener is attached, so this call never fires the listener
        // passed in.
        switchButton.setChecked(checked);

        TextView rowText = (TextView) row.findViewById(R.id.bc_selector_left_text);
        if (rowText != null) {
            rowText.setText(resId);
        }

        if (listener != null) {
            switchButton.setOnCheckedChangeListener(listener);
        }

        return row;
    }

    public static TextView bindGotoRow(View row, int resId, View.OnClickListener listener) {
        if (row == null) {
            return null;
        }

        if (listener != null) {
            row.setOnClickListener(listener);
        } else {
            // With no listener, the goto image is hidden but still takes up its layout space,
            // because the view is INVISIBLE rather than GONE.
            row.findViewById(R.id.bc_goto_image).setVisibility(View.INVISIBLE);
        }

        ((TextView) row.findViewById(R.id.bc_goto_left_text)).setText(resId);
        return (TextView) row.findViewById(R.id.bc_goto_right_text);
    }
}
