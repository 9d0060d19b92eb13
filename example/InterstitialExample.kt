/*
 * Drives one interstitial of the app id "demo" through load, show, click and close on a
 * Robolectric activity, printing each app callback and, after each phase, the analytics events
 * gathered so far. The shadow main looper is idled after each phase so that posted work runs
 * before the events are printed. A second controller with nothing loaded then tries to show while
 * the block on shows set by the close still runs.
 */
import android.app.Activity
import android.os.Looper
import ads.AdContentInfo
import ads.AdError
import com.velvovik.internal.content.screen.InterstitialAdController
import com.velvovik.internal.content.screen.ScreenAdImpl
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.ScreenAdContentCallback
import com.velvovik.stubs.AnalyticsEndpoint
import com.velvovik.stubs.StandInAd
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The app's part: load, show, click and close an interstitial of the app id "demo", as a user would. */
@RunWith(RobolectricTestRunner::class)
class InterstitialExample {
    private fun callback(name: String) = object : ScreenAdContentCallback {
        override fun onAdLoaded(ad: AdContentInfo) = println("$name: loaded")
        override fun onAdFailedToLoad(format: AdFormat, error: AdError) = println("$name: failed to load, $error")
        override fun onAdShowed(ad: AdContentInfo) = println("$name: shown")
        override fun onAdFailedToShow(format: AdFormat, error: AdError) = println("$name: failed to show, $error")
        override fun onAdClicked(ad: AdContentInfo) = println("$name: clicked")
        override fun onAdDismissed(ad: AdContentInfo) = println("$name: dismissed")
    }

    /**
     * Clears the shared list after printing, so each phase prints only its own events.
     */
    private fun printEvents() {
        AnalyticsEndpoint.received.forEach { println("  analytics: $it") }
        AnalyticsEndpoint.received.clear()
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val mainLooper = shadowOf(Looper.getMainLooper())

        val interstitial = InterstitialAdController(activity, "demo")
        (interstitial.content as ScreenAdImpl).screenListener = callback("interstitial")
        interstitial.setAutoLoad(true)
        // Two attempts: attemptsLeft becomes 1, so one failed load is retried before
        // onAdFailedToLoad.
        interstitial.load(activity, 2)
        interstitial.showAd(activity, false)
        val ad = interstitial.loadedAd as StandInAd
        println("The user taps the ad of ${ad.sourceName}, then closes it")
        ad.click()
        ad.close()
        mainLooper.idleFor(Duration.ofMillis(100))
        printEvents()

        println("A second interstitial, which loaded nothing, is shown right after the close")
        val empty = InterstitialAdController(activity, "demo")
        (empty.content as ScreenAdImpl).screenListener = callback("second interstitial")
        // The block on shows is kept in the shared Services.rendererRegistry, so the first ad's
        // close counts for this controller too.
        empty.showAd(activity, false)
        mainLooper.idle()
        printEvents()
    }
}
