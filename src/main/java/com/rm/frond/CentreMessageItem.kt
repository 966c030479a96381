/*
 * Renders one message row in a lazy list and sends its buttons to small helpers, each of which
 * builds a handler object and invokes it at once. The row reads the message at index i and shows
 * the sender and recipient names resolved through nameOf. It offers preview, resend or discard
 * depending on the message's attachment flag and numeric state. The MutableState holders are
 * shared with the caller, so the helpers' effects reach the screen through preview, error,
 * messages and confirmDiscard rather than through return values.
 */
package com.rm.frond

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import kotlinx.coroutines.CoroutineScope

/**
 * One message in the centre's list: sender and recipient, its text, its
 * attachment state, its delivery status and the actions that status allows.
 */
@Composable
fun CentreMessageItem(
    items: List<MessagingCentre.Message>,
    itemScope: LazyItemScope,
    coroutineScope: CoroutineScope,
    activity: MessagingActivity,
    recipients: MutableState<List<MessagingCentre.Recipient>>,
    preview: MutableState<ImageBitmap?>,
    error: MutableState<String?>,
    recipient: MessagingCentre.Recipient,
    messages: MutableState<List<MessagingCentre.Message>>,
    confirmDiscard: MutableState<Long?>,
    i: Int,
) {
    // i must be a valid index into items, or this throws.
    val message = items[i]
    Column(modifier = Modifier) {
        Text(
            "${nameOf(recipients, message.sender)} → ${nameOf(recipients, message.recipient)}",
            style = MaterialTheme.typography.titleSmall,
        )
        // An empty text adds no line, so an attachment-only message shows just its header and
        // attachment rows.
        if (message.text.isNotEmpty()) Text(message.text)
        // The expired flag and the attachment flag are checked separately, so both lines can
        // appear together.
        if (message.attachmentExpired) Text("Attachment expired")
        if (message.attachment) {
            TextButton(onClick = { previewAttachment(coroutineScope, activity, message, preview, error) }) {
                Text("Preview attachment")
            }
        }
        Row(verticalAlignment = Alignment.Top) {
            // The weight gives the status the remaining width and pushes any buttons to the row's
            // end.
            Text(
                MessagingCentre.status(message.state),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
            // Resend is shown only when the state is exactly 2.
            if (message.state == 2) {
                TextButton(onClick = {
                    resendMessage(coroutineScope, recipient, activity, message, error, messages)
                }) { Text("Resend") }
            }
            // Any state below 3 gets Discard, so a state-2 row shows both buttons; state 3 and
            // above shows only the status.
            if (message.state < 3) {
                TextButton(onClick = { askToDiscard(message, confirmDiscard) }) {
                    Text("Discard")
                }
            }
        }
    }
}

/** The centre's own number by name; others by their recipient entry, else as the number. */
internal fun nameOf(recipients: MutableState<List<MessagingCentre.Recipient>>, number: String): String {
    // The centre number is matched before the list, so a recipient entry with that number never
    // renames it.
    if (number == MessagingCentre.centreNumber) return "Messaging Centre"
    // With duplicate numbers the first entry wins; an unknown number such as "555" is shown as
    // "555".
    return recipients.value.firstOrNull { it.number == number }?.name ?: number
}

/** Opens the message's attachment in the preview; see [PreviewOpener]. */
internal fun previewAttachment(
    scope: CoroutineScope,
    activity: MessagingActivity,
    row: MessagingCentre.Message,
    preview: MutableState<ImageBitmap?>,
    error: MutableState<String?>,
) = PreviewOpener(scope, activity, row, preview, error).invoke()

/** Sends the message again; see [MessageRetry]. */
internal fun resendMessage(
    scope: CoroutineScope,
    recipient: MessagingCentre.Recipient?,
    activity: MessagingActivity,
    row: MessagingCentre.Message,
    error: MutableState<String?>,
    messages: MutableState<List<MessagingCentre.Message>>,
) = MessageRetry(scope, recipient, activity, row, error, messages).invoke()

/** Asks to confirm the message's discard; see [ConfirmDiscardClick]. */
internal fun askToDiscard(row: MessagingCentre.Message, confirmDiscard: MutableState<Long?>) =
    ConfirmDiscardClick(row, confirmDiscard).invoke()
