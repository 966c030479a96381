package com.rm.frond.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Calls show once the first pointer is released; gives up if an event has no changes. */
internal suspend fun AwaitPointerEventScope.handleGesture(actions: RunningBarActions) {
    awaitFirstDown(requireUnconsumed = false)
    var event = awaitPointerEvent()
    // Only the first change is watched; an empty change list ends the loop and skips show.
    while (event.changes.firstOrNull()?.pressed == true) event = awaitPointerEvent()
    if (event.changes.firstOrNull() != null) actions.show()
}
