/*
 * Waits AUTO_HIDE_DELAY_MS (four seconds), then calls autoHide; cancelling during the wait skips
 * that call.
 */
package com.rm.frond.ui

import kotlinx.coroutines.delay

internal suspend fun autoHideAfterDelay(actions: RunningBarActions) {
    delay(AUTO_HIDE_DELAY_MS)
    actions.autoHide()
}
