/*
 * Turns a per-item key function into the index-based form a lazy list asks for.
 */
package com.branonix.mobile.ui

class QueueQueuedKey(private val key: Function1<Any?, Any?>, private val
        items: List<Any?>) : Function1<Int, Any?> {
            override fun invoke(index: Int): Any? {
                return key.invoke(items.get(index))
            }
        }
