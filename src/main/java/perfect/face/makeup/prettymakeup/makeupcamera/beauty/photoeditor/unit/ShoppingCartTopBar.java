/*
 * Drives the top bar fragment found in the activity's layout for shopping cart screens. The
 * constructor looks up the fragment, sets its visibility and registers itself as the fragment's
 * callback. After that, the setup, search-bar, title and reset methods reconfigure the bar. Only
 * the left button does anything: it posts the close action set through setCloseAction. Call detach
 * when done so the fragment stops calling back into this object.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import com.cyberlink.beautycircle.controller.fragment.TopBarFragment;
import com.pf.common.AppContext;
import com.pf.common.utility.ResourceUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

public final class ShoppingCartTopBar implements TopBarFragment.Callback {

    private final FragmentActivity activity;
    private final TopBarFragment topBarFragment;
    /**
     * Posted through AppContext when the left button is clicked. It stays null until
     * setCloseAction is called, and while it is null a click does nothing.
     */
    private Runnable closeAction;

    public ShoppingCartTopBar(FragmentActivity activity) {
        this.activity = activity;
        this.topBarFragment = (TopBarFragment) activity
                .getSupportFragmentManager()
                .findFragmentById(R.id.fragment_topbar_panel);
        setTopBarVisible(true);
        topBarFragment.registerCallback(this);
    }

    @SuppressWarnings("ConstantConditions")
    public void setTopBarVisible(boolean isVisible) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Both transactions use commitAllowingStateLoss, so they don't throw if the activity has
        // already saved its instance state. In that case the visibility change can be lost when
        // the state is restored.
        if (fragmentManager != null && topBarFragment != null) {
            if (isVisible) {
                fragmentManager.beginTransaction().hide(topBarFragment).commitAllowingStateLoss();
            } else {
                fragmentManager.beginTransaction().show(topBarFragment).commitAllowingStateLoss();
            }
        }
    }

    public void setupShoppingCartTopBar() {
        topBarFragment.setTitle(activity.getString(R.string.ycs_shopping_cart_title));
        topBarFragment.setStyle(2);
        topBarFragment.refresh();
        topBarFragment.setEditMode(false);
        setTopBarVisible(false);
    }

    /**
     * Shows the top bar's search field with the given text, with the field disabled.
     */
    public void showSearchBar(String dummyTitle) {
        topBarFragment.setTitle("");
        topBarFragment.setTopBarState(Integer.MIN_VALUE, TopBarFragment.State.DEFAULT, 0, 0);
        // setEditMode(true) returns the edit field, which is cast to EditText. The text set next
        // goes into that field, which is then disabled, so it shows the text but can't be typed
        // in.
        EditText etTitle = (EditText) topBarFragment.setEditMode(true);
        topBarFragment.setEditText(dummyTitle);
        disableEditText(etTitle);
    }

    public void showAppTitle(boolean visible) {
        if (visible) {
            topBarFragment.setTitle(ResourceUtils.getString(R.string.app_name));
        }
    }

    private void disableEditText(EditText editText) {
        editText.setEnabled(false);
    }

    /** Back to the plain bar: no search field and no title. */
    public void reset() {
        topBarFragment.setEditMode(false);
        topBarFragment.setTitle("");
    }

    public void setCloseAction(Runnable action) {
        this.closeAction = action;
    }

    /**
     * Unregisters the callback that the constructor registered, so the fragment no longer calls
     * back into this object.
     */
    public void detach() {
        topBarFragment.unregisterCallback(this);
    }

    @Override
    public void onLeftBtnClick() {
        if (closeAction != null) {
            AppContext.post(closeAction);
        }
    }

    @Override
    public void onEditStart() {
    }

    @Override
    public void onEditCancel() {
    }

    @Override
    public void onRightBtnClick(View argView) {
    }

    @Override
    public void onRightSubBtnClick(View argView) {
    }

    @Override
    public void onActionClick(String argActionName) {

    }

    @Override
    public void onCustomViewReady(View argCustomView, boolean argShowInAdvance) {

    }

    @Override
    public String onEditDone(String argEditedString) {
        return null;
    }
}
