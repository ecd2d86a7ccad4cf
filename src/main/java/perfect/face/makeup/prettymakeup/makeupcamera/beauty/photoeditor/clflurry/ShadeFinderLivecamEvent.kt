/*
 * Reports a face detection by the live-camera shade finder: the Builder collects the detection
 * time and the match flag, send fixes the operation to "face_detected", and init merges the map
 * over createParams().
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry

class ShadeFinderLivecamEvent private constructor(builder: Builder) : AnalyticsEvent("YMK_ShadeFinder_Livecam", "2") {
    class Builder {
        val params: MutableMap<String, String> = HashMap()
        /**
         * Fields that are never set are sent with their starting values: detected_time as "0" and
         * matched_shade from false.
         */
        private var detectedTime = 0
        private var matchedShade = false
        fun setDetectedTime(detectedTime: Int): Builder {
            this.detectedTime = detectedTime
            return this
        }

        fun setMatchedShade(matchedShade: Boolean): Builder {
            this.matchedShade = matchedShade
            return this
        }

        fun send() {
            params["operation"] = "face_detected"
            params["detected_time"] = detectedTime.toString()
            params["matched_shade"] = AnalyticsEvent.getYesOrNo(matchedShade)
            ShadeFinderLivecamEvent(this).send()
        }
    }

    companion object {}
    init {
        val params = createParams()
        params.putAll(builder.params)
        setParams(params)
    }
}
