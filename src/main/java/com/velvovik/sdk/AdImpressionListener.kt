/*
 * Single-method impression callback; the fun interface allows passing a lambda.
 */
package com.velvovik.sdk

import ads.AdContentInfo

fun interface AdImpressionListener {
    fun onAdImpression(ad: AdContentInfo)
}
