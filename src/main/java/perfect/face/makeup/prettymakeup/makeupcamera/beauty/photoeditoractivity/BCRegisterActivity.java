/*
 * Shows the sign-up and log-in choices (email, Weibo, WeChat, Facebook, a "more" dialog, and an
 * existing account). Each launching choice follows the same steps: it sends a
 * YMKPopupDownloadEvent, calls BcLib.f(), starts the next screen through Intents.a with a
 * choice-specific argument set, and builds a bf with a label for the choice. Globals holds
 * "bcRegisterActivity" as the paused page from onPause until the next onResume clears it. The
 * on-screen back button and an untracked-free back key both end in tryFinish, while a matching
 * activity result resumes the pending registration action and closes the screen without the cancel
 * event.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.clflurry.ap;
import com.cyberlink.beautycircle.controller.clflurry.bf;
import com.cyberlink.beautycircle.utility.DialogUtils;
import com.pf.common.utility.af;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKPopupDownloadEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.BCRegistrationUtils;

public class BCRegisterActivity extends BaseFragmentActivity {
    @Override
    protected void onResume() {
        super.onResume();

        // Clearing here and setting in onPause means Globals names this page only while it is
        // paused. The SHOW event is sent on every resume, including returns from screens this page
        // launched.
        Globals.getInstance().setPausedPage((String)null);
        new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.SHOW).send();
        new ap(false);
    }

    @Override
    protected void onPause() {
        // The paused page is recorded before super.onPause runs.
        Globals.getInstance().setPausedPage("bcRegisterActivity");
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bc_register);

        findViewById(R.id.bc_email_login).setOnClickListener(emailLoginListener);
        findViewById(R.id.bc_weibo_login).setOnClickListener(weiboLoginListener);
        findViewById(R.id.bc_weibo_more).setOnClickListener(moreLoginListener);
        findViewById(R.id.bc_wechat_login).setOnClickListener(wechatLoginListener);
        findViewById(R.id.bc_wechat_more).setOnClickListener(moreLoginListener);
        findViewById(R.id.bc_fb_login).setOnClickListener(facebookLoginListener);
        findViewById(R.id.bc_fb_more).setOnClickListener(moreLoginListener);
        findViewById(R.id.bc_have_an_account).setOnClickListener(logInListener);

        // The result of af.d() decides which social panel stays visible. When it is true, the
        // Facebook and Weibo panels are hidden and WeChat remains; otherwise Weibo and WeChat are
        // hidden and Facebook remains. Weibo is hidden in both branches.
        if (af.d()) {
            findViewById(R.id.bc_fb_login_panel).setVisibility(View.GONE);
            findViewById(R.id.bc_weibo_login_panel).setVisibility(View.GONE);
        } else {
            findViewById(R.id.bc_weibo_login_panel).setVisibility(View.GONE);
            findViewById(R.id.bc_wechat_login_panel).setVisibility(View.GONE);
        }

        findViewById(R.id.bcRegisterBackBtn).setOnClickListener(backListener);
    }

    /**
     * The launching listeners differ only in their event, their Intents.a arguments and the bf
     * label. Email passes (0, 0, 0) and "log in here" passes (1, 0, 0). Each social network passes
     * 2 first, with a second value of 2 for Weibo, 5 for WeChat and 1 for Facebook.
     */
    private View.OnClickListener emailLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.SIGN_UP).send();
            BcLib.f();
            Intents.a(BCRegisterActivity.this, 0, 0, 0);
            new bf("email");
        }
    };

    private View.OnClickListener weiboLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.CONNECT_WITH_SOCIAL).send();
            BcLib.f();
            Intents.a(BCRegisterActivity.this, 2, 2, 0);
            new bf("weibo");
        }
    };

    /**
     * The three "more" buttons share this listener. It shows the DialogUtils.b dialog instead of
     * launching a screen, and it does not call BcLib.f() or build a bf.
     */
    private View.OnClickListener moreLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.OTHERS).send();
            DialogUtils.b(BCRegisterActivity.this);
        }
    };

    private View.OnClickListener wechatLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.CONNECT_WITH_SOCIAL).send();
            BcLib.f();
            Intents.a(BCRegisterActivity.this, 2, 5, 0);
            new bf("wechat");
        }
    };

    private View.OnClickListener facebookLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.CONNECT_WITH_SOCIAL).send();
            BcLib.f();
            Intents.a(BCRegisterActivity.this, 2, 1, 0);
            new bf("facebook");
        }
    };

    private View.OnClickListener logInListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.LOG_IN).send();
            BcLib.f();
            Intents.a(BCRegisterActivity.this, 1, 0, 0);
            new bf("log_in_here");
        }
    };

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            tryFinish();
            new bf("back");
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Start tracking the back key so it is handled on key up
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // There is no fragment in back stack, means nothing has been handled back key,
        // we should finish this activity by ourself.
        final boolean fragmentNotInBackStack =
                getSupportFragmentManager().getBackStackEntryCount() == 0;
        // The activity closes itself only for a back key that onKeyDown began tracking and that
        // was not canceled. It also requires an empty fragment back stack; otherwise super handles
        // the key so a fragment can be popped.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && fragmentNotInBackStack
                && event.isTracking() && !event.isCanceled()) {
            tryFinish();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request and result pair is acted on; any other result is passed to super and
        // otherwise ignored. The code calls finish() directly rather than tryFinish, so no CANCEL
        // event is sent on this path.
        if (requestCode == 48144 &&
                resultCode == 48256) {
            BCRegistrationUtils.resumePendingAction();
            finish();
        }
    }

    @Override
    public boolean canFinishRootTask() {
        // Starts LauncherActivity from the application context and then reports true.
        startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
        return true;
    }

    @Deprecated
    @Override
    public boolean tryFinish() {
        // CANCEL is sent before closing. If super.tryFinish returns false, finish() is called
        // directly, so the screen closes on both outcomes and the method returns true.
        new YMKPopupDownloadEvent(YMKPopupDownloadEvent.Operation.CANCEL).send();
        if (!super.tryFinish()) {
            finish();
        }
        return true;
    }
}
