/*
 * Draws one recent search as a full-width row: tapping the row puts the text back into the query,
 * and the close icon removes it from recents. Both actions are remembered per string, so the same
 * instances survive recomposition until their keys change.
 */
package com.branonix.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.branonix.mobile.BranonixApp

class SearchRecentsItem(
    private val items: List<String>,
    private val query: MutableState<String>,
    private val app: BranonixApp,
    private val recents: MutableState<List<String>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        val onClick = remember(query, s) { SearchPickRecentAction(s, query) }
        val removeAction = remember(s, app) { SearchRemoveRecentAction(s, app, recents) }
        // clickable comes before padding, so the padded area is part of the tap target.
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Decorative icon, so no content description; the close icon has one.
            Icon(
                imageVector = Icons.Rounded.History,
                contentDescription = null,
                tint = C.sub
            )
            Spacer(Modifier.width(14.dp))
            // weight(1f) lets the text take the remaining width, which pushes the close icon to
            // the row's end.
            Text(
                text = s,
                modifier = Modifier.weight(1f),
                style = T.row
            )
            // Its own clickable takes the tap, so removing does not also pick the recent; the 20dp
            // size is the whole tap target.
            Icon(
                imageVector = Icons.Rounded.Close,
                contentDescription = "Remove",
                modifier = Modifier.size(20.dp).clickable(onClick = removeAction),
                tint = C.dim
            )
        }
    }
}
