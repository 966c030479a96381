/*
 * Builds the app's home screen, a list of saved machine sessions with a menu for import and for
 * the app's other screens. Each session row can be edited, renamed, duplicated, exported or
 * deleted. Confirmation dialogs are driven by remembered nullable session holders: setting one
 * shows its dialog and clearing it closes the dialog. Long work is handed to model.runCopy with
 * the application context and with the failure and success messages to report. Messages come back
 * through model.notice and model.alert, which the screen shows and then clears. SessionRow builds
 * each row's subtitle, marker colour and menu, and the small composables at the end are shared
 * layout pieces.
 */
package com.rm.frond.ui

import android.text.format.DateUtils
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rm.frond.CardChoice
import com.rm.frond.CardChoices
import com.rm.frond.HomeModel
import com.rm.frond.Session
import com.rm.frond.Sessions
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads all list and message state from the model on each recomposition, and keeps only dialog
 * targets and the overflow menu's open flag in local remembered state. Every action in a dialog
 * clears its holder before starting work, so the dialog leaves the screen at once.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(model: HomeModel) {
    val context = LocalContext.current
    // The host is remembered so that a snackbar already showing is not lost when the screen
    // recomposes.
    val snackbar = remember { SnackbarHostState() }
    val menu = remember { mutableStateOf(false) }
    // Property delegation reads model.copying on every access, so rows recompose with the current
    // value; while it is true, Edit and Duplicate are disabled in every row.
    var copying by model::copying

    // A non-null value picks the session that the rename dialog, or below it the delete dialog, is
    // about.
    val renaming = remember { mutableStateOf<Session?>(null) }
    val deleting = remember { mutableStateOf<Session?>(null) }
    // The session waiting for an export destination.
    val exporting = remember { mutableStateOf<Session?>(null) }
    // The session waiting for its duplicate to be confirmed.
    val duplicating = remember { mutableStateOf<Session?>(null) }

    // A null uri means the picker was cancelled, so nothing is started.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The work is given the application context rather than the composition's, because it may
        // run longer than the current activity.
        val appContext = context.applicationContext
        model.runCopy(errorTitle = "Couldn't import the session", success = "Session imported") {
            Sessions.import(appContext, uri)
        }
    }
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        // The pending session is spent however the picker ends; a cancellation
        // must not export whatever is set the next time the picker returns.
        val session = exporting.value
        exporting.value = null
        if (uri == null || session == null) return@rememberLauncherForActivityResult
        val appContext = context.applicationContext
        model.runCopy(errorTitle = "Couldn't export the session", success = "Session exported", reload = false) {
            Sessions.export(appContext, session, uri)
        }
    }

    // Copying notice to a local value lets the effect below compare it against model.notice later.
    val notice = model.notice
    // Keyed on the message, so a new notice cancels the running effect, which dismisses its
    // snackbar, and starts a fresh one for the new text.
    LaunchedEffect(notice) {
        if (notice == null) return@LaunchedEffect
        // showSnackbar suspends until the snackbar is dismissed or times out, and finally also
        // runs when the effect is cancelled.
        try {
            snackbar.showSnackbar(notice)
        } finally {
            // The notice is cleared only if it is still the one just shown, so a newer notice set
            // in the meantime is not wiped out.
            if (model.notice == notice) model.notice = null
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Frond") },
                actions = {
                    Box {
                        IconButton(onClick = { menu.value = true }) { Icon(Icons.Outlined.MoreVert, contentDescription = "More") }
                        DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                            DropdownMenuItem(
                                text = { Text("Import session") },
                                onClick = { menu.value = false; importLauncher.launch(arrayOf("*/*")) }
                            )
                            DropdownMenuItem(
                                text = { Text("Compatible cards") },
                                onClick = { menu.value = false; model.openCards() }
                            )
                            DropdownMenuItem(
                                text = { Text("Device connections") },
                                onClick = { menu.value = false; model.openConnections() }
                            )
                            DropdownMenuItem(
                                text = { Text("SpiceMachine setup") },
                                onClick = { menu.value = false; model.openFirmware() }
                            )
                            DropdownMenuItem(
                                text = { Text("Settings") },
                                onClick = { menu.value = false; model.settingsOpen = true }
                            )
                            DropdownMenuItem(
                                text = { Text("About Frond") },
                                onClick = { menu.value = false; model.aboutOpen = true }
                            )
                        }
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("Add machine") },
                icon = { Icon(Icons.Outlined.Add, contentDescription = null) },
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
                onClick = { model.addMachine() }
            )
        }
    ) { inset ->
        val sessions = model.sessions

        LazyColumn(Modifier.padding(inset).fillMaxSize()) {
            item(key = "header") {
                Header("Machines", Modifier.padding(horizontal = 16.dp))
            }
            // Keying rows by id keeps each row's remembered menu state with its own session when
            // sessions are added, removed or reordered.
            items(sessions, key = { it.id }) { session ->
                SessionRow(
                    session = session,
                    editable = !copying,
                    onMenu = { model.reload() },
                    onEdit = { model.edit(it) },
                    onOpen = { model.start(session) },
                    onRename = { renaming.value = it },
                    onDuplicate = { duplicating.value = it },
                    onDelete = { deleting.value = it },
                    onExport = {
                        exporting.value = it
                        exportLauncher.launch("${it.name}.zip")
                    }
                )
            }
            if (model.sessions.isEmpty()) {
                item(key = "empty") { EmptyNote("No machines yet. Add one to get started.") }
            }
            // The trailing space lets the last row scroll clear of the floating Add machine
            // button.
            item { Spacer(Modifier.height(88.dp)) }
        }
    }

    CopyingDialog(model)

    val alert = model.alert
    if (alert != null) {
        // The alert splits into its title and its body text; either button or dismissing the
        // dialog clears it.
        val (title, body) = alert
        AlertDialog(
            onDismissRequest = { model.alert = null },
            confirmButton = { TextButton(onClick = { model.alert = null }) { Text("OK") } },
            title = { Text(title) },
            text = { Text(body) }
        )
    }

    renaming.value?.let { session ->
        val name = remember(session.id) {
            mutableStateOf(TextFieldValue(session.name, selection = TextRange(0, session.name.length)))
        }
        AlertDialog(
            onDismissRequest = { renaming.value = null },
            confirmButton = {
                TextButton(onClick = {
                    Sessions.rename(context, session, name.value.text)
                    renaming.value = null
                    model.reload()
                }) { Text("Rename") }
            },
            dismissButton = { TextButton(onClick = { renaming.value = null }) { Text("Cancel") } },
            title = { Text("Rename machine") },
            text = {
                val focus = remember { FocusRequester() }
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().focusRequester(focus)
                )
                LaunchedEffect(Unit) { focus.requestFocus() }
            }
        )
    }

    duplicating.value?.let { session ->
        // Both are read off the main thread.
        val choices by produceState<List<CardChoice>?>(null, session.id) {
            value = withContext(Dispatchers.IO) { Sessions.cardChoices(context, session) }
        }
        val names by produceState<Pair<String, String>?>(null, session.id) {
            value = withContext(Dispatchers.IO) { Sessions.cardNames(context, session) }
        }

        // Clears the holder first, so this whole block leaves composition, then starts a
        // cancellable duplicate with the chosen card option.
        fun writeOut(choice: CardChoice) {
            duplicating.value = null
            val appContext = context.applicationContext
            model.runCopy(errorTitle = "Couldn't duplicate the session", success = null, cancellable = true) { cancelled ->
                Sessions.duplicate(appContext, session, cancelled, choice)
            }
        }

        // Until the choices have loaded, nothing is shown for the duplicate.
        choices?.let { all ->
            if (all.isEmpty()) {
                // Nothing to choose between: the duplicate goes ahead with a copy of the card.
                LaunchedEffect(session.id) { writeOut(CardChoice.COPY) }
            } else {
                // Confirming passes the selected choice straight to writeOut.
                ChoiceDialog(
                    title = "Duplicate ${session.name}",
                    options = all,
                    label = { CardChoices.choiceLabel(it) },
                    action = "Duplicate",
                    onDismiss = { duplicating.value = null },
                    note = { choice ->
                        CardChoices.duplicateClause(
                            choice,
                            names?.first ?: "its card",
                            names?.second ?: "a copy of its card",
                            session.name
                        )
                    },
                    onChoose = ::writeOut
                )
            }
        }
    }

    deleting.value?.let { session ->
        // The detail is read off the main thread; the dialog shows without it until it is ready.
        val detail by produceState<String?>(null, session.id) {
            value = withContext(Dispatchers.IO) { Sessions.deleteClause(context, session) }
        }
        // A delegated property cannot be smart cast, so the value is copied into a local for the
        // null check below.
        val message = detail
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            confirmButton = {
                TextButton(onClick = {
                    deleting.value = null
                    val appContext = context.applicationContext
                    model.runCopy(errorTitle = "Couldn't delete the session", success = null, cancellable = true) { cancelled ->
                        Sessions.delete(appContext, session, cancelled)
                    }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("Cancel") } },
            title = { Text("Delete ${session.name}?") },
            text = if (message != null) {
                { Text(message) }
            } else null
        )
    }
}

