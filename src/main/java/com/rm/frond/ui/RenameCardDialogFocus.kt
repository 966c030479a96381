/*
 * Suspending helper that asks the given requester to take focus.
 */
package com.rm.frond.ui

import androidx.compose.ui.focus.FocusRequester

internal suspend fun renameCardDialogFocus(focus: FocusRequester) {
    focus.requestFocus()
}
