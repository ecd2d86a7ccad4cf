// Stands in for com.pf.common.restart.RestartService of the vendor common library: restarts the app (its launch
// activity in a new task, then the old process ends) with a message for the new launch to show.
package com.pf.common.restart;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

public final class RestartService {
    private static final String EXTRA_MESSAGE = "com.pf.common.restart.RestartService.MESSAGE";

    private RestartService() {
    }

    /** The message the restart carries, or null. */
    public static CharSequence getRestartMessage(Intent intent) {
        return intent == null ? null : intent.getCharSequenceExtra(EXTRA_MESSAGE);
    }

    public static void restartWithMessage(Context context, int messageRes) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            return;
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launch.putExtra(EXTRA_MESSAGE, context.getText(messageRes));
        context.startActivity(launch);
        Process.killProcess(Process.myPid());
    }
}
