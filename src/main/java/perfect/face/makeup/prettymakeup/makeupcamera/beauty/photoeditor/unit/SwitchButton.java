/*
 * Wraps the switchBtn view found under the given view and uses its activated state as the on/off
 * value. A click reports the flipped state to onSwitchChanged, which subclasses override, and then
 * applies it to the view.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

import android.view.View;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

public abstract class SwitchButton {
    private View switchButton;

    public SwitchButton(View view) {
        switchButton = view.findViewById(R.id.switchBtn);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads isActivated before flipping, so the callback gets the new value while the
                // view still shows the old one.
                onSwitchChanged(!v.isActivated());
                switchButton.setActivated(!v.isActivated());
            }
        });
    }

    public void setSwitchClickable(boolean isClickable) {
        switchButton.setClickable(isClickable);
    }

    public void setSwitchActivated(boolean isActivated) {
        switchButton.setActivated(isActivated);
    }

    protected void onSwitchChanged(boolean isActivated) {
        // nothing
    }
}
