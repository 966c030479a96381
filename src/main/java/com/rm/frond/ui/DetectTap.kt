package com.rm.frond.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Shows the bar once a touch lifts. */
internal suspend fun AwaitPointerEventScope.detectTap(actions: RunningBarActions) {
    // A down that children already consumed still starts the wait.
    awaitFirstDown(requireUnconsumed = false)
    // Follow the touch until it lifts.
    while (true) {
        // Only the first change is followed; an empty event ends without showing.
        val change = awaitPointerEvent().changes.firstOrNull() ?: return
        if (!change.pressed) {
            actions.show()
            return
        }
    }
}
