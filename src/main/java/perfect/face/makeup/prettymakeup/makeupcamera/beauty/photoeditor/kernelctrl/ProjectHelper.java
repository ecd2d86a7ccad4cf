/*
 * Saves, loads and renders edit documents through project files. writeProjectWithUuid saves a
 * document's project under a random name, and loadProject rebuilds a document first from the
 * file's header info and then from its project data. renderToBitmap copies a document into a new
 * ARGB_8888 bitmap, and loadBitmap chains loadProject and renderToBitmap. The write, load and
 * render methods catch exceptions and report failure through an empty name or a null result
 * instead of throwing.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cyberlink.youcammakeup.jniproxy.ProjectInfo;
import com.cyberlink.youcammakeup.jniproxy.ProjectReader;
import com.pf.common.utility.Bitmaps;

import java.io.File;
import java.util.UUID;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;

public class ProjectHelper {
    /**
     * Writes the document to a project file named by a random UUID in the target directory.
     *
     * @return the generated file name, empty if doc is null
     */
    public static String writeProjectWithUuid(EditDocument doc, String targetDir) {
        String filename = "";
        if(doc != null) {
            try {
                // The name is assigned before save runs, so it is returned even when save throws
                // and no file was written.
                filename = UUID.randomUUID().toString();
                String path = targetDir + "/" + filename;
                doc.getProject().save(path);
            } catch(Exception e) {
                // ignored
            }
        }
        return filename;
    }

    /**
     * Delete the file quietly, no exception is thrown.
     *
     * @param path the file path
     */
    public static void deleteFileQuietly(String path) {
        if(TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        // Missing or read-only files are left alone. If delete fails, the file is instead queued
        // for deletion when the JVM exits.
        if(file.exists() && file.canWrite()) {
            if(!file.delete()) {
                file.deleteOnExit();
            }
        }
    }

    public static EditDocument loadProject(String path, boolean removeProjectFile) {
        EditDocument doc = null;
        try {
            if(!TextUtils.isEmpty(path)) {
                ProjectInfo info = new ProjectInfo();
                // readInfo must succeed first, because its width, height and data set up the
                // document before the project contents are loaded into it. When it returns false,
                // the result stays null.
                if(ProjectReader.readInfo(path, info)) {
                    doc = new EditDocument();
                    doc.init(info.getWidth(), info.getHeight(), info.getData());
                    doc.getProject().load(path);
                }
                // Deletion happens whether or not readInfo succeeded, but it is skipped if an
                // exception was thrown earlier in the block.
                if(removeProjectFile) {
                    deleteFileQuietly(path);
                }
            }
        } catch(Exception e) {
            // ignored
        }
        return doc;
    }

    public static Bitmap renderToBitmap(EditDocument doc, boolean freeDocResource) {
        Bitmap bitmap = null;
        try {
            // The document size is truncated to int. A null doc throws here and, like any failure
            // in creating or copying the bitmap, yields null.
            bitmap = Bitmaps.createBitmap((int) doc.getWidth(), (int) doc.getHeight(), Bitmap.Config.ARGB_8888);
            doc.copyTo(bitmap);
        } catch(Exception e) {
            return null;
        } finally {
            // The release runs in finally, so a requested release happens even when rendering
            // fails.
            if(freeDocResource && doc != null) {
                doc.release();
            }
        }
        return bitmap;
    }

    // Loads the project file and renders it, releasing the document afterwards.
    public static Bitmap loadBitmap(String projectFile) {
        EditDocument doc = loadProject(projectFile, false);
        // A null document from loadProject throws inside renderToBitmap, is caught there, and
        // gives a null bitmap.
        return renderToBitmap(doc, true);
    }

}
