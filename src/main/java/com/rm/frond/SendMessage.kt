package com.rm.frond

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Hands the draft and picture to [MessagingCentre] on Dispatchers.IO. On
// success the draft and picture clear and the thread reloads; on failure the
// typed text is kept and the error line says so.
internal suspend fun sendMessage(
    activity: MessagingActivity,
    recipient: MessagingCentre.Recipient,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    picture: MutableState<ByteArray?>,
    draft: MutableState<String>,
    messages: MutableState<List<MessagingCentre.Message>>
) {
    // Raise busy and clear any earlier error before the attempt.
    MessagingActivity.setBusy(busy, true)
    MessagingActivity.setError(error, null)
    // Read both values before leaving the main thread, so the send uses these rather than later
    // edits.
    val pictureBytes = MessagingActivity.getPicture(picture)
    val text = MessagingActivity.getDraft(draft)
    val sent = withContext(Dispatchers.IO) {
        MessagingCentre.send(
            activity.applicationContext, recipient.number, text, pictureBytes
        )
    }
    // On failure the draft and picture stay, so the user can retry.
    if (!sent) {
        MessagingActivity.setError(
            error, "Couldn't queue the message. Check the length and try again."
        )
    } else {
        MessagingActivity.setDraft(draft, "")
        MessagingActivity.setPicture(picture, null)
        MessagingActivity.refresh(activity, messages, recipient.number)
    }
    // Cleared on both outcomes.
    MessagingActivity.setBusy(busy, false)
}
