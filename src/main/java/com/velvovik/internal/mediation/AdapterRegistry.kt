package com.velvovik.internal.mediation

import com.velvovik.mediation.core.MediationAd
import com.velvovik.stubs.StandInNetwork
import org.json.JSONObject

/** A network's adapter: its settings, and the load of one config line. */
internal interface NetworkAdapter {
    fun config(): MediationConfig

    fun load(line: JSONObject, onResult: (MediationAd?) -> Unit)
}

internal object AdapterRegistry {
    /** Each source is served by the networks' stand-in here. */
    fun forSource(sourceId: Int): NetworkAdapter = StandInNetwork(sourceId)
}
