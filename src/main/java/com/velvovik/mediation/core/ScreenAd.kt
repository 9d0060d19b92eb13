package com.velvovik.mediation.core

/** A full-screen ad. */
interface ScreenAd : MediationAd {
    fun show(listener: MediationAdListener)
}
