/*
 * Wraps a retry of one message row as a no-argument function that reports into the error and
 * messages states passed in.
 */
package com.rm.frond

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class MessageRetry(
    private val scope: CoroutineScope,
    private val recipient: MessagingCentre.Recipient?,
    private val activity: MessagingActivity,
    private val row: MessagingCentre.Message,
    private val error: MutableState<String?>,
    private val messages: MutableState<List<MessagingCentre.Message>>,
) : () -> Unit { // retries a message off the main thread, then refreshes the conversation
    override fun invoke() {
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                MessagingCentre.retry(activity.applicationContext, row.id)
            }
            // A failed retry sets the error text but does not stop the refresh below.
            if (!ok) error.value = "Can't retry this message yet."
            // Without a recipient there is no number to reload.
            recipient?.let { refreshMessages(activity, messages, it.number) }
        }
    }
}
