package com.rm.frond

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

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

/** Reloads the conversation with [number] off the main thread. */
internal suspend fun refreshMessages(
    activity: MessagingActivity,
    messages: MutableState<List<MessagingCentre.Message>>,
    number: String,
) {
    messages.value = withContext(Dispatchers.IO) { MessagingCentre.messages(activity.applicationContext, number) }
}
