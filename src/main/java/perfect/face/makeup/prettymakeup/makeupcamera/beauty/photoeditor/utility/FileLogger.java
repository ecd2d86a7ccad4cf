/*
 * Optionally copies the common Log output into a timestamped text file on external storage. init
 * makes one shared instance, and only when the EN_ENABLE_LOG_TO_FILE string resource parses as
 * true; the constructor fixes the file name from the creation time, then startLogging adds a file
 * sink for it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.content.Context;
import android.os.Environment;

import com.pf.common.utility.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

public final class FileLogger {

    private static FileLogger instance;

    private final File logFile;

    private boolean started;

    public FileLogger() {
        this.logFile = createLogFile(new Date());
    }

    public static void init(Context context) {
        if (instance == null && isEnabledInConfig(context)) {
            instance = new FileLogger();
            instance.startLogging();
        }
    }

    private static boolean isEnabledInConfig(Context context) {
        try {
            // A missing resource or any other failure counts as disabled, so file logging stays
            // off.
            return Boolean.parseBoolean(context.getString(R.string.EN_ENABLE_LOG_TO_FILE));
        } catch (Throwable t) {
            return false;
        }
    }

    private void startLogging() {
        try {
            // Any failure creating the sink is swallowed, leaving started false and logging
            // unaffected.
            Log.addSink(Log.FileSink.create(this.logFile));
            started = true;
        } catch (Throwable ignored) {
        }
    }

    private static File createLogFile(Date date) {
        String fileName = "YMK_LOG_" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",
                Locale.US).format(date) + ".txt";
        return new File(Environment.getExternalStorageDirectory(), fileName);
    }
}
