/*
 * Sends an analytics event named by the map's "event_name" entry, which is read before init
 * removes it, so only the remaining entries become parameters.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry

class CustomEvent private constructor(builder: Builder) : AnalyticsEvent(builder.eventMap["event_name"]) {
    class Builder(val eventMap: MutableMap<String, String>) {
        fun send() {
            CustomEvent(this).send()
        }
    }

    companion object {}
    init {
        builder.eventMap.remove("event_name")
        setParams(builder.eventMap)
    }
}
