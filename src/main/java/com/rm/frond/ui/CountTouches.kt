package com.rm.frond.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Counts the touches, without taking one from the glass. */
internal suspend fun AwaitPointerEventScope.countTouches(state: RunningBarState) {
    while (true) {
        // The Initial pass consumes nothing. Every event with a finger down counts, moves
        // included.
        if (awaitPointerEvent(PointerEventPass.Initial).changes.any { it.pressed }) {
            state.touches++
        }
    }
}
