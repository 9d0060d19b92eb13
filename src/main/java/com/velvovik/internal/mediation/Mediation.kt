package com.velvovik.internal.mediation

import com.velvovik.sdk.AdFormat
import com.velvovik.stubs.MediationBackend
import org.json.JSONObject

/** The mediation of one app id: its session and a cache unit for each format that its config lists. */
internal class Mediation(val session: MediationSession, val cacheUnits: List<CacheUnit?>) {
    val config get() = session.config

    companion object {
        /** Builds the mediation from the backend's config; null when the backend does not know the id. */
        fun create(casId: String): Mediation? {
            val json = JSONObject(MediationBackend.fetchConfig(casId) ?: return null)
            val units = AdFormat.entries.map { format ->
                json.optJSONArray(format.name.lowercase())?.let { CacheUnit(it) }
            }
            return Mediation(MediationSession(MediationConfig(json), EventTracker()), units)
        }
    }
}

internal class MediationSession(val config: MediationConfig, val eventTracker: EventTracker)

internal class MediationConfig(private val json: JSONObject) {
    /** Null when the key is missing. */
    fun optBoolean(key: String): Boolean? = if (json.has(key)) json.getBoolean(key) else null

    fun optInt(key: String, defaultValue: Int) = json.optInt(key, defaultValue)
}
