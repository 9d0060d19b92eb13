/*
 * Fixes ScreenAdController to the interstitial format and tags its logs with the next idCounter
 * number.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import com.velvovik.sdk.AdFormat

internal class InterstitialAdController(context: Context, casId: String) :
    ScreenAdController(context, casId, AdFormat.INTERSTITIAL) {
    override val logTag = "Interstitial#${idCounter.incrementAndGet()}"
}
