// Stand-in for the ad networks: loads a full-screen ad for a config line, or reports no fill where
// the line says "fill": false. Its ad reports shown on show; a click and a close are the user's.
package com.velvovik.stubs

import com.velvovik.internal.mediation.MediationConfig
import com.velvovik.internal.mediation.NetworkAdapter
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdListener
import com.velvovik.mediation.core.ScreenAd
import org.json.JSONObject

internal class StandInNetwork(private val sourceId: Int) : NetworkAdapter {
    override fun config() = MediationConfig(JSONObject())

    override fun load(line: JSONObject, onResult: (MediationAd?) -> Unit) {
        onResult(if (line.optBoolean("fill", true)) StandInAd(sourceId, line.optString("name")) else null)
    }
}

class StandInAd(override val sourceId: Int, override val sourceName: String) : ScreenAd {
    private var listener: MediationAdListener? = null
    override val isExpired get() = false

    override fun setListener(listener: MediationAdListener?) {
        this.listener = listener
    }

    override fun show(listener: MediationAdListener) {
        listener.onAdShowed(this)
    }

    override fun destroy() {
        listener = null
    }

    /** The user taps the ad. */
    fun click() {
        listener?.onAdClicked(this)
    }

    /** The user closes the ad. */
    fun close() {
        listener?.onAdDismissed(this)
    }
}
