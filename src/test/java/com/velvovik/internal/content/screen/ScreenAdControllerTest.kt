/*
 * Checks the screen-ad controllers under Robolectric for the app ids demo, nofill and unknown.
 * Each test loads through the app id's mediation and shows on a real activity. It then compares
 * the app callbacks, recorded in order in calls as "name event" strings with the error code for
 * failures, and the analytics JSON that AnalyticsEndpoint received.
 */
package com.velvovik.internal.content.screen

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import android.util.Log
import ads.AdContentInfo
import ads.AdError
import com.velvovik.internal.services.ActivityTracker
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdListener
import com.velvovik.mediation.core.ScreenAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.AdImpressionListener
import com.velvovik.sdk.base.ListenerList
import com.velvovik.sdk.screen.ScreenAdContentCallback
import com.velvovik.stubs.AnalyticsEndpoint
import com.velvovik.stubs.StandInAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import settings.SdkSettings
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreenAdControllerTest {
    private val calls = ArrayList<String>()
    private lateinit var screen: ActivityController<Activity>
    private val activity get() = screen.get()

    /** An ad of the test's own that does on show what it is given. */
    private open class PlainAd : MediationAd {
        override val sourceId = 9
        override val sourceName = "Test"
        override val isExpired = false
        override fun setListener(listener: MediationAdListener?) {}
        override fun destroy() {}
    }

    /**
     * onShow has TestAd as its receiver, so a test body can hand this ad to the listener, as in
     * it.onAdShowFailed(this, AdError(7)).
     */
    private class TestAd(val onShow: TestAd.(MediationAdListener) -> Unit) : PlainAd(), ScreenAd {
        override fun show(listener: MediationAdListener) = onShow(listener)
    }

    @Before
    fun reset() {
        // The active ad, dismiss timer, registry, tracker and mediation cache are process-wide, so
        // each test clears them first; otherwise state would leak from one test into the next.
        ScreenAdController.activeAd = null
        ScreenAdController.dismissTimer = null
        Services.rendererRegistry.autoShowRenderers.clear()
        Services.rendererRegistry.blockShowUntil = 0
        // A new tracker counts from zero and registers itself on the next Services.init. That
        // happens when the first controller is built, after the activity below has already
        // started.
        Services.activityTracker = ActivityTracker()
        // With adapters empty, findAdapter builds a fresh Mediation, so each test starts with no
        // cached ads.
        Services.adapters.clear()
        AnalyticsEndpoint.received.clear()
        screen = Robolectric.buildActivity(Activity::class.java).setup()
    }

    private fun record(name: String) = object : ScreenAdContentCallback {
        override fun onAdLoaded(ad: AdContentInfo) { calls.add("$name loaded") }
        override fun onAdFailedToLoad(format: AdFormat, error: AdError) { calls.add("$name loadFailed ${error.code}") }
        override fun onAdShowed(ad: AdContentInfo) { calls.add("$name showed") }
        override fun onAdFailedToShow(format: AdFormat, error: AdError) { calls.add("$name showFailed ${error.code}") }
        override fun onAdClicked(ad: AdContentInfo) { calls.add("$name clicked") }
        override fun onAdDismissed(ad: AdContentInfo) { calls.add("$name dismissed") }
    }

    private fun interstitial(name: String = "A", casId: String = "demo") =
        InterstitialAdController(activity, casId).also { (it.content as ScreenAdImpl).screenListener = record(name) }

    /**
     * One attempt: attemptsLeft becomes 0, so a failure is reported at once.
     */
    private fun loaded(name: String = "A") = interstitial(name).also { it.load(activity, 1) }

    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun events() = AnalyticsEndpoint.received.joinToString()

    @Test
    fun loadsInterstitialAndRewarded() {
        loaded()
        val rewarded = RewardedAdController(activity, "demo")
        (rewarded.content as ScreenAdImpl).screenListener = record("R")
        // Each format has its own cache unit, chosen by AdFormat.toIndex, so this load leaves the
        // interstitial agents alone.
        rewarded.load(activity, 1)
        assertEquals(listOf("A loaded", "R loaded"), calls)
        assertEquals("Alpha", rewarded.loadedAd!!.sourceName)
    }

    @Test
    fun loadReportsTheReadyAdRefusesWhileShownAndRestoresThePendingAd() {
        val controller = loaded()
        val ad = controller.loadedAd
        // A load while an ad is ready keeps the same ad and reports loaded again.
        controller.load(activity, 1)
        assertSame(ad, controller.loadedAd)
        controller.showAd(activity, false)
        // While the ad is on screen, a load is refused with code 12 and a single callback, despite
        // the three attempts asked for.
        controller.load(activity, 3)
        val pending = TestAd { }
        // A result that arrives during the show waits as pendingAd; the load after the close
        // promotes it to loadedAd and reports loaded.
        controller.content.deliverResult(null, pending)
        assertSame(pending, controller.pendingAd)
        (ad as StandInAd).close()
        idle(100)
        controller.load(activity, 1)
        assertSame(pending, controller.loadedAd)
        assertEquals(listOf("A loaded", "A loaded", "A showed", "A loadFailed 12", "A dismissed", "A loaded"), calls)
    }

    @Test
    fun loadFailsOnceAttemptsRunOut() {
        // No mediation exists for unknown, so AdContentRenderer.load fails with 0. The three
        // attempts run with attemptsLeft at 2, 1 and 0, and only the last failure reaches the
        // callback.
        interstitial("Unknown", "unknown").load(activity, 3)
        // Here the cache unit delivers NO_FILL, code 3: two attempts mean one retry, then one
        // callback.
        interstitial("NoFill", "nofill").load(activity, 2)
        assertEquals(listOf("Unknown loadFailed 0", "NoFill loadFailed 3"), calls)
    }

    @Test
    fun showsTheLoadedAd() {
        loaded().showAd(activity, false)
        idle()
        assertEquals(listOf("A loaded", "A showed"), calls)
        // The false argument gives show_mode "M"; source names the ad A took, the one the cache
        // picked by highest cpm.
        assertEquals(
            """{"event":7,"format":"interstitial","show_mode":"M"}, """ +
                """{"event":9,"format":"interstitial","show_mode":"M","source":"Gamma"}""",
            events()
        )
    }

    @Test
    fun showWithNoScreenListenerStillSendsTheShownEvent() {
        InterstitialAdController(activity, "demo").apply { load(activity, 1); showAd(activity, false) }
        idle()
        assertTrue(events().contains(""""event":9,"format":"interstitial","show_mode":"M","source":"Gamma""""))
    }

    @Test
    fun showIsRefusedOffTheMainThreadPausedOfflineAndWithNothingLoaded() {
        val controller = loaded()
        var error: Throwable? = null
        // On a worker thread, showAd is expected to throw IllegalStateException; join makes error
        // visible before the check.
        Thread { error = runCatching { controller.showAd(activity, false) }.exceptionOrNull() }.apply { start(); join() }
        assertTrue(error is IllegalStateException)

        // The tracker counted no start, so this stop leaves started at 0 and sets paused, and the
        // show fails with 13.
        screen.pause().stop()
        controller.showAd(activity, false)
        screen.start().resume()
        val manager = activity.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        @Suppress("DEPRECATION")
        val network = manager.activeNetworkInfo
        // With no active network info, Services.network.isConnected is false, which gives code 2;
        // the true argument gives show_mode "A".
        connectivity.setActiveNetworkInfo(null)
        controller.showAd(activity, true)
        connectivity.setActiveNetworkInfo(network)
        interstitial("B").showAd(activity, false)
        idle()
        assertEquals(listOf("A loaded", "A showFailed 13", "A showFailed 2", "B showFailed 3"), calls)
        assertTrue(events().contains(""""event":8,"format":"interstitial","error_code":2,"show_mode":"A""""))
    }

    @Test
    fun anotherAdOnScreenRefusesUntilItTimesOut() {
        val first = loaded()
        first.showAd(activity, false)
        val second = loaded("B")
        second.showAd(activity, false)
        // Back-dating A's show by 41 000 ms makes the next attempt treat A as stuck: A fails with
        // 0 and B becomes activeAd.
        first.showTime -= 41_000
        second.showAd(activity, false)
        idle()
        assertEquals(listOf("A loaded", "A showed", "B loaded", "B showFailed 12", "A showFailed 0", "B showed"), calls)
        assertSame(second, ScreenAdController.activeAd)
    }

    @Test
    fun showFailsForAnAdThatIsNoScreenAdOrThrows() {
        val controller = interstitial()
        controller.content.deliverResult(null, PlainAd())
        controller.showAd(activity, false)
        // A show that throws also fails with 0, the code that ErrorShowException carries.
        controller.content.deliverResult(null, TestAd { throw IllegalStateException("broken") })
        controller.showAd(activity, false)
        assertEquals(listOf("A loaded", "A showFailed 0", "A loaded", "A showFailed 0"), calls)
        assertNull(ScreenAdController.activeAd)
    }

    @Test
    fun showTakesTheBestAdOfTheGlobalCache() {
        loaded()
        val controller = interstitial("B")
        controller.setAutoLoad(true)
        // B has nothing of its own, so it shows an ad from the shared cache: Alpha, while A still
        // holds Gamma.
        controller.showAd(activity, false)
        idle()
        assertEquals(listOf("A loaded", "B showed"), calls)
        assertTrue(events().contains(""""source":"Alpha""""))
    }

    @Test
    fun clickAndImpressionAreReportedOnce() {
        val controller = loaded()
        var impressions = 0
        controller.impressionListener = AdImpressionListener { impressions++ }
        controller.showAd(activity, false)
        val ad = controller.loadedAd as StandInAd
        // A repeat onAdShowed finds flag 1 already set by AdImpression.markShown, so neither the
        // showed callback nor the impression repeats.
        controller.onAdShowed(ad)
        ad.click()
        assertEquals(listOf("A loaded", "A showed", "A clicked"), calls)
        assertEquals(1, impressions)
    }

    @Test
    fun closeBlocksShowsAndAutoLoads() {
        val controller = loaded()
        controller.setAutoLoad(true)
        controller.showAd(activity, false)
        (controller.loadedAd as StandInAd).close()
        idle(100)
        // remainingDelayMillis is blockShowUntil minus now, floored at 0. More than 9 000 ms
        // remain, so the show fails with 11 even though auto-load has already brought a new ad.
        assertTrue(controller.remainingDelayMillis() > 9_000)
        controller.showAd(activity, false)
        assertEquals(listOf("A loaded", "A showed", "A dismissed", "A loaded", "A showFailed 11"), calls)
    }

    @Test
    fun showFailureReportedByTheAdAndTheFailSafe() {
        val controller = interstitial()
        controller.content.deliverResult(null, TestAd { it.onAdShowFailed(this, AdError(7)) })
        controller.showAd(activity, false)
        controller.content.deliverResult(null, TestAd { })
        controller.showAd(activity, false)
        // At 2 999 ms the fail-safe has not fired yet. One more millisecond runs it, and since the
        // controller is still active with an ad, the show fails with 3 and activeAd clears.
        idle(2_999)
        assertSame(controller, ScreenAdController.activeAd)
        idle(1)
        assertEquals(listOf("A loaded", "A showFailed 7", "A loaded", "A showFailed 3"), calls)
        assertNull(ScreenAdController.activeAd)
    }

    @Test
    fun autoShowsOnReturnToTheForeground() {
        val controller = loaded()
        // ActivityTracker picks only a controller from autoShowRenderers whose request has
        // autoShow true and whose next ad is ready, so both switches are set.
        controller.autoShowEnabled = true
        (controller.content as ScreenAdImpl).setAutoShow(true)
        // started was already 0, so this stop sets paused; start() then calls showAd(activity,
        // true), which is logged with show_mode "A".
        screen.pause().stop()
        screen.start()
        idle()
        assertEquals(listOf("A loaded", "A showed"), calls)
        assertTrue(events().contains(""""event":7,"format":"interstitial","show_mode":"A""""))
    }

    @Test
    fun destroyIsIgnoredWhileShownAndDropsTheAdOtherwise() {
        val controller = loaded()
        controller.autoShowEnabled = true
        controller.setAutoLoad(true)
        controller.destroyAd()
        assertNull(controller.loadedAd)
        assertTrue(Services.rendererRegistry.autoShowRenderers.isEmpty())
        controller.load(activity, 1)
        controller.showAd(activity, false)
        // On screen, destroyAd leaves the controller active, and auto-load, which was set before
        // the first destroy, ends off.
        controller.destroyAd()
        assertSame(controller, ScreenAdController.activeAd)
        assertTrue(controller.autoLoad.not())
    }

    @Test
    fun legacyEventListenersEndInTheLoggedException() {
        val controller = InterstitialAdController(activity, "demo")
        // During the load, each of the two plain values yields one CAS error, "From event", with a
        // NullPointerException.
        controller.setEventListeners(ListenerList().apply { add(Any()); add(Any()) })
        controller.load(activity, 1)
        val logs = ShadowLog.getLogsForTag("CAS")
        assertEquals(2, logs.size)
        assertTrue(logs.all { it.type == Log.ERROR && it.msg == "From event" && it.throwable is NullPointerException })
    }

    @Test
    fun autoShowFollowsTheOverrideElseTheSettings() {
        val request = ScreenAdImpl(AdFormat.INTERSTITIAL, "demo")
        SdkSettings.instance.autoShowAds = true
        val followsSettings = request.autoShow
        SdkSettings.instance.autoShowAds = false
        // The override wins over the settings, which are now false, and copyOptions carries it to
        // a request of another format.
        request.setAutoShow(true)
        val copy = ScreenAdImpl(AdFormat.REWARDED, "demo")
        copy.copyOptions(request)
        assertEquals(listOf(true, true, true), listOf(followsSettings, request.autoShow, copy.autoShow))
    }
}
