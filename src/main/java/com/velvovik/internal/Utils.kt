package com.velvovik.internal

import com.velvovik.sdk.base.ListenerList

/** Appends the throwable to the builder and returns the text. */
internal fun describeError(e: Throwable, builder: StringBuilder): String = builder.append(e).toString()

/** Runs each queued value, then empties the list. */
internal fun ListenerList.flush() {
    var node = first()
    head = null
    while (node != null) {
        (node.value() as? Runnable)?.run()
        node = node.next()
    }
}
