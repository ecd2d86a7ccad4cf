/*
 * Downloads and unpacks the files of one SKU: a template zip, an image zip and a DFP zip, each
 * handled as a SkuDownloadStep. SkuUnzipHandler checks a downloaded zip against its MD5. It
 * extracts the zip into a temporary folder next to the SKU's folder, then renames or copies that
 * into place and deletes both the temporary folder and the zip. The template step also parses
 * makeup_template.xml from the unpacked folder into the database. SkuDownloadAllHandler runs the
 * three steps in order, skipping any whose zip fails validation.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKDbTransaction;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.task.CancelToken;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateUtils;

final class SkuDownloadHandlers {

    /**
     * Its task comes from SkuDownloader.createTask with the DFP_ZIP type and the group GUID, which
     * set where the zip lives and where it is unpacked.
     */
    static class SkuDfpZipHandler extends SkuUnzipHandler {
        SkuDfpZipHandler(final SkuMetadata skuMetadata, final String groupGuid) {
            super(SkuDownloader.createTask(skuMetadata, SkuDownloader.DownloadType.DFP_ZIP, groupGuid));
        }

        @Override
        public String getZipName() {
            return task.getMetadata().getDfpZipName();
        }

    }

    static class SkuImageZipHandler extends SkuUnzipHandler {
        SkuImageZipHandler(final SkuMetadata skuMetadata, final String groupGuid) {
            super(SkuDownloader.createTask(skuMetadata, SkuDownloader.DownloadType.IMAGE_ZIP, groupGuid));
        }

        @Override
        public String getZipName() {
            return task.getMetadata().getImageZipName();
        }
    }

    /**
     * Template step: its task comes from SkuDownloader.ContentZipTask rather than createTask, and
     * it takes no group GUID.
     */
    static class SkuTemplateHandler extends SkuUnzipHandler {

        SkuTemplateHandler(final SkuMetadata skuMetadata) {
            super(new SkuDownloader.ContentZipTask(skuMetadata));

        }

        @Override
        public void run() {
            // The parse must follow the unzip, since it reads makeup_template.xml from the folder
            // just filled.
            super.run();
            final File skuFolder = new File(SkuDownloader.getFolderPath(this.task));
            TemplateUtils.TemplateParseResult result = PanelDataCenter.parseTemplate(skuFolder.getAbsolutePath() + File.separator, "makeup_template.xml", YMKPrimitiveData.SourceType.SKU, YMKDbTransaction.Source.ADD_SKU_TEMPLATE);
            // A parse error is logged with the task name and rethrown unchecked, ending the step.
            if (result.getException() != null) {
                Log.e("SkuDownloadFileHandlers", "insertToDb got exception, sku GUID: " + task.getName(), result.getException());
                throw ExceptionUtils.rethrowUncheckedException(result.getException());
            }
        }

        @Override
        public String getZipName() {
            return task.getMetadata().getTemplateZipName();
        }

        @Override
        public boolean isMissing() {
            // Unlike the base check, the template counts as missing when either the thumbnail
            // folder or the makeup_template.xml inside it is absent.
            final String thumbFolder = DownloadFolderHelper.getAlternateThumbnailPath(getCancelToken());
            File file = new File(thumbFolder);
            File tpl = new File(file.getAbsolutePath() + File.separator, "makeup_template.xml");
            return !tpl.exists() || !file.exists();
        }

    }

    /**
     * Base step holding one download task; the task doubles as the cancel token the path helpers
     * take.
     */
    abstract static class SkuUnzipHandler implements SkuDownloadStep {
        final SkuDownloader.SkuDownloadTask task;

        SkuUnzipHandler(final SkuDownloader.SkuDownloadTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            final File to = new File(SkuDownloader.getFolderPath(task));
            // Extracting into a sibling "_temp" folder keeps a partly extracted archive out of the
            // real folder if unzip fails.
            final File temp = new File(to.getAbsolutePath() + "_temp");
            final File from = getZipFile();
            try {
                UnzipHelper.unzip(from, temp);
                // A new folder is taken over by rename; an existing one gets the temp contents
                // copied into it rather than being replaced.
                if (!to.exists()) {
                    if (!temp.renameTo(to)) {
                        throw new IOException("Can't rename src=\"" + temp + "\" to dst=\"" + to + "\"");
                    }
                } else {
                    com.pf.common.utility.StreamUtils.copyDirectory(temp, to);
                }
            } catch (Throwable throwable) {
                // Any failure, checked or not, is rethrown unchecked so run() keeps its signature
                // without throws clauses.
                throw ExceptionUtils.rethrowUncheckedException(throwable);
            } finally {
                // Runs on success and failure alike, so after a failed unzip the zip is gone and
                // must be downloaded again.
                com.pf.common.utility.StreamUtils.delete(temp);
                com.pf.common.utility.StreamUtils.delete(from);
            }
        }

        @Override
        public boolean isValid() {

            File zip = getZipFile();
            try {
                // Valid only when the zip exists and its MD5 matches the one checked for
                // getZipName(); a throw during the check deletes the zip and reports invalid.
                return zip.exists() && SkuDownloader.verifyMd5(getZipName(), zip);
            } catch (Throwable throwable) {
                com.pf.common.utility.StreamUtils.delete(zip);
                return false;
            }
        }

        @Override
        public boolean isMissing() {
            // Only the folder's existence is checked, not its contents.
            final String thumbFolder = DownloadFolderHelper.getAlternateThumbnailPath(getCancelToken());
            File unzipFolder = new File(thumbFolder);
            return !unzipFolder.exists();
        }

        @Override
        public boolean hasUrl() {
            final CancelToken cancelToken = getCancelToken();
            final URI uri = cancelToken.getUri();
            // A null URI and an empty path both mean there is no URL.
            final String path = uri != null ? uri.getPath() : null;
            return !TextUtils.isEmpty(path);
        }

        @Override
        public boolean deleteZip() {
            return getZipFile().delete();
        }

        CancelToken getCancelToken() {
            return task;
        }

        /**
         * The zip's location is derived from the task by SkuDownloader.getFolderPathOf; isValid,
         * run and deleteZip all use it.
         */
        File getZipFile() {
            return new File(SkuDownloader.getFolderPathOf(task));
        }
    }

    public static class SkuDownloadAllHandler extends SkuMetadataHandler {

        private final String folderName;

        SkuDownloadAllHandler(final SkuMetadata skuMetadata, final String folderName) {
            super(skuMetadata);
            this.folderName = folderName;
        }

        @Override
        public void run() {
            // The template goes first, so a template parse failure ends the loop before the image
            // and DFP steps; steps whose zip is absent or fails its MD5 check are skipped without
            // notice.
            for (SkuDownloadStep step : ImmutableList.of(
                    new SkuTemplateHandler(getMetadata()),
                    new SkuImageZipHandler(getMetadata(), folderName),
                    new SkuDfpZipHandler(getMetadata(), folderName))) {
                if (step.isValid()) {
                    step.run();
                }
            }
        }
    }

    public interface SkuDownloadStep {

        void run();

        String getZipName();

        boolean isMissing();

        boolean isValid();

        boolean hasUrl();

        boolean deleteZip();
    }

    /**
     * Holds the SKU's metadata for subclasses; the base run() does nothing.
     */
    public static class SkuMetadataHandler {

        SkuMetadata metadata;

        SkuMetadataHandler(final SkuMetadata metadata) {
            this.metadata = metadata;
        }

        public SkuMetadata getMetadata() {
            return metadata;
        }

        public void run() {

        }
    }

}
