/*
 * A request whose options and level can be set or copied.
 */
package com.velvovik.mediation.core

import ads.AdOption

interface OptionsRequest : AdRequest {
    fun copyOptions(request: AdRequest)

    fun setOption(value: AdOption)

    fun setLevel(level: Int)
}
