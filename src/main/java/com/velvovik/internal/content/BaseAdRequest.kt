package com.velvovik.internal.content

import ads.AdError
import com.velvovik.mediation.core.AdRequest
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat

internal abstract class BaseAdRequest(val format: AdFormat, val casId: String) : AdRequest {
    var renderer: AdContentRenderer? = null
    private val sourceTags = HashSet<String>()

    /** The names of the sources that have served this request. */
    fun getSourceTags(): Set<String> = sourceTags

    /** Hands a loaded ad, or the error when there is none, to the renderer. */
    fun deliverResult(error: AdError?, ad: MediationAd?) {
        val renderer = renderer ?: return
        if (ad != null) {
            sourceTags.add(ad.sourceName)
            renderer.onAdLoaded(this, ad)
        } else {
            renderer.onLoadFailed(error ?: AdError.NO_FILL)
        }
    }
}
