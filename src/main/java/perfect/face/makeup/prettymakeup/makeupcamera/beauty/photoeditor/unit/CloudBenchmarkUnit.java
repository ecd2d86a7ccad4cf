/*
 * Looks up this device's performance figures in bundled JSON tables by matching Build.MANUFACTURER
 * and Build.MODEL. startBenchmark runs the lookup on AsyncTask's thread pool and keeps the future
 * in pending under a lock, so every later call gets the same future. This holds even when the
 * lookup found nothing or failed. getResult2 starts the lookup if needed and waits up to one
 * second for it. runBenchmark checks the new table first and the old one only on a miss, and the
 * source string records which table matched.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

import android.os.AsyncTask;
import android.os.Build;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.gson.GsonBuilder;
import com.pf.common.annotation.JsonKeep;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.Log;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.PerfTimer;

public final class CloudBenchmarkUnit {
    private static final String TAG = "CloudBenchmarkUnit";
    /**
     * Set only when null in this class, so the lookup runs at most once and its outcome is reused.
     */
    protected static ListenableFutureTask<BenchmarkResult> pending;
    private static final Object lock = new Object();

    public static CloudBenchmarkUnit.BenchmarkResult getResult2() {
        try {
            startBenchmark();
            // Waits at most one second. A timeout or failure is caught below and gives null, while
            // the task keeps running, so a later call can still get its result.
            BenchmarkResult benchmarkResult = pending.get(1L, TimeUnit.SECONDS);
            // When the lookup returned null, reading source throws here, and the catch below turns
            // that into a null return as well.
            Log.debug("CloudBenchmarkUnit", "getResult(): result.comefrom = " + benchmarkResult.source);
            return benchmarkResult;
        } catch (Throwable e) {
            Log.e(TAG, "", e);
            return null;
        }
    }

    /**
     * 这个方法还是算开始benchmark
     */
    public static ListenableFuture<CloudBenchmarkUnit.BenchmarkResult> startBenchmark() {
        // The lock makes the null check and the creation one step, so two threads calling at once
        // cannot start two lookups.
        synchronized(lock) {
            if (pending == null) {
                pending = ListenableFutureTask.create(() -> {
                    return runBenchmark();
                });
                AsyncTask.THREAD_POOL_EXECUTOR.execute(pending);
            }

            return pending;
        }
    }

    private static CloudBenchmarkUnit.BenchmarkResult runBenchmark() throws Exception {
        // Slot 0 is marked here and stopped in the finally block, so the elapsed time is logged on
        // every exit path, including the early returns.
        PerfTimer.getInstance().markSlot(0);

        CloudBenchmarkUnit.DeviceBenchmark device;
        try {
            // When the test config forces the GPU benchmark, the tables are skipped and null is
            // returned.
            if (TestConfigHelper.getInstance().isForceGpuBenchmark()) {
                return null;
            }

            device = findDevice("assets://AppConfig/cloud_benchmark/ManufacturerModelFps_new.json");
            if (device != null) {
                logMatch("initData() find model in new data", device);
                return new BenchmarkResult(device, "from_real_test");
            }

            // Reached only when the new table loaded but had no entry for this device.
            device = findDevice("assets://AppConfig/cloud_benchmark/ManufacturerModelFps_old.json");
            if (device != null) {
                logMatch("initData() find model in old data", device);
                return new BenchmarkResult(device, "from_benchmark");
            }

            Log.debug("CloudBenchmarkUnit", "initData() model is not in builtin result. manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL);
        } catch (Throwable e) {
            // A missing asset or bad JSON lands here and gives null. If the new table throws, the
            // old table is never tried.
            Log.warn("CloudBenchmarkUnit", "initData() get an error", e);
        } finally {
            Log.debug("CloudBenchmarkUnit", "initData() spent: " + PerfTimer.getInstance().stop(0, TimeUnit.MILLISECONDS) + "ms");
        }

        return null;
    }

    /**
     * Logs the matched model entry.
     */
    private static void logMatch(String message, CloudBenchmarkUnit.DeviceBenchmark device) {
        Log.debug("CloudBenchmarkUnit", message + ", model is: name=" + Build.MODEL + ", fps=" + device.fps + ", res_width=" + device.res_width + ", res_height=" + device.res_height + ", cpu_fps=" + device.cpu_fps);
    }

    /**
     * 加载asset
     */
    private static CloudBenchmarkUnit.BenchmarkData loadBenchmarkData(String path) throws Throwable {
        // InputStreamReader without a charset decodes with the platform default.
        Reader reader = new InputStreamReader(AssetUtils.openStream(path));
        Throwable primary = null;

        CloudBenchmarkUnit.BenchmarkData data;
        try {
            // Gson fills the objects through their no-argument constructors, so a key missing from
            // the JSON keeps the constructor's value.
            data = (new GsonBuilder()).create().fromJson(reader, CloudBenchmarkUnit.BenchmarkData.class);
        } catch (Throwable e) {
            primary = e;
            throw e;
        } finally {
            if (reader != null) {
                // If parsing failed, a failure while closing is attached to the parse error as
                // suppressed, and the parse error is the one thrown.
                if (primary != null) {
                    try {
                        reader.close();
                    } catch (Throwable closeError) {
                        primary.addSuppressed(closeError);
                    }
                } else {
                    reader.close();
                }
            }

        }

        return data;
    }

    private static CloudBenchmarkUnit.DeviceBenchmark findDevice(String path) throws Throwable {
        // The search stops at the first model whose name equals Build.MODEL under an entry whose
        // manufacturer equals Build.MANUFACTURER. Both comparisons are exact and case-sensitive.
        // Entries that repeat a manufacturer are all searched in order.
        Iterator manufacturers = loadBenchmarkData(path).devices.iterator();

        while(manufacturers.hasNext()) {
            CloudBenchmarkUnit.ManufacturerEntry entry = (CloudBenchmarkUnit.ManufacturerEntry)manufacturers.next();
            if (entry.manufacturer.equals(Build.MANUFACTURER)) {
                Iterator models = entry.models.iterator();

                while(models.hasNext()) {
                    CloudBenchmarkUnit.DeviceBenchmark model = (CloudBenchmarkUnit.DeviceBenchmark)models.next();
                    if (model.name.equals(Build.MODEL)) {
                        return model;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Holds the matched entry and the table tag, from_real_test for the new table or
     * from_benchmark for the old one.
     */
    public static class BenchmarkResult {
        public final CloudBenchmarkUnit.DeviceBenchmark model;
        public final String source;
        /** Whether the tables give the device a measured (positive) live frame rate. */
        public final boolean supported;

        BenchmarkResult(CloudBenchmarkUnit.DeviceBenchmark model, String source) {
            this.model = model;
            this.source = source;
            // Example: an entry without an fps key keeps 0.0, which gives false; fps 30 gives
            // true.
            this.supported = model != null && model.fps > 0;
        }
    }
    @JsonKeep
    public static class DeviceBenchmark {
        public final String name;
        public final float fps;
        public final int res_width;
        public final int res_height;
        public final float cpu_fps;

        /**
         * Defaults for absent keys: empty name, fps 0, zero resolution, and cpu_fps -1.0.
         */
        DeviceBenchmark() {
            this.name = "";
            this.fps = 0.0F;
            this.res_width = 0;
            this.res_height = 0;
            this.cpu_fps = -1.0F;
        }
    }
    @JsonKeep
    static class ManufacturerEntry {
        final String manufacturer;
        final List<CloudBenchmarkUnit.DeviceBenchmark> models;

        public ManufacturerEntry() {
            this("");
        }

        ManufacturerEntry(String manufacturer) {
            this.manufacturer = manufacturer;
            this.models = new ArrayList();
        }
    }
    @JsonKeep
    static class BenchmarkData {
        /**
         * Top-level list of manufacturers; if the key is absent it stays empty and findDevice
         * returns null.
         */
        final List<CloudBenchmarkUnit.ManufacturerEntry> devices = new ArrayList();

        public BenchmarkData() {
        }
    }
}
