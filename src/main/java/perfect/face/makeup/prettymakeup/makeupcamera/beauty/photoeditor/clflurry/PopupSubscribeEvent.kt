/*
 * Reports the outcome of a subscribe popup: Builder.send fills the purchase fields plus a source
 * held in the companion, and init merges that map over createParams().
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry

class PopupSubscribeEvent(builder: Builder) : AnalyticsEvent("YMK_Popup_Subscribe", "2") {
    class Builder(private val purchaseSuccess: String, private val purchaseId: String?) {
        val params: MutableMap<String, String?> = HashMap()
        fun send() {
            params["purchase_success"] = purchaseSuccess
            params["purchase_id"] = purchaseId
            params["source"] = source
            PopupSubscribeEvent(this).send()
        }
    }

    companion object {
        /**
         * Shared by every later send until it is replaced; it stays null, and is sent as null, if
         * updateSource was never called.
         */
        private var source: String? = null

        @JvmStatic
        fun updateSource(source: String) {
            PopupSubscribeEvent.source = source
        }
    }

    init {
        val params = createParams()
        params.putAll(builder.params)
        setParams(params)
    }
}
