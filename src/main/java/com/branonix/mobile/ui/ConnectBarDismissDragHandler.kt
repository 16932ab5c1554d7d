/*
 * Follows a drag on the connect bar in two shared offsets. When the finger lifts, it either
 * dismisses the bar under its key or snaps it back. ConnectBar reads the same dx and dy to move
 * and fade the bar while the drag goes on.
 */
package com.branonix.mobile.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

// Drag detection for a ConnectBar's pointerInput — a swipe far enough sideways or down
// dismisses the bar, anything less springs it back.
internal class ConnectBarDismissDragHandler(
    private val far: Float, private val down: Float, private val key: String,
    private val dx: MutableFloatState, private val dy: MutableFloatState,
) : PointerInputEventHandler {
    /**
     * Each move is consumed and added to dx and dy. On release, a sideways distance beyond far in
     * either direction dismisses the bar, and so does a downward one beyond down. Upward drags
     * never count, since only a positive dy is compared. A cancelled drag always snaps back to
     * zero.
     */
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDrag = { ch, off ->
                ch.consume()
                dx.floatValue = dx.floatValue + off.x
                dy.floatValue = dy.floatValue + off.y
            },
            onDragEnd = {
                if (abs(dx.floatValue) > far || dy.floatValue > down) setBarDismissed(key)
                else { dx.floatValue = 0f; dy.floatValue = 0f }
            },
            onDragCancel = { dx.floatValue = 0f; dy.floatValue = 0f },
        )
    }
}
