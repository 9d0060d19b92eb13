package com.velvovik.internal.content

import android.content.Context
import ads.AdError
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.AdRequest
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdListener
import com.velvovik.sdk.AdImpressionListener

/** Loads the content of a request and renders what its ad reports. */
internal abstract class AdContentRenderer(context: Context, val content: BaseAdRequest) : MediationAdListener {
    abstract val logTag: String
    var loadedAd: MediationAd? = null
    var currentImpression: AdImpression? = null
    var impressionListener: AdImpressionListener? = null
    var autoLoad = false
        private set
    private var attemptsLeft = 0

    init {
        content.renderer = this
        Services.init(context)
    }

    fun setAutoLoad(enabled: Boolean) {
        autoLoad = enabled
    }

    /** What is left of the block on shows after a close. */
    fun remainingDelayMillis() = maxOf(0L, Services.rendererRegistry.blockShowUntil - System.currentTimeMillis())

    /** Takes an ad from the cache as loaded. */
    fun acceptAd(ad: MediationAd) {
        loadedAd = ad
        currentImpression = AdImpression(content.format, Services.findAdapter(content.casId)!!.session)
    }

    /** Asks the app id's mediation for an ad; a failure retries while attempts remain. */
    open fun load(context: Context?, attempts: Int) {
        attemptsLeft = attempts - 1
        val unit = Services.findAdapter(content.casId)?.cacheUnits?.get(content.format.toIndex())
        if (unit == null) {
            onLoadFailed(AdError(0, "No mediation for ${content.format} of ${content.casId}"))
        } else {
            unit.load(content)
        }
    }

    open fun onAdLoaded(request: AdRequest, ad: MediationAd) {
        attemptsLeft = 0
        acceptAd(ad)
        dispatchAdLoaded(ad)
    }

    fun onLoadFailed(error: AdError) {
        if (attemptsLeft > 0) load(null, attemptsLeft) else dispatchLoadFailed(error)
    }

    override fun onAdShowFailed(ad: MediationAd, error: AdError) {
        handleShowFailed(ad, error)
    }

    abstract fun dispatchAdLoaded(ad: MediationAd)

    abstract fun dispatchLoadFailed(error: AdError)

    abstract fun handleShowFailed(ad: MediationAd, error: AdError)

    abstract fun onAdImpression(impression: AdImpression)

    /** Drops the loaded ad; a complete reset drops the impression too. */
    open fun resetImpression(complete: Boolean) {
        loadedAd = null
        if (complete) currentImpression = null
    }
}
