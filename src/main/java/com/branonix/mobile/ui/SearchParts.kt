/*
 * Holds the fixed header lambdas for the search page's lazy list. Each is a val on a singleton
 * object, so every use passes the same lambda instead of a new one per recomposition. All use 16dp
 * start padding and differ in text, style and vertical gaps.
 */
package com.branonix.mobile.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object SearchParts {
    /**
     * 22dp above and 10dp below, a wider bottom gap than the other section headers.
     */
    val browseAllHeader: @Composable LazyItemScope.() -> Unit =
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

    /**
     * Same top gap as Browse all, but a 6dp bottom gap.
     */
    val recentSearchesHeader: @Composable LazyItemScope.() -> Unit =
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

    /**
     * Smaller 16dp top gap than the other section headers.
     */
    val songsHeader: @Composable LazyItemScope.() -> Unit =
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

    /**
     * Page title instead of a section header: it uses the page style and has no end padding, with
     * 16dp above and 12dp below.
     */
    val searchTitle: @Composable LazyItemScope.() -> Unit =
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
