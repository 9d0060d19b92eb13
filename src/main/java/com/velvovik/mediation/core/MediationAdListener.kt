package com.velvovik.mediation.core

import ads.AdError

/** What an ad reports while it is on screen. */
interface MediationAdListener {
    fun onAdShowed(ad: MediationAd)
    fun onAdClicked(ad: MediationAd)
    fun onAdDismissed(ad: MediationAd)
    fun onAdShowFailed(ad: MediationAd, error: AdError)
}
