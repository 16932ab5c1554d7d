/*
 * Holds fixed composable pieces for the playlist-style pages: two tile lambdas that take the
 * caller's Modifier, and three lazy-list header lambdas. Each is a val on a singleton object, so
 * every use passes the same lambda instance instead of building a new one on each recomposition.
 * The headers share 16dp side padding and differ only in text, style and vertical spacing.
 */
package com.branonix.mobile.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object PagesParts {
    /**
     * Forwards the caller's Modifier and passes null as LikedTile's first argument.
     */
    val likedTile: @Composable (Modifier) -> Unit =
            { m -> LikedTile(null, m) }

    val allSongsTile: @Composable (Modifier) -> Unit =
            { m -> AllSongsTile(m) }

    /**
     * Header above the missing-songs section; its 24dp top gap is larger than the Popular header's
     * 20dp.
     */
    val missingHeader: @Composable LazyItemScope.() -> Unit =
            {
                Text(
                        text = "Popular songs you don't have",
                        style = T.section,
                        modifier =
                                Modifier.padding(
                                        start = 16.dp,
                                        top = 24.dp,
                                        end = 16.dp,
                                        bottom = 6.dp
                                )
                )
            }

    val popularHeader: @Composable LazyItemScope.() -> Unit =
            {
                Text(
                        text = "Popular",
                        style = T.section,
                        modifier =
                                Modifier.padding(
                                        start = 16.dp,
                                        top = 20.dp,
                                        end = 16.dp,
                                        bottom = 6.dp
                                )
                )
            }

    /**
     * Two stacked lines instead of one Text, so the padding sits on the Column and the subtitle
     * stays directly under the title.
     */
    val recommendedHeader: @Composable LazyItemScope.() -> Unit =
            {
                Column(
                        modifier =
                                Modifier.padding(
                                        start = 16.dp,
                                        top = 28.dp,
                                        end = 16.dp,
                                        bottom = 8.dp
                                )
                ) {
                    Text("Recommended", style = T.section)
                    Text("Based on what's in this playlist", style = T.sub)
                }
            }
}
