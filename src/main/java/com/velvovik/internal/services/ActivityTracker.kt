/*
 * Counts started activities to see the app go to the background, and keeps the last resumed
 * activity behind a weak reference. On the first start after that, it hands the activity to the
 * first auto-show controller whose request has autoShow on and whose next ad is ready. register
 * stops it from adding itself twice, and Services.isAppPaused reads paused.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.velvovik.mediation.core.AutoShowRequest
import java.lang.ref.WeakReference

/** Follows the app's activities, and shows the auto-show ad when the app comes back to the foreground. */
internal class ActivityTracker : Application.ActivityLifecycleCallbacks {
    class ActivityRef {
        @Volatile
        var reference: WeakReference<Activity>? = null
    }

    val lastActivity = ActivityRef()
    var paused = false
    private var started = 0
    private var registered = false

    fun register(app: Application) {
        if (registered) return
        registered = true
        app.registerActivityLifecycleCallbacks(this)
    }

    fun currentActivity() = lastActivity.reference?.get()

    override fun onActivityStarted(activity: Activity) {
        started++
        if (!paused) return
        // Cleared before the lookup, so only the first start after the background can auto-show.
        paused = false
        val controller = Services.rendererRegistry.run {
            synchronized(lock) {
                autoShowRenderers.firstNotNullOfOrNull { reference ->
                    reference.get()?.takeIf { (it.content as AutoShowRequest).autoShow && it.isNextAdReady }
                }
            }
        }
        controller?.showAd(activity, true)
    }

    override fun onActivityResumed(activity: Activity) {
        lastActivity.reference = WeakReference(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        // A tracker registered after an activity started sees that activity's stop without its
        // start; the guard keeps started at 0, and paused is still set.
        if (started > 0) started--
        if (started == 0) paused = true
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
