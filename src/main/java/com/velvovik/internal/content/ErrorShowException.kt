package com.velvovik.internal.content

import ads.AdError
import com.velvovik.internal.describeError

/** The internal error of a show that threw. */
internal class ErrorShowException(message: String, cause: Throwable) :
    AdError(0, describeError(cause, StringBuilder("$message: ")))
