/*
 * Drives the showing of one full-screen ad through a process-wide slot: the companion's activeAd
 * holds the controller whose ad is on screen, and every show, load, dismiss and failure path
 * checks it first. showAd runs on the main thread and can reject a request for a cool-down, a
 * paused app, a lost connection or a busy slot. It may pull a ready ad from the adapter's shared
 * cache, then claims activeAd and passes itself to the ad as listener. The ad's callbacks come
 * back into the overrides here, which report to screenListener, send events and free the slot. An
 * ad that loads during its own impression is parked in pendingAd, and the next load call replays
 * it.
 */
package com.velvovik.internal.content.screen

import android.app.Activity
import android.content.Context
import android.util.Log

import com.velvovik.internal.content.AdContentRenderer
import com.velvovik.internal.content.AdImpression
import com.velvovik.internal.content.ErrorShowException
import com.velvovik.internal.describeError
import com.velvovik.internal.flush
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.mediation.MediationAgent
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.AdRequest
import com.velvovik.mediation.core.InlineAd
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.ScreenAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CancellableTask
import com.velvovik.sdk.base.ListenerList
import com.velvovik.sdk.base.ThreadDispatcher

import java.lang.ref.WeakReference
import java.util.Objects
import java.util.concurrent.atomic.AtomicLong

import ads.AdContentInfo
import ads.AdError
import ads.AdNetwork
import ads.AdType
import settings.SdkSettings

