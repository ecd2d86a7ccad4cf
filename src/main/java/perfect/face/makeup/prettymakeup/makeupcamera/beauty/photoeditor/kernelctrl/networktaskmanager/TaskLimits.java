/*
 * Fixed task limits: a default limit of ten and a capped concurrency.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;

public final class TaskLimits {
    public static int getDefaultLimit() {
        return 10;
    }

    public static int getMaxConcurrency() {
        int ans = Globals.getBaseConcurrency() + 2;
        // For example, base 4 gives 6, and base 17 or more gives 19.
        return ans >= 19 ? 19 : ans;
    }
}
