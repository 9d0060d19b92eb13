/*
 * Carries a screen ad's request options: an optional auto-show override that falls back to the
 * global SDK setting, the listener the controller reports to, and delivery of a loaded ScreenAd as
 * the request's result.
 */
package com.velvovik.internal.content.screen

import com.velvovik.internal.content.BaseAdRequest
import com.velvovik.mediation.core.AdRequest
import com.velvovik.mediation.core.AutoShowRequest
import com.velvovik.mediation.core.FullscreenRequest
import com.velvovik.mediation.core.OptionsRequest
import com.velvovik.mediation.core.ScreenAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.ScreenAdContentCallback

import ads.AdOption
import settings.SdkSettings

internal class ScreenAdImpl(
    format: AdFormat,
    casId: String
) : BaseAdRequest(format, casId), FullscreenRequest, AutoShowRequest, OptionsRequest {

    var autoShowOverride: Boolean? = null
    var screenListener: ScreenAdContentCallback? = null

    /**
     * When the override is null, the global SDK setting decides.
     */
    override val autoShow: Boolean
        get() = autoShowOverride ?: SdkSettings.instance.isAutoShowAds()

    override fun setAutoShow(enabled: Boolean) {
        autoShowOverride = enabled
    }

    /**
     * Copies only the override, and only from another ScreenAdImpl; the listener is not copied.
     */
    override fun copyOptions(request: AdRequest) {
        if (request is ScreenAdImpl) {
            autoShowOverride = request.autoShowOverride
        }
    }

    override fun onScreenAdLoaded(ad: ScreenAd) {
        deliverResult(null, ad)
    }

    override fun setOption(value: AdOption) {}

    override fun setLevel(level: Int) {}
}
