/*
 * Routes consultation-mode log lines to one shared LogWriter, chosen once when the class loads: a
 * real logger when the quick-launch log preference is on, otherwise the no-op writer. The error
 * variants append a newline and the throwable's stack trace to the message, and refreshLogger can
 * later turn a no-op writer into a real one.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import com.cyberlink.beautycircle.utility.doserver.LogWriter;
import com.cyberlink.beautycircle.utility.doserver.Logger;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;

public final class ConsultationLogger {
    /**
     * Read by every log method and replaced only by refreshLogger.
     */
    private static LogWriter logger = createLogger();

    private static LogWriter createLogger() {
        return QuickLaunchPreferenceHelper.QuickLaunchDefaults.isLogEnabled() ? Logger.create(AppContext.getContext(), 2) : Logger.NO_OP;
    }

    public static void logDebug(String tag, String message) {
        logger.debug(tag, message);
    }

    public static void logDebugWithError(String tag, String message, Throwable detail) {
        logger.debug(tag, message + "\n" + Log.getStackTraceString(detail));
    }

    /** Logs the message with the error's stack trace. */
    public static void log(String tag, String message, Throwable detail) {
        logDebugWithError(tag, message, detail);
    }

    public static void logErrorWithThrowable(String tag, String message, Throwable detail) {
        logger.error(tag, message + "\n" + Log.getStackTraceString(detail));
    }

    // Replaces the no-op logger with a real one if logging was off
    public static void refreshLogger() {
        // Only the no-op writer is replaced, so repeated calls keep the first real logger, and
        // nothing ever switches back to no-op.
        if (logger == Logger.NO_OP) {
            logger = Logger.create(AppContext.getContext(), 2);
        }
    }
}
