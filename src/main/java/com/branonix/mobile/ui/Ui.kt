package com.branonix.mobile.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.branonix.mobile.data.Track

/** Global UI flags and menu targets, held as Compose state. */
class Ui {
    /**
     * Setting any of these recomposes the composables that read it.
     */
    var nowPlaying by mutableStateOf(false)
    var queue by mutableStateOf(false)
    var lyrics by mutableStateOf(false)
    /**
     * Null means no track is targeted.
     */
    var menuFor by mutableStateOf<Track?>(null)
    var menuPlaylist by mutableStateOf<String?>(null) // playlist menu name
    var pickPlaylistFor by mutableStateOf<List<Track>?>(null)
    var newPlaylist by mutableStateOf<List<Track>?>(null)
    var devices by mutableStateOf(false)
}
