package com.branonix.mobile.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsPages {
    val `lambda$1107534482`: @Composable (Modifier) -> Unit =
            { m -> LikedTile(null, m) }

    val `lambda$1690009900`: @Composable (Modifier) -> Unit =
            { m -> AllSongsTile(m) }

    val `lambda$-496544418`: @Composable LazyItemScope.() -> Unit =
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

    val `lambda$-638127581`: @Composable LazyItemScope.() -> Unit =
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

    val `lambda$-765139338`: @Composable LazyItemScope.() -> Unit =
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

internal object ComposableSingletonsSearch {
    val `lambda$-1507907919`: @Composable LazyItemScope.() -> Unit =
            {
                Text(
                        text = "Browse all",
                        style = T.section,
                        modifier =
                                Modifier.padding(
                                        start = 16.dp,
                                        top = 22.dp,
                                        end = 16.dp,
                                        bottom = 10.dp
                                )
                )
            }

    val `lambda$-1681174666`: @Composable LazyItemScope.() -> Unit =
            {
                Text(
                        text = "Recent searches",
                        style = T.section,
                        modifier =
                                Modifier.padding(
                                        start = 16.dp,
                                        top = 22.dp,
                                        end = 16.dp,
                                        bottom = 6.dp
                                )
                )
            }

    val `lambda$-468404259`: @Composable LazyItemScope.() -> Unit =
            {
                Text(
                        text = "Songs",
                        style = T.section,
                        modifier =
                                Modifier.padding(
                                        start = 16.dp,
                                        top = 16.dp,
                                        end = 16.dp,
                                        bottom = 6.dp
                                )
                )
            }

    val `lambda$-903824468`: @Composable LazyItemScope.() -> Unit =
            {
                Text(
                        text = "Search",
                        style = T.page,
                        modifier =
                                Modifier.padding(
                                        start = 16.dp,
                                        top = 16.dp,
                                        bottom = 12.dp
                                )
                )
            }
}
