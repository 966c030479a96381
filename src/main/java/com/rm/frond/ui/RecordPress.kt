package com.rm.frond.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Keeps recording on from the first press until every pointer is released. */
internal suspend fun AwaitPointerEventScope.recordPress(actions: RunningBarActions) {
    // Starts even when another handler already consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    actions.record(true)
    try {
        do {
            val event = awaitPointerEvent()
        } while (event.changes.any { it.pressed })
    } finally {
        // Runs on cancellation too, so recording never stays on once the scope ends.
        actions.record(false)
    }
}
