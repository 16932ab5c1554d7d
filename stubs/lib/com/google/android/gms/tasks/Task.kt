// Stand-in for play-services' Task (Google's Maven isn't reachable here): a result or an error
// that arrives later, handed to its listeners on the main thread.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

/**
 * complete posts each listener added before it to the main looper; unlike play-services, where
 * completing twice throws, a second complete here posts them again.
 */
fun interface OnSuccessListener<T> { fun onSuccess(result: T) }

fun interface OnFailureListener { fun onFailure(e: Exception) }

class Task<T> internal constructor() {
    private val main = Handler(Looper.getMainLooper())
    private var done = false
    private var result: T? = null
    private var error: Exception? = null
    private val onSuccess = mutableListOf<OnSuccessListener<T>>()
    private val onFailure = mutableListOf<OnFailureListener>()

    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        synchronized(this) { if (!done) onSuccess += listener else if (error == null) post { listener.onSuccess(it) } }
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        synchronized(this) { if (!done) onFailure += listener else error?.let { e -> main.post { listener.onFailure(e) } } }
        return this
    }

    internal fun complete(value: T?, e: Exception?) = synchronized(this) {
        done = true; result = value; error = e
        if (e == null) onSuccess.forEach { l -> post { l.onSuccess(it) } }
        else onFailure.forEach { l -> main.post { l.onFailure(e) } }
    }

    @Suppress("UNCHECKED_CAST")
    private fun post(block: (T) -> Unit) { val r = result as T; main.post { block(r) } }
}
