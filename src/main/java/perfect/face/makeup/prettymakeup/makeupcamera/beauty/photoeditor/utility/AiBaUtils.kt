/*
 * Holds process-wide state for one recommendation session in a companion object. This state is the
 * current RecommendationResult, the chosen look id, a map from response ids to look ids, and a
 * result bitmap and a source bitmap. loadBitmap fetches an image through Glide on the RxJava io
 * scheduler and stores the decoded bitmap as the result bitmap, while saveImage writes bitmaps as
 * JPEG files into an "aiba" temp subfolder. cleanResources tears this down in order: it first
 * deletes the looks recorded in the map through PanelDataCenter, then resets the response, clears
 * the map, deletes the cache folder and recycles both bitmaps.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.pf.common.utility.BitmapUtils
import com.pf.common.utility.Log
import com.pf.common.utility.StreamUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.RecommendationResult
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.TempFolderHelper
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter

class AiBaUtils {
    companion object {
        private var tag = "AiBaUtils"

        /**
         * One shared instance: getDefaultResponse and the cleanup reset hand back this same object
         * rather than a fresh one.
         */
        private val defaultResponse = RecommendationResult()

        /**
         * Computed once when the companion is initialized; the trailing slash marks it as a folder
         * path.
         */
        private val cacheDir = TempFolderHelper.getTempFolder() + "/aiba/"

        /**
         * LinkedHashMap keeps insertion order, so deleteLooks passes look ids in the order their
         * response ids were first put. Putting an existing key replaces the value without moving
         * it.
         */
        private val responseLookMap: MutableMap<String, String> = LinkedHashMap()
        private var currentResponse = defaultResponse
        private var currentLookId = ""

        // bitmap from glide
        private var resultBitmap: Bitmap? = null
        private var sourceBitmap: Bitmap? = null

        fun getDefaultResponse(): RecommendationResult {
            return defaultResponse
        }

        fun setCurrentResponse(response: RecommendationResult) {
            currentResponse = response
        }

        fun getCurrentResponse(): RecommendationResult {
            return currentResponse
        }

        fun saveImage(image: Bitmap): String {
            // A recycled bitmap yields an empty path, so callers must check for "" before using
            // the result.
            if (image.isRecycled) return ""

            // Names come out as yyyy-MM-dd-HH-mm-ss-SSS.jpg with Locale.US digits, one name per
            // millisecond.
            val timeStamp = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(System.currentTimeMillis())
            val storageDir = File(cacheDir)
            if (!storageDir.exists()) {
                storageDir.mkdirs()
            }
            val fileName = "$timeStamp.jpg"
            val file = File(storageDir, fileName)
            BitmapUtils.saveBitmap(image, Bitmap.CompressFormat.JPEG, file.absolutePath)
            return file.absolutePath
        }

        fun clearCache() {
            // Removes the whole aiba folder; saveImage recreates it on its next call.
            StreamUtils.deleteFile(File(cacheDir))
        }

        fun putLookId(responseId: String, lookId: String) {
            responseLookMap[responseId] = lookId
        }

        fun getLookId(responseId: String): String? {
            val beingUsed = responseLookMap.containsKey(responseId);
            // An unknown response id gives an empty string. The shown code never stores null, so a
            // null result does not occur here.
            return if (beingUsed) responseLookMap[responseId] else ""
        }

        fun setCurrentLookId(lookId: String) {
            currentLookId = lookId;
        }

        fun getCurrentLookId(): String {
            return currentLookId
        }

        @JvmStatic
        fun findLookUrl(): String {
            // The first recommendation whose id, as a string, equals the current look id wins. For
            // example, look id "12" matches the recommendation with id 12. The URL is basePath and
            // largeThumbnail joined with no separator, or "" when nothing matches.
            val response = getCurrentResponse().recommendations.firstOrNull {
                getCurrentLookId() == it.id.toString()
            }
            return if (response != null) getCurrentResponse().basePath + response.largeThumbnail else ""
        }

        @SuppressLint("CheckResult")
        @JvmStatic
        fun cleanResources(onFinally: io.reactivex.functions.Action) {
            // deleteLooks copies the map values when the chain is built, before CleanupTask clears
            // the map. If that deletion errors, andThen skips CleanupTask and ErrorLogger runs.
            // onFinally runs in both cases, and because doFinally sits above observeOn, it runs on
            // the upstream thread rather than the main thread.
            deleteLooks()
                    .andThen(io.reactivex.Completable.fromRunnable(CleanupTask))
                    .doFinally(onFinally)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(CleanupLogger, ErrorLogger)
        }

        /**
         * Bitmaps are recycled and then their fields are nulled, so the getters never hand out a
         * recycled bitmap afterwards.
         */
        object CleanupTask : Runnable {
            override fun run() {
                // reset response data
                setCurrentResponse(getDefaultResponse())
                responseLookMap.clear()
                clearCache()  // delete image cache

                getResultBitmap()?.recycle()
                resultBitmap = null

                getSourceBitmap()?.recycle()
                sourceBitmap = null
            }
        }

        object CleanupLogger : io.reactivex.functions.Action {
            override fun run() {
                Log.b(tag, "cleanResources completed.")
            }
        }

        object ErrorLogger : io.reactivex.functions.Consumer<Throwable> {
            override fun accept(error: Throwable) {
                Log.e(tag, "cleanResources failed: ", error)
            }
        }

        @JvmStatic
        fun loadBitmap(context: Context, imageUrl: String): io.reactivex.Single<Bitmap> {
            // submit() returns a Future, and fromFuture blocks waiting on it; subscribeOn(io)
            // keeps that wait off the caller's thread. Each success replaces resultBitmap through
            // BitmapSaver without recycling the old one.
            return io.reactivex.Single.fromFuture(com.bumptech.glide.Glide.with(context).asBitmap().load(imageUrl).listener(LoadListener()).submit())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .doOnSuccess(BitmapSaver())
        }

        class LoadListener: com.bumptech.glide.request.RequestListener<Bitmap> {
            /**
             * Returning false leaves Glide's normal handling in place, so a failure still reaches
             * the future and the Single errors.
             */
            override fun onLoadFailed(e: GlideException?, model: Any?, target: com.bumptech.glide.request.target.Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                Log.e(tag, "onLoadFailed: ", e)
                return false
            }

            override fun onResourceReady(resource: Bitmap?, model: Any?, target: com.bumptech.glide.request.target.Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                Log.b(tag, "onResourceReady")
                return false
            }
        }

        class BitmapSaver: io.reactivex.functions.Consumer<Bitmap> {
            override fun accept(bitmap: Bitmap?) {
                if (bitmap != null) {
                    setResultBitmap(bitmap)
                }
            }
        }

        @JvmStatic
        fun getResultBitmap(): Bitmap? {
            return resultBitmap
        }

        /** The result image this session holds (see getResultBitmap). */
        @JvmStatic
        fun getManagedBitmap(): Bitmap? = getResultBitmap()

        /**
         * Private, so within this class only BitmapSaver assigns the result bitmap.
         */
        private fun setResultBitmap(bitmap: Bitmap?) {
            resultBitmap = bitmap
        }

        fun getSourceBitmap(): Bitmap? {
            return sourceBitmap
        }

        /**
         * Replaces the previous source bitmap without recycling it; only CleanupTask recycles.
         */
        fun setSourceBitmap(bitmap: Bitmap) {
            sourceBitmap = bitmap
        }

        private fun deleteLooks(): io.reactivex.Completable {
            return PanelDataCenter.deleteLooks(ArrayList(responseLookMap.values))
        }
    }
}
