/*
 * Draws the card library screen and hands the user's actions to the two models passed in.
 * HomeModel supplies notices, alerts and the shared copy job; CardsModel supplies the card rows
 * and performs the card operations. Short-lived dialog choices are remembered locally in the
 * composable. Others, such as the folder plan, link choices, import kinds and the file browser,
 * live on the models. Each of those dialogs shows while its field is non-null and closes by
 * setting it back to null. Every card row builds its own actions menu and enables items by whether
 * an exchange or the card's holder is busy.
 */
package com.rm.frond.ui

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.rm.frond.CardChoices
import com.rm.frond.Cards
import com.rm.frond.CardsModel
import com.rm.frond.HomeModel

/** The Cards screen: the card library in sections, with its dialogs. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CardsScreen(home: HomeModel, model: CardsModel) {
    // Remembered so it survives recomposition; only the notice effect below uses it.
    val snackbar = remember { SnackbarHostState() }
    var menuOpen by remember { mutableStateOf(false) }
    // True while NewCardDialog is open; the floating button sets it only when no copy is running.
    var newCard by remember { mutableStateOf(false) }
    // Which card, if any, a dialog is open for; null is none.
    var renaming by remember { mutableStateOf<CardChoices.Row?>(null) }
    var deleting by remember { mutableStateOf<CardChoices.Row?>(null) }
    // The card whose formatting is being confirmed.
    var discarding by remember { mutableStateOf<CardChoices.Row?>(null) }
    // The card a save-file dialog is exporting for.
    var exporting by remember { mutableStateOf<CardChoices.Row?>(null) }

    // One card image picked from storage.
    val importImage = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { if (it != null) model.importImage(it) }

    // Cards from the images of a chosen folder.
    val openFolder = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { if (it != null) model.startFolder(it) }

    // Export writes the card to a file chosen in the system save dialog.
    val saveImage = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { destination ->
        val row = exporting
        // The row is read into a local first because this field is cleared on every result,
        // including a cancelled save dialog with a null destination, so no row stays pending for a
        // later export.
        exporting = null
        // Export runs only when the user picked a file and a row was recorded before the launch in
        // onExport.
        if (destination != null && row != null) model.export(row, destination)
    }

    // Shows the notice once, then clears it unless a newer one replaced it.
    val notice = home.notice
    // Keyed on the notice value, so a new notice cancels the running effect. For example, while
    // notice A shows, B arrives: A's effect is cancelled, its finally block sees home.notice equal
    // to B rather than A and leaves B alone, and a new effect shows B.
    LaunchedEffect(notice) {
        if (notice == null) return@LaunchedEffect
        try {
            // Suspends until the snackbar is dismissed or times out, so the finally block runs
            // only after the notice has been shown or cancelled.
            snackbar.showSnackbar(notice)
        } finally {
            if (home.notice == notice) home.notice = null
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Cards") },
                navigationIcon = {
                    IconButton(onClick = { home.closeCards() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                },
                actions = {
                    Box(contentAlignment = Alignment.TopStart) {
                        IconButton(onClick = { menuOpen = true }) {
                            Icon(Icons.Filled.CreateNewFolder, "Library")
                        }
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            // Both import items are disabled while a copy runs, matching the
                            // floating button's check.
                            DropdownMenuItem(
                                text = { Text("Import card image") },
                                onClick = { menuOpen = false; importImage.launch(arrayOf("*/*")) },
                                enabled = !home.copying,
                            )
                            // Launched with null, so the folder picker opens without a suggested
                            // start folder.
                            DropdownMenuItem(
                                text = { Text("Import cards from a folder") },
                                onClick = { menuOpen = false; openFolder.launch(null) },
                                enabled = !home.copying,
                            )
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("New card") }, icon = { Icon(Icons.Filled.Add, null) },
                onClick = { if (!home.copying) newCard = true },
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            )
        },
    ) { padding ->
        val rows = model.rows
        LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            // Null rows mean the library is still loading, so only a progress item is shown.
            if (rows == null) {
                item(key = "loading") { Progress() }
            } else {
                // LazyColumn keys must be unique; the "h" and "e" prefixes keep a section's header
                // and empty-note keys apart, and card rows use card.id.
                for ((title, sticks) in CardChoices.sections(rows)) {
                    item(key = "h$title") {
                        Header(title, Modifier.padding(start = 16.dp, top = 8.dp))
                    }
                    // The empty note is chosen by title: a section titled exactly "SD cards" gets
                    // the SD note, and any other title gets the Memory Stick note.
                    if (sticks.isEmpty()) {
                        item(key = "e$title") {
                            EmptyNote(
                                if (title == "SD cards") "No SD cards."
                                else "No Memory Sticks.",
                            )
                        }
                    }
                    // A row counts as in an exchange when the model reports one open for that card
                    // or when any copy is running, which locks most of its menu.
                    items(sticks, key = { it.card.id }) { card ->
                        CardRow(
                            row = card,
                            exchange = model.exchangeOpen(card) || home.copying,
                            running = card.holderRunning,
                            onRename = { renaming = it },
                            onDuplicate = { model.duplicate(it) },
                            onExport = { exporting = it; saveImage.launch(it.card.name) },
                            onFiles = { model.browse(it) },
                            onLink = { model.startLink(it) },
                            onTakeOut = { model.takeOut(it) },
                            onDelete = { deleting = it },
                        )
                    }
                }
            }
            // Room below the last row for the floating button.
            item { Spacer(Modifier.height(96.dp)) }
        }
    }

    // Drawn after the Scaffold so it sits above the list; it draws nothing unless home.copying is
    // true.
    CopyingDialog(home)

    // The file browser fills the screen; dismissing it goes up a folder, or
    // leaves the browser at the root.
    val browser = model.files
    // The browser is open exactly while its path is non-null.
    if (browser.path != null) {
        // Remembered inside the if, so a fresh snackbar state is made each time the browser opens
        // and dropped when it closes.
        val files = remember { SnackbarHostState() }
        val context = LocalContext.current
        // Keyed on the note: clearing it after the toast restarts the effect, which then finds
        // null and stops, so each note is toasted once.
        LaunchedEffect(browser.note) {
            val message = browser.note
            if (message != null) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                browser.note = null
            }
        }

        // Back and outside taps walk the folders. At "/a/b" a dismissal calls up(); at "/" it
        // calls leaveFiles() and closes the browser.
        Dialog(
            onDismissRequest = { if (browser.path == "/") browser.leaveFiles() else browser.up() },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            ),
        ) {
            // usePlatformDefaultWidth = false together with fillMaxSize lets the surface cover the
            // whole screen.
            Surface(modifier = Modifier.fillMaxSize()) { CardFilesScreen(browser, files) }
        }
    }

    // A card the browser cannot use; the one way on is to format it.
    browser.mismatched?.let { mismatched ->
        AlertDialog(
            onDismissRequest = { browser.mismatched = null },
            title = { Text("Card not formatted") },
            text = { Text("The card has no formatted disk image, so its size cannot be read and the console cannot use it. Format it against the drawer to add one.") },
            confirmButton = {
                TextButton(onClick = {
                    browser.mismatched = null
                    discarding = mismatched
                }) { Text("Format") }
            },
            dismissButton = {
                TextButton(onClick = { browser.mismatched = null }) { Text("Cancel") }
            },
        )
    }

    // The one operation that empties a card. Destructive, so it is asked.
    discarding?.let { target ->
        AlertDialog(
            onDismissRequest = { discarding = null },
            title = { Text("Format this card?") },
            text = { Text("This formats the card: every file the emulator has put on it is deleted, for good, and none of them can be recovered. Make sure it is a blank card, not one with files you want.") },
            confirmButton = {
                TextButton(onClick = { discarding = null; browser.discard(target) }) {
                    // This dialog is also reached from the unformatted-card dialog's Format
                    // button, which moves the card into discarding. Formatting is therefore always
                    // confirmed here, and it runs on the target captured by let after discarding
                    // is cleared.
                    Text("Format the card")
                }
            },
            dismissButton = {
                TextButton(onClick = { discarding = null }) { Text("Cancel") }
            },
        )
    }

    // A message from the home model, shown until it is dismissed.
    home.alert?.let { (title, body) ->
        AlertDialog(
            onDismissRequest = { home.alert = null },
            title = { Text(title) },
            text = { Text(body) },
            confirmButton = {
                TextButton(onClick = { home.alert = null }) { Text("OK") }
            },
        )
    }

    // Choose a name, a type and a size for the new card, then make it.
    if (newCard) {
        // The dialog is closed before make runs, so it disappears whatever make does.
        NewCardDialog(
            model.library,
            null,
            onDismiss = { newCard = false },
            onMake = { name, kind, size ->
                newCard = false
                model.make(name, kind, size)
            },
        )
    }

    // The same choice for a folder's cards.
    model.folder?.let { plan ->
        FolderCardDialog(
            library = model.library,
            draft = plan,
            onDismiss = { model.folder = null },
            onMake = { name, kind, size ->
                model.folder = null
                model.makeFromFolder(plan, name, kind, size)
            },
        )
    }

    // The rename dialog starts from the card's current name; the row captured here is the one
    // renamed, even after renaming is cleared.
    renaming?.let { row ->
        RenameCardDialog(
            name = row.card.name,
            onDismiss = { renaming = null },
            onRename = { name -> renaming = null; model.rename(row, name) },
        )
    }

    // The wording follows the link count: 0 gives the plain warning, 1 says "1 machine", and 3
    // says "3 machines".
    deleting?.let { row ->
        val linked = row.links.size
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Delete this card?") },
            text = {
                Text(
                    when (linked) {
                        0 -> "Delete ${row.card.name}? Its files are lost."
                        1 -> "Delete ${row.card.name}? It is linked to 1 machine, and its files are lost."
                        else -> "Delete ${row.card.name}? It is linked to $linked machines, and its files are lost."
                    },
                )
            },
            confirmButton = {
                TextButton(onClick = { deleting = null; model.delete(row) }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Cancel") } },
        )
    }

    // onLink does not clear model.linking, so the dialog stays until the model changes that field
    // or onDismiss runs.
    model.linking?.let { (card, options) ->
        LinkCardsDialog(
            cardName = card.name,
            options = options,
            onDismiss = { model.linking = null },
            onLink = { picked -> model.link(card, picked) },
        )
    }

    // Pick the type of an imported card image.
    model.importing?.let { (_, kinds) ->
        ChoiceDialog(
            title = "Import card image",
            options = kinds,
            label = { Cards.kindName(it) },
            action = "Import",
            onDismiss = { model.importAs(null) },
            onChoose = { model.importAs(it) },
        )
    }
}

