package com.velvovik.mediation.core

/** An ad that a network loaded. */
interface MediationAd {
    val sourceId: Int
    val sourceName: String
    val isExpired: Boolean

    fun setListener(listener: MediationAdListener?)

    fun destroy()
}
