/*
 * Exports edited photos into the gallery folder and writes cloud-album side files for each export:
 * a source image copy, an optional look template and a JSON description. Each export encodes into
 * a staging file, resolves the translated filter guid and promotion status, writes the side files,
 * and moves the staged file to its output path. It then finishes through Exporter.finishExport, or
 * deletes both files and fails through abortExport. Export bodies run on a four-thread pool and
 * report through ListenableFutures. The nested serializers copy each applied makeup feature from
 * the DataEditCenter into the description metadata.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.masteraccess;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.camera.exif.ExifInterface;
import com.cyberlink.beautycircle.model.CloudAlbumDetailMetadata;
import com.cyberlink.beautycircle.service.CloudAlbumService;
import com.cyberlink.youcammakeup.jniproxy.UIImageBuffer;
import com.cyberlink.youcammakeup.jniproxy.UIImageCodec;
import com.cyberlink.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.cyberlink.youcammakeup.jniproxy.UIImageEncodeParam;
import com.cyberlink.youcammakeup.jniproxy.UIImageFormat;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.check.StringNormalizer;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.futures.FluentFuture2;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.StreamUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DatabaseManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.PhotoRecord;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ProjectTable;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.SavedLook;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.facade.KernelFacade;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.CloudAlbumFolderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.TempFolderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.setting.PhotoQuality;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.LocationCache;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPUtils;

public class CancelToken
{

    /**
     * Staging folder for freshly encoded images. Each staged file reuses the file name of its
     * newly generated output path, and only moveToOutput later carries it to that path.
     */
    static final String SAVE_PHOTO_DIR       = TempFolderHelper.getPath() + "/save_photo";
    /**
     * Side-file folder. For one export, every side file takes the staged file's name without
     * extension: .jpg for the source copy, .mklk for the look template and .json for the
     * description.
     */
    public static final String METADATA_DIR         = CloudAlbumFolderHelper.getPath() + "/metadata";
    /**
     * Process-wide flag that lets prepareDirs wipe the staging folder at most once. compareAndSet
     * makes sure that, of two first calls racing, only one deletes the folder.
     */
    private static final AtomicBoolean saveDirCleaned = new AtomicBoolean(false);
    /**
     * One codec instance is shared by every export task on the pool. The constructor routes all of
     * its file output through Exporter.openOutputStream.
     */
    final               UIImageCodec       imageExporter      = new UIImageCodec();
    /**
     * Up to four export bodies run at the same time on these named threads. Every AsyncTask in
     * this class is started with executeOnExecutor on this pool rather than on the default
     * executor.
     */
    private final       ExecutorService    exportExecutor     = Executors.newFixedThreadPool(4, ThreadFactories.named("CloudAlbumExporter"));
    /**
     * Template name read when the look template is exported for a bitmap export. It is set to an
     * empty string again after writeCloudAlbumData in the document and saved-look paths, and right
     * after the template export in the bitmap path.
     */
    private             String             templateName       = "";
    /**
     * Used by exportSavedLook to read the session's saved look record before any work is
     * scheduled.
     */
    private final       ProjectTable       projectTable       = DatabaseManager.getProjectTable();

    /**
     * Called at the start of exportSession and exportBitmaps. The first call in the process also
     * deletes whatever staging files an earlier run left behind.
     */
    private static boolean prepareDirs() {
        File saveDir = new File(SAVE_PHOTO_DIR);
        File metadataDir = new File(METADATA_DIR);

        // Clean tmp file directory
        if (saveDirCleaned.compareAndSet(false, true)) {
            StreamUtils.deleteRecursively(saveDir);
        }

        // The temp save directory is wiped only before the first export, while the metadata
        // directory is kept. This returns false if either directory can't be created.
        return (saveDir.exists() || saveDir.mkdirs()) && (metadataDir.exists() || metadataDir.mkdirs());
    }

    /**
     * Private and reached only through Holder, so a single codec and a single pool serve all
     * callers.
     */
    private CancelToken() {
        imageExporter.setOutputStreamProvider(
                new UIImageCodec.OutputStreamProvider()
        {
            @Override
            public OutputStream openStream(String file) throws FileNotFoundException
            {
                return Exporter.openOutputStream(file);
            }
        });
    }

    /**
     * Holder is initialised by the JVM on first access, so the instance is built lazily and
     * exactly once without locking here.
     */
    public static CancelToken getInstance()
    {
        return CancelToken.Holder.INSTANCE;
    }

    /**
     * The name must be set before a bitmap export reaches its template step, because
     * writeCloudAlbumDataFromBitmap reads it there and then clears it.
     */
    public void setTemplateName(String templateName){
        this.templateName = templateName;
    }

    public String getTemplateName(){
        return this.templateName;
    }

    /**
     * Package-level so the export chains can clear the name once their metadata pass is done.
     */
    final void resetTemplateName(){
        this.templateName = "";
    }

    /**
     * Compare sessions are encoded from the task's result buffer through exportDocument. Every
     * other session goes through exportWhenReady and then exportSavedLook. Both routes pass the
     * caller's filterEffectTransId on as the filter or look guid and effectGuid as the effect id.
     * The returned future completes with the export result or fails with a wrapped Exporter error.
     */
    public ListenableFuture<Exporter.ExportResult> exportSession(final long sessionId,
                                                                 final String filterEffectTransId,
                                                                 final String effectGuid)
    {
        // A SettableFuture lets either branch below adopt a later future through setFuture. The
        // callback or the inner export can then complete it.
        final SettableFuture<Exporter.ExportResult> result = SettableFuture.create();
        if (!prepareDirs()) {
            result.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.MakeDirs)));
        }

        if (ViewEngine.SessionCheck.isCompareSession(sessionId)) {
            // Export for compare state
            CallbackBinder.addCallback(Exporter.getTaskInfo(sessionId, null), new CallbackAdapter() {
                @Override
                public void onSuccess(Object v) {
                    onTaskInfo((BeautifierTaskInfo)v);
                }

                public void onTaskInfo(BeautifierTaskInfo v) {
                    // Location is embedded only when the session id equals -7 and the quick-launch
                    // location setting is on. Every other compare session is saved without GPS
                    // tags.
                    boolean addLocation = (sessionId == -7L && QuickLaunchPreferenceHelper.isSaveLocationEnabled());
                    // Compare exports are always encoded with ImageRotate0. filterEffectTransId
                    // fills exportDocument's filterGuid parameter, and effectGuid fills its
                    // filterEffectTransId parameter.
                    ListenableFuture<Exporter.ExportResult> resultFuture = exportDocument(
                            sessionId, UIImageOrientation.ImageRotate0, filterEffectTransId, v.getResultBuffer(), addLocation, effectGuid);
                    // setFuture ties this result to the inner export, so the inner success or
                    // failure becomes the caller's.
                    result.setFuture(resultFuture);
                }

                @Override
                public void onFailure(Throwable t) {
                    // Any failure to obtain the task info is reported as the OutOfMemory error
                    // kind, whatever its actual cause.
                    result.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                }
            });
        } else {
            // Sessions that are not compare sessions wait for their task info first. They are then
            // exported as a saved look with the session's stored orientation and EXIF.
            ListenableFuture<Exporter.ExportResult> resultFuture = exportWhenReady(sessionId, filterEffectTransId, effectGuid);
            result.setFuture(resultFuture);
        }
        return result;
    }

    /**
     * Exports two bitmaps that belong to no session. previewImage becomes the gallery photo, and
     * fullSizeImage becomes the source copy in the metadata folder. dataEditCenter is used for
     * both the promotion check and the feature metadata.
     */
    @SuppressLint("StaticFieldLeak")
    public ListenableFuture<Exporter.ExportResult> exportBitmaps(final Bitmap fullSizeImage,
                                                                 final Bitmap previewImage,
                                                                 final String filterGuid,
                                                                 final DataEditCenter dataEditCenter)
    {
        final SettableFuture<Exporter.ExportResult> result = SettableFuture.create();
        if (!prepareDirs()) {
            result.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.MakeDirs)));
        }

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... args) {
                // Consultation mode saves into the quick-launch folder, and the same mode check
                // below picks the quick-launch file naming. Otherwise the camera folder and its
                // naming are used.
                final String cameraFolder = QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() ? Exporter.getQuickLaunchFolderPath() : Exporter.getCameraFolderPath();
                File folder = new File(cameraFolder);
                // The output folder is checked only until Exporter reports it verified.
                // checkFolder is handed the result future, and a false return ends the task here.
                if (!Exporter.isFolderVerified() && !Exporter.checkFolder(result, folder))
                    return null;

                // The preview bitmap is loaded into a new EditDocument so the native codec can
                // encode its image buffer.
                final EditDocument document = new EditDocument();
                document.loadBitmap(previewImage);

                try {
                    final UIImageBuffer image = document.getImage();
                    // Encodes at quality 100 with no rotation.
                    final UIImageEncodeParam option = new UIImageEncodeParam(100, UIImageOrientation.ImageRotate0);
                    // Holds a newly generated full output path. tmp wraps that path, and dst is a
                    // staging file with the same name under SAVE_PHOTO_DIR.
                    final String extension = QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() ? Exporter.newQuickLaunchFilePath() : Exporter.newFilePath();
                    final File tmp = new File(extension);
                    File dst = new File(SAVE_PHOTO_DIR, tmp.getName());
                    Exporter.GeoTag geoTag = null;
                    ExifInterface exif = null;
                    // With the location setting on and a cached fix available, the position goes
                    // two places: into a GeoTag for finishExport and into GPS EXIF tags written by
                    // the encoder. Without a fix, neither is set and exif stays null.
                    if (QuickLaunchPreferenceHelper.isSaveLocationEnabled()) {
                        Location loc = LocationCache.getInstance().getLastLocation();
                        if (loc != null) {
                            geoTag = new Exporter.GeoTag();
                            geoTag.hasLocation = true;
                            geoTag.latitude = loc.getLatitude();
                            geoTag.longitude = loc.getLongitude();

                            exif = new ExifInterface();
                            exif.a(Exporter.EXIF_DEFAULTS);
                            exif.addGpsTags(loc.getLatitude(), loc.getLongitude());
                        }
                    }
                    // Writes to the staging file, not the final path. The output file only appears
                    // once moveToOutput runs further down the chain.
                    final UIImageCodecErrorCode exportRet = imageExporter.encodeToFile(dst.getPath(), image, option, exif);

                    // A failed encode releases the document, fails the result and stops the
                    // export.
                    if(exportRet != UIImageCodecErrorCode.UIIMGCODEC_NOERROR){
                        document.release();
                        result.setException(Exporter.toException(new Exporter.Error(exportRet)));
                        return null;
                    }

                    // Copied into a final local so the lambdas below can capture it.
                    final Exporter.GeoTag finalGeoTag = geoTag;
                    // The chain translates the filter guid and checks promotion for this edit
                    // state. It pairs both in an ApplyRunnable, writes the side files, moves the
                    // staged file to its output path, and then runs finishExport. A throw or
                    // failed future at any stage fails the caller's result.
                    result.setFuture(
                            FluentFuture2.from(PanelDataCenter.queryTransGuid(filterGuid)).transformAsync(
                                    (String transGuid) -> {
                                        return FluentFuture2.from(
                                                IAPUtils.checkEffectPromotion(dataEditCenter)).transform(
                                                        (final IAPUtils.PromotionResult promotion) -> {
                                                            return new ApplyRunnable(transGuid, promotion);
                                                        }
                                        );
                                    }
                            ).transform(
                                    (final ApplyRunnable applyRunnable) -> {
                                        try{
                                            // The ApplyRunnable built by the previous stage is
                                            // checked before the metadata writer reads its fields.
                                            StringNormalizer.checkNotNull(applyRunnable);

                                            // Generate Metadata
                                            writeCloudAlbumDataFromBitmap(fullSizeImage,
                                                    dst,
                                                    image.getWidth(),
                                                    image.getHeight(),
                                                    filterGuid,
                                                    dataEditCenter,
                                                    applyRunnable
                                            );

                                            return Exporter.moveToOutput(dst.getPath(), tmp.getPath(), "image/*");
                                        } catch(Throwable t){
                                            // Rethrown unchecked so this transform stage fails and
                                            // the failure reaches the result future.
                                            throw ExceptionUtils.propagate(t);
                                        }
                                    }
                            ).transformAsync(
                                    (result2) -> {
                                        // Passes -1 as the session id, together with the staged
                                        // name's output file, the encode code, the preview
                                        // document, ImageRotate0 and any GeoTag built above.
                                        return Exporter.finishExport(-1L, tmp, exportRet, document, UIImageOrientation.ImageRotate0, finalGeoTag);
                                    }
                            )
                    );
                } catch (Throwable e) {
                    // Any throw while preparing the encode or building the chain is logged and
                    // reported as the OutOfMemory error kind.
                    Log.e("CloudAlbumExporter", "", e);
                    result.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                }

                return null;
            }
        }.executeOnExecutor(exportExecutor);

        return result;
    }

    /**
     * Waits for the session's beautifier task and then exports its result buffer as a saved look.
     * A null task info and a failed lookup both fail with the OutOfMemory error kind.
     */
    private ListenableFuture<Exporter.ExportResult> exportWhenReady(final long sessionId,
                                                                    final String filterEffectTransId,
                                                                    final String effectGuid)
    {
        final SettableFuture<Exporter.ExportResult> result = SettableFuture.create();
        CallbackBinder.addCallback(Exporter.getTaskInfo(sessionId, null), new FutureCallback(){
            @Override
            public void onSuccess(Object v) {
                onTaskInfo((BeautifierTaskInfo)v);
            }

            public void onTaskInfo(final BeautifierTaskInfo v) {
                if(v == null) {
                    result.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                    return;
                }

                ListenableFuture<Exporter.ExportResult> resultFuture =
                        exportSavedLook(sessionId, filterEffectTransId, v.getResultBuffer(), effectGuid);
                result.setFuture(resultFuture);
            }

            @Override
            public void onFailure(Throwable t) {
                result.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
            }
        });
        return result;
    }

    /**
     * Encodes an existing EditDocument on the pool and runs the same staging, metadata and move
     * chain as exportBitmaps. A failed encode, or a move that does not report true, goes through
     * abortExport, which deletes both files and releases the document. filterGuid is translated
     * for the metadata, and filterEffectTransId is passed on for the look template.
     */
    @SuppressLint("StaticFieldLeak")
    private ListenableFuture<Exporter.ExportResult> exportDocument(final long sessionId,
                                                                   final UIImageOrientation orientation,
                                                                   final String filterGuid,
                                                                   final EditDocument document,
                                                                   final boolean addLocation,
                                                                   final String filterEffectTransId)
    {
        final SettableFuture<Exporter.ExportResult> result = SettableFuture.create();

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... args) {
                // The same consultation-mode check selects the folder here and the file naming a
                // few lines below.
                final String cameraFolder = QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() ? Exporter.getQuickLaunchFolderPath() : Exporter.getCameraFolderPath();
                File folder = new File(cameraFolder);
                // Skipped once Exporter reports the folder verified. Otherwise a failed check ends
                // the task, and checkFolder has been handed the result future.
                if (!Exporter.isFolderVerified() && !Exporter.checkFolder(result, folder))
                    return null;

                // A null document fails the returned future.
                if(document == null){
                    // A null document is detected on the pool thread, after the folder check, and
                    // fails with the InvalidBuffer error kind.
                    result.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.InvalidBuffer)));
                    return null;
                }

                try {
                    final UIImageBuffer image = document.getImage();
                    // Encodes at quality 100, using the orientation the caller supplied.
                    final UIImageEncodeParam option = new UIImageEncodeParam(100, orientation);
                    final String extension = QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() ? Exporter.newQuickLaunchFilePath() : Exporter.newFilePath();
                    final File tmp = new File(extension);
                    File dst = new File(SAVE_PHOTO_DIR, tmp.getName());
                    Exporter.GeoTag geoTag = null;
                    ExifInterface exif = null;
                    // GPS data is added only when the caller asked for it and a cached fix exists.
                    // Both GeoTag and EXIF tags stay null otherwise.
                    if (addLocation) {
                        Location loc = LocationCache.getInstance().getLastLocation();
                        if (loc != null) {
                            geoTag = new Exporter.GeoTag();
                            geoTag.hasLocation = true;
                            geoTag.latitude = loc.getLatitude();
                            geoTag.longitude = loc.getLongitude();

                            exif = new ExifInterface();
                            exif.a(Exporter.EXIF_DEFAULTS);
                            exif.addGpsTags(loc.getLatitude(), loc.getLongitude());
                        }
                    }
                    // Encodes into the staging file. The output path is only filled by
                    // moveToOutput after the metadata step.
                    final UIImageCodecErrorCode exportRet = imageExporter.encodeToFile(dst.getPath(), image, option, exif);
                    if(exportRet == UIImageCodecErrorCode.UIIMGCODEC_NOERROR){
                        final Exporter.GeoTag finalGeoTag = geoTag;
                        result.setFuture(
                                FluentFuture2.from(PanelDataCenter.queryTransGuid(filterGuid)).transformAsync(
                                        (final String transGuid) -> {
                                            // Promotion is checked against the current global
                                            // DataEditCenter from KernelFacade, not a
                                            // caller-supplied one.
                                            return FluentFuture2.from(
                                                    IAPUtils.checkEffectPromotion(KernelFacade.getCurrentDataEditCenter())).transform(
                                                            (final IAPUtils.PromotionResult promotion) -> {
                                                                return new ApplyRunnable(transGuid, promotion);
                                                            }
                                            );
                                        }
                                ).transform(
                                        (final ApplyRunnable applyRunnable) -> {
                                            try{
                                                StringNormalizer.checkNotNull(applyRunnable);
                                                // Writes the side files from the session's source
                                                // image. Errors are logged inside, so the move still
                                                // runs.
                                                writeCloudAlbumData(sessionId,
                                                        dst,
                                                        image.getWidth(),
                                                        image.getHeight(),
                                                        filterGuid,
                                                        applyRunnable,
                                                        filterEffectTransId
                                                );
                                                // Cleared after this export's metadata, so a name
                                                // set earlier does not reach a later bitmap export.
                                                CancelToken.getInstance().resetTemplateName();
                                                return Exporter.moveToOutput(dst.getPath(), tmp.getPath(), "image/*");
                                            } catch(Throwable t){
                                                throw ExceptionUtils.propagate(t);
                                            }
                                        }
                                ).transformAsync(
                                        (result2) -> {
                                            // Only a move that returned true leads to
                                            // finishExport, with session id -1 and the caller's
                                            // orientation. False or null deletes the staged and
                                            // output files and fails with the encode code.
                                            return result2 != null && result2 ?
                                                    Exporter.finishExport(-1L, tmp, exportRet, document, orientation, finalGeoTag) :
                                                    abortExport(dst, tmp, document, exportRet);
                                        }
                                )
                        );
                    } else {
                        // Abort if encoding failed
                        result.setFuture(abortExport(dst, tmp, document, exportRet));
                    }
                } catch (Throwable e) {
                    Log.e("CloudAlbumExporter", "", e);
                    result.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                }

                return null;
            }
        }.executeOnExecutor(exportExecutor);

        return result;
    }

    /**
     * Exports a session result as a saved look. It requires both a document and a SavedLook
     * record, and takes orientation from status or the photo record. EXIF comes from the saved
     * look's path, and the document may be upscaled for Smart HD before the usual staging,
     * metadata and move chain.
     */
    @SuppressLint("StaticFieldLeak")
    private ListenableFuture<Exporter.ExportResult> exportSavedLook(final long sessionId,
                                                                    final String savedLookGuid,
                                                                    final EditDocument document,
                                                                    final String filterEffectTransId)
    {
        // Read on the calling thread before anything is scheduled, so a missing record fails at
        // once.
        final SavedLook savedLook = projectTable.getSavedLook(sessionId);

        final SettableFuture<Exporter.ExportResult> result = SettableFuture.create();

        // Both checks fail the returned future without starting a task: InvalidBuffer for a
        // missing document, FileNotFound for a missing saved look.
        if(document == null){
            result.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.InvalidBuffer)));
            return result;
        }

        if(savedLook == null){
            result.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.FileNotFound)));
            return result;
        }

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... args) {
                final String cameraFolder = QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() ? Exporter.getQuickLaunchFolderPath() : Exporter.getCameraFolderPath();
                File folder = new File(cameraFolder);
                // Unlike the other export paths, this one checks the folder on every call, not
                // only until it is verified.
                if (!Exporter.checkFolder(result, folder))
                    return null;

                final PhotoRecord photoRecord = DatabaseManager.getProjectTable().getPhotoRecord(sessionId);
                final ImageStateInfo info = StatusManager.getCurrent().getStatusInfo(sessionId);
                // Orientation is taken from the live status info first, then from the stored photo
                // record, and otherwise falls back to ImageRotate0.
                final UIImageOrientation orient = info != null ? info.orientation : (photoRecord != null ? photoRecord.getOrientation() :UIImageOrientation.ImageRotate0);

                // Upscale a slightly smaller document to the original size for Smart HD.
                final EditDocument exportDocument;
                if (photoRecord != null) {
                    // Sizes are compared on the long side of each image.
                    final int originSize = Math.max(photoRecord.getWidth(), photoRecord.getHeight());
                    final int documentSize = Math.max((int) document.getWidth(), (int) document.getHeight());
                    final PhotoQuality photoQuality = PreferenceHelper.getPhotoQuality();
                    // Example: an original of 4000 px and a document of 3200 px. 3200 < 4000 and
                    // 3200 × 1.3 = 4160 > 4000, so with Smart HD the document is scaled by 4000 /
                    // 3200 = 1.25. A 3000 px document gives 3900, which is not above 4000, so it
                    // is exported unscaled, as is any document of equal or larger size.
                    if (documentSize < originSize && (documentSize * 1.3) > originSize && PhotoQuality.SMART_HD == photoQuality) {
                        exportDocument = ViewEngine.getInstance().scaleDocument(document, originSize / (float) documentSize);
                    } else {
                        exportDocument = document;
                    }
                } else {
                    exportDocument = document;
                }

                // The image comes from the possibly scaled document, so its width and height are
                // what the metadata records.
                final UIImageBuffer image = exportDocument.getImage();
                final UIImageEncodeParam option = new UIImageEncodeParam(100, orient);
                final String name = savedLook.getPath();
                // EXIF starts from Exporter.EXIF_DEFAULTS. The saved look's path is handed to it
                // next, and Exporter.filterExif then yields the tags that are kept.
                ExifInterface exifData = new ExifInterface();
                exifData.a(Exporter.EXIF_DEFAULTS);
                try {
                    exifData.a(name);
                    exifData = Exporter.filterExif(exifData);
                } catch (Throwable t) {
                    Log.e("CloudAlbumExporter", "", t);
                    // Any failure in that step drops EXIF entirely. The file is then encoded with
                    // no tags, and finishExport later gets toGeoTag of null.
                    exifData = null;
                }

                try {
                    final String extension = QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() ? Exporter.newQuickLaunchFilePath() : Exporter.newFilePath();
                    // Only JPEG output is accepted. The format comes from the encode parameters
                    // built above, and any other format fails with UnsupportExportFormat before
                    // anything is written.
                    if (option.getFormat() != UIImageFormat.FORMAT_JPEG) {
                        result.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.UnsupportExportFormat)));
                        return null;
                    }

                    final File tmp = new File(extension);
                    File dst = new File(SAVE_PHOTO_DIR, tmp.getName());
                    ExifInterface finalExifData = exifData;
                    // Encodes into the staging file, writing the prepared EXIF, or none when the
                    // step above failed.
                    final UIImageCodecErrorCode exportRet = imageExporter.encodeToFile(dst.getPath(), image, option, finalExifData);
                    if (exportRet == UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
                        result.setFuture(
                                FluentFuture2.from(
                                        PanelDataCenter.queryTransGuid(savedLookGuid)).transformAsync(
                                        (final String transGuid) -> {
                                            return FluentFuture2.from(
                                                    IAPUtils.checkEffectPromotion(KernelFacade.getCurrentDataEditCenter())).transform(
                                                            (final IAPUtils.PromotionResult promotion) -> {
                                                                return new ApplyRunnable(transGuid, promotion);
                                                            }
                                            );
                                        }
                                ).transform(
                                        (final ApplyRunnable applyRunnable) -> {
                                            try{
                                                StringNormalizer.checkNotNull(applyRunnable);
                                                // The untranslated savedLookGuid becomes the look
                                                // guid in the metadata, and filterEffectTransId is
                                                // passed for the template export.
                                                writeCloudAlbumData(sessionId,
                                                        dst,
                                                        image.getWidth(),
                                                        image.getHeight(),
                                                        savedLookGuid,
                                                        applyRunnable,
                                                        filterEffectTransId
                                                );
                                                // Cleared after the metadata pass, as in
                                                // exportDocument.
                                                CancelToken.getInstance().resetTemplateName();
                                                return Exporter.moveToOutput(dst.getPath(), tmp.getPath(), "image/*");
                                            } catch(Throwable t){
                                                throw ExceptionUtils.propagate(t);
                                            }
                                        }
                                ).transformAsync(
                                        (moved) -> {
                                            // The move result is checked before it is used as a
                                            // boolean.
                                            StringNormalizer.checkNotNull(moved);
                                            // A true move finishes with the real session id, the
                                            // original document, the resolved orientation and a
                                            // GeoTag derived from the EXIF. A false move deletes
                                            // the staged and output files and reports the
                                            // DISK_FULL codec code.
                                            return moved ?
                                                    Exporter.finishExport(sessionId, tmp, exportRet, document, orient, Exporter.toGeoTag(finalExifData)) :
                                                    abortExport(dst, tmp, document, UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL);
                                        }
                                )
                        );
                    } else {
                        // A failed encode removes any partial files, releases the document and
                        // reports the codec code from the encoder.
                        result.setFuture(abortExport(dst, tmp, document, exportRet));
                    }
                } catch (Throwable e) {
                    Log.e("CloudAlbumExporter", "", e);
                    // Any throw while naming, encoding or building the chain is logged and
                    // reported as the OutOfMemory error kind.
                    result.setException(Exporter.toException(new Exporter.Error(Exporter.Error.JavaError.OutOfMemory)));
                }

                return null;
            }
        }.executeOnExecutor(exportExecutor);

        return result;
    }

    /**
     * Always returns a future that has already failed. It deletes the staged and output files
     * without checking the delete results, releases the document, and wraps the given codec code
     * in an Exporter error.
     */
    private ListenableFuture<Exporter.ExportResult> abortExport(final File dst, final File tmp, final EditDocument document, UIImageCodecErrorCode exportRet){
        SettableFuture<Exporter.ExportResult> result = SettableFuture.create();
        dst.delete();
        tmp.delete();
        document.release();
        result.setException(Exporter.toException(new Exporter.Error(exportRet)));
        return result;
    }

    /**
     * Puts the source image at originalFilePath. Other sessions copy the project's original file
     * synchronously and return a completed future. Compare sessions export the compare state's
     * document through the global Exporter and complete when that export does. A compare state
     * lacking its info, document or image buffer throws IllegalStateException.
     */
    private static ListenableFuture<File> prepareSourceFile(final long sessionId, final String originalFilePath) throws IOException
    {
        final SettableFuture<File> result = SettableFuture.create();
        if (!ViewEngine.SessionCheck.isCompareSession(sessionId)) {
            // The stored original path for the session is looked up in the project table and
            // copied byte for byte to the metadata path.
            ProjectTable table = DatabaseManager.getProjectTable();
            String originalDir = table.getOriginalPath(sessionId);
            File originalFile = new File(originalDir);
            File sourceFile = new File(originalFilePath);
            StreamUtils.copy(originalFile, sourceFile);
            return Futures.immediateFuture(sourceFile);
        }

        SessionState state = KernelFacade.statusManager.getCurrentStatus().getCompareState();
        final ImageStateInfo info = (state != null) ? state.getImageStateInfo() : null;
        final EditDocument document = (state != null) ? state.getImage() : null;
        if (info == null || document == null || document.getImage() == null) {
            throw new IllegalStateException("Buffer of CompareState is null");
        }

        // Export options come from the view engine for this image id, and orientation from the
        // compare state's info.
        final Exporter.ExportOptions option = ViewEngine.getInstance().getExportOptions(info.imageId);
        final ListenableFuture<Exporter.ExportResult> exportResultListenableFuture = Globals.getInstance().getExporter().exportToFile(info.orientation, document, originalFilePath, option);
        CallbackBinder.addCallback(exportResultListenableFuture, new FutureCallback() {

            @Override
            public void onSuccess(Object v) {
                onExportResult((Exporter.ExportResult)v);
            }

            public void onExportResult(Exporter.ExportResult v) {
                // The document is released in both outcomes, once its export has settled.
                document.release();
                result.set(v.getFile());
            }

            @Override
            public void onFailure(Throwable t) {
                document.release();
                // The cause is folded into the message text only, not attached as the exception's
                // cause.
                result.setException(new IOException("saveOriginalImageToSandbox get error, error: " + t));
            }
        });

        return result;
    }

    /**
     * Encodes a bitmap on the pool straight to originalFilePath. It completes with that file, or
     * fails with an IOException naming the codec code.
     */
    private ListenableFuture<File> saveBitmapAsync(
            final Bitmap bitmap,
            final String originalFilePath
    ) throws IOException {
        SettableFuture<File> result = SettableFuture.create();

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... args) {
                EditDocument document = new EditDocument();
                document.loadBitmap(bitmap);

                final UIImageBuffer image = document.getImage();
                // Quality 100 and ImageRotate0, as in exportBitmaps.
                final UIImageEncodeParam option = new UIImageEncodeParam(100, UIImageOrientation.ImageRotate0);
                File tmp = new File(originalFilePath);
                Exporter.GeoTag geoTag = null;
                ExifInterface exif = null;
                // Location handling matches exportBitmaps, except that only the EXIF tags reach
                // the file. The GeoTag built here is not passed anywhere.
                if (QuickLaunchPreferenceHelper.isSaveLocationEnabled()) {
                    Location loc = LocationCache.getInstance().getLastLocation();
                    if (loc != null) {
                        geoTag = new Exporter.GeoTag();
                        geoTag.hasLocation = true;
                        geoTag.latitude = loc.getLatitude();
                        geoTag.longitude = loc.getLongitude();

                        exif = new ExifInterface();
                        exif.a(Exporter.EXIF_DEFAULTS);
                        exif.addGpsTags(loc.getLatitude(), loc.getLongitude());
                    }
                }

                // The encoded file goes straight to the target path with no staging, and the
                // document is released once the encode finishes.
                final UIImageCodecErrorCode exportRet = imageExporter.encodeToFile(tmp.getPath(), image, option, exif);

                document.release();
                if (exportRet == UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
                    result.set(tmp);
                } else {
                    result.setException(new IOException("saveOriginalImageToSandbox get error, error: " + exportRet));
                }

                return null;
            }
        }.executeOnExecutor(exportExecutor);

        return result;
    }

    /**
     * Deletes each entry in METADATA_DIR whose base name, as StreamUtils computes it, equals
     * fileName ignoring case. Each match is deleted recursively.
     */
    public static void deleteMetadataFiles(String fileName) {
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name1) {
                return fileName.equalsIgnoreCase(StreamUtils.getBaseName(new File(name1)));
            }
        };

        File metadataDir = new File(METADATA_DIR);
        File[] files = metadataDir.listFiles(filter);
        // listFiles returns null when the folder is missing or cannot be read, and then nothing is
        // deleted.
        if (files == null)
            return;

        for (File file : files) {
            StreamUtils.deleteRecursively(file);
        }
    }

    /**
     * Writes the side files for a session export, all named after the staged file without
     * extension. The source copy comes from prepareSourceFile, the look template is written only
     * for a non-empty filterGuid, and the JSON description comes last. Any failure is logged and
     * swallowed, ending the pass at that step while the export carries on.
     */
    static void writeCloudAlbumData(
            long sessionId,
            File savedFile,
            long imageWidth,
            long imageHeight,
            String filterGuid,
            ApplyRunnable applyRunnable, String effectGuid
    ) throws Throwable {
        try {
            CloudAlbumService.ExtraUploadDesc extraUploadDesc = new CloudAlbumService.ExtraUploadDesc();
            // Example: a staged file named IMG_1.jpg yields IMG_1, so the side files become
            // IMG_1.jpg, IMG_1.mklk and IMG_1.json under METADATA_DIR.
            String orig_uuid = StreamUtils.getNameWithoutExtension(savedFile.getPath());

            // Save original photo
            extraUploadDesc.origPath = METADATA_DIR + "/" + orig_uuid + ".jpg";
            // For a compare session this throws IllegalStateException when no buffer exists. The
            // catch below absorbs it, and no side files are written.
            ListenableFuture<File> src = prepareSourceFile(sessionId, extraUploadDesc.origPath);
            // Blocks this chain stage for up to 10 seconds. A timeout or failure jumps to the
            // catch, so neither the template nor the JSON is written.
            src.get(10, TimeUnit.SECONDS);

            // Generate description JSON
            DataEditCenter data = KernelFacade.getCurrentDataEditCenter();

            // Generate exported look file if needed
            if (!TextUtils.isEmpty(filterGuid)) {
                // The template is exported from the current edit state, with null as the second
                // argument and effectGuid as the third.
                File srcTemplate = new File(TemplateUtils.exportLookTemplate(data, null, effectGuid));
                File dstTemplate = new File(METADATA_DIR, orig_uuid + ".mklk");
                // Moved beside the other side files under the shared name.
                srcTemplate.renameTo(dstTemplate);
                extraUploadDesc.lookPath = dstTemplate.getPath();
            }

            // Built from the global edit state, so it reflects whatever KernelFacade holds when
            // this stage runs.
            extraUploadDesc.metadata = buildMetadata(data, filterGuid, applyRunnable, imageWidth, imageHeight);

            // Write description JSON to file
            Files.asCharSink(new File(METADATA_DIR, orig_uuid + ".json"), Charsets.UTF_8).write(extraUploadDesc.toString());
        } catch (Throwable t) {
            Log.e("CloudAlbumExporter", "saveCloudAlbumData", t);
        }
    }

    /**
     * Counterpart of writeCloudAlbumData for exportBitmaps. The source copy is fullSizeImage
     * encoded by saveBitmapAsync, the edit state is passed in, and the template uses the stored
     * template name. Failures are logged and swallowed in the same way.
     */
    final void writeCloudAlbumDataFromBitmap(
            Bitmap fullSizeImage,
            File savedFile,
            long imageWidth,
            long imageHeight,
            String filterGuid,
            DataEditCenter data,
            ApplyRunnable applyRunnable
    ) throws Throwable {
        try {
            CloudAlbumService.ExtraUploadDesc extraUploadDesc = new CloudAlbumService.ExtraUploadDesc();

            String orig_uuid = StreamUtils.getNameWithoutExtension(savedFile.getPath());

            // Save original photo
            extraUploadDesc.origPath = METADATA_DIR + "/" + orig_uuid + ".jpg";
            ListenableFuture<File> src = saveBitmapAsync(fullSizeImage, extraUploadDesc.origPath);
            // Waits up to 10 seconds for the background encode. A timeout or encode failure ends
            // the pass before any template or JSON is written.
            src.get(10, TimeUnit.SECONDS);

            // Generate exported look file if needed
            if (!TextUtils.isEmpty(filterGuid)) {
                // The support mode is ALL when the translated filter guid is empty and LIVE when a
                // filter was resolved. The stored template name is passed as the last argument.
                File srcTemplate = new File(TemplateUtils.exportLookTemplate(data, TextUtils.isEmpty(applyRunnable.filterGuid) ?
                                PanelDataCenter.SupportMode.ALL :
                                PanelDataCenter.SupportMode.LIVE,
                        getTemplateName())
                );
                // Cleared only inside this branch, so with an empty filterGuid a previously set
                // name stays for the next export.
                CancelToken.getInstance().resetTemplateName();

                File dstTemplate = new File(METADATA_DIR, orig_uuid + ".mklk");
                srcTemplate.renameTo(dstTemplate);
                extraUploadDesc.lookPath = dstTemplate.getPath();
            }

            // Generate description JSON
            extraUploadDesc.metadata = buildMetadata(data, filterGuid, applyRunnable, imageWidth, imageHeight);

            // Write description JSON to file
            Files.asCharSink(new File(METADATA_DIR, orig_uuid + ".json"), Charsets.UTF_8).write(extraUploadDesc.toString());
        } catch (Throwable t) {
            Log.e("CloudAlbumExporter", "saveCloudAlbumData", t);
        }
    }

    /**
     * Builds the description string in order: format version, look guid as given, translated
     * filter guid, output size, promotion fields, then every applied feature.
     */
    private static String buildMetadata(DataEditCenter dataEditCenter, String filterGuid, ApplyRunnable applyRunnable, long imageWidth, long imageHeight) {
        CloudAlbumDetailMetadata metadata = new CloudAlbumDetailMetadata();
        metadata.makeupVer = String.valueOf(TemplateUtils.VERSION);
        metadata.lookGuid = filterGuid;
        metadata.filterGuid = applyRunnable.filterGuid;

        // photoInfo and its after part are checked before the output size is written into them.
        StringNormalizer.checkNotNull(metadata.photoInfo);
        StringNormalizer.checkNotNull(metadata.photoInfo.after);
        // Width and height are narrowed from long to int.
        metadata.photoInfo.after.width = (int) imageWidth;
        metadata.photoInfo.after.height = (int) imageHeight;

        // A promoted effect marks the metadata as a collection action with version 4.0. The
        // collection guid is added only when it is non-empty.
        if(applyRunnable.promotion.promoted){
            metadata.CoVer = "4.0";
            metadata.actionType = "MkCollection";
            if(!TextUtils.isEmpty(applyRunnable.promotion.collectionGuid)){
                metadata.CoGuid = applyRunnable.promotion.collectionGuid;
            }
        }

        // Fills feature sections in place on the same metadata object before it is turned into a
        // string.
        FeatureSerializers.serializeAll(dataEditCenter, metadata);

        return metadata.toString();
    }

    /**
     * Pairs the translated filter guid with the promotion result, so one chain value carries both
     * to the metadata writers.
     */
    static final class ApplyRunnable
    {
        final String                      filterGuid;
        final IAPUtils.PromotionResult promotion;

        ApplyRunnable(final String filterGuid, final IAPUtils.PromotionResult promotion){
            this.filterGuid = filterGuid;
            this.promotion = promotion;
        }
    }

    /**
     * Lazy holder: INSTANCE is built when getInstance first touches this class.
     */
    private static class Holder{
        private static final CancelToken INSTANCE = new CancelToken();
    }

    /**
     * Maps each beauty mode present in the edit state onto the serializers that fill the matching
     * metadata section.
     */
    private static class FeatureSerializers
    {
        /**
         * A new set of serializers is built per call, bound to this data and this metadata object.
         */
        static void serializeAll(DataEditCenter data, CloudAlbumDetailMetadata metadata) {
            // Order is important !!
            final ImmutableList<FeatureSerializer> featureSerializers = ImmutableList.of(
                    new BlushSerializer(data, metadata), // Blush, cheek
                    new SkinTonerSerializer(data, metadata), // Skin Toner
                    new EyeShadowSerializer(data, metadata), // Eye Shadow
                    new EyeContactSerializer(data, metadata), // Costume Eye
                    new EyeBrowSerializer(data, metadata), // Eye Brow

                    new EyeLineSerializer(data, metadata), // Eye Line
                    new EyeLashSerializer(data, metadata), // Eye Lashes
                    new EyeLashSerializer(data, metadata), // Dual Eye Lashes
                    new LipstickSerializer(data, metadata), // Lipstick
                    new WigSerializer(data, metadata), // Wig

                    new HairDyeSerializer(data, metadata), // Hair Dye
                    new EyeWearSerializer(data, metadata), // Eye Wear
                    new HairBandSerializer(data, metadata), // Hair Band
                    new NecklaceSerializer(data, metadata), // Necklace
                    new EarringsSerializer(data, metadata), // Earrings

                    new HatSerializer(data, metadata), // Hat
                    new FaceContourSerializer(data, metadata), // Face Contour, Contour
                    new FaceHighlightSerializer(data, metadata), // Face Highlight
                    new FaceArtSerializer(data, metadata), // Face Art
                    new DoubleEyelidSerializer(data, metadata) // Double Eyelid
            );

            // Each mode is handled in its own try. A throw from any serializer skips that mode's
            // remaining serializers but not the other modes. Example: FACE_CONTOUR matches both
            // the contour and highlight serializers, which run in list order.
            for (BeautyMode beautyMode : data.getBeautyModes()) {
                try {
                    List<FeatureSerializer> serializers = serializersFor(featureSerializers, beautyMode);
                    for (FeatureSerializer serializer : serializers) {
                        serializer.serialize();
                    }
                } catch (Throwable t) {
                    // Ignore no matched item
                }
            }
        }

        /**
         * Collects, in list order, every serializer whose mode equals the given one. When none
         * matches it throws UnsupportedOperationException, which serializeAll swallows.
         */
        static List<FeatureSerializer> serializersFor(Iterable<FeatureSerializer> serializers, BeautyMode mode) {
            List<FeatureSerializer> result = new ArrayList<>();
            for (FeatureSerializer serializer : serializers) {
                if (serializer.mode() == mode) {
                    result.add(serializer);
                }
            }
            if (CollectionUtils.isEmpty(result)) {
                throw new UnsupportedOperationException("Can't find a FeatureSerializer");
            }
            return result;
        }

        /**
         * Base for one makeup feature. Subclasses name the edit item, the metadata section, the
         * beauty mode and the sku item id, and serialize copies the item into that section.
         */
        abstract static class FeatureSerializer
        {
            final DataEditCenter              dataEditCenter;
            final CloudAlbumDetailMetadata metadata;

            FeatureSerializer(DataEditCenter dataEditCenter, CloudAlbumDetailMetadata metadata) {
                this.dataEditCenter = dataEditCenter;
                this.metadata = metadata;
            }

            abstract DataEditCenter.DataEditItem item();

            abstract CloudAlbumDetailMetadata.Feature feature();

            abstract BeautyMode mode();

            abstract String skuItemId();

            /**
             * Perfect skus get no sku ids, while others get the sku guid and the subclass's sku
             * item id. A non-empty pattern guid becomes a one-element list, and an empty one
             * becomes null. Colors are written only into color sections and only when colors() is
             * non-empty, each with hex rgb, intensity from resolveIntensity and shimmer 1 or 0.
             */
            void serialize() {
                DataEditCenter.DataEditItem item = item();
                CloudAlbumDetailMetadata.Feature feature = feature();
                if (!isPerfectSku()) {
                    feature.skuId = item.getSku().getGuid();
                    feature.skuItemId = skuItemId();
                }

                feature.patternGuids = !TextUtils.isEmpty(item.getPatternGuid()) ? Lists.newArrayList(item.getPatternGuid()) : null;
                if (!CollectionUtils.isEmpty(colors()) &&
                        feature instanceof CloudAlbumDetailMetadata.ColorFeature) {
                    CloudAlbumDetailMetadata.ColorFeature colorFeature = (CloudAlbumDetailMetadata.ColorFeature) feature;
                    colorFeature.colors = new ArrayList<>();
                    for (YMKPrimitiveData.Color color : colors()) {
                        CloudAlbumDetailMetadata.Color intColor = new CloudAlbumDetailMetadata.Color();
                        intColor.rgb = TemplateUtils.toRgbHex(color.getColor());
                        intColor.intensity = resolveIntensity(item.getIntensity(), color.getIntensity());
                        intColor.shimmer = color.hasShimmer() ? 1 : 0;
                        colorFeature.colors.add(intColor);
                    }
                }
            }

            /**
             * Defaults to the item's own colors. Subclasses narrow or rebuild this list.
             */
            Collection<YMKPrimitiveData.Color> colors() {
                return item().getColors();
            }

            /**
             * An item intensity of -1 falls back to the color's value. Example: item -1 with a
             * color at 40 gives 40, while item 70 gives 70 whatever the color holds.
             */
            int resolveIntensity(int itemIntensity, int colorIntensity) {
                itemIntensity = itemIntensity == -1 ? colorIntensity : itemIntensity;
                return itemIntensity;
            }

            /**
             * Decides whether sku ids are left out of the section.
             */
            boolean isPerfectSku() {
                return SkuManager2.isPerfectSku(item().getSku());
            }
        }

        /**
         * Blush writes the sku item's plain palette colors rather than the edited color list.
         */
        static class BlushSerializer extends FeatureSerializer
        {

            BlushSerializer(DataEditCenter dataEditCenter, CloudAlbumDetailMetadata metadata) {
                super(dataEditCenter, metadata);
            }

            DataEditCenter.DataEditItem item() {
                return dataEditCenter.getBlush();
            }

            /**
             * The section is created on first call and reused afterwards, so repeated feature()
             * calls within serialize share one object. Every subclass follows the same pattern.
             */
            CloudAlbumDetailMetadata.Feature feature() {
                if (metadata.blush == null) {
                    metadata.blush = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.blush;
            }

            BeautyMode mode() {
                return BeautyMode.BLUSH;
            }

            String skuItemId() {
                return item().getSkuItemGuid();
            }

            /**
             * Empty edited colors give an empty list, so no color block is written. Otherwise each
             * plain color of the sku item takes the first edited color's intensity. Example: an
             * edited intensity of 55 with a three-color palette writes three colors at 55. The
             * list is rebuilt on each call.
             */
            Collection<YMKPrimitiveData.Color> colors() {
                DataEditCenter.DataEditItem item = item();
                if (CollectionUtils.isEmpty(item.getColors())) {
                    return Collections.emptyList();
                } else {
                    List<YMKPrimitiveData.Color> localColors =
                            new SkuController.ColorSku(item.getSku(), item.getSkuItemGuid()).getPlainColors();
                    for (YMKPrimitiveData.Color localColor : localColors) {
                        localColor.setIntensity(item.getColors().get(0).getIntensity());
                    }
                    return localColors;
                }
            }
        }

        static class SkinTonerSerializer extends FeatureSerializer
        {

            SkinTonerSerializer(DataEditCenter dataEditCenter, CloudAlbumDetailMetadata metadata) {
                super(dataEditCenter, metadata);
            }

            DataEditCenter.DataEditItem item() {
                return dataEditCenter.getFoundationData();
            }

            /**
             * Skin toner maps the foundation data into its own color section.
             */
            CloudAlbumDetailMetadata.Feature feature() {
                if (metadata.skin_toner == null) {
                    metadata.skin_toner = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.skin_toner;
            }

            BeautyMode mode() {
                return BeautyMode.SKIN_TONER;
            }

            String skuItemId() {
                return item().getSkuItemGuid();
            }
        }

        /**
         * Double eyelid writes no sku item id, only an empty string.
         */
        static class DoubleEyelidSerializer extends FeatureSerializer
        {

            DoubleEyelidSerializer(DataEditCenter dataEditCenter, CloudAlbumDetailMetadata metadata) {
                super(dataEditCenter, metadata);
            }

            DataEditCenter.DataEditItem item() {
                return dataEditCenter.getDoubleEyelid();
            }

            CloudAlbumDetailMetadata.Feature feature() {
                if (metadata.eye_lid == null) {
                    metadata.eye_lid = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.eye_lid;
            }

            BeautyMode mode() {
                return BeautyMode.DOUBLE_EYELID;
            }

            String skuItemId() {
                return "";
            }
        }

        static class FaceArtSerializer extends FeatureSerializer
        {

            FaceArtSerializer(DataEditCenter dataEditCenter, CloudAlbumDetailMetadata metadata) {
                super(dataEditCenter, metadata);
            }

            DataEditCenter.DataEditItem item() {
                return dataEditCenter.getFaceArt();
            }

            CloudAlbumDetailMetadata.Feature feature() {
                if (metadata.face_art == null) {
                    metadata.face_art = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.face_art;
            }

            BeautyMode mode() {
                return BeautyMode.FACE_ART;
            }

            /**
             * Face art also reports an empty sku item id.
             */
            String skuItemId() {
                return "";
            }

            /**
             * The base writes a single pattern guid. This replaces it with the item's full list,
             * or null when the list is empty. getPatternGuids must return an ArrayList for the
             * cast to succeed.
             */
            @Override
            void serialize() {
                super.serialize();
                DataEditCenter.PatternItem patternItem = dataEditCenter.getFaceArt();
                feature().patternGuids = !CollectionUtils.isEmpty(patternItem.getPatternGuids()) ?
                        (ArrayList<String>) patternItem.getPatternGuids() : null;
            }
        }

        static class HatSerializer extends FeatureSerializer
        {

            HatSerializer(DataEditCenter dataEditCenter, CloudAlbumDetailMetadata metadata) {
                super(dataEditCenter, metadata);
            }

            DataEditCenter.DataEditItem item() {
                return dataEditCenter.getHatState();
            }

            /**
             * Hat uses a plain Feature, so the base skips colors and writes only sku ids and
             * pattern.
             */
            CloudAlbumDetailMetadata.Feature feature() {
                if (metadata.hat == null) {
                    metadata.hat = new CloudAlbumDetailMetadata.Feature();
                }
                return metadata.hat;
            }

            BeautyMode mode() {
                return BeautyMode.HAT;
            }

            /**
             * Accessory items such as hat, earrings, necklace, hair band and eyewear report their
             * pattern guid as the sku item id.
             */
            String skuItemId() {
                return item().getPatternGuid();
            }
        }

        static class FaceHighlightSerializer extends FeatureSerializer
        {

            FaceHighlightSerializer(DataEditCenter dataEditCenter, CloudAlbumDetailMetadata metadata) {
                super(dataEditCenter, metadata);
            }

            DataEditCenter.DataEditItem item() {
                return dataEditCenter.getHighlight();
            }

            CloudAlbumDetailMetadata.Feature feature() {
                if (metadata.face_highlight == null) {
                    metadata.face_highlight = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.face_highlight;
            }

            /**
             * Highlight is registered under FACE_CONTOUR, so it runs whenever the contour mode is
             * present.
             */
            BeautyMode mode() {
                return BeautyMode.FACE_CONTOUR;
            }

            String skuItemId() {
                return item().getSkuItemGuid();
            }

            /**
             * Only the color at the item's color index is written. A negative index or an empty
             * color list gives none.
             */
            Collection<YMKPrimitiveData.Color> colors() {
                Collection<YMKPrimitiveData.Color> colors = new ArrayList<>();
                int colorIndex = dataEditCenter.getHighlight().getColorIndex();
                if (!CollectionUtils.isEmpty(dataEditCenter.getHighlight().getColors()) && colorIndex >= 0) {
                    colors.add(dataEditCenter.getHighlight().getColors().get(colorIndex));
                }
                return colors;
            }

            /**
             * Same steps as the base, except intensity is the color's own value and shimmer is
             * always 0.
             */
            @Override
            void serialize() {
                DataEditCenter.DataEditItem item = item();
                CloudAlbumDetailMetadata.Feature feature = feature();
                if (!isPerfectSku()) {
                    feature.skuId = item.getSku().getGuid();
                    feature.skuItemId = skuItemId();
                }

                feature.patternGuids = !TextUtils.isEmpty(item.getPatternGuid()) ? Lists.newArrayList(item.getPatternGuid()) : null;
                if (!CollectionUtils.isEmpty(colors()) &&
                        feature instanceof CloudAlbumDetailMetadata.ColorFeature) {
                    CloudAlbumDetailMetadata.ColorFeature colorFeature = (CloudAlbumDetailMetadata.ColorFeature) feature;
                    colorFeature.colors = new ArrayList<>();
                    for (YMKPrimitiveData.Color color : colors()) {
                        CloudAlbumDetailMetadata.Color intColor = new CloudAlbumDetailMetadata.Color();
                        intColor.rgb = TemplateUtils.toRgbHex(color.getColor());
                        intColor.intensity = color.getIntensity();
                        intColor.shimmer = 0;
                        colorFeature.colors.add(intColor);
                    }
                }
            }
        }

        static class FaceContourSerializer extends FeatureSerializer
        {

            FaceContourSerializer(DataEditCenter dataEditCenter, CloudAlbumDetailMetadata metadata) {
                super(dataEditCenter, metadata);
            }

            DataEditCenter.DataEditItem item() {
                return dataEditCenter.getContour();
            }

            CloudAlbumDetailMetadata.Feature feature() {
                if (metadata.face_contour == null) {
                    metadata.face_contour = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.face_contour;
            }

            BeautyMode mode() {
                return BeautyMode.FACE_CONTOUR;
            }

            String skuItemId() {
                return item().getSkuItemGuid();
            }

            /**
             * As with highlight, only the color at the contour's color index is written, or none
             * for a negative index or no colors.
             */
            Collection<YMKPrimitiveData.Color> colors() {
                Collection<YMKPrimitiveData.Color> colors = new ArrayList<>();
                int colorIndex = dataEditCenter.getContour().getColorIndex();
                if (!CollectionUtils.isEmpty(dataEditCenter.getContour().getColors()) && colorIndex >= 0) {
                    colors.add(dataEditCenter.getContour().getColors().get(colorIndex));
                }
                return colors;
            }

            /**
             * Contour intensity comes straight from the color, with no item fallback, and shimmer
             * is always 0.
             */
            @Override
            void serialize() {
                DataEditCenter.DataEditItem item = item();
                CloudAlbumDetailMetadata.Feature feature = feature();
                if (!isPerfectSku()) {
                    feature.skuId = item.getSku().getGuid();
                    feature.skuItemId = skuItemId();
                }

                feature.patternGuids = !TextUtils.isEmpty(item.getPatternGuid()) ? Lists.newArrayList(item.getPatternGuid()) : null;
                if (!CollectionUtils.isEmpty(colors()) &&
                        feature instanceof CloudAlbumDetailMetadata.ColorFeature) {
                    CloudAlbumDetailMetadata.ColorFeature colorFeature = (CloudAlbumDetailMetadata.ColorFeature) feature;
                    colorFeature.colors = new ArrayList<>();
                    for (YMKPrimitiveData.Color color : colors()) {
                        CloudAlbumDetailMetadata.Color intColor = new CloudAlbumDetailMetadata.Color();
                        intColor.rgb = TemplateUtils.toRgbHex(color.getColor());
                        intColor.intensity = color.getIntensity();
                        intColor.shimmer = 0;
                        colorFeature.colors.add(intColor);
                    }
                }
            }
        }

        static class EarringsSerializer extends FeatureSerializer
        {

            EarringsSerializer(DataEditCenter dataEditCenter, CloudAlbumDetailMetadata metadata) {
                super(dataEditCenter, metadata);
            }

            DataEditCenter.DataEditItem item() {
                return dataEditCenter.getEarringsState();
            }

            CloudAlbumDetailMetadata.Feature feature() {
                if (metadata.earrings == null) {
                    metadata.earrings = new CloudAlbumDetailMetadata.Feature();
                }
                return metadata.earrings;
            }

            BeautyMode mode() {
                return BeautyMode.EARRINGS;
            }

            String skuItemId() {
                return item().getPatternGuid();
            }
        }

        static class NecklaceSerializer extends FeatureSerializer
        {

            NecklaceSerializer(DataEditCenter dataEditCenter, CloudAlbumDetailMetadata metadata) {
                super(dataEditCenter, metadata);
            }

            DataEditCenter.DataEditItem item() {
                return dataEditCenter.getNecklaceState();
            }

            CloudAlbumDetailMetadata.Feature feature() {
                if (metadata.necklace == null) {
                    metadata.necklace = new CloudAlbumDetailMetadata.Feature();
                }
                return metadata.necklace;
            }

            BeautyMode mode() {
                return BeautyMode.NECKLACE;
            }

            String skuItemId() {
                return item().getPatternGuid();
            }
        }

        static class HairBandSerializer extends FeatureSerializer
        {

            HairBandSerializer(DataEditCenter dataEditCenter, CloudAlbumDetailMetadata metadata) {
                super(dataEditCenter, metadata);
            }

            DataEditCenter.DataEditItem item() {
                return dataEditCenter.getHairBandState();
            }

            CloudAlbumDetailMetadata.Feature feature() {
                if (metadata.hair_band == null) {
                    metadata.hair_band = new CloudAlbumDetailMetadata.Feature();
                }
                return metadata.hair_band;
            }

            BeautyMode mode() {
                return BeautyMode.HAIR_BAND;
            }

            String skuItemId() {
                return item().getPatternGuid();
            }
        }

        static class EyeWearSerializer extends FeatureSerializer
        {

            EyeWearSerializer(DataEditCenter dataEditCenter, CloudAlbumDetailMetadata metadata) {
                super(dataEditCenter, metadata);
            }

            DataEditCenter.DataEditItem item() {
                return dataEditCenter.getEyeWearState();
            }

            CloudAlbumDetailMetadata.Feature feature() {
                if (metadata.eye_wear == null) {
                    metadata.eye_wear = new CloudAlbumDetailMetadata.Feature();
                }
                return metadata.eye_wear;
            }

            BeautyMode mode() {
                return BeautyMode.EYE_WEAR;
            }

            String skuItemId() {
                return item().getPatternGuid();
            }
        }

        static class HairDyeSerializer extends FeatureSerializer
        {

            HairDyeSerializer(DataEditCenter dataEditCenter, CloudAlbumDetailMetadata metadata) {
                super(dataEditCenter, metadata);
            }

            DataEditCenter.DataEditItem item() {
                return dataEditCenter.getHairDye();
            }

            /**
             * Hair dye uses the HairDye section type, read back through dye().
             */
            CloudAlbumDetailMetadata.Feature feature() {
                if (metadata.hair_dye == null) {
                    metadata.hair_dye = new CloudAlbumDetailMetadata.HairDye();
                }
                return metadata.hair_dye;
            }

            BeautyMode mode() {
                return BeautyMode.HAIR_DYE;
            }

            String skuItemId() {
                return item().getSkuItemGuid();
            }

            private CloudAlbumDetailMetadata.HairDye dye() {
                return (CloudAlbumDetailMetadata.HairDye) feature();
            }

            /**
             * With a sku set, each palette guid is resolved to its sku and item ids and listed
             * under the set id. Otherwise a single sku id pair is written, and perfect skus get
             * neither.
             */
            @Override
            void serialize() {
                DataEditCenter.HairDyeItem item = (DataEditCenter.HairDyeItem) item();
                CloudAlbumDetailMetadata.HairDye dye = dye();
                if (!isPerfectSku()) {
                    if (!TextUtils.isEmpty(item.getSkuSetGuid())) {
                        dye.skuSetId = item.getSkuSetGuid();
                        dye.items = new ArrayList<>();
                        List<String> colors = item.getPaletteGuids();
                        for (String color : colors) {
                            // Each palette guid must resolve through PanelDataCenter to a sku
                            // item, whose ids fill one list entry.
                            YMKPrimitiveData.SkuItem sku = PanelDataCenter.getSku(color);
                            CloudAlbumDetailMetadata.Item intDyeItem = new CloudAlbumDetailMetadata.Item();
                            intDyeItem.skuId = sku.getSkuGuid();
                            intDyeItem.skuItemId = sku.getItemGuid();
                            dye.items.add(intDyeItem);
                        }
                    } else {
                        dye.skuId = item.getSku().getGuid();
                        dye.skuItemId = skuItemId();
                    }
                }
                dye.patternGuids = !TextUtils.isEmpty(item.getPatternGuid()) ? Lists.newArrayList(item.getPatternGuid()) : null;
                // Colors are written whatever the section type, in reverse order when the item is
                // reversed. Example: three colors reversed are written from indices 2, 1 and 0,
                // with shimmer always 0.
                if (!CollectionUtils.isEmpty(colors())) {
                    dye.colors = new ArrayList<>();
                    // The cast requires the item's colors to be a List so they can be indexed.
                    List<YMKPrimitiveData.Color> colors = (List<YMKPrimitiveData.Color>) colors();
                    boolean shouldReverse = item.isReversed();
                    for (int i = 0; i < colors.size(); i++) {
                        YMKPrimitiveData.Color color = colors.get(shouldReverse ? colors.size() - 1 - i : i);
                        CloudAlbumDetailMetadata.Color intColor = new CloudAlbumDetailMetadata.Color();
                        intColor.rgb = TemplateUtils.toRgbHex(color.getColor());
                        intColor.intensity = resolveIntensity(item.getIntensity(), color.getIntensity());
                        intColor.shimmer = 0;
                        dye.colors.add(intColor);
                    }
                }
            }
        }

        static class WigSerializer extends FeatureSerializer
        {

            WigSerializer(DataEditCenter dataEditCenter, CloudAlbumDetailMetadata metadata) {
                super(dataEditCenter, metadata);
            }

            DataEditCenter.DataEditItem item() {
                return dataEditCenter.getWig();
            }

            CloudAlbumDetailMetadata.Feature feature() {
                if (metadata.wig == null) {
                    metadata.wig = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.wig;
            }

            BeautyMode mode() {
                return BeautyMode.WIG;
            }

            String skuItemId() {
                return item().getPatternGuid();
            }

            /**
             * Wig intensity is inverted from 100. Example: item 30 gives 70, and item -1 with a
             * color at 40 gives 60.
             */
            int resolveIntensity(int itemIntensity, int colorIntensity) {
                itemIntensity = itemIntensity == -1 ? colorIntensity : itemIntensity;
                return 100 - itemIntensity;
            }

            @Override
            void serialize() {
                // The base does the sku, pattern and color work, using the inverted intensity
                // above.
                super.serialize();
                DataEditCenter.DataEditItem item = item();
                feature();
                PanelDataCenter.getPattern(item.getPatternGuid());
            }
        }

        static class EyeContactSerializer extends FeatureSerializer
        {

            EyeContactSerializer(DataEditCenter dataEditCenter, CloudAlbumDetailMetadata metadata) {
                super(dataEditCenter, metadata);
            }

            DataEditCenter.DataEditItem item() {
                return dataEditCenter.getEyeContact();
            }

            CloudAlbumDetailMetadata.Feature feature() {
                if (metadata.eye_contact == null) {
                    metadata.eye_contact = new CloudAlbumDetailMetadata.EyeContact();
                }
                return metadata.eye_contact;
            }

            BeautyMode mode() {
                return BeautyMode.EYE_CONTACT;
            }

            String skuItemId() {
                return item().getPatternGuid();
            }

            private CloudAlbumDetailMetadata.EyeContact eyeContact() {
                return (CloudAlbumDetailMetadata.EyeContact) feature();
            }

            @Override
            void serialize() {
                super.serialize();
                // The radius is written after the base fields and truncated to int.
                eyeContact().radius = (int) dataEditCenter.getEyeContact().getRadius();
            }
        }

        static class EyeBrowSerializer extends FeatureSerializer
        {

            EyeBrowSerializer(DataEditCenter dataEditCenter, CloudAlbumDetailMetadata metadata) {
                super(dataEditCenter, metadata);
            }

            DataEditCenter.DataEditItem item() {
                return dataEditCenter.getEyebrow();
            }

            CloudAlbumDetailMetadata.Feature feature() {
                if (metadata.eye_brow == null) {
                    metadata.eye_brow = new CloudAlbumDetailMetadata.Eyebrow();
                }
                return metadata.eye_brow;
            }

            BeautyMode mode() {
                return BeautyMode.EYE_BROW;
            }

            String skuItemId() {
                return item().getSkuItemGuid();
            }

            private CloudAlbumDetailMetadata.Eyebrow eyebrow() {
                return (CloudAlbumDetailMetadata.Eyebrow) feature();
            }

            @Override
            void serialize() {
                super.serialize();
                // Hidden intensity is always written. The five shape values are written only when
                // the eyebrow has a shape adjustment.
                eyebrow().hiddenIntensity = dataEditCenter.getEyebrow().getHiddenIntensity();
                if (dataEditCenter.getEyebrow().hasShapeAdjustment()) {
                    eyebrow().browdefinition = dataEditCenter.getEyebrow().getDefinition();
                    eyebrow().browcurvature = dataEditCenter.getEyebrow().getCurvature();
                    eyebrow().browthickness = dataEditCenter.getEyebrow().getThickness();
                    eyebrow().browpositionx = dataEditCenter.getEyebrow().getLeftRight();
                    eyebrow().browpositiony = dataEditCenter.getEyebrow().getTopBottom();
                }
            }
        }

        static class EyeLineSerializer extends FeatureSerializer
        {

            EyeLineSerializer(DataEditCenter dataEditCenter, CloudAlbumDetailMetadata metadata) {
                super(dataEditCenter, metadata);
            }

            DataEditCenter.DataEditItem item() {
                return dataEditCenter.getEyeLiner();
            }

            CloudAlbumDetailMetadata.Feature feature() {
                if (metadata.eye_line == null) {
                    metadata.eye_line = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.eye_line;
            }

            BeautyMode mode() {
                return BeautyMode.EYE_LINES;
            }

            String skuItemId() {
                return item().getSkuItemGuid();
            }
        }

        static class EyeShadowSerializer extends FeatureSerializer
        {

            EyeShadowSerializer(DataEditCenter dataEditCenter, CloudAlbumDetailMetadata metadata) {
                super(dataEditCenter, metadata);
            }

            DataEditCenter.DataEditItem item() {
                return dataEditCenter.getEyeShadow();
            }

            CloudAlbumDetailMetadata.Feature feature() {
                if (metadata.eye_shadow == null) {
                    metadata.eye_shadow = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.eye_shadow;
            }

            BeautyMode mode() {
                return BeautyMode.EYE_SHADOW;
            }

            String skuItemId() {
                return item().getSkuItemGuid();
            }
        }

        static class EyeLashSerializer extends FeatureSerializer
        {

            EyeLashSerializer(DataEditCenter dataEditCenter, CloudAlbumDetailMetadata metadata) {
                super(dataEditCenter, metadata);
            }

            DataEditCenter.DataEditItem item() {
                return dataEditCenter.getEyeLashes();
            }

            CloudAlbumDetailMetadata.Feature feature() {
                if (metadata.eye_lash == null) {
                    metadata.eye_lash = new CloudAlbumDetailMetadata.ColorFeature();
                }
                return metadata.eye_lash;
            }

            BeautyMode mode() {
                return BeautyMode.EYE_LASHES;
            }

            String skuItemId() {
                return item().getSkuItemGuid();
            }
        }

        static class LipstickSerializer extends FeatureSerializer
        {

            LipstickSerializer(DataEditCenter dataEditCenter, CloudAlbumDetailMetadata metadata) {
                super(dataEditCenter, metadata);
            }

            DataEditCenter.DataEditItem item() {
                return dataEditCenter.getLipstick();
            }

            CloudAlbumDetailMetadata.Feature feature() {
                if (metadata.lipstick == null) {
                    metadata.lipstick = new CloudAlbumDetailMetadata.Lipstick();
                }
                return metadata.lipstick;
            }

            BeautyMode mode() {
                return BeautyMode.LIP_STICK;
            }

            String skuItemId() {
                return item().getSkuItemGuid();
            }

            /**
             * The style guid is taken from the item. When it is empty, the style is looked up by
             * sku item guid, and the field is null if no style exists.
             */
            @Override
            void serialize() {
                super.serialize();
                DataEditCenter.DataEditItem item = item();
                CloudAlbumDetailMetadata.Lipstick lipstick = lipstick();
                String styleGuid = item.getStyleGuid();
                if (TextUtils.isEmpty(styleGuid)) {
                    String skuItemId = item.getSkuItemGuid();
                    YMKPrimitiveData.LipstickStyle style = PanelDataCenter.getLipstickStyle(skuItemId);
                    styleGuid = style != null ? style.getGuid() : null;
                }
                lipstick.styleGuid = styleGuid;
            }

            private CloudAlbumDetailMetadata.Lipstick lipstick() {
                return (CloudAlbumDetailMetadata.Lipstick) feature();
            }
        }
    }
}
