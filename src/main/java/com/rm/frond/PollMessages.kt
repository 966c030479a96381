package com.rm.frond

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun pollMessages(
    recipient: MessagingCentre.Recipient?,
    showFaxes: MutableState<Boolean>,
    messages: MutableState<List<MessagingCentre.Message>>,
    activity: MessagingActivity,
) { // refreshes the conversation every second while a recipient is selected and faxes are hidden
    if (showFaxes.value) return
    val number = recipient?.number ?: return
    // Clears the old conversation before the first refresh.
    messages.value = emptyList()
    // Runs until the coroutine is cancelled; delay is where cancellation takes effect.
    while (true) {
        refreshMessages(activity, messages, number)
        delay(1000L)
    }
}