/**
 * Draws one session row: its name, a one-line subtitle, a coloured marker and a menu of actions. A
 * tap opens the session, and a long press renames it unless the session is old. Which menu items
 * are enabled depends on editable, session.old and session.saved.
 */
@Composable
internal fun SessionRow(
    session: Session,
    editable: Boolean,
    onMenu: () -> Unit,
    onEdit: (Session) -> Unit,
    onOpen: () -> Unit,
    onRename: (Session) -> Unit,
    onDuplicate: (Session) -> Unit,
    onDelete: (Session) -> Unit,
    onExport: (Session) -> Unit
) {
    val context = LocalContext.current
    // Whether this row's own menu is open, remembered separately for each row.
    val open = remember { mutableStateOf(false) }

    // Chooses the subtitle text, checking old before saved, so an old session never shows a save
    // time or size.
    val subtitle = when {
        // listOfNotNull drops a missing device label; with no device this gives just "Saved by an
        // older Frond", and with a label it gives "<label> · Saved by an older Frond".
        session.old ->
            listOfNotNull(session.device?.label, "Saved by an older Frond").joinToString(" · ")
        session.saved -> {
            // Shows the save time with date, time and a shortened month name, as formatted for the
            // device's locale.
            val saved = DateUtils.formatDateTime(
                context,
                session.savedAt,
                DateUtils.FORMAT_SHOW_DATE
                    or DateUtils.FORMAT_SHOW_TIME
                    or DateUtils.FORMAT_ABBREV_MONTH
            )
            listOfNotNull(session.device?.label, "Saved $saved", Formatter.formatShortFileSize(context, session.size))
                .joinToString(" · ")
        }
        else -> listOfNotNull(session.device?.label, "Not saved").joinToString(" · ")
    }

    ListItem(
        headlineContent = {
            Text(session.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
        },
        supportingContent = {
            Text(subtitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
        },
        leadingContent = {
            Marker(if (session.saved && !session.old) MaterialTheme.colorScheme.primary
                   else MaterialTheme.colorScheme.outlineVariant)
        },
        trailingContent = {
            Box {
                // onMenu runs before the menu opens; on the home screen it calls model.reload.
                IconButton(onClick = { onMenu(); open.value = true }) {
                    Icon(Icons.Outlined.MoreVert, contentDescription = "Machine menu")
                }
                DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
                    // Edit and Duplicate need both no copy in progress and a session that is not
                    // old.
                    DropdownMenuItem(
                        text = { Text("Edit") },
                        onClick = { open.value = false; onEdit(session) },
                        enabled = editable && !session.old
                    )
                    DropdownMenuItem(
                        text = { Text("Rename") },
                        onClick = { open.value = false; onRename(session) },
                        enabled = !session.old
                    )
                    DropdownMenuItem(
                        text = { Text("Duplicate") },
                        onClick = { open.value = false; onDuplicate(session) },
                        enabled = editable && !session.old
                    )
                    // Export needs a saved session that is not old, because export writes out the
                    // saved session.
                    DropdownMenuItem(
                        text = { Text("Export") },
                        onClick = { open.value = false; onExport(session) },
                        enabled = session.saved && !session.old
                    )
                    // Delete is always enabled, even for old sessions and while a copy is running.
                    DropdownMenuItem(
                        text = { Text("Delete") },
                        onClick = { open.value = false; onDelete(session) }
                    )
                }
            }
        },
        // A long press renames, except for sessions saved by an older Frond.
        modifier = Modifier.clickableRow(
            onLongClick = { if (!session.old) onRename(session) },
            onClick = onOpen
        )
    )
}

/**
 * Draws a thin 4 by 40 dp bar filled with the given colour, used as a row's status marker.
 */
@Composable
fun Marker(colour: Color) {
    Box(Modifier.size(width = 4.dp, height = 40.dp).background(colour))
}

/**
 * Draws a section label in upper case with wider letter spacing, in the primary colour.
 */
@Composable
fun Header(text: String, modifier: Modifier = Modifier) {
    Text(
        text.uppercase(Locale.ROOT),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge.copy(letterSpacing = 1.5.sp),
        modifier = modifier.padding(vertical = 8.dp)
    )
}

/**
 * Draws a muted body-text note, padded to line up with the list.
 */
@Composable
fun EmptyNote(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(16.dp)
    )
}

/**
 * Places an indeterminate spinner in the middle of a full-width padded box.
 */
@Composable
fun Progress() {
    Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/**
 * Wraps combinedClickable. Leaving onLongClick null gives the row no long-press action, and a
 * plain tap always calls onClick.
 */
fun Modifier.clickableRow(onLongClick: (() -> Unit)? = null, onClick: () -> Unit): Modifier =
    combinedClickable(onLongClick = onLongClick, onClick = onClick)
