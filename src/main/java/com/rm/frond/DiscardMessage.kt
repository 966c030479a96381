package com.rm.frond

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Discards the message with [id] on Dispatchers.IO, then reloads the thread.
// A failure is reported but the thread reloads regardless.
internal suspend fun discardMessage(
    activity: MessagingActivity,
    recipient: MessagingCentre.Recipient?,
    id: Long,
    error: MutableState<String?>,
    messages: MutableState<List<MessagingCentre.Message>>
) {
    val removed = withContext(Dispatchers.IO) {
        MessagingCentre.discard(activity.applicationContext, id)
    }
    if (!removed) {
        MessagingActivity.setError(error, "Couldn't discard the message.")
    }
    // Reload even after a failed discard. A null recipient means there is no thread to reload.
    if (recipient != null) MessagingActivity.refresh(activity, messages, recipient.number)
}
