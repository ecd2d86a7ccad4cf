/*
 * Sends a tag and message to both the debug log and a LogWriter that the static initializer
 * creates once, but only while the static enabled flag is true; otherwise log returns at once.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import com.cyberlink.beautycircle.utility.doserver.LogWriter;
import com.cyberlink.beautycircle.utility.doserver.Logger;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;

public class DoServerLogger {
    private static LogWriter logger;
    private static boolean enabled = false;

    static {
        logger = createLogger();
    }

    private static LogWriter createLogger() {
        return Logger.createWriter(AppContext.get(), 3);
    }

    public static void log(String tag, String msg) {
        if (!enabled) {
            return;
        }

        Log.debug(tag, msg);
        logger.log(tag, msg);
    }
}
