/*
 * Content type function that gives null for any item it receives.
 */
package com.branonix.mobile.ui

object QueueQueuedNoContentType : Function1<Any?, Nothing?> {
            override fun invoke(item: Any?): Nothing? {
                return null
            }
        }
