/*
 * Shows the AI result page: the user's photo from an intent file path, a brand or default
 * watermark, and a three-column grid of recommended looks. onCreate inflates the layout, binds the
 * views, loads the photo and watermark, and prepares the grid. It then builds the look list on an
 * IO thread from the current AiBaUtils response and delivers it on the main thread. There it
 * creates the adapter and selects item id 1. The grid's span lookup reads the same adapter field
 * that setupAdapter fills later.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity

import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.Callable
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.AiBaUtils
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.adapter.AiResultPageAdapter
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter
import ui.PfImageView

class AiBaResultPageActivity : BaseFragmentActivity() {
    private lateinit var backButton: View
    private lateinit var userPhoto: PfImageView
    private lateinit var defaultWatermark: View
    private lateinit var brandWatermark: ImageView
    private lateinit var similarResultRecyclerView: RecyclerView
    /**
     * Set only in setupAdapter, after the looks load; the span lookup and trigger listener read
     * this field, so it must not be touched before then.
     */
    private lateinit var aiResultPageAdapter: AiResultPageAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_ba_result_page)
        // bindViews must run before setupBackButton, because the click listener is attached to the
        // backButton view bound there.
        bindViews()
        setupBackButton()
    }

    private fun bindViews() {
        backButton = findViewById(R.id.btnBack)
        userPhoto = findViewById(R.id.userPhoto)
        defaultWatermark = findViewById(R.id.consultation_watermark)
        brandWatermark = findViewById(R.id.consultation_watermark_with_brand)

        // These calls need the views bound just above. setupRecyclerView must also run before the
        // subscription, since setupAdapter writes to similarResultRecyclerView.
        loadUserPhoto()
        updateWatermark()
        setupRecyclerView()
        // The subscription is handed to addDisposable. loadLooks runs on Schedulers.io() and its
        // result is posted to the main thread, where views can be touched.
        addDisposable(
            loadLooks()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( { looks ->
                    Log.d(TAG, "prepare data success: $looks")
                    // An empty list still passes this check, so the adapter is attached with no
                    // items and selectItemById(1) is still called.
                    if (looks != null) {
                        setupAdapter(looks)
                        selectDefaultItem()
                    }
                }, ErrorLogger())
        )
    }

    private fun setupBackButton() {
        backButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // The activity closes only when the PermissionChecker passes; otherwise the tap
                // does nothing here.
                if (PermissionChecker.of(this@AiBaResultPageActivity).pass()) {
                    finish()
                }
            }
        })
    }

    private fun loadUserPhoto() {
        // A missing extra, an empty path, or a path to a file that does not exist leaves userPhoto
        // with whatever the layout gives it.
        intent?.let { intent ->
            val stringExtra: String? = intent.getStringExtra(AI_BA_AVATAR_IMAGE_PATH)
            if (!TextUtils.isEmpty(stringExtra)) {
                stringExtra?.let {
                    val file = File(stringExtra)
                    if (file.exists()) {
                        userPhoto.setImageURI(Uri.fromFile(file))
                    }
                }
            }
        }
    }

    private fun updateWatermark() {
        // Exactly one watermark ends up visible: the brand image when the stored URI is non-empty,
        // otherwise the default view.
        val stringExtra = QuickLaunchPreferenceHelper.QuickLaunchDefaults.getBrandWatermarkUri()
        if (!TextUtils.isEmpty(stringExtra)) {
            brandWatermark.setImageURI(Uri.parse(stringExtra))
            brandWatermark.visibility = View.VISIBLE
            defaultWatermark.visibility = View.GONE
        } else {
            brandWatermark.visibility = View.GONE
            defaultWatermark.visibility = View.VISIBLE
        }
    }

    private fun setupRecyclerView() {
        val gridLayoutManager = GridLayoutManager(this, 3)
        // Similar looks share a row three to a line; every other item spans the full width
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // The lookup reads the adapter field lazily, and GridLayoutManager only asks for span
            // sizes while laying out adapter items, which happens after setupAdapter. A
            // SIMILAR_LOOK item takes 1 of 3 columns; any other type takes all 3.
            override fun getSpanSize(position: Int): Int =
                if (aiResultPageAdapter.getItemViewType(position) == AiResultPageAdapter.ViewType.SIMILAR_LOOK.ordinal) 1 else 3
        }
        similarResultRecyclerView = findViewById(R.id.similarResultRecyclerView)
        // With the item animator removed, selection changes redraw in place with no change
        // animation.
        similarResultRecyclerView.itemAnimator = null
        similarResultRecyclerView.layoutManager = gridLayoutManager
    }

    private fun setupAdapter(looks: List<AiResultPageAdapter.Item>) {
        aiResultPageAdapter = AiResultPageAdapter(this, looks)
        aiResultPageAdapter.setTriggerListener(object : BaseRecyclerAdapter.TriggerListener {
            override fun onTrigger(sender: BaseRecyclerAdapter.BaseViewHolder): Boolean {
                // A uniqueId of 0 is ignored, so tapping such a holder changes no selection. The
                // listener returns true in both cases.
                val uniqueId = (sender as AiResultPageAdapter.ViewHolder).uniqueId
                if (uniqueId != 0) {
                    aiResultPageAdapter.selectItemById(uniqueId)
                }
                return true
            }
        })
        similarResultRecyclerView.adapter = aiResultPageAdapter
    }

    private fun selectDefaultItem() {
        // Id 1 is selected by default. selectItemById is called with a constant, whether or not an
        // item with that id is in the list.
        aiResultPageAdapter.selectItemById(1)
    }

    private fun loadLooks(): Single<List<AiResultPageAdapter.Item>> =
        Single.fromCallable(LooksLoader())

    /**
     * This is a nested class without inner, so it holds no reference to the activity while it runs
     * on the IO thread.
     */
    class LooksLoader : Callable<List<AiResultPageAdapter.Item>> {
        override fun call(): List<AiResultPageAdapter.Item> =
            buildLooks()

        private fun buildLooks(): List<AiResultPageAdapter.Item> {
            val list = mutableListOf<AiResultPageAdapter.Item>()
            // When the current response equals the default one, the list stays empty and an empty
            // list is returned.
            if (AiBaUtils.getCurrentResponse() != AiBaUtils.getDefaultResponse()) {
                val res = AiBaUtils.getCurrentResponse()
                val basePath = res.basePath
                // Each recommendation becomes one item. The id becomes a string, and similarity
                // times 100 is truncated to an Int, so 0.873 gives 87. The thumbnail path is
                // basePath joined directly with smallThumbnail, with no separator added: "a/" and
                // "b.jpg" give "a/b.jpg".
                list.addAll(res.recommendations.map { data ->
                    AiResultPageAdapter.Item(
                        AiResultPageAdapter.ItemData(
                            "${data.id}",
                            (data.similarity.toFloat() * 100).toInt(),
                            basePath + data.smallThumbnail,
                            data.postId
                        )
                    )
                })
            }
            return list
        }
    }

    /**
     * Used as the error consumer of the looks subscription; it only writes the throwable to the
     * log under TAG.
     */
    class ErrorLogger : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(t: Throwable) {
            logError(t)
        }

        private fun logError(e: Throwable) {
            Log.e(TAG, "prepare data error: ", e)
        }
    }

    companion object {
        private const val TAG = "AiBAResultPageActivity"
        /**
         * Intent extra key read by loadUserPhoto to get the file path of the user's photo.
         */
        private const val AI_BA_AVATAR_IMAGE_PATH = "AI_BA_AVATAR_IMAGE_PATH"
    }

}
