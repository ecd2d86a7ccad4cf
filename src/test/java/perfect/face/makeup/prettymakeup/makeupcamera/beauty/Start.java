package perfect.face.makeup.prettymakeup.makeupcamera.beauty;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the program as Android does, under Robolectric as its host. The manifest's
 * Application class comes up, then the launcher activity (or the activity class / intent action given as
 * -Dstart.target), created, started and resumed with the main looper run; the activities it starts in turn are
 * followed. Prints the texts on the last screen and writes its screenshot to target/start.png.
 * While a class that the start needs is not in the build, it names it and fails.
 */
public class Start {
    static final String MANIFEST = "src/main/AndroidManifest.xml";

    @Test
    public void start() throws Exception {
        String manifest = new String(Files.readAllBytes(Paths.get(MANIFEST)), StandardCharsets.UTF_8);
        List<String> missing = new ArrayList<>();
        Matcher app = Pattern.compile("<application[^>]*android:name=\"([^\"]+)\"").matcher(manifest);
        Matcher launcher = Pattern.compile("<activity android:name=\"([^\"]+)\"[^>]*>\\s*<intent-filter>\\s*"
                + "<action android:name=\"android.intent.action.MAIN\"").matcher(manifest);
        String target = System.getProperty("start.target", "");
        for (String name : new String[] {app.find() ? app.group(1) : null, launcher.find() ? launcher.group(1) : null,
                target.matches("([a-z]\\w*\\.)+[A-Z]\\w*") ? target : null}) {
            if (name != null && !new File("target/classes/" + name.replace('.', '/') + ".class").exists()) {
                missing.add(name);
            }
        }
        if (!missing.isEmpty()) {
            fail("The start needs classes that are not in the build yet: " + missing
                    + " (build/excluded.txt says why)");
        }
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        assertTrue("the start failed", result.wasSuccessful());
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Screen {
        @Test
        public void show() throws Exception {
            Activity activity = launch(System.getProperty("start.target", ""));
            System.out.println("screen: " + activity.getClass().getName());
            View root = activity.getWindow().getDecorView().getRootView();
            for (String text : texts(root, new ArrayList<>())) {
                System.out.println("text: " + text);
            }
            File png = new File(System.getProperty("start.png", "target/start.png"));
            screenshot(root, png);
            System.out.println("screenshot: " + png.getAbsolutePath());
        }
    }

    /** Starts the target (launcher when empty) and follows the activities that each one starts. */
    public static Activity launch(String target) {
        // The content server's stand-in (stubs/server) answers the app, unless ymk.server.url names a server.
        server.ContentServer.startUnlessGiven();
        // A device has memory (the host reports none, which the app takes for a low-memory device without banners).
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        Intent intent;
        if (target.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        } else if (target.matches("([a-z]\\w*\\.)+[A-Z]\\w*")) {
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), target);
        } else {
            intent = new Intent(target);
        }
        if (intent.getComponent() == null) {
            intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                throw new IllegalArgumentException("no activity answers " + intent);
            }
            intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }
        Activity activity = null;
        // Followed while the started intent names an activity of the app (not the system's, such as its
        // permission dialog).
        for (int hop = 0; intent != null && intent.getComponent() != null && hop < 5; hop++) {
            activity = start(intent);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Half a second of the main looper: pending layout passes and short delays run, as on a device.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("not in the build: " + intent.getComponent().getClassName(), e);
        }
    }

    /** The texts of the visible text views under view, in layout order. */
    public static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    static void screenshot(View root, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
