/*
 * Abstract base for feedback entry screens that drives subclass hooks from the lifecycle: onCreate
 * calls setupWindow, sets the getLayoutResId() layout, then calls initViews and initListeners, so
 * the layout exists before either runs. Resume sends a SHOW setting event, clears the paused page
 * in Globals and calls onShown, while pause stores getPageName() there. Back and feedback click
 * listeners are provided for subclasses to attach to their views.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;

import java.util.Collections;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKSettingEvent;

abstract class BaseFeedbackEntryActivity extends BaseFragmentActivity {

    protected void setupWindow() {
    }

    protected abstract int getLayoutResId();

    protected void initViews() {
    }

    protected void initListeners() {
    }

    protected abstract String getPageName();

    protected void onShown() {
    }

    protected void onReleaseResources() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null rather than savedInstanceState, so the superclass restores nothing from a
        // previous instance state.
        super.onCreate(null);

        setupWindow();
        setContentView(getLayoutResId());
        initViews();
        initListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        new YMKSettingEvent.Builder(YMKSettingEvent.Operation.SHOW).send();
        Globals.getInstance().setPausedPage((String) null);
        onShown();

    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedPage(getPageName());
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        this.onReleaseResources();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first, non-repeated back press is tracked and consumed; repeats from holding
        // the key fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // goBack runs only on release of a tracked, uncanceled back press and only when the
        // fragment back stack is empty; otherwise the default handling gets the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0 &&
                event.isTracking() && !event.isCanceled()) {
            goBack();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    final View.OnClickListener backClickListener = v -> onBackClicked(v);

    private void onBackClicked(View v) {
        goBack();
    }

    final View.OnClickListener feedbackClickListener = v -> onFeedbackButtonClicked(v);

    private void onFeedbackButtonClicked(View v) {
        NetworkFeedback.FeedbackConfig feedbackConfig = Globals.getFeedbackConfig();
        if (feedbackConfig == null) {
            return;
        }
        // Attachment paths are cleared on the config before launching; a null config ends the
        // click silently.
        feedbackConfig.attachmentPath = Collections.emptyList();
        Intents.startFeedbackActivity(this, 0, feedbackConfig);
    }
}
