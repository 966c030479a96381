package com.rm.frond.ui

import androidx.compose.ui.focus.FocusRequester

// Puts the focus into the rename field once the dialog is shown.
internal fun renameCardFocusEffect(focus: FocusRequester) {
    // The requester must already be attached to the field when this runs.
    focus.requestFocus()
}
