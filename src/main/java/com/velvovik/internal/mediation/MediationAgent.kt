package com.velvovik.internal.mediation

import com.velvovik.mediation.core.MediationAd
import org.json.JSONObject

/** One network line of the config: `source` id, `cpm`, and `bidding` for the auction. */
internal class AgentInfo(val line: JSONObject) {
    val sourceId = line.getInt("source")
    val cpm = line.getDouble("cpm")
    val bidding = line.optBoolean("bidding")
}

/** Loads the ad of one network line through its network's adapter and keeps it until taken. */
internal class MediationAgent(val info: AgentInfo) {
    var ad: MediationAd? = null
        private set
    private var loading = false

    fun isLoading() = loading

    fun takeAd() = ad.also { ad = null }

    fun load(onDone: () -> Unit) {
        loading = true
        AdapterRegistry.forSource(info.sourceId).load(info.line) { loaded ->
            ad = loaded
            loading = false
            onDone()
        }
    }
}
