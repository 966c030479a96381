/*
 * A Compose screen that lists the entries of one folder from a FilesModel, lets the user select
 * them and sends file operations to the model. Selection, sort order, a held clip for move or
 * copy, and the flags that open menus and dialogs are all local state, while the listing, the busy
 * state and the writes live in the model. System pickers are launched through activity-result
 * launchers, and the entries to export are stashed in state before each launch so the callback
 * knows what to write. The bottom bar shows actions for the selection when there is one, or paste
 * and add actions otherwise. Dialogs composed after the Scaffold confirm rename, delete and new
 * folder, and answer name clashes raised by the model's prompt.
 */
package com.rm.frond.ui

import android.content.Context
import android.text.format.DateFormat
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.rm.frond.CardFiles
import com.rm.frond.FatImage
import com.rm.frond.FileList
import com.rm.frond.FilesModel
import com.rm.frond.SdCard
import java.util.Date

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CardFilesScreen(model: FilesModel, snackbar: SnackbarHostState) {
    val context = LocalContext.current
    // With no current path nothing is composed at all; every remember below sits after this
    // return, so their state exists only while a path is set.
    val path = model.path ?: return
    var sorting by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<FatImage.Entry?>(null) }
    var deleting by remember { mutableStateOf(emptyList<FatImage.Entry>()) }
    var exporting by remember { mutableStateOf<FatImage.Entry?>(null) }
    var exportingMany by remember { mutableStateOf(emptyList<FatImage.Entry>()) }
    var newFolder by remember { mutableStateOf(false) }
    var clip by remember { mutableStateOf<Clip?>(null) }
    var goto by remember { mutableStateOf(false) }
    var sort by rememberSaveable { mutableStateOf(FileList.Sort.NAME) }
    // Keyed on path, so moving into another folder drops the selection; names rather than entries
    // are stored, so a selection survives the model handing over fresh entry objects.
    var picked by remember(path) { mutableStateOf(emptySet<String>()) }
    val idle = model.busy == null
    // Write actions need both no running job and a writable card; read-only actions such as Export
    // need only idleness.
    val writable = idle && model.canWrite

    val addFiles = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris -> if (uris.isNotEmpty()) model.addFiles(uris) }
    val addFolder = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { uri -> uri?.let { model.addFolder(it) } }
    val exportTo = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { uri ->
        val targets = exportingMany; exportingMany = emptyList()
        if (uri != null && targets.isNotEmpty()) {
            picked = emptySet(); model.exportEntries(targets, uri)
        }
    }
    val exportAs = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        val target = exporting; exporting = null
        if (uri != null && target != null) model.exportFile(target, uri)
    }

    val listed = FileList.sorted(model.entries, sort)
    // Built from the current listing, so picked names that no longer exist here count neither in
    // the title nor in any action.
    val chosen = listed.filter { it.name in picked }

    // Absolute path of an entry in the folder now shown; used for opening folders and for the
    // paths a clip holds.
    fun fullPath(entry: FatImage.Entry): String = SdCard.joined(path, entry.name)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (chosen.isNotEmpty()) "${chosen.size} selected"
                        else if (model.folders) "${model.title} $path"
                        else model.title,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                },
                navigationIcon = {
                    if (chosen.isNotEmpty()) {
                        // While anything is selected the navigation icon clears the selection
                        // instead of going back.
                        IconButton({ picked = emptySet() }) { Icon(Icons.Filled.Close, "Clear selection") }
                    } else IconButton(onClick = {
                        if (path == "/") model.leaveFiles() else model.up()
                    }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
                actions = {
                    if (listed.isNotEmpty()) {
                        TextButton({ picked = listed.map { it.name }.toSet() }) { Text("All") }
                    }
                    Box {
                        IconButton(onClick = { sorting = true }) {
                            Icon(Icons.AutoMirrored.Filled.Sort, "Sort")
                        }
                        DropdownMenu(sorting, { sorting = false }) {
                            // Each sort order becomes one menu item, with the active order marked
                            // by a check; sort is saveable, so it outlives recreation, unlike the
                            // other flags here.
                            FileList.Sort.entries.forEach { order ->
                                DropdownMenuItem(
                                    text = { Text("${if (order == sort) "✓ " else ""}Sort by ${order.label.lowercase()}") },
                                    onClick = { sorting = false; sort = order },
                                )
                            }
                        }
                    }
                    if (model.shortcuts.isNotEmpty()) {
                        Box {
                            IconButton({ goto = true }) { Icon(Icons.Filled.Folder, "Find a folder") }
                            DropdownMenu(goto, { goto = false }) {
                                model.shortcuts.forEach { name ->
                                    DropdownMenuItem(
                                        text = { Text("Go to $name") },
                                        onClick = { goto = false; model.open(name) },
                                        enabled = idle,
                                    )
                                }
                            }
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = {
            Surface(tonalElevation = 2.dp) {
                Row(
                    Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val pad = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
                    // Taking the leftover width and scrolling sideways keeps the leave button at
                    // the right visible however many actions appear.
                    Row(
                        Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        if (chosen.isNotEmpty()) {
                            OutlinedButton(
                                { deleting = chosen },
                                enabled = writable,
                                shape = MaterialTheme.shapes.small,
                                contentPadding = pad,
                            ) { Text("Delete") }
                            if (model.folders) {
                                // Clip(paths, move)
                                OutlinedButton(
                                    {
                                        // The clip keeps full paths, not entries, and unlike the
                                        // selection it is not keyed on path, so it stays held
                                        // while the user navigates to the destination folder.
                                        clip = Clip(chosen.map { fullPath(it) }, true); picked = emptySet()
                                    },
                                    enabled = writable,
                                    shape = MaterialTheme.shapes.small,
                                    contentPadding = pad,
                                ) { Text("Move") }
                            }
                            if (model.folders) {
                                OutlinedButton(
                                    {
                                        clip = Clip(chosen.map { fullPath(it) }, false); picked = emptySet()
                                    },
                                    enabled = idle,
                                    shape = MaterialTheme.shapes.small,
                                    contentPadding = pad,
                                ) { Text("Copy") }
                            }
                            // Rename is offered only for exactly one selected entry and only in
                            // folder mode.
                            if (model.folders && chosen.size == 1) {
                                OutlinedButton(
                                    { renaming = chosen.first() },
                                    enabled = writable,
                                    shape = MaterialTheme.shapes.small,
                                    contentPadding = pad,
                                ) { Text("Rename") }
                            }
                            OutlinedButton(
                                { exportingMany = chosen; exportTo.launch(null) },
                                enabled = idle,
                                shape = MaterialTheme.shapes.small,
                                contentPadding = pad,
                            ) { Text("Export") }
                        } else {
                            clip?.let { held ->
                                OutlinedButton(
                                    { model.paste(held.paths, held.move); clip = null },
                                    enabled = writable,
                                    shape = MaterialTheme.shapes.small,
                                    contentPadding = pad,
                                ) { Text("Paste ${held.paths.size}", maxLines = 1) }
                            }
                            if (model.folders) {
                                OutlinedButton(
                                    { newFolder = true },
                                    enabled = writable,
                                    shape = MaterialTheme.shapes.small,
                                    contentPadding = pad,
                                ) { Text("Folder") }
                            }
                            OutlinedButton(
                                { addFiles.launch(arrayOf("*/*")) },
                                enabled = writable,
                                shape = MaterialTheme.shapes.small,
                                contentPadding = pad,
                            ) { Text("Add files") }
                            if (model.folders) {
                                OutlinedButton(
                                    { addFolder.launch(null) },
                                    enabled = writable,
                                    shape = MaterialTheme.shapes.small,
                                    contentPadding = pad,
                                ) { Text("Add folder") }
                            }
                        }
                    }
                    Button(
                        { model.insertEdited() },
                        enabled = idle,
                        shape = MaterialTheme.shapes.small,
                        contentPadding = pad,
                    ) { Text(model.leaveLabel, maxLines = 1) }
                }
            }
        },
    ) { inner ->
        LazyColumn(Modifier.padding(inner).fillMaxSize()) {
            item {
                val total = Formatter.formatShortFileSize(context, model.total)
                Text(
                    model.summary ?: (Formatter.formatShortFileSize(context, model.free) +
                        " free of " + total +
                        if (model.changed) " · Changed" else ""),
                    modifier = Modifier.padding(16.dp, 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // In folder mode an empty listing always shows the note; in flat mode the note waits
            // until no job is running.
            if (listed.isEmpty() && (model.folders || model.busy == null)) {
                item { EmptyNote(if (model.folders) "Empty folder" else "No databases") }
            }
            // Lazy list keys must be unique, so shortName must differ between every entry in one
            // listing.
            items(listed, key = { it.shortName }) { file ->
                val checked = file.name in picked
                Row(
                    Modifier.fillMaxWidth().clickable(enabled = idle) {
                        // The first matching case wins: with a selection active a tap toggles this
                        // row, otherwise a folder opens and a file goes to the save-as picker with
                        // its name suggested.
                        when {
                            chosen.isNotEmpty() ->
                                picked = if (checked) picked - file.name else picked + file.name
                            file.directory -> model.open(fullPath(file))
                            else -> { exporting = file; exportAs.launch(file.name) }
                        }
                    }.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The checkbox edits the same name set as a tap in selection mode; checking
                    // the first box is how selection mode starts.
                    Checkbox(checked, { picked = if (it) picked + file.name else picked - file.name })
                    Column(Modifier.weight(1f)) {
                        Text(file.name, style = MaterialTheme.typography.bodyLarge)
                        Text(detail(context, file), style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            item { Spacer(Modifier.height(16.dp)) }
        }
    }

    renaming?.let { target ->
        var name by remember(target) { mutableStateOf(target.name) }
        AlertDialog(
            onDismissRequest = { renaming = null },
            confirmButton = {
                TextButton(
                    onClick = { renaming = null; picked = emptySet(); model.renameEntry(target, name) },
                    enabled = name.isNotBlank(),
                ) { Text("Rename") }
            },
            dismissButton = { TextButton({ renaming = null }) { Text("Cancel") } },
            title = { Text("Rename") },
            text = {
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), singleLine = true)
            },
        )
    }
    if (deleting.isNotEmpty()) {
        // Captured so the confirm button deletes exactly the entries that opened the dialog.
        val targets = deleting
        AlertDialog(
            onDismissRequest = { deleting = emptyList() },
            confirmButton = {
                TextButton({ deleting = emptyList(); picked = emptySet(); model.deleteEntries(targets) }) {
                    Text("Delete")
                }
            },
            dismissButton = { TextButton({ deleting = emptyList() }) { Text("Cancel") } },
            title = {
                Text(if (targets.size == 1) "Delete ${targets.first().name}?" else "Delete ${targets.size} items?")
            },
            text = if (targets.any { it.directory }) {
                { Text("Folders are deleted with everything in them.") }
            } else null,
        )
    }
    if (newFolder) {
        // Not keyed, but the remember sits inside this if, so closing the dialog discards it and
        // each new folder starts from an empty name.
        var name by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { newFolder = false },
            confirmButton = {
                TextButton(onClick = { newFolder = false; model.makeFolder(name) }, enabled = name.isNotBlank()) {
                    Text("Create")
                }
            },
            dismissButton = { TextButton({ newFolder = false }) { Text("Cancel") } },
            title = { Text("New folder") },
            text = {
                val focus = remember { FocusRequester() }
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth().focusRequester(focus), singleLine = true)
                LaunchedEffect(Unit) { focus.requestFocus() }
            },
        )
    }

    // Asks what to do when a name being added already exists here.
    model.prompt?.asking?.let { step ->
        var all by remember(step) { mutableStateOf(false) }
        fun answer(clash: CardFiles.Clash) =
            model.prompt?.answer(CardFiles.Decision(clash, all))
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                Row {
                    TextButton({ answer(CardFiles.Clash.REPLACE) }) { Text("Replace") }
                    TextButton({ answer(CardFiles.Clash.SKIP) }) { Text("Skip") }
                    TextButton({ answer(CardFiles.Clash.KEEP_BOTH) }) { Text("Keep both") }
                }
            },
            dismissButton = { TextButton({ answer(CardFiles.Clash.CANCEL) }) { Text("Stop") } },
            title = { Text("${step.name} is already here") },
            text = {
                if (step.several) Row(
                    Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The checkbox is shown only when step.several is set, so for a single clash
                    // all stays false.
                    Checkbox(all, { all = it })
                    Text("For all")
                }
            },
        )
    }
}

/**
 * Builds a row subtitle: "Folder" for directories, else the size formatted for the device locale,
 * such as 2048 bytes as about 2 kB.
 */
private fun detail(context: Context, entry: FatImage.Entry): String {
    var text = if (entry.directory) "Folder"
        else Formatter.formatShortFileSize(context, entry.size)
    // A modified value of zero gets no date; any other value is passed to Date as epoch
    // milliseconds and formatted in the device's medium date style.
    if (entry.modified != 0L)
        text += " · " + DateFormat.getMediumDateFormat(context)
            .format(Date(entry.modified))
    return text
}
