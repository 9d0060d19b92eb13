// Stand-in for the analytics endpoint: keeps and logs each event that it receives.
package com.velvovik.stubs

import android.util.Log

object AnalyticsEndpoint {
    val received = ArrayList<String>()

    fun send(json: String) {
        received.add(json)
        Log.i("Analytics", json)
    }
}
