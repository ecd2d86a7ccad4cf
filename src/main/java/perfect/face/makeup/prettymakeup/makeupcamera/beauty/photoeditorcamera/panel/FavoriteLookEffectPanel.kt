/*
 * A look panel for favorite looks that sets itself up once its activity exists and, on each
 * resume, counts the favorite looks by source and reports the totals in an analytics event. The
 * favorite GUID list from PanelDataCenter is flat-mapped into a FavoriteCounts value, then
 * delivered on the main thread, where it is logged and sent as a TAB_PAGE_SHOW event. Any failure
 * goes to ErrorLogConsumer instead, and no event is sent. The subscription is registered through
 * addDisposable. Visibility requests never show this panel.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel

import android.os.Bundle
import com.pf.common.utility.Log
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.Single
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter

class FavoriteLookEffectPanel : LookEffectPanel() {

    companion object {}

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        this.setupPanel()
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the count event is sent each time the panel comes back to the
        // foreground, not only the first time.
        loadFavoriteCounts()
    }

    override fun setPanelVisibility(visible: Boolean) {
        // always passes false, whatever value is requested
        super.setPanelVisibility(false)
    }

    private fun loadFavoriteCounts() {
        // The per-GUID lookups in flatMap run on whatever thread the GUID Single emits on; only
        // the consumer below is moved to the main thread by observeOn.
        addDisposable(PanelDataCenter.getMakeupCamFavoriteLookGuids().flatMap(
                object : Function<List<String>, Single<FavoriteCounts>> {
                    override fun apply(favoriteLooks: List<String>): Single<FavoriteCounts> {
                        val favoriteTotal = favoriteLooks.size
                        var pfLookTotal = 0
                        var myLookTotal = 0
                        // Every GUID lands in exactly one bucket, so pfLookTotal plus myLookTotal
                        // equals favoriteTotal; e.g. 5 favorites with 2 CUSTOM looks give (5, 3,
                        // 2), and an empty list gives (0, 0, 0).
                        for (lookGuid in favoriteLooks) {
                            val look = PanelDataCenter.getLookAssertWorkerThread(lookGuid)
                            // Any source type other than CUSTOM counts as a pf look.
                            if (look.sourceType == YMKPrimitiveData.SourceType.CUSTOM) {
                                myLookTotal++
                            } else {
                                pfLookTotal++
                            }
                        }
                        return Single.just(FavoriteCounts(favoriteTotal, pfLookTotal, myLookTotal))
                    }
                }
        )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<FavoriteCounts> {
                    override fun accept(counts: FavoriteCounts) {
                        Log.b("FavoriteLookEffectPanel", "getMakeupCamFavoriteLookGuids succeed with favoriteTotal: " + counts.favoriteTotal +
                                ", pfLookTotal: " + counts.pfLookTotal + ", myLookTotal: " + counts.myLookTotal)

                        // Mode and tab category are read from mCameraUiInterface when the counts
                        // arrive, not when loading started.
                        YMKLiveCamEvent(
                                YMKLiveCamEvent.Operation.TAB_PAGE_SHOW,
                                mCameraUiInterface.getMode(),
                                mCameraUiInterface.getTabCategory())
                                .setFavoriteCounts(counts.favoriteTotal, counts.pfLookTotal, counts.myLookTotal)
                                .send()
                    }
                }, ErrorLogConsumer))
    }

    override fun isFavoriteEnabled(): Boolean = true

    private class FavoriteCounts internal constructor(
            val favoriteTotal: Int,
            val pfLookTotal: Int,
            val myLookTotal: Int
    )

    /**
     * Errors from loading the GUID list or from any single look lookup end here and are only
     * logged.
     */
    private object ErrorLogConsumer : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            logError(e)
        }

        private fun logError(e: Throwable) {
            Log.e("FavoriteLookEffectPanel", "getMakeupCamFavoriteLookGuids error: ", e)
        }
    }
}
