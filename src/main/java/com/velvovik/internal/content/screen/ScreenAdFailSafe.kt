/*
 * Posts a delayed main-looper check and keeps its cancel handle in
 * ScreenAdController.dismissTimer. When the check fires, it fails the show with the given code
 * only while that controller is still the active ad and holds an ad.
 */
package com.velvovik.internal.content.screen

import ads.AdError
import com.velvovik.sdk.base.ThreadDispatcher

/** Fails a show that the ad never reported as shown. */
internal object ScreenAdFailSafe {
    fun schedule(delayMillis: Int, code: Int, controller: ScreenAdController) {
        ScreenAdController.dismissTimer = ThreadDispatcher.runOnMainDelayed(delayMillis.toLong()) {
            val ad = controller.loadedAd
            if (ScreenAdController.activeAd === controller && ad != null) {
                controller.onAdShowFailed(ad, AdError(code))
            }
        }
    }
}
