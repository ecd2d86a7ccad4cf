// Stand-in for the social (beauty circle) SDK BaseArcMenuActivity (not rebuilt): a BaseActivity with the floating arc menu.
package com.cyberlink.beautycircle;

import android.os.Bundle;
import android.view.ViewGroup;

import com.cyberlink.beautycircle.controller.fragment.ArcMenuPageFragment;
import com.cyberlink.beautycircle.controller.fragment.PageFragment;

public class BaseArcMenuActivity extends BaseActivity {
    /** A page that hosts the arc menu. */
    public interface ArcMenuHost {
    }

    /** The discover page the arc menu belongs to, once it is shown. */
    protected ArcMenuPageFragment discoverFragment;
    private boolean arcMenuEnabled;
    private boolean arcMenuVisible = true;

    /** Returns true when the back press was consumed; the base consumes nothing. */
    protected boolean handleBackPress() {
        return false;
    }

    @Override
    public boolean handleBackPressed() {
        return handleBackPress();
    }

    public void setArcMenuEnabled(boolean enabled) {
        arcMenuEnabled = enabled;
    }

    public void setArcMenuVisible(boolean visible) {
        arcMenuVisible = visible;
    }

    /** The service's menu holds no items here; nothing to refresh. */
    public void updateArcMenu() {
    }

    public void releaseArcMenu() {
        arcMenuEnabled = false;
    }

    /** Told when another main tab is shown. */
    protected void onTabIndexChanged(int index) {
    }

    /** Sets up the extra layout of the main screen once it is inflated. */
    protected void initExtraLayout(Bundle savedInstanceState) {
    }

    /** Shows the user-page list the arguments ask for; there are no user pages here. */
    protected void applyMeListMode(Bundle args) {
    }

    /** The page the arc menu acts on; none by default. */
    public PageFragment getCurrentFragment() {
        return null;
    }

    /** Layout parameters for the arc menu in this screen's root layout. */
    protected ViewGroup.LayoutParams createLayoutParams(int width, int height) {
        return new ViewGroup.LayoutParams(width, height);
    }
}
