package com.velvovik.sdk.base

import android.os.Handler
import android.os.Looper
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

object ThreadDispatcher {
    private val main get() = Handler(Looper.getMainLooper())

    fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()

    /** Posts the task to the main thread. */
    fun execute(task: Runnable) {
        main.post(task)
    }

    fun runOnMain(task: Runnable) {
        if (isMainThread()) task.run() else main.post(task)
    }

    fun runOnMainDelayed(delayMillis: Long, task: Runnable): CancellableTask {
        val handler = main
        handler.postDelayed(task, delayMillis)
        return CancellableTask { handler.removeCallbacks(task) }
    }

    /** Runs the block on the main thread, at once when already on it, else waiting at most [millis]. */
    fun <T> await(millis: Long, block: () -> T): T {
        if (isMainThread()) return block()
        val task = FutureTask(block)
        main.post(task)
        return task.get(millis, TimeUnit.MILLISECONDS)
    }
}
