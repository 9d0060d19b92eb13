/*
 * A request to which CacheUnit hands a loaded full-screen ad directly.
 */
package com.velvovik.mediation.core

interface FullscreenRequest : AdRequest {
    fun onScreenAdLoaded(ad: ScreenAd)
}
