/*
 * Lists the sample photos from a download folder that is derived from the brand's action URL, and
 * shows them in a three-column grid. Only non-empty files whose names contain "s.jpg" are listed,
 * sorted by path. Tapping a tile opens AiBaPhotoScanActivity with the path rewritten by replacing
 * "s.jpg" with ".jpg", and marks it as a sample photo. PhotoAdapter wraps each path in a
 * PhotoItem, and its single PHOTO view type inflates a tile that Glide fills with the image. Back
 * finishes the activity only when the permission check passes.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.pf.common.utility.PermissionChecker
import java.io.File
import java.io.FilenameFilter
import java.util.Arrays
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ActionUrlHelper
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.ListAdapter

class AiBaPhotoPickerActivity : BaseFragmentActivity() {

    private lateinit var backButton: View
    private lateinit var photosDisplayRecyclerView: RecyclerView
    private lateinit var photoAdapter: PhotoAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_ba_select_photo)
        initViews()
        setupBackButton()
    }

    private fun initViews() {
        backButton = findViewById(R.id.btnBack)
        setupRecyclerView()
        // The layout manager is set first, and the adapter is built from the file listing as it
        // stands at creation.
        setupAdapter(listSamplePhotos())
    }

    private fun setupBackButton() {
        backButton.setOnClickListener {
            if (PermissionChecker.check(this).pass()) {
                this@AiBaPhotoPickerActivity.finish()
            }
        }
    }

    private fun setupRecyclerView() {
        val layoutManager = GridLayoutManager(this, 3)
        photosDisplayRecyclerView = findViewById(R.id.photosDisplayRecyclerView)
        // A null animator turns off the default item change animations, such as the ones run when
        // selection redraws a tile.
        photosDisplayRecyclerView.setItemAnimator(null)
        photosDisplayRecyclerView.setLayoutManager(layoutManager)
    }

    private fun setupAdapter(photoList: List<String>) {
        photoAdapter = PhotoAdapter(this, toPhotoItems(photoList))
        photoAdapter.setTriggerListener(object :BaseRecyclerAdapter.TriggerListener{
            override fun onTrigger(sender: BaseRecyclerAdapter.BaseViewHolder):Boolean {
                // The adapter position selects the item whose path is handed to startPhotoScan.
                startPhotoScan(this@AiBaPhotoPickerActivity, photoAdapter.getItem(sender.getPosition()).getImagePath())
                return true
            }
        })
        photosDisplayRecyclerView.setAdapter(photoAdapter)
    }

    private fun toPhotoItems(photoList: List<String>): List<PhotoAdapter.PhotoItem> {
        val photoItems = ArrayList<PhotoAdapter.PhotoItem>()
        for (imagePath in photoList) {
            photoItems.add(PhotoAdapter.PhotoItem(imagePath))
        }
        return photoItems
    }

    private fun listSamplePhotos(): List<String> {
        // Only non-empty sample images whose name contains "s.jpg"
        val sampleFiles = File(sampleDirectory).listFiles(FilenameFilter { dir, filename ->
            File(dir, filename).length() > 0 && filename.contains("s.jpg")
        }) ?: emptyArray<File>()
        // File sorts by its path, so the tiles appear in lexicographic order of path.
        Arrays.sort(sampleFiles)
        val photoList = ArrayList<String>()
        for (photo in sampleFiles) {
            photoList.add(photo.absolutePath)
        }

        return photoList
    }

    /**
     * The view type list comes from ViewType.values(), which has only PHOTO, so every row uses the
     * same tile layout.
     */
    class PhotoAdapter(activity: Activity, photoItems: List<PhotoItem>) : ListAdapter<PhotoAdapter.PhotoItem, PhotoAdapter.PhotoViewHolder>(activity, Arrays.asList(*ViewType.values())) {

        class PhotoItem(private val imagePath: String) : ListAdapter.ListItem {

            fun getImagePath():String{
                return  imagePath
            }
        }

        init {
            // Loads the initial items once at construction.
            replaceItems(photoItems)
        }

        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            // Both flags mirror the same selection state, so the tile's selector can react to
            // either.
            holder.itemView.isActivated = isItemSelected(position)
            holder.itemView.isSelected = isItemSelected(position)
            holder.bind(activity, getItem(position))
        }

        open class PhotoViewHolder(itemView: View) : BaseRecyclerAdapter.BaseViewHolder(itemView) {

            private val sampleImage: ImageView

            init {
                sampleImage = itemView.findViewById(R.id.samplePhoto)
            }

            open fun bind(activity: Activity, item: PhotoItem) {
                // Full ARGB_8888 decoding, center-crop to fill the tile, and caching of both the
                // source and the transformed images.
                val options = RequestOptions()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                Glide.with(activity)
                        .asBitmap()
                        .load(item.getImagePath())
                        .apply(options)
                        .into(sampleImage)
            }
        }

        enum class ViewType : BaseRecyclerAdapter.ViewTypeFactory<PhotoViewHolder> {
            PHOTO {
                override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): PhotoViewHolder {
                    // Uses the parent's context and does not use the inflater that is passed in.
                    val v = LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_aiba_sample_photo, parent, false)
                    return PhotoViewHolder(v)
                }

            }
        }

    }

    companion object {
        /**
         * Built once, when the companion is first used, so later changes to the brand setting or
         * download folder are not picked up while the process lives.
         */
        private val sampleDirectory = (DownloadFolderHelper.getDownloadFolder()
                + "/consultation_promotion_page/"
                + ActionUrlHelper.getPageId(ConsultationModeUnit.getBrandSetting().getActionUrl())
                + "/assets/images/aiba/")

        private fun startPhotoScan(launcher: Activity, filePath: String) {
            if (PermissionChecker.check(launcher).pass()) {
                val intent = Intent(launcher, AiBaPhotoScanActivity::class.java)
                // For example, "look1s.jpg" becomes "look1.jpg", so the scan screen gets the file
                // without the "s" suffix. Every occurrence of "s.jpg" in the full path is
                // replaced, not only the one at the end.
                intent.putExtra("AI_BA_IMAGE_PATH", filePath.replace("s.jpg", ".jpg"))
                intent.putExtra("AI_BA_IS_SAMPLE_PHOTO", true)
                launcher.startActivity(intent)
            }
        }
    }

}
