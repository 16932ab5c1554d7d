/*
 * Defines the closed set of screens: fixed ones as singletons, and playlist, album and artist
 * views that carry the id, key or name they show.
 */
package com.branonix.mobile.ui

sealed interface Screen {
    data object Home : Screen
    data object Search : Screen
    data object Library : Screen
    data object Liked : Screen
    data object AllSongs : Screen
    data class Playlist(val id: String) : Screen
    data class Album(val key: String) : Screen
    data class Artist(val name: String) : Screen
    data object Settings : Screen
}
