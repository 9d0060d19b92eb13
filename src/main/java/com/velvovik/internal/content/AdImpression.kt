package com.velvovik.internal.content

import ads.AdContentInfo
import com.velvovik.internal.mediation.MediationSession
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat

/** One impression of a loaded ad. Flag 1: shown. */
internal class AdImpression(val format: AdFormat, val session: MediationSession) : AdContentInfo {
    var flags = 0

    fun hasFlag(flag: Int) = (flags and flag) == flag

    /** The first call marks the impression shown, reports it and returns true; later calls return false. */
    fun markShown(ad: MediationAd, renderer: AdContentRenderer): Boolean {
        if (hasFlag(1)) return false
        flags = flags or 1
        renderer.onAdImpression(this)
        return true
    }
}
