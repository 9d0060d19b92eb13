package com.velvovik.internal.mediation

import android.util.JsonWriter
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.velvovik.stubs.AnalyticsEndpoint
import java.io.StringWriter

internal class EventTracker {
    fun createEvent(id: Int) = Event(id)
}

/** An analytics event: its fields are written to [params]; run, it sends its JSON to the endpoint. */
internal class Event(id: Int) : Runnable {
    private val text = StringWriter()
    val params: JsonWriter = JsonWriter(text).beginObject().name("event").value(id.toLong())

    fun setFormat(format: AdFormat) {
        params.name("format").value(format.name.lowercase())
    }

    fun setAd(ad: MediationAd, extra: String?) {
        params.name("source").value(ad.sourceName)
    }

    override fun run() {
        params.endObject().close()
        AnalyticsEndpoint.send(text.toString())
    }
}
