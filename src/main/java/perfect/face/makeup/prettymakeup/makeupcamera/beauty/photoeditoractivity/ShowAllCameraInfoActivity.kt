/*
 * Lists every camera on the device as a tappable row. It opens each camera on an IO thread through
 * CameraInfoMapper and adds rows on the main thread in index order. Tapping a row shows that
 * camera's flattened parameters as key/value pairs.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity

import android.hardware.Camera
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.cyberlink.beautycircle.Intents
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R

class ShowAllCameraInfoActivity : BaseFragmentActivity() {
    /**
     * The lazy lookup runs on first access, so it must come after setContentView in onCreate.
     */
    val showAllBackImageView: ImageView by lazy {
        findViewById<ImageView>(R.id.show_all_back_image)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_all_camera_info_layout)
        showAllBackImageView.setOnClickListener {  finish()  }
        populateCameraList()
    }

    private fun populateCameraList() {
        val cameraList = findViewById<LinearLayout>(R.id.list_show_all_camera_info)
        addDisposable(
            Observable.range(0, Camera.getNumberOfCameras())
                .subscribeOn(Schedulers.io())
                .map(CameraInfoMapper)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<Triple<Int, Int, String>> {

                    override fun accept(info: Triple<Int, Int, String>) {
                        cameraList.addView(
                            TestSettingActivity.SettingItemView(this@ShowAllCameraInfoActivity)
                                .setTitle(getString(R.string.u_camera) + " " + info.first)
                                .setSummary(getString(info.second))
                                .setOnClickListener(
                                    View.OnClickListener {
                                        // The flattened parameters are split into pairs on ";" and
                                        // into key and value on "=".
                                        Intents.showKeyValueList(this@ShowAllCameraInfoActivity, "Camera Flatten", info.third, ";", "=")
                                    }).build())
                    }
                }, InitErrorLogger))
    }
}
