/*
 * Bundles two song lists, two album lists and the releases list's title.
 */
package com.branonix.mobile.data

class CatHome(
    val popular: List<CatSong>, val picked: List<CatSong>,
    val moreFrom: List<CatAlbum>, val releases: List<CatAlbum>,
    val releasesTitle: String,
)
