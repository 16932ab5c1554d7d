/*
 * Draws one queued row: looks up the item's track in the library and, if found, shows it with tap
 * and remove actions.
 */
package com.branonix.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.branonix.mobile.BranonixApp
import com.branonix.mobile.data.Library
import com.branonix.mobile.player.QItem

class QueueQueuedItem(private val items: List<Any?>, private val library: Library, private
        val app: BranonixApp) : @Composable (LazyItemScope, Int) -> Unit {
            @Composable
            override fun invoke(
                scope: LazyItemScope,
                index: Int,
            ) {
                // The cast throws if the list holds anything other than QItem, so callers must
                // pass only queue items.
                val item = items.get(index) as QItem
                val track = library.byId[item.id]
                // No library track for this id: the slot stays in the list but draws nothing.
                if (track == null) return
                QRow(
                    track = track,
                    isCurrent = false,
                    onClick = remember(app, item) {
                        QueueSkipToAction(app, item)
                    },
                    onRemove = remember(app, item) {
                        QueueRemoveAction(app, item)
                    },
                )
            }
        }
