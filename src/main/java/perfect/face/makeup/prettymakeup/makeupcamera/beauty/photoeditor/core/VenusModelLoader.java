/*
 * Copies the face, hair dye and acne model files from the app assets into a versioned folder under
 * the files directory, then configures a shared VenusEngine with their paths. The model versions
 * are read from the engine itself, each version string picks the asset to copy, and files already
 * present are reused. ModelPaths and InternalModelHolder are lazily initialized holder classes.
 * The first getModelPaths call does the copying, and the first getEngine call does that too and
 * also sets the engine's paths. Each model kind is a small subclass that only supplies a name
 * prefix, a suffix and a version string, which are used for copying and for stale-file cleanup.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.core;

import android.content.Context;

import com.cyberlink.youcammakeup.jniproxy.StringVector;
import com.pf.common.AppContext;
import com.pf.common.android.AssetStreams;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.StreamUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.zip.ZipException;

import javax.annotation.Nonnull;

public class VenusModelLoader {
    private static final class ModelPaths {
        /**
         * Built once by JVM class initialization on first access to ModelPaths. If create throws,
         * that first access fails, and later accesses fail with NoClassDefFoundError instead of
         * retrying.
         */
        static final ModelPaths instance = create();

        final VenusEngine engine;

        final String cadePath;
        final String regressorPath;
        final String classifierPath;
        final String hairDyePath;
        final String acneSegPath;
        final String acneLevelPath;

        private ModelPaths(VenusEngine engine, String cadePath, String regressorPath, String classifierPath, String hairDyePath, String acneSegPath, String acneLevelPath) {
            this.engine = engine;
            this.cadePath = cadePath;
            this.regressorPath = regressorPath;
            this.classifierPath = classifierPath;
            this.hairDyePath = hairDyePath;
            this.acneSegPath = acneSegPath;
            this.acneLevelPath = acneLevelPath;
        }

        @Nonnull
        private static ModelPaths create() {
            final VenusEngine engine = createEngine();
            ModelVersions modelVersions = new ModelVersions(engine);

            final String cadePath;
            final String regressorPath;
            final String classifierPath;
            final String hairDyePath;
            final String acneSegPath;
            final String acneLevelPath;
            try {
                cadePath = VenusModelLoader.prepareModel(new DavinciCadeModel(modelVersions));
                regressorPath = VenusModelLoader.prepareModel(new VenusRegressorModel(modelVersions));
                classifierPath = resolveClassifierPath(engine, modelVersions);
                hairDyePath = VenusModelLoader.prepareModel(new SegInitModel(modelVersions));
                acneSegPath = VenusModelLoader.prepareModel(new AcneSegInitModel(modelVersions));
                acneLevelPath = VenusModelLoader.prepareModel(new AcneLevelInitModel(modelVersions));
            } catch (Throwable t) {
                throw ExceptionUtils.wrap(t);
            }

            return new ModelPaths(engine, cadePath, regressorPath, classifierPath, hairDyePath, acneSegPath, acneLevelPath);
        }

        // Uses the engine from VenusFactory when available, else a plain engine.
        private static VenusEngine createEngine() {
            try {
                final Class<?> venusFactoryCls = Class.forName("perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.core.VenusFactory");
                final Method newInstance = venusFactoryCls.getDeclaredMethod("newInstance");
                return (VenusEngine) newInstance.invoke(null);
            } catch (Throwable t) {
                Log.d(kTag, "newInstance", t);
                return new VenusEngine();
            }
        }

        /**
         * Only an engine that is a VenusClassifierEngine supplies a classifier path. Any other
         * engine yields an empty string, which is still passed on to setInternalModelPaths.
         */
        private static String resolveClassifierPath(@Nonnull VenusEngine engine, @Nonnull ModelVersions modelVersions) {
            return engine instanceof VenusClassifierEngine ?
                    ((VenusClassifierEngine) engine).getClassifierModelPath(modelVersions.classifierVersion) : "";
        }
    }

    private static final class ModelVersions {
        final String cadeVersion;
        final String regressorVersion;
        final String classifierVersion;
        final String hairDyeVersion;
        final String acneSegVersion;
        final String acneLevelVersion;

        /**
         * Reads six version strings from the engine in three queries and throws if any query
         * reports failure, so a constructed instance has every version field assigned. The
         * internal query's entries are taken by index as cade, regressor, classifier, and the acne
         * query's entries as segmentation, then level.
         */
        ModelVersions(@Nonnull VenusEngine engine) {
            {
                final StringVector result = new StringVector();
                final int internalVersionState = engine.getInternalModelVersion(result);
                // A nonzero status means failure, and the message shows it in hex, so a status of
                // 255 appears as ff.
                if (internalVersionState != 0) {
                    throw new RuntimeException("GetInternalModelVersion failed. result=" + Integer.toHexString(internalVersionState));
                }

                cadeVersion = result.get(0);
                regressorVersion = result.get(1);
                classifierVersion = result.get(2);
            }
            {
                final StringVector result = new StringVector();
                if (!engine.getHairColorModelVersion(result)) {
                    throw new RuntimeException("GetHairColorModelVersion failed.");
                }
                hairDyeVersion = result.get(0);
            }
            {
                final StringVector result = new StringVector();
                if (!engine.getAcneDetectionModelVersion(result)) {
                    throw new RuntimeException("GetAcneDetectionModelVersion failed.");
                }
                acneSegVersion = result.get(0);
                acneLevelVersion = result.get(1);
            }

            Log.info(kTag, "cade=" + cadeVersion + ", "
                    + " regressor=" + regressorVersion
                    + ", classifier=" + classifierVersion
                    + ", hairDye=" + hairDyeVersion
                    + ", acneSeg=" + acneSegVersion
                    + ", acneLevel=" + acneLevelVersion
            );
        }
    }

    /**
     * Each model subclass passes its prefix, suffix and matching version string. The version
     * string is stored as fileName, which names both the asset under model/ and the copy in the
     * model directory.
     */
    private static final class DavinciCadeModel extends VenusModelLoader {
        DavinciCadeModel(@Nonnull ModelVersions modelVersions) {
            super("YMK_Davinci_", ".cade", modelVersions.cadeVersion);
        }
    }

    private static final class VenusRegressorModel extends VenusModelLoader {
        VenusRegressorModel(@Nonnull ModelVersions modelVersions) {
            super("YMK_Venus_", ".regressor", modelVersions.regressorVersion);
        }
    }

    private static final class SegInitModel extends VenusModelLoader {
        private SegInitModel(@Nonnull ModelVersions modelVersions) {
            super("seg_init_net_", "_android.bin", modelVersions.hairDyeVersion);
        }
    }

    private static final class AcneSegInitModel extends VenusModelLoader {
        private AcneSegInitModel(@Nonnull ModelVersions modelVersions) {
            super("acne_seg_init_net_", ".bin", modelVersions.acneSegVersion);
        }
    }

    private static final class AcneLevelInitModel extends VenusModelLoader {
        private AcneLevelInitModel(@Nonnull ModelVersions modelVersions) {
            super("acne_level_init_net_", ".bin", modelVersions.acneLevelVersion);
        }
    }

    private static class InternalModelHolder {
        static final VenusEngine engine = initEngine();

        /**
         * Takes the engine and the paths from ModelPaths, so the first getEngine call also
         * triggers model copying. A failure while setting the internal paths is logged and
         * rethrown, which leaves this holder unusable in the same way as ModelPaths. Hair dye and
         * acne path failures are only logged, and the engine is still returned.
         */
        private static VenusEngine initEngine() {
            final ModelPaths modelPaths = VenusModelLoader.getModelPaths();
            final VenusEngine engine = modelPaths.engine;
            try {
                engine.setInternalModelPaths(modelPaths.cadePath, modelPaths.regressorPath, modelPaths.classifierPath);
                if (!engine.setHairDyeModelPaths(modelPaths.hairDyePath)) {
                    Log.error(kTag, "", new NotAnError("SetHairDyeModelPaths failed" + modelPaths.hairDyePath));
                }

                if (!engine.setAcneDetectionModelPaths(modelPaths.acneSegPath, modelPaths.acneLevelPath)) {
                    Log.error(kTag, "", new NotAnError("SetAcneDetectionModelPaths failed" + modelPaths.acneSegPath));
                }
                return engine;
            } catch (Throwable t) {
                Log.error(kTag, "BaseVenus.SetInternalModelPaths()", t);
                throw ExceptionUtils.wrap(t);
            }
        }
    }

    @Nonnull
    public static ModelPaths getModelPaths() {
        return ModelPaths.instance;
    }

    public static VenusEngine getEngine() {
        return InternalModelHolder.engine;
    }

    /** Copies the models and sets up the engine now (else on first use); may throw as getEngine does. */
    public static void init() {
        getEngine();
    }

    /**
     * Registers the same hair dye model path used in InternalModelHolder, but through the live
     * variant of the call; a false result is only logged. Calling this first initializes the
     * engine if needed.
     */
    public static void setHairDyeModelPath() {
        final String hairDyePath = getModelPaths().hairDyePath;
        if (!getEngine().setHairDyeLiveModelPaths(hairDyePath)) {
            Log.error(kTag, "SetHairDyeLiveModelPaths failed: " + hairDyePath, new NotAnError());
        }
    }

    /**
     * Joins the files directory and the relative path with a slash, so venus_model_6/ becomes the
     * files directory path followed by /venus_model_6/.
     */
    public static String resolveFilesPath(@Nonnull Context context, String filePath) {
        return context.getFilesDir().getAbsolutePath() + '/' + filePath;
    }

    /**
     * Returns the model's path in the current model directory. If the file already exists, the
     * path is returned without copying. Otherwise the older model folders and stale versions are
     * removed, the asset model/ plus fileName is copied there, and an IOException is turned into a
     * RuntimeException.
     */
    private static String prepareModel(@Nonnull final VenusModelLoader modelLoader) {
        final Context context = AppContext.get();

        final String assetPath = "model/" + modelLoader.fileName;
        final String modelPath = getModelDir(context) + modelLoader.fileName;
        final File file = new File(modelPath);
        if (!file.exists()) {
            clearOldModels(context, modelLoader);
            try {
                copyModelFile(context, assetPath, file);
            } catch (IOException e) {
                throw new RuntimeException("Cannot copy model. fileName=" + modelLoader.fileName, e);
            }
        }

        return modelPath;
    }

    /**
     * Deletes the whole legacy folders venus_model and venus_model_2 through venus_model_5, then
     * stale files of this model kind in the current venus_model_6 folder. It runs each time a
     * model file is missing, so the legacy deletes repeat for every missing model.
     */
    private static void clearOldModels(@Nonnull final Context context, @Nonnull final VenusModelLoader model) {
        StreamUtils.deleteRecursively(new File(resolveFilesPath(context, "venus_model/")));
        for (int i = 2; i < 6; i++) {
            StreamUtils.deleteRecursively(new File(resolveFilesPath(context, "venus_model_" + i)));
        }

        deleteStaleModels(context, model);
    }

    private static void deleteStaleModels(@Nonnull final Context context, @Nonnull final VenusModelLoader model) {
        deleteMatchingFiles(new File(getModelDir(context)), new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Matches only other versions of the same model kind: the same prefix and suffix
                // but a name different from the current fileName, so the current model file is
                // kept.
                return name.startsWith(model.prefix)
                        && name.endsWith(model.suffix)
                        && !name.equals(model.fileName);
            }
        });
    }

    private static void deleteMatchingFiles(@Nonnull final File dir, @Nonnull final FilenameFilter fileNameFilter) {
        // listFiles returns null when the directory does not exist or cannot be read, and in that
        // case nothing is deleted.
        final File[] files = dir.listFiles(fileNameFilter);
        if (files != null) {
            deleteFiles(files);
        }
    }

    private static void deleteFiles(@Nonnull final File... files) {
        for (File file : files) {
            Log.info(kTag, "deleteFile=" + file.getAbsolutePath());
            boolean success = file.delete();
            // A false return from delete is reported only when the file still exists, so a file
            // that was already gone is not logged as a failure.
            if (!success && file.exists()) {
                Log.d(kTag, "Delete file failed. file=" + file.getAbsolutePath());
            }
        }
    }

    @Nonnull
    private static String getModelDir(@Nonnull Context context) {
        return resolveFilesPath(context, "venus_model_6/");
    }

    static void copyModelFile(@Nonnull Context context, @Nonnull String assetPath, @Nonnull File outPath) throws IOException {
        final File parentFolder = outPath.getParentFile();
        // Creates the model directory on demand, and fails only when the folder is absent and
        // cannot be created.
        if (!parentFolder.isDirectory() && !parentFolder.mkdirs()) {
            throw new IOException("Could not create directory at " + parentFolder.getAbsolutePath());
        }

        // Zip errors are retried; the final attempt lets its exception through.
        final int maxRetry = 5;
        // Up to five attempts swallow a ZipException and try again, and the call after the loop
        // makes a sixth attempt. Any other IOException propagates from the first attempt that
        // throws it.
        for (int i = 0; i < maxRetry; ++i) {
            try {
                AssetStreams.copyAsset(context, assetPath, outPath);
                return;
            } catch (ZipException e) {
            }
        }
        AssetStreams.copyAsset(context, assetPath, outPath);
    }

    private static final String kTag = "VenusModel";

    /**
     * Set only by the nested model subclasses, since the constructor is private. prefix and suffix
     * drive stale-file matching, and fileName names both the asset and the copied file.
     */
    private final String prefix;
    private final String suffix;
    private final String fileName;

    private VenusModelLoader(String prefix, String suffix, String fileName) {
        this.prefix = prefix;
        this.suffix = suffix;
        this.fileName = fileName;
    }
}
