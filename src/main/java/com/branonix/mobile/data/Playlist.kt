/*
 * Immutable value holding an id, a name, ordered item strings and two Long fields; equality
 * compares every field.
 */
package com.branonix.mobile.data

data class Playlist(
    val id: String,
    val name: String,
    val items: List<String>,
    val createdAt: Long,
    val updatedAt: Long,
)
