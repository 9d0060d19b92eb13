/*
 * Handle whose cancel undoes a scheduled task, as runOnMainDelayed returns.
 */
package com.velvovik.sdk.base

fun interface CancellableTask {
    fun cancel()
}
