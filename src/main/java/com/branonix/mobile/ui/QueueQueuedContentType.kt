/*
 * Turns a per-item content type function into the index-based form a lazy list asks for.
 */
package com.branonix.mobile.ui

class QueueQueuedContentType(private val contentType: Function1<Any?, Any?>,
        private val items: List<Any?>) : Function1<Int, Any?> {
            override fun invoke(index: Int): Any? {
                return contentType.invoke(items.get(index))
            }
        }
