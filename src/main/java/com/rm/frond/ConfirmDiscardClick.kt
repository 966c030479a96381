package com.rm.frond

import androidx.compose.runtime.MutableState

// Marks [row] as the message whose discard waits for confirmation.
internal class ConfirmDiscardClick(
    private val row: MessagingCentre.Message,
    private val confirmDiscard: MutableState<Long?>
) : () -> Unit {
    /**
     * Only stores the row's id in the state; nothing is discarded here.
     */
    override fun invoke() = MessagingActivity.setConfirmDiscard(confirmDiscard, row.id)
}
