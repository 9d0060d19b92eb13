package com.velvovik.internal.services

import com.velvovik.internal.content.screen.ScreenAdController
import java.lang.ref.WeakReference

internal class RendererRegistry {
    val lock = Any()
    /** The controllers that may show on return to the foreground, in the order they were enabled. */
    val autoShowRenderers = ArrayList<WeakReference<ScreenAdController>>()
    /** No screen ad shows before this time (ms). */
    @Volatile
    var blockShowUntil = 0L
}
