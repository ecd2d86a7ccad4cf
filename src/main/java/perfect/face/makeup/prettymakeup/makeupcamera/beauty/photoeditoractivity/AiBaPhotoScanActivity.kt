/*
 * Runs an on-device face check on one photo and uploads a cropped face to get look
 * recommendations, while a looping scan animation plays over the photo. The photo comes from the
 * AiBaUtils cached bitmap or, failing that, from a Glide load of the AI_BA_IMAGE_PATH extra.
 * Either way processImage starts an RxJava chain that detects the first face, saves a padded
 * avatar crop, widens the face and crops it to a 160-pixel short side, exports it to a temp file,
 * and uploads it after fetching a server timestamp. A usable result is kept in lookResult and
 * responseReceived is set, so the animation stops on its next repeat and opens the result page. A
 * failure or an empty result ends in an error dialog that closes the screen, opening the camera
 * first when AI_BA_BACK_TO_CAMERA was set.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Pair
import android.view.View
import android.widget.ImageView

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.Callable

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.VenusHelper
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.RecommendationResult
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ServerTimestampResponse
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.masteraccess.Exporter
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.AiBaUtils
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi

import ui.dialogs.AlertDialog

class AiBaPhotoScanActivity : BaseFragmentActivity() {
    companion object {
        /**
         * Written by saveCroppedFace inside the Rx chain and read by openResultPage. It lives in
         * the companion, so it keeps the last saved value across activity instances, and an empty
         * value blocks the result page.
         */
        private var avatarImagePath = ""

        //get the rect of the first face detected
        private fun detectFaceRect(bmp: Bitmap): Rect? {
            val input = EditDocument(bmp)
            val resultFaces = VenusHelper.getInstance().detectFaces(input, UIImageOrientation.ImageRotate0)
            if (CollectionUtils.isEmpty(resultFaces)) {
                return null
            }
            // Only the first detected face is used when several are found.
            val face = resultFaces[0]
            // An undetected rect stays all zero, which gives an empty Rect that validateFaceRect
            // rejects through isEmpty.
            val faceRect = face.faceRect
            return Rect(faceRect.left, faceRect.top, faceRect.right, faceRect.bottom)
        }

        //crop the face area and scale it to the final size
        private fun cropBitmap(bmp: Bitmap, rect: Rect): Bitmap? {
            // Returns null when the short side is 160 or less, which CropFaceFunction turns into
            // an error. In the pipeline the same rect has already passed this test in
            // ValidateFaceRectFunction.
            if (!isLargeEnough(rect))
                return null
            val finalRect = scaleToFitSize(rect)
            val croppedBmp = Bitmap.createBitmap(finalRect.width(), finalRect.height(), bmp.config)
            val canvas = Canvas(croppedBmp)
            // The source region rect is drawn over the whole of finalRect, so the face is
            // resampled with filtering to a bitmap whose short side is 160. For example, a 320x480
            // region becomes 160x240.
            canvas.drawBitmap(bmp, rect, finalRect, Paint(Paint.FILTER_BITMAP_FLAG))
            return croppedBmp
        }

        /**
         * Saves an avatar around the face whose sides are about twice the longer face side before
         * clamping, with 60 percent of the vertical margin above and 40 percent below. A 200x100
         * face gets offsetWidth 100, offsetTop 0.6*200+50=170 and offsetBottom 0.4*200+50=130,
         * giving 400x400. A 100x200 face gets offsetWidth 50+100=150, top 120 and bottom 80, also
         * 400x400.
         */
        private fun saveCroppedFace(bmp: Bitmap, rect: Rect) {
            val origWidth = bmp.width
            val origHeight = bmp.height
            val faceWidth = rect.width()
            val faceHeight = rect.height()

            val offsetRateX = 0.5f
            val offsetRateTop = 0.6f
            val offsetRateBottom = 0.4f

            var offsetWidth = 0f
            var offsetTop = 0f
            var offsetBottom = 0f
            if (faceWidth > faceHeight) {
                val offsetX = (faceWidth * 1.0f).toInt().toFloat()
                offsetWidth = offsetX * offsetRateX
                // Integer division: with an odd difference, half a pixel is lost, so the region
                // can be one pixel short of square.
                val offsetY = ((faceWidth - faceHeight) / 2).toFloat()
                offsetTop = offsetX * offsetRateTop + offsetY
                offsetBottom = offsetX * offsetRateBottom + offsetY

            } else {
                val offsetX = ((faceHeight - faceWidth) / 2).toFloat()
                offsetWidth = offsetX + (faceHeight * 1.0f).toInt().toFloat() * offsetRateX
                val offsetY = (faceHeight * 1.0f).toInt().toFloat()
                offsetTop = offsetY * offsetRateTop
                offsetBottom = offsetY * offsetRateBottom
            }

            // Each edge is clamped to the bitmap, so near the border the region is no longer
            // square.
            var newLeft = (rect.left - offsetWidth).toInt()
            if (newLeft < 0) {
                newLeft = 0
            }

            var newRight = (rect.right + offsetWidth).toInt()
            if (newRight > origWidth) {
                newRight = origWidth
            }

            var newTop = (rect.top - offsetTop).toInt()
            if (newTop < 0) {
                newTop = 0
            }

            var newBottom = (rect.bottom + offsetBottom).toInt()
            if (newBottom > origHeight) {
                newBottom = origHeight
            }

            val offsetRect = Rect(newLeft, newTop, newRight, newBottom)
            val bitmap = Bitmap.createBitmap(bmp, offsetRect.left, offsetRect.top, offsetRect.width(), offsetRect.height())
            // This runs before the face is widened, cropped and uploaded, so the avatar exists
            // even if a later step fails.
            avatarImagePath = AiBaUtils.saveImage(bitmap)
        }

        /**
         * True only when the shorter side is strictly greater than 160, and for a square the width
         * is tested. For example, 161x161 passes and 160x300 fails.
         */
        private fun isLargeEnough(rect: Rect): Boolean {
            val w = rect.width()
            val h = rect.height()
            return if (w > h) {
                h > 160
            } else {
                w > 160
            }
        }

        /**
         * Keeps the aspect ratio, sets the shorter side to 160 and rounds the other side up. For
         * example, 200x300 gives 160x240, and 300x250 gives ceil(160/250*300)=192 by 160. The rect
         * sits at the origin because it both sizes and fills the output bitmap.
         */
        private fun scaleToFitSize(rect: Rect): Rect {
            val w = rect.width()
            val h = rect.height()
            return if (w < h) {
                val newH = Math.ceil(160 / w.toDouble() * h).toInt()
                Rect(0, 0, 160, newH)
            } else {
                val newW = Math.ceil(160 / h.toDouble() * w).toInt()
                Rect(0, 0, newW, 160)
            }
        }

        //让框适当再大一点
        private fun expandCropRect(width: Int, height: Int, sourceRect: Rect): Rect {
            val faceWidth = sourceRect.width()
            val faceHeight = sourceRect.height()
            //增加的宽高，最大宽高不能超过原图宽高
            var diffW = (faceWidth * 0.087f).toInt() + faceWidth
            var diffH = (faceHeight * 0.087f).toInt() + faceHeight
            diffW = if (diffW > width) width else diffW
            diffH = if (diffH > height) height else diffH
            val finalW = (diffW - faceWidth).toFloat() * 0.5f
            val finalH = (diffH - faceHeight).toFloat() * 0.5f
            // The top edge moves by finalH plus finalTop, which is four times the bottom margin.
            val finalTop = finalH * 3
            // Each edge is then clamped to 0..width or 0..height, so a face at the border gets
            // less padding on that side.
            var newLeft = (sourceRect.left - finalW).toInt()
            if (newLeft < 0) {
                newLeft = 0
            }

            var newRight = (sourceRect.right + finalW).toInt()
            if (newRight > width) {
                newRight = width
            }

            var newTop = (sourceRect.top - finalH - finalTop).toInt()
            if (newTop < 0) {
                newTop = 0
            }

            var newBottom = (sourceRect.bottom + finalH).toInt()
            if (newBottom > height) {
                newBottom = height
            }
            return Rect(newLeft, newTop, newRight, newBottom)
        }

    }

    /**
     * Set by the success consumer even when the result leads to an error dialog. The scan
     * animation keeps looping until it is true.
     */
    private var responseReceived = false
    /**
     * Read from the AI_BA_BACK_TO_CAMERA extra. When true, leaving by back or by the error
     * dialog's button opens AiBaCameraActivity first.
     */
    private var backToCamera = false
    /**
     * Only set when the response has recommendations, and openResultPage does nothing while it is
     * null.
     */
    private var lookResult: RecommendationResult? = null

    private lateinit var photoImageView: ImageView
    private lateinit var backButton: View
    private lateinit var defaultWatermark: View
    private lateinit var brandWatermark: ImageView
    private lateinit var scanFaceAnimation: LottieAnimationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_ba_photo_scan)
        readIntentExtras()
        // Sets the lateinit view fields, so it must run before setupBackButton. It also starts
        // loading and processing the photo.
        bindViews()
        setupBackButton()
    }

    private fun readIntentExtras() {
        intent?.let {
            backToCamera = it.getBooleanExtra("AI_BA_BACK_TO_CAMERA", false)
        }
    }

    private fun bindViews() {
        photoImageView = findViewById(R.id.photoImageView)
        backButton = findViewById(R.id.backButton)
        defaultWatermark = findViewById(R.id.consultation_watermark)
        brandWatermark = findViewById(R.id.consultation_watermark_with_brand)
        scanFaceAnimation = findViewById(R.id.scanFaceAnimation)

        // Both calls use views just bound, so they must come after the findViewById calls.
        updateWatermark()
        loadPhoto()
    }

    private fun loadPhoto() {
        //Method 1: use the cached source bitmap
        var sourceBitmap: Bitmap? = AiBaUtils.getSourceBitmap()
        // A cached bitmap is shown and processed right away, and the Glide path is skipped.
        if (sourceBitmap != null) {
            photoImageView.setImageBitmap(sourceBitmap)
            processImage(sourceBitmap)
            return
        }
        //Method 2: load using glide
        intent?.let {
            val imagePath = it.getStringExtra("AI_BA_IMAGE_PATH")
            // With no cached bitmap and no path, nothing is loaded and no scan starts.
            if (!TextUtils.isEmpty(imagePath)) {
                Glide.with(this).asBitmap().load(imagePath)
                    .transition(com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions().dontTransition())
                    .listener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?,
                                                  isFirstResource: Boolean): Boolean {
                            Log.e("AiBaPhotoScanActivity", "load image failed: ", e)
                            // No scan or error dialog starts on a failed load, so the screen stays
                            // as it is. Returning false leaves failure handling to Glide.
                            return false
                        }

                        override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?,
                                                     dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            Log.b("AiBaPhotoScanActivity", "load image success")
                            // Processing starts from the decoded bitmap. Returning false lets
                            // Glide still place it into photoImageView.
                            if (resource != null) {
                                processImage(resource)
                            }
                            return false
                        }

                    }).into(photoImageView)
            }
        }
    }

    private fun setupBackButton() {
        backButton.setOnClickListener(callbacks.wrap(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The click is ignored unless PermissionChecker passes.
                if (!PermissionChecker.of(this@AiBaPhotoScanActivity).pass())
                    return

                performBackPressed()
            }
        }))
    }

    override fun performBackPressed() {
        // When the flag is set the camera activity is started, and this screen finishes in either
        // case.
        if (backToCamera) {
            startCameraActivity()
        }
        finish()
    }

    private fun startCameraActivity() {
        startActivity(Intent(this, AiBaCameraActivity::class.java))
        // Zero animation resources turn off the transition animation for this switch.
        overridePendingTransition(0, 0)
    }

    private fun updateWatermark() {
        val brandLogoUri = QuickLaunchPreferenceHelper.QuickLaunchDefaults.getBrandLogoUri()
        // A stored brand logo URI replaces the default watermark, so exactly one of the two is
        // visible.
        if (!TextUtils.isEmpty(brandLogoUri)) {
            brandWatermark.setImageURI(Uri.parse(brandLogoUri))
            brandWatermark.visibility = View.VISIBLE
            defaultWatermark.visibility = View.GONE
        } else {
            brandWatermark.visibility = View.GONE
            defaultWatermark.visibility = View.VISIBLE
        }
    }

    private fun processImage(bitmap: Bitmap) {
        // The animation starts before the work so it plays through the whole detection and upload.
        startScanAnimation()
        // subscribeOn puts the whole upstream chain on the io scheduler wherever it is placed,
        // while observeOn moves only the subscriber callbacks to the main thread. A
        // PreProcessedImageException thrown at any step skips the rest and reaches the error
        // consumer.
        val disposable = Single.fromCallable(FaceRectCallable(bitmap)).map(ValidateFaceRectFunction(bitmap)) //detect and validate the face area
                .map(CropFaceFunction(bitmap)).map(PairWithExporterFunction).map(Globals.getInstance().exporter.exportToFile).flatMap(UploadFunction()).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(Consumer<RecommendationResult> { result ->
                    Log.b("AiBaPhotoScanActivity", "process and upload image success with response: " + result)
                    // Set before the checks, so the animation stops on its next repeat even when
                    // an error dialog follows. openResultPage then returns early because
                    // lookResult stays null.
                    responseReceived = true
                    if (result == null) {
                        showErrorDialog(R.string.ai_ba_face_incorrect_message)
                    } else if (CollectionUtils.isEmpty(result.recommendations)) {
                        showErrorDialog(R.string.ai_ba_no_look_recommendations_message)
                    } else {
                        lookResult = result
                        AiBaUtils.setCurrentResponse(result)
                    }
                }, Consumer<Throwable> { t ->
                    Log.e("AiBaPhotoScanActivity", "process and upload image failed: ", t)
                    // A local failure such as PreProcessedImageException has no
                    // SocketTimeoutException cause, so with the network up it shows the face
                    // message. No network, or a timeout cause, shows the network message.
                    // responseReceived stays false here, so the animation keeps looping behind the
                    // dialog.
                    showErrorDialog(if (YMKNetworkAPI.isNetworkAvailable() && t?.cause !is SocketTimeoutException) R.string.ai_ba_face_incorrect_message else R.string.network_not_available)
                })
        // The subscription is registered through addDisposable from the base activity.
        addDisposable(disposable)
    }

    /**
     * Called from the animation's cancel callback. It needs a result with recommendations and a
     * saved avatar path; otherwise it returns and the screen stays.
     */
    private fun openResultPage() {
        if (!PermissionChecker.of(this).pass())
            return
        lookResult?.let {
            if (CollectionUtils.isEmpty(it.recommendations))
                return
            if (TextUtils.isEmpty(avatarImagePath))
                return
            // The original image path and sample flag are copied from this activity's own intent.
            this.startActivity(Intent(this, AiBaResultPageActivity::class.java)
                    .putExtra("AI_BA_AVATAR_IMAGE_PATH", avatarImagePath)
                    .putExtra("AI_BA_IMAGE_PATH", intent.getStringExtra("AI_BA_IMAGE_PATH"))
                    .putExtra("AI_BA_IS_SAMPLE_PHOTO", intent.getBooleanExtra("AI_BA_IS_SAMPLE_PHOTO", false)))
            finish()
        }
    }

    private fun showErrorDialog(message: Int) {
        if (!PermissionChecker.of(this).pass())
            return
        // The OK button finishes the screen, opening the camera first when backToCamera is set.
        val alertDialog = AlertDialog.AlertDialogBuilder(this).withDefaultStyle().setPositiveButton(R.string.dialog_Ok,
                DialogInterface.OnClickListener { di, which ->
                    if (backToCamera) {
                        startCameraActivity()
                    }
                    finish()
                }).setMessage(message).build()
        alertDialog.setOnDismissListener { dialog -> //remove the cached data when the dialog closes
            AiBaUtils.clearCache()
            finish()
        }
        alertDialog.show()
    }

    private fun startScanAnimation() {
        // A new listener is added on each processImage call. The repeat callback is how the loop
        // waits for the response.
        scanFaceAnimation.addAnimatorListener(object : AnimatorListenerAdapter() {
            override fun onAnimationRepeat(animation: Animator?) {
                // Checked on each repeat. Once the response has arrived the animation is
                // cancelled, which fires onAnimationCancel and so openResultPage; until then it
                // resumes for another loop.
                if (responseReceived) {
                    animation?.cancel()
                } else {
                    scanFaceAnimation.resumeAnimation()
                }
            }

            override fun onAnimationCancel(animation: Animator?) {
                openResultPage()
            }
        })
        scanFaceAnimation.visibility = View.VISIBLE
        scanFaceAnimation.playAnimation()
    }

    /**
     * Thrown for each local pipeline failure: no face, an empty rect, a face too small, or a
     * failed crop.
     */
    private class PreProcessedImageException(errorMsg: String) : IOException(errorMsg)

    /**
     * First step of the chain. It runs detection and turns a missing face into an error that ends
     * the chain.
     */
    private class FaceRectCallable(private val bitmap: Bitmap) : Callable<Rect> {
        override fun call(): Rect {
            return loadFaceRect()
        }

        private fun loadFaceRect(): Rect {
            return detectFaceRect(bitmap) ?: throw PreProcessedImageException("Pre-ProcessImage failed!")
        }
    }

    private class ValidateFaceRectFunction(private val bitmap: Bitmap) : Function<Rect, Rect> {
        override fun apply(t: Rect): Rect {
            return validateFaceRect(t)
        }

        /**
         * The avatar is saved from the raw face rect before the rect is widened. A widened rect
         * whose short side is 160 or less fails here, after the avatar has already been written.
         */
        private fun validateFaceRect(t: Rect): Rect {
            if (t.isEmpty)
                throw PreProcessedImageException("Pre-ProcessImage failed!")
            saveCroppedFace(bitmap, t)
            val scopedRect = expandCropRect(bitmap.width, bitmap.height, t)
            if (!isLargeEnough(scopedRect))
                throw PreProcessedImageException("Pre-ProcessImage failed!")
            else
                return scopedRect
        }
    }

    /**
     * Takes the widened rect from ValidateFaceRectFunction and produces the 160-pixel face bitmap
     * that is exported next.
     */
    private class CropFaceFunction(private val bitmap: Bitmap) : Function<Rect, Bitmap> {
        override fun apply(t: Rect): Bitmap {
            return cropFace(t)
        }

        private fun cropFace(t: Rect): Bitmap {
            val croppedBitmap = cropBitmap(bitmap, t)
            if (croppedBitmap == null) {
                throw PreProcessedImageException("Pre-ProcessImage failed!")
            } else {
                return croppedBitmap
            }
        }
    }

    /**
     * Holds no state, so one object serves every chain. It pairs the bitmap with default options
     * in the form that the exporter's exportToFile function takes, and that function returns a
     * File.
     */
    private object PairWithExporterFunction : Function<Bitmap, Pair<Bitmap, Exporter.ExportOptions>> {
        override fun apply(t: Bitmap): Pair<Bitmap, Exporter.ExportOptions> {
            return pairWithExporter(t)
        }

        private fun pairWithExporter(t: Bitmap): Pair<Bitmap, Exporter.ExportOptions> {
            return Pair.create(t, Exporter.ExportOptions.DEFAULT)
        }
    }

    /**
     * The server timestamp is fetched first and passed to the upload task, whose response becomes
     * the chain's result.
     */
    private class UploadFunction : Function<File, Single<RecommendationResult>> {
        override fun apply(t: File): Single<RecommendationResult> {
            return uploadAndFetch(t);
        }

        private fun uploadAndFetch(tmpFile: File): Single<RecommendationResult> {
            // doFinally deletes the temp file whether the upload succeeds, fails or is disposed.
            return NetworkApi.GetServerTimestampTask().build().flatMap(UploadRequestFunction(tmpFile)).doFinally(DeleteTempFileAction(tmpFile))
        }

        private class UploadRequestFunction(private val file: File) : Function<ServerTimestampResponse, Single<RecommendationResult>> {
            override fun apply(prepareResponse: ServerTimestampResponse): Single<RecommendationResult> {
                return requestUpload(prepareResponse)
            }

            private fun requestUpload(prepareResponse: ServerTimestampResponse): Single<RecommendationResult> {
                return NetworkApi.UploadFileTask(file, prepareResponse.timestamp).build()
            }
        }

        private class DeleteTempFileAction(private val file: File) : Action {
            override fun run() {
                try {
                    val path = file.absolutePath
                    val deleteOK = file.delete()
                    // The exporter is told only when the file was actually deleted. A failed
                    // delete or any throwable is swallowed, so cleanup cannot fail the chain.
                    if (deleteOK) {
                        Exporter.notifyFileDeleted(path)
                    }
                } catch (e: Throwable) {
                    //ignore
                }
            }
        }
    }
}