/**
 * One card's list item. The marker is colored primary when the card is in a machine, else
 * outlineVariant. The subtitle joins size and status text. Every menu item closes the menu before
 * passing the row to its callback.
 */
@Composable
internal fun CardRow(
    row: CardChoices.Row,
    exchange: Boolean,
    running: Boolean,
    onRename: (CardChoices.Row) -> Unit,
    onDuplicate: (CardChoices.Row) -> Unit,
    onExport: (CardChoices.Row) -> Unit,
    onFiles: (CardChoices.Row) -> Unit,
    onLink: (CardChoices.Row) -> Unit,
    onTakeOut: (CardChoices.Row) -> Unit,
    onDelete: (CardChoices.Row) -> Unit,
) {
    // Menu state is per row; the row's composition is tied to its card.id key in the list.
    var open by remember { mutableStateOf(false) }
    ListItem(
        headlineContent = {
            Text(row.card.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
        },
        supportingContent = {
            Text("${CardChoices.sizeText(row.card)} · ${CardChoices.statusText(row)}")
        },
        leadingContent = {
            Marker(
                if (row.inMachine) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.outlineVariant,
            )
        },
        trailingContent = {
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { open = true }) {
                    Icon(Icons.Filled.MoreVert, "Actions")
                }
                DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                    // idle is false while an exchange is open or the holder is running. For a
                    // running card with no exchange, Rename and Link stay enabled, while Files,
                    // Duplicate, Export, Take out and Delete are disabled.
                    val idle = !exchange && !running
                    // While the holder runs, Files shows a small spinner and is disabled.
                    DropdownMenuItem(
                        text = { Text("Files") },
                        onClick = { open = false; onFiles(row) },
                        trailingIcon = if (running) {
                            { CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) }
                        } else {
                            null
                        },
                        enabled = idle,
                    )
                    // Rename and Link need only the absence of an exchange, not an idle holder.
                    DropdownMenuItem(
                        text = { Text("Rename") },
                        onClick = { open = false; onRename(row) },
                        enabled = !exchange,
                    )
                    DropdownMenuItem(
                        text = { Text("Duplicate") },
                        onClick = { open = false; onDuplicate(row) },
                        enabled = idle,
                    )
                    DropdownMenuItem(
                        text = { Text("Export") },
                        onClick = { open = false; onExport(row) },
                        enabled = idle,
                    )
                    DropdownMenuItem(
                        text = { Text("Link") },
                        onClick = { open = false; onLink(row) },
                        enabled = !exchange,
                    )
                    // Shown only for a card with a holder, whose text is used in the label.
                    row.holder?.let { holder ->
                        DropdownMenuItem(
                            text = { Text("Take out of $holder") },
                            onClick = { open = false; onTakeOut(row) },
                            enabled = idle,
                        )
                    }
                    // Delete needs both an idle card and one in the drawer.
                    DropdownMenuItem(
                        text = { Text("Delete") },
                        onClick = { open = false; onDelete(row) },
                        // Only cards in the drawer can be deleted.
                        enabled = idle && row.inDrawer,
                    )
                }
            }
        },
    )
}

/**
 * Blocks the screen during a copy. onDismissRequest does nothing, so back and outside taps cannot
 * close it. A non-null copyProgress gives a bar filled to that fraction; otherwise the
 * indeterminate Progress() shows. A Cancel button appears only when the copy is cancellable.
 */
@Composable
fun CopyingDialog(home: HomeModel) {
    // Returns before composing anything, so no dialog exists while no copy runs.
    if (!home.copying) return
    AlertDialog(
        onDismissRequest = {},
        title = { Text(home.copyLabel) },
        text = {
            home.copyProgress?.let { fraction ->
                LinearProgressIndicator(
                    progress = { fraction },
                    modifier = Modifier.padding(vertical = 16.dp),
                )
            } ?: Progress()
        },
        confirmButton = {},
        dismissButton = if (home.cancellable) {
            { TextButton(onClick = { home.cancelCopy() }) { Text("Cancel") } }
        } else {
            null
        },
    )
}
