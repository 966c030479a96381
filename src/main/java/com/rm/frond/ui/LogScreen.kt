/*
 * Renders a full-screen view of a log string, with a top bar offering back, copy-to-clipboard and
 * share actions. The text sits in a selection container so parts of it can be selected, and it
 * scrolls both vertically and horizontally in a monospace font. One vertical scroll state is
 * remembered across recompositions, and a keyed effect moves it to the end whenever the log string
 * changes, so new output stays in view. Copy puts the whole text on the clipboard and confirms
 * with a snackbar. Share hands the text to a system chooser. An empty log shows a placeholder
 * instead.
 */
package com.rm.frond.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Shows the emulator log, scrollable, copyable and shareable. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LogScreen(log: String, onClose: () -> Unit) {
    val context = LocalContext.current
    // Remembered so the same host survives recomposition; the Scaffold's SnackbarHost and the copy
    // action must share this one instance.
    val snackbar = remember { SnackbarHostState() }
    // showSnackbar suspends, so the click handler needs a scope tied to this composition to launch
    // it.
    val scope = rememberCoroutineScope()
    val vertical = rememberScrollState()
    // Keyed on log, so this runs on first composition and again on every change to the text,
    // cancelling any run still in progress.
    LaunchedEffect(log) { vertical.scrollTo(vertical.maxValue) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Emulator log") },
                navigationIcon = {
                    IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
                actions = {
                    TextButton(onClick = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("Emulator log", log))
                        scope.launch { snackbar.showSnackbar("Log copied") }
                    }) { Text("Copy") }
                    IconButton(onClick = {
                        val send = Intent(Intent.ACTION_SEND).apply {
                            // A plain text type lets any app that accepts text appear in the
                            // chooser.
                            type = "text/plain"
                            putExtra(Intent.EXTRA_SUBJECT, "Frond emulator log")
                            putExtra(Intent.EXTRA_TEXT, log)
                        }
                        context.startActivity(Intent.createChooser(send, null))
                    }) { Icon(Icons.Default.Share, "Share log") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        if (log.isEmpty()) {
            Text(
                "Nothing logged yet",
                modifier = Modifier.padding(padding).padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            // The Scaffold's padding keeps the text clear of the top bar.
            SelectionContainer(modifier = Modifier.padding(padding).fillMaxSize()) {
                // Inside horizontalScroll the text gets unbounded width, so long lines stay
                // unwrapped and scroll sideways with their own remembered state.
                Text(
                    log,
                    modifier = Modifier
                        .verticalScroll(vertical)
                        .horizontalScroll(rememberScrollState())
                        .padding(12.dp),
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 16.sp,
                )
            }
        }
    }
}
