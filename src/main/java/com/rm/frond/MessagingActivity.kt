/*
 * Runs the messaging screen: one tab holds a conversation with a chosen recipient, the other lists
 * received fax pages. Centre keeps the screen state in Compose state holders and passes them to
 * helper functions such as pollMessages, loadPicture, sendMessage and discardMessage, which read
 * and write them directly or through the companion's accessors. Recipients load once on the IO
 * dispatcher. A polling effect restarts whenever the selected recipient's number or the tab
 * changes. Faxes lists pages every two seconds, and saving one goes through the system document
 * picker before saveFax writes the bytes.
 */
package com.rm.frond

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.rm.frond.ui.FrondTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The messaging centre: SMS/MMS conversations and the fax machine's pages. */
class MessagingActivity : ComponentActivity() {
    /**
     * MessagingCentre reads the starting recipient and whether to open on the fax tab from the
     * launching intent; the back arrow finishes the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            FrondTheme {
                Centre(
                    initial = MessagingCentre.selected(intent),
                    initialFaxes = MessagingCentre.showFaxes(intent),
                    back = ::finish,
                )
            }
        }
    }

    /**
     * Tab, selected recipient id and draft text use rememberSaveable, so they survive
     * configuration changes. The recipient list, messages, attachment, flags and dialogs use plain
     * remember, so they start empty again and are reloaded by the effects.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun Centre(initial: String?, initialFaxes: Boolean, back: () -> Unit) {
        val scope = rememberCoroutineScope()
        // false is the Messages tab and true is Faxes; the tab row maps this to index 0 or 1.
        val tab = rememberSaveable { mutableStateOf(initialFaxes) }

        val recipients = remember { mutableStateOf(emptyList<MessagingCentre.Recipient>()) }
        // Holds the recipient id; the empty string means nothing is chosen yet, and the first load
        // below fills it.
        val selected = rememberSaveable { mutableStateOf(initial ?: "") }
        val messages = remember { mutableStateOf(emptyList<MessagingCentre.Message>()) }
        val text = rememberSaveable { mutableStateOf("") }
        // Bytes of the picked image; null means the message carries no photo. Picking another
        // recipient clears it.
        val attachment = remember { mutableStateOf<ByteArray?>(null) }
        val menu = remember { mutableStateOf(false) }
        val sending = remember { mutableStateOf(false) }
        val error = remember { mutableStateOf<String?>(null) }
        val preview = remember { mutableStateOf<ImageBitmap?>(null) }
        // Id of the message waiting for delete confirmation; a non-null value shows the delete
        // dialog at the end of this function.
        val pendingDelete = remember { mutableStateOf<Long?>(null) }

        // Recomputed on each recomposition. It is null while the list is empty or when the
        // selected id matches no loaded recipient.
        val recipient = recipients.value.firstOrNull { it.id == selected.value }

        // Keyed on Unit, so it runs once while this composable stays in composition. The selection
        // is filled only when empty, so a restored saveable choice is not overwritten. For
        // example, with no initial id and recipients [A, B], A's id is selected; an empty list
        // leaves the empty string.
        LaunchedEffect(Unit) {
            recipients.value = withContext(Dispatchers.IO) { MessagingCentre.recipients(this@MessagingActivity, initial) }
            if (selected.value.isEmpty()) selected.value = recipients.value.firstOrNull()?.id ?: ""
        }
        // A change of recipient number or tab cancels the running pollMessages coroutine and
        // starts a new one. The recipient passed may be null.
        LaunchedEffect(recipient?.number, tab.value) {
            pollMessages(recipient, tab, messages, this@MessagingActivity)
        }

        // Reads the picked image into the attachment for an MMS.
        val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            if (uri != null) scope.launch {
                // loadPicture sets sending, which disables the picker, the recipient menu and Send
                // while the image is read.
                error.value = null
                loadPicture(sending, this@MessagingActivity, uri, error, attachment)
            }
        }

        Scaffold(topBar = { TopAppBar(title = { Text("Messaging") }, navigationIcon = { IconButton(onClick = back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } }) }) { padding ->
            Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The Boolean tab state becomes the row's index: true selects index 1 (Faxes).
                PrimaryTabRow(selectedTabIndex = if (tab.value) 1 else 0) {
                    Tab(selected = !tab.value, onClick = { tab.value = false }, text = { Text("Messages") })
                    Tab(selected = tab.value, onClick = { tab.value = true }, text = { Text("Faxes") })
                }
                // Faxes is composed only while its tab is shown, so switching back to Messages
                // cancels its polling loop and drops its state.
                if (tab.value) {
                    Faxes()
                } else {
                    SelectionContainer { Text("Messaging Centre: +15550100000") }
                    // The recipient picker; disabled while sending.
                    Box {
                        // Opening the menu needs at least one recipient and no send in progress.
                        TextButton(onClick = { menu.value = true }, enabled = recipients.value.isNotEmpty() && !sending.value) {
                            Text(recipient?.let { "To · ${it.name} · ${it.number}" } ?: "To")
                        }
                        // Choosing a recipient clears the photo and any error but keeps the typed
                        // text.
                        DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                            recipients.value.forEach { candidate ->
                                DropdownMenuItem(text = { Text("${candidate.name} · ${candidate.number}") }, onClick = {
                                    selected.value = candidate.id
                                    attachment.value = null
                                    error.value = null
                                    menu.value = false
                                })
                            }
                        }
                    }
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.weight(1f).fillMaxWidth()) {
                        // Rows are keyed by message id, so they keep their state when polling
                        // replaces the list; Compose requires these ids to be unique within the
                        // list. Each row receives its index and the whole list rather than the
                        // item.
                        itemsIndexed(messages.value, key = { _, message -> message.id }) { i, _ ->
                            // Messages are only fetched for a selected recipient.
                            if (recipient != null) {
                                CentreMessageItem(messages.value, this, scope, this@MessagingActivity, recipients, preview, error, recipient, messages, pendingDelete, i)
                            }
                        }
                    }
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // The message field and buttons appear only for a recipient that accepts SMS
                    // or MMS.
                    if (recipient != null && (recipient.sms || recipient.mms)) {
                        OutlinedTextField(value = text.value, onValueChange = { text.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Message") }, enabled = !sending.value, maxLines = 4)
                        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            if (recipient.mms) {
                                // The document picker is limited to the image/jpeg MIME type.
                                TextButton(onClick = { picker.launch(arrayOf("image/jpeg")) }, enabled = !sending.value) { Text("Photo…") }
                                if (attachment.value != null) {
                                    TextButton(onClick = { attachment.value = null }) { Text("Remove photo") }
                                }
                            }
                            // Send needs no send in progress, plus either a photo or, for an SMS
                            // recipient, non-blank text. For example, an MMS-only recipient with
                            // typed text and no photo keeps Send disabled, and an SMS recipient
                            // with only spaces does too.
                            Button(enabled = !sending.value && (attachment.value != null || recipient.sms && text.value.isNotBlank()), onClick = {
                                scope.launch {
                                    // Only on success are the text and photo cleared and the
                                    // conversation reloaded, so a failed send keeps what was typed.
                                    sendMessage(this@MessagingActivity, recipient, sending, error, attachment, text, messages)
                                }
                            }) { Text("Send") }
                        }
                    }
                }
            }
        }

        // Dismissing the dialog and pressing Close both clear preview, which removes the dialog.
        preview.value?.let { bitmap ->
            AlertDialog(
                onDismissRequest = { preview.value = null },
                confirmButton = { TextButton(onClick = { preview.value = null }) { Text("Close") } },
                title = { Text("Photo") },
                text = { Image(bitmap = bitmap, contentDescription = "Attachment", modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp)) },
            )
        }
        // The confirm handler clears pendingDelete before launching the delete, so the dialog
        // closes at once. It passes the recipient captured in this composition, which can be null.
        pendingDelete.value?.let { id ->
            AlertDialog(
                onDismissRequest = { pendingDelete.value = null },
                confirmButton = {
                    TextButton(onClick = {
                        pendingDelete.value = null
                        scope.launch {
                            discardMessage(this@MessagingActivity, recipient, id, error, messages)
                        }
                    }) { Text("Delete") }
                },
                dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("Cancel") } },
                title = { Text("Delete this message?") },
            )
        }
    }

    /** Received fax pages, refreshed every two seconds; each page can be saved as a TIFF document. */
    @Composable
    private fun Faxes() {
        val scope = rememberCoroutineScope()
        // null until the first listing arrives.
        val pages = remember { mutableStateOf<List<MessagingFaxes.Page>?>(null) }
        // The page being saved, kept until the document picker answers.
        val installMachine = rememberSaveable { mutableStateOf<String?>(null) }
        // The machine and name together identify the page being saved. Both are saveable, so they
        // survive the activity being recreated while the system picker is open.
        val installName = rememberSaveable { mutableStateOf<String?>(null) }
        // Passed to saveFaxes; while true, every Save as… button is disabled.
        val busy = remember { mutableStateOf(false) }
        val error = remember { mutableStateOf(false) }

        // Each pass replaces the whole list. The loop ends only when the composable leaves
        // composition, which cancels the coroutine during the IO call or the delay.
        LaunchedEffect(Unit) {
            while (true) {
                pages.value = withContext(Dispatchers.IO) { MessagingCentre.faxes(this@MessagingActivity) }
                delay(2_000L)
            }
        }
        // The system picks the location and name of the saved page.
        val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/tiff")) { uri: Uri? ->
            val machine = installMachine.value
            val name = installName.value
            installMachine.value = null
            installName.value = null
            // Saving starts only when the picker returned a location and a page was recorded for
            // it.
            if (uri != null && machine != null && name != null) {
                scope.launch {
                    // saveFax reports success as a Boolean; the error flag is its negation.
                    saveFaxes(busy, error, machine, name, uri)
                }
            }
        }

