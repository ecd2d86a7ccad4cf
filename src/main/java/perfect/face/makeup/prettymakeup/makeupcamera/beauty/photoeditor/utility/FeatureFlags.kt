package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility

import com.facebook.device.yearclass.YearClass
import com.pf.common.AppContext

import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper

/**
 * Feature flags.
 */
object FeatureFlags {

    private val whitelistByManufacturer: Map<String, List<String>> =
        mapOf(
                "Google" to listOf("Pixel 2", "Pixel 2 XL", "Pixel 3 XL"),
                "samsung" to listOf("SM-N960F", "SM-N950F", "SM-G965F", "SM-G975F", "SM-G975U1"),
                "HUAWEI" to listOf("CLT-L29"),
                "Xiaomi" to listOf("MI 8", "POCOPHONE F1"),
                "OnePlus" to listOf("ONEPLUS A6000"))

    /**
     * Is the device is whitelisted?
     * @return Is the device is whitelisted?
     */
    @JvmStatic
    val isDeviceWhitelisted: Boolean
        get() = isWhitelistedDevice

    @JvmStatic
    val isPerformanceCheckDone: Boolean
        get() = PreferenceHelper.isPerformanceCheckDone()

    /**
     * Whether the live effects stay on for the whole camera (panels no longer turn them on and off
     * themselves): the device passed the performance check.
     */
    @JvmStatic
    val isEnabled: Boolean
        get() = isPerformanceCheckDone

    /** Whether effects are previewed live: the device passed the check and is not low-end. */
    @JvmStatic
    val isEffectPreviewEnabled: Boolean
        get() = isPerformanceCheckDone && !perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.DeviceCapability2.isLowEndDevice()

    /**
     * Runs the performance check once and stores its result.
     * @return A Completable doing the check on the IO scheduler, or one that completes at once if the check has already run.
     */
    @JvmStatic
    fun runPerformanceCheck(score: Float): Completable {
        // Once the check has run, the stored result is kept and the score is ignored.
        if (PreferenceHelper.hasRunPerformanceCheck()) {
            return Completable.complete()
        }
        return Completable.fromRunnable(Runnable {
            // A whitelisted device is always enabled; any other needs both a year class of 2015 or
            // later and a score of at least 30, so 2016 with 29.5 gives false.
            val shouldEnable = isWhitelistedDevice || (YearClass.get(AppContext.getContext()) >= 2015 && score >= 30)
            PreferenceHelper.setPerformanceCheckResult(shouldEnable)
            // The run flag is written after the result, so a run cut off before this line is
            // repeated on the next call.
            PreferenceHelper.setPerformanceCheckRun()
        }).subscribeOn(Schedulers.io())
    }

    private val isWhitelistedDevice: Boolean
        get() {
            val manufacturer = android.os.Build.MANUFACTURER
            val model = android.os.Build.MODEL
            // Both names must match exactly, case included, so "samsung" must stay lower case.
            return whitelistByManufacturer.containsKey(manufacturer) && whitelistByManufacturer[manufacturer]!!.contains(model)
        }
}