internal abstract class ScreenAdController(
    context: Context,
    casId: String,
    format: AdFormat
) : AdContentRenderer(context, ScreenAdImpl(format, casId)) {

    /**
     * The constructor passes a ScreenAdImpl to the base class as content, and this cast relies on
     * that.
     */
    private val showAdContent get() = content as ScreenAdImpl
    val screenListener get() = showAdContent.screenListener

    var autoShow = false
    var activityClass: Class<*>? = null
    var reservedActivityClass: Class<*>? = null
    @JvmField
    var eventListeners: ListenerList? = null
    val pendingEvents = ListenerList()
    /**
     * True when this controller is not the one on screen, an unexpired ad is loaded and the
     * remaining delay is zero or negative.
     */
    val isNextAdReady get() = activeAd !== this && loadedAd?.isExpired == false && remainingDelayMillis() < 1

    var autoShowEnabled: Boolean = false
        set(value) {
            // Setting the current value again returns here, so the controller is never registered
            // twice.
            if (value == field) return
            field = value
            if (SdkSettings.instance.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Set auto show enabled $value")
            }
            Services.rendererRegistry.run {
                synchronized(lock) {
                    // Makes one pass over the list. Each entry is taken from the front and
                    // appended again unless its referent was collected or is this controller. Dead
                    // references and any old entry for this controller drop out, and the survivors
                    // keep their order.
                    var iterateCount = autoShowRenderers.size
                    while (iterateCount-- > 0) {
                        val reference = autoShowRenderers.removeFirst()
                        val adsController = reference.get()
                        if (adsController != null && adsController !== this@ScreenAdController) {
                            autoShowRenderers.add(reference)
                        }
                    }
                    // Enabling re-adds this controller at the tail, so turning it on again moves
                    // it to the end.
                    if (value) {
                        autoShowRenderers.add(WeakReference(this@ScreenAdController))
                    }
                }
            }
        }

    fun setEventListeners(listeners: ListenerList?) {
        eventListeners = listeners
    }

    /**
     * The auto flag is stored in autoShow and reported as "A" or "M" in the show-mode parameter of
     * events 7, 9 and 8.
     */
    fun showAd(activity: Activity?, auto: Boolean) {
        if (!ThreadDispatcher.isMainThread()) {
            throw IllegalStateException("Must be called on the Main application thread")
        }
        if (activity != null) {
            // A null activity leaves the previously tracked activity in place.
            Services.activityTracker.lastActivity.reference = WeakReference(activity)
        }
        val adapter = Services.findAdapter(showAdContent.casId)
        adapter?.session?.eventTracker?.createEvent(7)?.let { event ->
            event.setFormat(showAdContent.format)
            val params = event.params
            params.name("show_mode")
            params.value(if (auto) "A" else "M")
            ThreadDispatcher.execute(event)
        }

        autoShow = auto

        // While a delay remains, the show fails with code 11. The log uses whole seconds, so 2500
        // ms logs as 2.
        val waitTime = remainingDelayMillis()
        if (waitTime > 0) {
            if (SdkSettings.instance.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Ad will be available in ${waitTime / 1000} seconds")
            }
            notifyShowFailed(null, AdError(11))
            return
        }

        val config = adapter?.config
        // A paused app fails with code 13 unless the adapter config sets screenad_check_app_pause
        // to false. When there is no config, the check stays on.
        if (Services.isAppPaused()) {
            if (config == null || config.optBoolean("screenad_check_app_pause") != false) {
                notifyShowFailed(
                    null, AdError(13)
                )
                return
            }
        }

        // Content whose source tags include "Core" skips the connectivity check. Otherwise
        // screenad_check_connection opts out of it in the same way as the pause check.
        if (!showAdContent.getSourceTags().contains("Core")) {
            if (config == null || config.optBoolean("screenad_check_connection") != false) {
                if (!Services.network.isConnected()) {
                    notifyShowFailed(
                        null, AdError.NO_CONNECTION
                    )
                    return
                }
            }
        }

        // Handles a slot that is still held by an ad with loaded content, whether this
        // controller's or another's.
        val adActive = activeAd
        val displayedAd = adActive?.loadedAd
        if (adActive != null && displayedAd != null) {
            // A different-format ad from another controller blocks this show with code 12 only
            // when screenad_break_impr_samef is true.
            if (adActive !== this && adActive.showAdContent.format != showAdContent.format &&
                config != null && config.optBoolean("screenad_break_impr_samef") == true
            ) {
                notifyShowFailed(null, AdError(12))
                return
            }
            // The timeout comes from the config of the displayed ad's source and defaults to 40
            // seconds; a negative value means it never expires.
            val failAfter = AdapterRegistry.forSource(displayedAd.sourceId).config()
                .optInt("screen_fail_after_sec", 40)
            val currentTime = System.currentTimeMillis()
            // Example: with showTime 1,000,000 and failAfter 40, requests before 1,040,000 are
            // refused. The same controller only warns, while another controller gets code 12.
            if (failAfter < 0 || currentTime < adActive.showTime + failAfter * 1000) {
                if (adActive === this) {
                    Log.println(
                        Log.WARN,
                        "CAS.AI",
                        logTag + ": Ad show requested, but a screen ad is still being displayed"
                    )
                } else {
                    notifyShowFailed(null, AdError(12))
                }
                return
            }
            // Once the timeout has passed, the stale impression is abandoned. Another controller
            // receives onAdShowFailed with the elapsed time, and this request goes on to take the
            // slot.
            val details = "Visible ads skipped after timeout: ${currentTime - adActive.showTime}"
            if (adActive === this) {
                Log.println(Log.WARN, "CAS.AI", "$logTag: $details")
            } else {
                adActive.onAdShowFailed(displayedAd, AdError(0, details))
            }
        }

        // With nothing loaded, auto-load on and a config present, this looks in the adapter's
        // shared cache for this format. adapter is non-null here because config came from it.
        if (loadedAd == null && autoLoad && config != null) {
            val format = showAdContent.format
            val globalCache = adapter!!.cacheUnits[format.toIndex()]
            if (globalCache != null) {
                // The lookup waits at most screenad_show_mct milliseconds (default 500); a
                // negative value skips it.
                val maxWaitTime = config.optInt("screenad_show_mct", 500)
                if (maxWaitTime >= 0) {
                    try {
                        val cachedAd = ThreadDispatcher.await(maxWaitTime.toLong()) {
                            var bestAgent: MediationAgent? = null
                            // Picks the highest-cpm agent that is not loading and holds a
                            // non-inline ad. On equal cpm the later agent wins, because the
                            // current best is kept only when it is strictly higher.
                            for (agent in globalCache.waterfall.agents) {
                                if (!agent.isLoading()) {
                                    val agentAd = agent.ad
                                    if (agentAd != null && agentAd !is InlineAd &&
                                        (bestAgent == null || !(bestAgent.info.cpm > agent.info.cpm))
                                    ) {
                                        bestAgent = agent
                                    }
                                }
                            }
                            // With no waterfall candidate the profit is -10.0, and the auction
                            // winner replaces the candidate only when its cpm is strictly higher.
                            val adProfit = if (bestAgent != null) bestAgent.info.cpm else -10.0
                            val auctionWinner = globalCache.auction.getWinner()
                            if (auctionWinner != null &&
                                adProfit < auctionWinner.info.cpm
                            ) {
                                bestAgent = auctionWinner
                            }
                            // Only a ScreenAd is accepted; any other ad taken from the agent
                            // yields null here.
                            bestAgent?.takeAd() as? ScreenAd
                        }
                        if (cachedAd != null) {
                            acceptAd(cachedAd)
                        }
                    } catch (e: Throwable) {
                        Log.println(
                            Log.ERROR,
                            "CAS.AI",
                            "$logTag: Find ad in global cache" + describeError(e, StringBuilder(": "))
                        )
                    }
                }
            }
        }

        val ad = loadedAd
        // Having no ad reports NO_FILL when online and NO_CONNECTION otherwise, without claiming
        // the slot.
        if (ad == null) {
            notifyShowFailed(
                null,
                if (Services.network.isConnected())
                    AdError.NO_FILL
                else
                    AdError.NO_CONNECTION
            )
            return
        }
        // The slot is claimed before the type and impression checks, because handleShowFailed only
        // acts for the controller in activeAd.
        activeAd = this

        if (ad !is ScreenAd) {
            onAdShowFailed(
                ad, AdError(0, "${ad::class} must implement ${ScreenAd::class.simpleName}")
            )
            return
        }
        val impression = currentImpression
        if (impression == null) {
            onAdShowFailed(ad, AdError(0, "Invalid state, impression not created"))
            return
        }
        // Start time used by the display-timeout check above.
        showTime = System.currentTimeMillis()

        if (SdkSettings.instance.debugMode) {
            // For source id 32 the ad's own sourceName is logged instead of the network table
            // name.
            val providerName = if (ad.sourceId == 32) {
                ad.sourceName
            } else {
                AdNetwork.nameOf(ad.sourceId)
            }
            Log.v(
                "CAS.AI",
                "$logTag > $providerName: Try show"
            )
        }
        // Remembers the activity class visible at show time and clears any reserved class.
        activityClass = Services.activityTracker.currentActivity()?.javaClass
        reservedActivityClass = null
        // The listener is set before show() so that callbacks raised during show reach this
        // controller; an exception from either call becomes a show failure.
        try {
            ad.setListener(this)
            ad.show(this)
        } catch (e: Throwable) {
            onAdShowFailed(ad, ErrorShowException("Show exception", e))
            return
        }

        // Scheduled only while bit 1 of the impression flags is clear, with a delay from
        // screenad_break_dfs (default 3000) and the argument 3.
        if ((impression.flags and 1) != 1) {
            // Fail-safe check for the started impression
            ScreenAdFailSafe.schedule(
                impression.session.config.optInt("screenad_break_dfs", 3000),
                3,
                this
            )
        }
    }

    fun clearRequestState(info: AdContentInfo?) {
    }

    /**
     * Holds an ad that loaded while this controller's impression was on screen, until the next
     * load call replays it.
     */
    var pendingAd: MediationAd? = null
    var showTime = 0L

    /**
     * With a screenListener set, this reports the current impression (nothing if there is none)
     * and skips the event listeners.
     */
    override fun dispatchAdLoaded(ad: MediationAd) {
        val listener = screenListener
        if (listener != null) {
            currentImpression?.let {
                listener.onAdLoaded(it)
            }
            return
        }
        val listeners = eventListeners
        if (listeners != null) {
            when (this) {
                is InterstitialAdController -> AdType.Interstitial
                is RewardedAdController -> AdType.Rewarded
                else -> null
            } ?: return
            var node = listeners.first()
            while (node != null) {
                val next = node.next()
                try {
                    Objects.requireNonNull(node.value())
                    throw NullPointerException()
                } catch (e: Throwable) {
                    Log.e("CAS", "From event", e)
                    node = next
                }
            }
        }
    }

    /**
     * Ignored unless this controller holds the slot or when the impression has flag 16. Otherwise
     * closing runs 100 ms later on the main thread.
     */
    final override fun onAdDismissed(ad: MediationAd) {
        if (this !== activeAd) return
        if (currentImpression?.hasFlag(16) == true) return
        ThreadDispatcher.runOnMainDelayed(100) {
            handleAdClosed(ad)
        }
    }

    open fun handleAdClosed(ad: MediationAd) {
        // Sets the registry's blockShowUntil to ten seconds from now.
        Services.rendererRegistry.blockShowUntil = System.currentTimeMillis() + 10000L
        // The slot is freed before resetImpression, which flushes pendingEvents only when activeAd
        // is null.
        activeAd = null
        if (SdkSettings.instance.debugMode) {
            val providerName = if (ad.sourceId == 32) {
                ad.sourceName
            } else {
                AdNetwork.nameOf(ad.sourceId)
            }
            Log.println(Log.DEBUG, "CAS.AI", "$logTag > $providerName: Closed")
        }
        resetImpression(false)
        try {
            currentImpression?.let {
                screenListener?.onAdDismissed(it)
            }
            releaseAd()
        } catch (e: Throwable) {
            Log.println(Log.ERROR, "CAS.AI", "$logTag: On Ad Dismissed" + describeError(e, StringBuilder(": ")))
        }
        clearRequestState(null)
        // Auto-load requests a new ad with attempts set to 1.
        if (autoLoad) load(null, 1)
    }

    /**
     * Frees the slot before the reset for the same pendingEvents reason as handleAdClosed, then
     * reports the error and may reload.
     */
    final override fun handleShowFailed(ad: MediationAd, error: AdError) {
        if (this !== activeAd) return
        activeAd = null
        resetImpression(false)
        notifyShowFailed(ad, error)
        if (autoLoad) load(null, 1)
    }

    /**
     * During this controller's own impression, a newly loaded ad is kept in pendingAd instead of
     * going to the base handler.
     */
    final override fun onAdLoaded(request: AdRequest, ad: MediationAd) {
        if (activeAd === this) {
            pendingAd = ad
            if (SdkSettings.instance.debugMode) {
                val providerName = if (ad.sourceId == 32) {
                    ad.sourceName
                } else {
                    AdNetwork.nameOf(ad.sourceId)
                }
                Log.v("CAS.AI", "$logTag > $providerName: Saved as pending content during impression")
            }
        } else {
            super.onAdLoaded(request, ad)
        }
    }

    /**
     * Acts only for the slot holder with a live impression. It cancels the shared dismissTimer
     * and, when markShown returns true, notifies on the main thread and sends event 9.
     */
    final override fun onAdShowed(ad: MediationAd) {
        if (this !== activeAd) return

        val impression = currentImpression ?: return
        dismissTimer?.cancel()
        dismissTimer = null

        if (impression.markShown(ad, this)) {
            if (screenListener == null) {
                releaseAd()
            }

            ThreadDispatcher.runOnMain {
                try {
                    screenListener?.onAdShowed(impression)
                    releaseAd()
                } catch (e: Throwable) {
                    Log.println(Log.ERROR, "CAS.AI", "$logTag: On Ad Shown" + describeError(e, StringBuilder(": ")))
                }
            }

            val event = impression.session.eventTracker.createEvent(9)
            if (event != null) {
                event.setFormat(impression.format)
                val params = event.params
                params.name("show_mode")
                params.value(if (autoShow) "A" else "M")
                event.setAd(ad, null)
                ThreadDispatcher.execute(event)
            }
        }
    }

    final override fun onAdClicked(ad: MediationAd) {
        currentImpression?.let {
            screenListener?.onAdClicked(it)
        }
        releaseAd()
    }

    final override fun onAdImpression(impression: AdImpression) {
        impressionListener?.onAdImpression(impression)
        releaseAd()
    }

    /**
     * A screenListener receives the format and error and stops dispatch there.
     */
    override fun dispatchLoadFailed(error: AdError) {
        screenListener?.let {
            it.onAdFailedToLoad(showAdContent.format, error)
            return
        }
        val listeners = eventListeners
        if (listeners != null && listeners.first() != null) {
            when (this) {
                is InterstitialAdController -> AdType.Interstitial
                is RewardedAdController -> AdType.Rewarded
                else -> null
            } ?: return
            var node = listeners.first()
            while (node != null) {
                val next = node.next()
                try {
                    Objects.requireNonNull(node.value())
                    throw NullPointerException()
                } catch (e: Throwable) {
                    Log.e("CAS", "From event", e)
                    node = next
                }
            }
        }
    }

    /**
     * The shared dismissTimer is cancelled on every reset. Queued pendingEvents are flushed only
     * on non-complete resets, when the slot is empty and the list is non-empty.
     */
    override fun resetImpression(complete: Boolean) {
        dismissTimer?.cancel()
        dismissTimer = null

        super.resetImpression(complete)

        if (!complete) {
            if (activeAd == null && pendingEvents.first() != null) {
                ThreadDispatcher.execute {
                    pendingEvents.flush()
                }
            }
        }
    }

    final override fun load(context: Context?, attempts: Int) {
        // Loading while this ad is displayed fails immediately with code 12.
        if (activeAd === this) {
            Log.println(
                Log.WARN,
                "CAS.AI",
                "$logTag: Ad load requested, but a screen ad is still being displayed. " +
                        "Please wait for the screen ad to be dismissed before loading a new one."
            )
            onLoadFailed(
                AdError(
                    12,
                    "Ad load requested, but a screen ad is still being displayed"
                )
            )
            return
        }
        val ad = loadedAd
        // An unexpired ad is reported as loaded again instead of starting a request.
        if (ad != null && !ad.isExpired) {
            if (SdkSettings.instance.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Ad load requested, but an ad is already ready to be shown.")
            }
            dispatchAdLoaded(ad)
            return
        }
        // pendingAd is cleared before the replay, so it is used once. Since activeAd is not this
        // controller here, onAdLoaded passes it to the base handler with content as the request.
        val oldAd = pendingAd
        if (oldAd != null) {
            pendingAd = null
            if (SdkSettings.instance.debugMode) {
                val providerName = if (oldAd.sourceId == 32) {
                    oldAd.sourceName
                } else {
                    AdNetwork.nameOf(oldAd.sourceId)
                }
                Log.v("CAS.AI", "$logTag > $providerName: Restore as pending content")
            }
            onAdLoaded(content, oldAd)
            return
        }
        super.load(context, attempts)
    }

    /**
     * A null ad is logged as "null". Listener exceptions are logged, not thrown, and event 8
     * carries the error code, show mode and ad when known.
     */
    fun notifyShowFailed(ad: MediationAd?, error: AdError) {
        val providerName = if (ad == null) {
            "null"
        } else if (ad.sourceId == 32) {
            ad.sourceName
        } else {
            AdNetwork.nameOf(ad.sourceId)
        }
        Log.println(
            Log.ERROR,
            "CAS.AI",
            "$logTag > $providerName: Show Failed: $error"
        )
        try {
            screenListener?.onAdFailedToShow(showAdContent.format, error)
            releaseAd()
        } catch (e: Throwable) {
            Log.println(Log.ERROR, "CAS.AI", "$logTag: On Ad Failed To Show" + describeError(e, StringBuilder(": ")))
        }

        clearRequestState(null)
        Services.findAdapter(showAdContent.casId)?.session?.eventTracker?.createEvent(8)?.let { event ->
            event.setFormat(showAdContent.format)
            val params = event.params
            params.name("error_code")
            params.value(error.code)
            params.name("show_mode")
            params.value(if (autoShow) "A" else "M")
            if (ad != null) event.setAd(ad, null)
            ThreadDispatcher.execute(event)
        }
    }

    fun releaseAd(): AdContentInfo? {
        return null
    }

    /**
     * Ignored while this ad is displayed. Otherwise it stops auto-load, resets the impression,
     * removes the controller from the auto-show list through the setter and destroys pendingAd.
     */
    fun destroyAd() {
        if (activeAd === this) {
            if (SdkSettings.instance.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: The Destroy() call is ignored, the ad is still displayed")
            }
            return
        }
        setAutoLoad(false)
        resetImpression(false)
        clearRequestState(null)
        autoShowEnabled = false

        try {
            pendingAd?.destroy()
            // If destroy() throws, this line is skipped and pendingAd stays set.
            pendingAd = null
        } catch (e: Throwable) {
            Log.println(Log.ERROR, "CAS.AI", "$logTag: Destroy pending content" + describeError(e, StringBuilder(": ")))
        }
    }

    companion object {
        val idCounter = AtomicLong(0L)

        /**
         * One slot shared by every controller, so at most one screen ad counts as displayed at a
         * time; dismissTimer is shared the same way.
         */
        var activeAd: ScreenAdController? = null
        var dismissTimer: CancellableTask? = null
    }
}
