package com.branonix.mobile.data

/** Details of one album together with its song list. */
class AlbumDetail(val key: String, val title: String, val artist: String,
                  val cover: String?, val year: Int, val songs: List<AlbumSong>)
