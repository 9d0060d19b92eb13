package com.velvovik.sdk

enum class AdFormat {
    INTERSTITIAL, REWARDED;

    /** The index of this format in the mediation's cache units. */
    fun toIndex() = ordinal
}
