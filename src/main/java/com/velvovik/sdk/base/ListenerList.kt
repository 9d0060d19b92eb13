package com.velvovik.sdk.base

/** A singly linked list of listeners, walked from [first] through each node's [Node.next]. */
class ListenerList {
    class Node(private val value: Any?) {
        internal var next: Node? = null

        fun next() = next

        fun value() = value
    }

    internal var head: Node? = null

    fun add(value: Any?) {
        val node = Node(value)
        var last = head ?: run { head = node; return }
        while (true) last = last.next ?: break
        last.next = node
    }

    fun first() = head
}
