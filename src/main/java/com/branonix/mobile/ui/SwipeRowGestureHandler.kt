package com.branonix.mobile.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.sign

// Horizontal-swipe gesture for a row. Vertical finger movement past the slop, a near-diagonal
// drag or a leftward drag without a left action hands the gesture back to the list; otherwise
// the row follows the finger and, once dragged far enough or flung, runs the right or left
// action before springing back.
internal class SwipeRowGestureHandler(
    private val slop: Float,
    private val coroutineScope: CoroutineScope,
    private val leftState: State<(() -> Unit)?>,
    private val haptic: HapticFeedback,
    private val widthState: MutableIntState,
    private val offset: Animatable<Float, AnimationVector1D>,
    private val rightState: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // requireUnconsumed = false lets the row see the down even when a child consumed it.
            val down = awaitFirstDown(requireUnconsumed = false)
            val tracker = VelocityTracker()
            var hDrag = 0f
            var vDrag = 0f

            while (true) {
                val event = awaitPointerEvent()
                val change =
                    event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                // If the pointer is lifted or consumed elsewhere before commit, no offset and no
                // action.
                if (!change.pressed || change.isConsumed) return@awaitEachGesture

                val delta = change.positionChange()
                hDrag += delta.x
                vDrag += delta.y

                // vertical intent: the list owns the gesture
                if (abs(vDrag) > slop) return@awaitEachGesture

                // Horizontal commit needs 1.5 times slop and at least twice the vertical drag.
                // With slop 8, h 13 and v 7 give up (13 < 14), while h 13 and v 6 commit.
                if (abs(hDrag) > slop * 1.5f) {
                    // near-diagonal: let the list own it
                    if (abs(hDrag) < abs(vDrag) * 2) return@awaitEachGesture
                    // no left action: a leftward drag isn't ours
                    if (hDrag < 0f && leftState.value == null) return@awaitEachGesture
                    // Consuming here keeps the enclosing scroll from taking this drag.
                    change.consume()
                    break
                }
            }

            // the swipe is committed: follow the pointer from here on
            var pos = 0f
            var armed = false
            drag(down.id) { c ->
                pos += c.positionChange().x
                if (leftState.value == null) pos = pos.coerceAtLeast(0f) // no leftward commit
                tracker.addPosition(c.uptimeMillis, c.position)
                c.consume()
                // The row arms past 35% of its width: 1080 px gives beyond 378 px. Moving back
                // under that disarms it.
                val crossed = abs(pos) > widthState.intValue * 0.35f
                // The haptic fires once per crossing, on arming only, not on disarming.
                if (crossed != armed) {
                    armed = crossed
                    if (crossed) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                }
                // snapTo is suspend and the drag callback isn't, so each move launches a snap.
                coroutineScope.launch { offset.snapTo(pos) }
            }

            val velocity = tracker.calculateVelocity().x
            // A fling needs more than 1800 px/s in the drag's direction and 15% of the width, e.g.
            // 162 px on a 1080 px row.
            val flung = abs(velocity) > 1800f && sign(velocity) == sign(pos) &&
                abs(pos) > widthState.intValue * 0.15f
            // With no left action, pos was held at 0 or above, so only the right action can run.
            if (armed || flung) {
                // the action runs before the snap-back
                if (pos > 0f) rightState.value() else leftState.value?.invoke()
            }
            // The row springs back whether or not an action ran, and also after a cancelled drag.
            coroutineScope.launch { offset.animateTo(0f, spring(stiffness = 400f)) }
        }
    }
}
