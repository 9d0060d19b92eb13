/*
 * A request whose autoShow flag can be read and set.
 */
package com.velvovik.mediation.core

interface AutoShowRequest : AdRequest {
    val autoShow: Boolean

    fun setAutoShow(enabled: Boolean)
}
