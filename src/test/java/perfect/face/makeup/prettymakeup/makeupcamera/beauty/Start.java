package perfect.face.makeup.prettymakeup.makeupcamera.beauty;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import androidx.test.platform.app.InstrumentationRegistry;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start command (README): starts the program as Android does, under Robolectric as its host. The manifest's
 * Application class comes up, then the launcher activity (or the activity class / intent action given as
 * -Dstart.target), created, started and resumed with the main looper run; the activities it starts in turn are
 * followed. Prints the texts on the last screen and writes its screenshot to target/start.png.
 * While a class that the start needs is not in the build, it names it and fails.
 */
public class Start {
    /**
     * A relative path: the run must start in the project's root directory.
     */
    static final String MANIFEST = "src/main/AndroidManifest.xml";

    @Test
    public void start() throws Exception {
        String manifest = new String(Files.readAllBytes(Paths.get(MANIFEST)), StandardCharsets.UTF_8);
        List<String> missing = new ArrayList<>();
        // Regex matching, not XML parsing: the launcher pattern needs android:name as the activity
        // tag's first attribute, followed directly by an intent-filter whose first element is the
        // MAIN action.
        Matcher app = Pattern.compile("<application[^>]*android:name=\"([^\"]+)\"").matcher(manifest);
        Matcher launcher = Pattern.compile("<activity android:name=\"([^\"]+)\"[^>]*>\\s*<intent-filter>\\s*"
                + "<action android:name=\"android.intent.action.MAIN\"").matcher(manifest);
        String target = System.getProperty("start.target", "");
        for (String name : new String[] {app.find() ? app.group(1) : null, launcher.find() ? launcher.group(1) : null,
                target.matches("([a-z]\\w*\\.)+[A-Z]\\w*") ? target : null}) {
            // Looks for compiled classes under target/classes, so the build must have run first.
            if (name != null && !new File("target/classes/" + name.replace('.', '/') + ".class").exists()) {
                missing.add(name);
            }
        }
        if (!missing.isEmpty()) {
            fail("The start needs classes that are not in the build yet: " + missing
                    + " (build/excluded.txt says why)");
        }
        // The content server's stand-in (stubs/server) answers the app, unless ymk.server.url names a server.
        server.ContentServer.startUnlessGiven();
        // The Robolectric test runs nested inside this plain JUnit test, after the build check;
        // its failures are printed in full before the assert.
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
            // The start.png property overrides the output path.
            File png = new File(System.getProperty("start.png", "target/start.png"));
            screenshot(root, png);
            System.out.println("screenshot: " + png.getAbsolutePath());
        }
    }

    /** Starts the target (launcher when empty) and follows the activities that each one starts. */
    public static Activity launch(String target) {
        if (System.getProperty("job.start") != null) {
            // A job's run (its JVM runs that one job): the content server's stand-in answers the app, as in start().
            server.ContentServer.startUnlessGiven();
        }
        host();
        Intent intent;
        if (target.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        } else if (target.matches("([a-z]\\w*\\.)+[A-Z]\\w*[a-z]\\w*")) { // a class name, not an action such as ...MAIN
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), target);
        } else {
            intent = new Intent(target);
        }
        if (intent.getComponent() == null) {
            // Resolution is limited to the app's own package, so another app's activity is never
            // picked.
            intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                throw new IllegalArgumentException("no activity answers " + intent);
            }
            intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }
        return follow(start(intent));
    }

    /**
     * Follows what the activity starts, as the system does: an activity of the app that it starts comes up on top
     * (not the system's, such as a share chooser), and when the top one finishes, the one below it comes back with
     * its result. Returns the activity on top.
     */
    public static Activity follow(Activity activity) {
        Deque<Activity> below = new ArrayDeque<>();
        Deque<Intent> startedBy = new ArrayDeque<>();
        // At most 8 hops, so screens that keep starting each other cannot loop forever.
        for (int hop = 0; hop < 8; hop++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                // The new screen covers this one: it loses the window focus, is paused and stopped, and its surfaces go
                // (one that finished in its onCreate is gone already).
                if (!activity.isDestroyed()) {
                    CONTROLLERS.get(activity).windowFocusChanged(false).pause().stop();
                    surfacesGone(activity.getWindow().getDecorView());
                    // The two stacks move together: each activity below keeps the intent it
                    // started, which its result is matched against.
                    below.push(activity);
                    startedBy.push(next);
                }
                activity = start(next);
            } else if (next == null && activity.isFinishing() && !below.isEmpty()) {
                Activity done = activity;
                activity = below.pop();
                try {
                    shadowOf(activity).receiveResult(startedBy.pop(), shadowOf(done).getResultCode(),
                            shadowOf(done).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started without asking for a result
                }
                // The activity below was stopped, not destroyed, so it restarts rather than being
                // created again.
                CONTROLLERS.get(activity).restart().resume().windowFocusChanged(true);
                settle(activity);
            } else {
                break;
            }
        }
        return activity;
    }

    /** Starts the activity of the intent as the system does, and plays the device's part ({@link #settle}). */
    public static Activity start(Intent intent) {
        try {
            // The component must name an Activity subclass; otherwise asSubclass throws
            // ClassCastException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            if (controller.get().isFinishing()) {
                // Finished in its onCreate: it is destroyed without being started or resumed.
                controller.destroy();
            } else {
                // Shown on top, its window has the focus (as the system gives it).
                controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
            }
            Activity activity = controller.get();
            // Kept so follow() can pause, stop and restart this activity later.
            CONTROLLERS.put(activity, controller);
            // Runs for an activity destroyed in onCreate too, so what it started still gets looper
            // time.
            settle(activity);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("not in the build: " + intent.getComponent().getClassName(), e);
        }
    }

    /** The host's part before the app comes up, as on a device: its external storage is mounted and it has memory. */
    public static void host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A device has memory (the host reports none, which the app takes for a low-memory device without banners).
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        // 4 GiB, 4 × 2^30 bytes.
        memory.totalMem = 4L << 30;
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    /**
     * The host's part after the app acted, as a device plays it: half a second passes (the main looper runs pending
     * layout passes and short delays, and the app's background work gets time to post its results), each shown
     * SurfaceView gets its surface (once), and each permission request is answered as by a user who allows: granted
     * for what the manifest declares, denied for the rest.
     */
    public static void settle(Activity activity) {
        // At most 5 passes of 10 steps; each step advances the looper clock by 50 ms and sleeps 20
        // ms of real time, since idleFor does not give background threads any time.
        for (int pass = 0; pass < 5; pass++) {
            for (int step = 0; step < 10; step++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Another pass only after new surfaces or answered permissions, since either can make
            // the app post more work. Permissions are answered only on a pass that made no new
            // surface.
            if (!surfaces(activity.getWindow().getDecorView()) && !answerPermissions(activity)) {
                return;
            }
        }
    }

    /**
     * Surfaces already handed out; weak keys let views of discarded activities drop out.
     */
    private static final Set<SurfaceView> SURFACES = Collections.newSetFromMap(new WeakHashMap<>());

    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new WeakHashMap<>();

    private static void surfacesGone(View view) {
        // Only surfaces that were created get destroyed; removal lets the same view get a new
        // surface when its activity comes back.
        if (view instanceof SurfaceView && SURFACES.remove(view)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            // Copied first, so a callback that adds or removes callbacks does not disturb the
            // loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceDestroyed(holder);
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            surfacesGone(((ViewGroup) view).getChildAt(i));
        }
    }

    private static boolean surfaces(View view) {
        boolean made = false;
        // A surface needs a shown view with a width; a zero-width view waits for a later pass.
        if (view instanceof SurfaceView && view.isShown() && view.getWidth() > 0 && SURFACES.add((SurfaceView) view)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                // Each callback gets surfaceChanged right after surfaceCreated, with the view's
                // size.
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
            made = true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            made |= surfaces(((ViewGroup) view).getChildAt(i));
        }
        return made;
    }

    /**
     * Answers the activity's permission requests; the answer reaches whoever asked (the activity or a fragment). The
     * system's permission dialog covers the activity meanwhile: it is paused, and resumed after the answer.
     */
    private static boolean answerPermissions(Activity activity) {
        boolean answered = false;
        List<String> declared;
        try {
            String[] requested = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            // A manifest without permissions yields null, treated as empty, so nothing is granted.
            declared = requested != null ? Arrays.asList(requested) : Collections.<String>emptyList();
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Peeked first, so a started activity that is not a permission request stays queued for
        // follow().
        for (Intent started; (started = shadowOf(activity).peekNextStartedActivity()) != null
                && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction()); ) {
            shadowOf(activity).getNextStartedActivity();
            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
            instrumentation.callActivityOnPause(activity);
            String[] names = started.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                if (declared.contains(names[i])) {
                    // Declared permissions are granted first, so the check below reports them
                    // granted; the rest keep whatever state they had.
                    shadowOf(activity.getApplication()).grantPermissions(names[i]);
                }
                results[i] = activity.checkSelfPermission(names[i]);
            }
            shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            instrumentation.callActivityOnResume(activity);
            answered = true;
        }
        return answered;
    }

    /** The view under root that a user taps to reach the visible text: the text's view or its clickable parent. */
    public static View find(View root, String text) {
        // An invisible or gone view hides its whole subtree.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the characters whatever the CharSequence type, e.g. a Spanned.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            View view = root;
            // Climbs to the first clickable ancestor; when there is none, it ends at the topmost
            // View.
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            return view;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts of the visible text views under view, in layout order. */
    public static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        // Empty texts are skipped.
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
        // At least 1×1, since a bitmap cannot be made with zero width or height; a view never laid
        // out gives a blank 1×1 picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the output directory when it does not exist yet.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless; the quality of 100 is ignored for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
