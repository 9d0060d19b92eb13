/*
 * Fixes ScreenAdController to the rewarded format and tags its logs with the next idCounter
 * number.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import com.velvovik.sdk.AdFormat

internal class RewardedAdController(context: Context, casId: String) :
    ScreenAdController(context, casId, AdFormat.REWARDED) {
    override val logTag = "Rewarded#${idCounter.incrementAndGet()}"
}
