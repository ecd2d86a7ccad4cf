/*
 * Hands out positive int ids that rise by one per call, storing the last id under one key of the
 * prefs store so the count survives restarts.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.push;

import com.pf.common.utility.TagLogger;

public class PushIdGenerator
{
    private static final TagLogger prefs = new TagLogger("PushIds");

    public static int nextId()
    {
        int nextId = prefs.getInt("KEY_LAST_ID", 0) + 1;
        // After Integer.MAX_VALUE the increment overflows to a negative value, which is reset to
        // 1; a negative stored value also restarts at 1.
        if (nextId <= 0)
        {
            nextId = 1;
        }
        prefs.setInt("KEY_LAST_ID", nextId);
        return nextId;
    }
}
