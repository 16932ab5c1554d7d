/*
 * Pairs an artist's popular songs with their list of albums.
 */
package com.branonix.mobile.data

class CatArtist(val popular: List<CatSong>, val albums: List<CatAlbum>)
