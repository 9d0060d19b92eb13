package com.velvovik.internal.services

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import com.velvovik.internal.mediation.Mediation

internal object Services {
    val rendererRegistry = RendererRegistry()
    var activityTracker = ActivityTracker()
    val network = Network()
    val adapters = HashMap<String, Mediation>()
    lateinit var appContext: Context

    class Network {
        @Suppress("DEPRECATION")
        fun isConnected() = (appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .activeNetworkInfo?.isConnected == true
    }

    /** Called by each renderer: keeps the application and registers the activity tracker on it once. */
    fun init(context: Context) {
        appContext = context.applicationContext
        activityTracker.register(appContext as Application)
    }

    /** True while the app is in the background. */
    fun isAppPaused() = activityTracker.paused

    /** The app id's mediation, created on first use; null for an id the backend does not know. */
    fun findAdapter(casId: String): Mediation? = synchronized(adapters) {
        adapters[casId] ?: Mediation.create(casId)?.also { adapters[casId] = it }
    }
}
