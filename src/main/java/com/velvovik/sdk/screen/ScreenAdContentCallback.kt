package com.velvovik.sdk.screen

import ads.AdContentInfo
import ads.AdError
import com.velvovik.sdk.AdFormat

/** The app's callbacks for a full-screen ad, called on the main thread. */
interface ScreenAdContentCallback {
    fun onAdLoaded(ad: AdContentInfo)
    fun onAdFailedToLoad(format: AdFormat, error: AdError)
    fun onAdShowed(ad: AdContentInfo)
    fun onAdFailedToShow(format: AdFormat, error: AdError)
    fun onAdClicked(ad: AdContentInfo)
    fun onAdDismissed(ad: AdContentInfo)
}
