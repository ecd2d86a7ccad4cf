/*
 * Gates an action behind registration: runOrRegister runs it at once when the condition holds or
 * an account exists, otherwise opens BCRegisterActivity and keeps the action so
 * resumePendingAction can run it later. Only one action is kept at a time, through a weak
 * reference.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.content.Context;
import android.content.Intent;

import com.cyberlink.beautycircle.controller.clflurry.CreatePostUsage;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.pf.common.utility.References;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Date;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.BCRegisterActivity;

public class BCRegistrationUtils {

    public enum Condition {
        DOWNLOAD_LOOK {
            @Override
            boolean isSatisfied() {
                // Every check bumps the counter before reading it; whenever the count is a
                // multiple of 5, such as 5 or 10, the condition fails unless consultation mode is
                // on.
                PreferenceHelper.increaseInt("DOWNLOAD_TEMPLATE_COUNT_5.5.0", 0);
                return QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() || (PreferenceHelper.getInt("DOWNLOAD_TEMPLATE_COUNT_5.5.0", 0) % 5 != 0);
            }
        },
        DAILY_HOROSCOPE {
            @Override
            boolean isSatisfied() {
                // Holds when the horoscope was skipped or its stored timestamp is not from today.
                return com.cyberlink.beautycircle.controller.fragment.HoroscopeFragment.isSkipped()
                        || !com.pf.common.utility.DateUtils.isToday(new Date(com.cyberlink.beautycircle.controller.fragment.HoroscopeFragment.getTimestamp()));
            }
        }
        ;
        abstract boolean isSatisfied();
    }

    /**
     * Weak, so the pending action can be collected once the caller drops it; a later prompt
     * replaces it.
     */
    private static Reference<Runnable> pendingAction = References.empty();

    public static void runOrRegister(Context context, Runnable action, Condition condition) {
        if (condition.isSatisfied()) {
            action.run();
        } else if (AccountManager.getAccount() != null) {
            action.run();
        } else if (context != null){
            CreatePostUsage.source = "look_store_popup";
            context.startActivity(new Intent(context, BCRegisterActivity.class));
            pendingAction = new WeakReference<Runnable>(action);
        }
    }

    public static void resumePendingAction() {
        Globals.post(new Runnable() {
            @Override
            public void run() {
                Runnable action = pendingAction.get();
                if (action != null) {
                    action.run();
                    // Cleared after running so the stored action runs at most once.
                    pendingAction = References.empty();
                }
            }
        });
    }
}
