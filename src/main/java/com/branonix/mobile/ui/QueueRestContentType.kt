/*
 * Index-based content type for the rest section: looks the item up by position, then applies
 * contentType.
 */
package com.branonix.mobile.ui

class QueueRestContentType(private val contentType: Function1<Any?, Any?>,
        private val items: List<Any?>) : Function1<Int, Any?> {
            override fun invoke(index: Int): Any? {
                return contentType.invoke(items.get(index))
            }
        }
