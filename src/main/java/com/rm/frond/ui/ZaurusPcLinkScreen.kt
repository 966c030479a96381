/*
 * Renders the PC Link browser for `model.pcLink`, drawing its folder path, progress, error and
 * entry list and calling back into the link for every user action. Sending goes through the system
 * open-document picker, whose chosen uri is handed to `send`. Saving is driven by the link itself:
 * a change of `saveName` makes `startSave` offer a file name, the create-document picker opens
 * with it, and the result returns through `finishSave`. Each entry row either opens a subfolder or
 * receives a file.
 */
package com.rm.frond.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.rm.frond.RunningModel
import com.rm.frond.ZaurusPcLink

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ZaurusPcLinkScreen(model: RunningModel) {
    // A cancelled picker yields a null uri, which is dropped here, so `send` only ever sees a
    // chosen document.
    val openLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { model.pcLink?.send(it) }
    }
    // Unlike the open picker, the result goes to `finishSave` even when it is null after a cancel.
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        model.pcLink?.finishSave(uri)
    }
    // The launchers are created above this early return, so they are registered even on passes
    // that draw nothing because there is no link.
    val link = model.pcLink ?: return
    // Reruns whenever `saveName` changes. A null from `startSave` opens no picker; otherwise the
    // returned value becomes the suggested name for the new document.
    LaunchedEffect(link.saveName) { link.startSave()?.let(saveLauncher::launch) }
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            // Consumes taps on the screen's background.
            .pointerInput(Unit) { detectTapGestures(onTap = {}) },
        topBar = {
            TopAppBar(
                title = { Text("PC Link") },
                navigationIcon = {
                    if (link.folder.isNotEmpty()) IconButton(onClick = link::back, enabled = link.idle) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                },
                actions = {
                    TextButton(onClick = { openLauncher.launch(arrayOf("*/*")) }, enabled = link.canSend) { Text("Send") }
                    IconButton(onClick = link::refresh, enabled = link.idle) { Icon(Icons.Filled.Refresh, null) }
                    IconButton(onClick = link::close, enabled = !link.closing) { Icon(Icons.Filled.Close, null) }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding)) {
            // Shows the link's own label for the current location rather than the raw `folder`
            // string.
            Text(link.pathLabel, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), style = MaterialTheme.typography.titleSmall)
            (if (link.closing) "Disconnecting" else link.operation)?.let { busy ->
                LinearProgressIndicator(Modifier.fillMaxWidth())
                // While closing, "Disconnecting" replaces any running operation. When neither
                // applies, the value is null and both the bar and the text are left out.
                Text(busy, Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            }
            link.error?.let {
                // The error is shown above any entries, so a listing can still appear beneath it.
                Text(it, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.error)
            }
            // A null list draws nothing. An empty one shows a note whose wording depends on
            // whether a card is being chosen.
            link.entries?.let { entries ->
                if (entries.isEmpty()) {
                    EmptyNote(if (link.choosingCard) "No cards are available." else "No files")
                }
                LazyColumn(Modifier.fillMaxSize()) {
                    items(entries) { entry ->
                        PcLinkEntry(entry, link)
                    }
                }
            }
        }
    }
}

/**
 * Directories get an icon and open on click; files get a Save button. Both actions are disabled
 * while the link is not idle.
 */
@Composable
private fun PcLinkEntry(entry: ZaurusPcLink.Entry, link: ZaurusPcLink) {
    ListItem(
        headlineContent = { Text(link.displayName(entry), maxLines = 1, overflow = TextOverflow.Ellipsis) },
        leadingContent = if (entry.directory) {
            { Icon(Icons.AutoMirrored.Filled.Article, null) }
        } else null,
        trailingContent = if (!entry.directory) {
            {
                // Only the entry's bare name is passed, not a path joined with the current folder.
                TextButton(onClick = { link.receive(entry.name) }, enabled = link.idle) {
                    Text("Save")
                }
            }
        } else null,
        modifier = if (entry.directory) {
            Modifier.clickable(enabled = link.idle) {
                // The path is joined with "/" unless at the root. For example, entry "b" gives "b"
                // when `folder` is empty and "a/b" when `folder` is "a".
                link.openFolder(if (link.folder.isEmpty()) entry.name else link.folder + "/" + entry.name)
            }
        } else Modifier,
    )
}
