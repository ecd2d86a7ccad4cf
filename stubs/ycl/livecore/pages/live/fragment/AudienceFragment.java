// Stand-in for the live streaming SDK AudienceFragment (not rebuilt): the live audience view; with no live service it plays nothing.
package ycl.livecore.pages.live.fragment;

import android.support.v4.app.Fragment;

public class AudienceFragment extends Fragment {
    public enum UIMode {
        DEFAULT, LIVE_FLOATING_WINDOW
    }

    private UIMode uiMode = UIMode.DEFAULT;
    private boolean cameraMode;
    private boolean viewTagged;

    public void setUIMode(UIMode mode) {
        uiMode = mode;
    }

    public UIMode getDefaultUIMode() {
        return UIMode.DEFAULT;
    }

    public boolean isInCameraView() {
        return cameraMode;
    }

    public void setCameraMode(boolean cameraMode) {
        this.cameraMode = cameraMode;
    }

    public void setViewTagged(boolean tagged) {
        viewTagged = tagged;
    }

    public void preparePipState() {
        uiMode = UIMode.LIVE_FLOATING_WINDOW;
    }

    public void resetPipState() {
        uiMode = getDefaultUIMode();
    }

    /** There is no live stream, so nothing plays. */
    public void resumePlaying() {
    }
}
