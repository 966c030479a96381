/*
 * Waits four seconds, then runs the bar's auto-hide callback once.
 */
package com.rm.frond.ui

import kotlinx.coroutines.delay

internal suspend fun scheduleAutoHide(actions: RunningBarActions) {
    // Cancelling the coroutine during this wait skips the callback.
    delay(4000L)
    actions.autoHide()
}
