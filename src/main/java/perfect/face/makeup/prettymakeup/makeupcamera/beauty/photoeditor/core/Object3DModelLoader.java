/*
 * Makes sure the 3D object occluder model exists under the app's files directory, copies it from
 * the bundled assets if it is missing, and returns the directory that holds it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.core;

import android.content.Context;

import com.pf.common.AppContext;
import com.pf.common.utility.StreamUtils;

import java.io.File;

import javax.annotation.Nonnull;

public class Object3DModelLoader {

    private static final int currentVersion = 1;
    private static final String fileRoot = "object_3d_";

    @Nonnull
    public static String getObject3DModelPath() {
        final Context context = AppContext.get();
        String version = fileRoot + currentVersion;
        String filePath = resolvePath(context, version + '/');

        File occluder = new File(filePath + "/mean_face_occluder.obb");
        // When the occluder is missing, every object_3d_ directory from 1 up to currentVersion is
        // deleted first, including the current one, and then the asset is copied fresh. Any copy
        // failure becomes a RuntimeException.
        if (!occluder.exists()) {
            clearOldObject3DModels(context);
            try {
                VenusModelLoader.copyModelFile(context, "object_3d/mean_face_occluder.obb", occluder);
            } catch (Throwable t) {
                throw new RuntimeException("Cannot copy object 3d.", t);
            }
        }
        return filePath;
    }

    private static String resolvePath(@Nonnull Context context, String filePath) {
        return VenusModelLoader.resolveFilesPath(context, filePath);
    }

    private static void clearOldObject3DModels(@Nonnull Context context) {
        for (int i = 1; i <= currentVersion; ++i) {
            StreamUtils.deleteRecursively(new File(resolvePath(context, fileRoot + i)));
        }
    }

}