        // The error flag shows one message above the list until the next Save as… press clears it.
        if (error.value) Text("Couldn't save the fax.", color = MaterialTheme.colorScheme.error)
        val show = pages.value.orEmpty()
        // A null list means the first listing hasn't arrived, so the empty message appears only
        // after a load has returned no pages.
        if (pages.value != null && show.isEmpty()) Text("No fax pages yet.", modifier = Modifier.padding(top = 16.dp))
        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            // The key joins machine id and page name; machine "m1" with page "p1" gives "m1/p1".
            // These keys must be unique within the list.
            items(show, key = { "${it.machineId}/${it.name}" }) { page ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("${page.machineId}/${page.name}", Modifier.weight(1f))
                    // Clears any earlier error, records which page is being saved, and opens the
                    // picker with the page name as the suggested title.
                    TextButton(onClick = {
                        error.value = false
                        installMachine.value = page.machineId
                        installName.value = page.name
                        save.launch(page.name)
                    }, enabled = !busy.value) { Text("Save as…") }
                }
            }
        }
    }

    /** Writes one received fax page to [uri]; false when the page or the document can't be used. */
    fun saveFax(id: String, name: String, uri: Uri): Boolean {
        // A page that MessagingCentre.faxPage can't supply gives false before any document is
        // opened.
        val bytes = MessagingCentre.faxPage(applicationContext, id, name) ?: return false
        // Any exception from opening or writing becomes false. A null stream from openOutputStream
        // skips the write and also gives false. use closes the stream after writing, and "w" opens
        // the document for writing.
        return runCatching {
            contentResolver.openOutputStream(uri, "w")?.use { it.write(bytes) } != null
        }.getOrDefault(false)
    }

    /** The screen's state, read and written by the message helpers. */
    companion object {
        /**
         * Plain accessors on the screen's state holders. A write through any of them recomposes
         * whatever reads that state, so helpers running in coroutines can update the screen.
         */
        fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
        fun setError(error: MutableState<String?>, value: String?) { error.value = value }
        fun getPicture(picture: MutableState<ByteArray?>): ByteArray? = picture.value
        fun setPicture(picture: MutableState<ByteArray?>, value: ByteArray?) { picture.value = value }
        fun getDraft(draft: MutableState<String>): String = draft.value
        fun setDraft(draft: MutableState<String>, value: String) { draft.value = value }
        /**
         * Storing an id here opens the delete confirmation dialog for that message.
         */
        fun setConfirmDiscard(confirmDiscard: MutableState<Long?>, id: Long) { confirmDiscard.value = id }

        /** Reloads the conversation with [number]. */
        suspend fun refresh(activity: MessagingActivity, messages: MutableState<List<MessagingCentre.Message>>, number: String) =
            refreshMessages(activity, messages, number)
    }
}
