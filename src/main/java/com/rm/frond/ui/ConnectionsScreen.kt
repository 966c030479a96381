/*
 * Builds the connections screen from a ConnectionsModel: this device's name, the list of
 * connections, the nearby peers, and a set of dialogs that act on them. Composition reads the
 * model's fields (name, loaded, rows, nearby, notice, pairing, request) directly, so the screen
 * redraws whenever the model changes them. Taps only set local flags or remember the row they
 * concern. Those values open a dialog, and confirming the dialog calls a model method such as
 * pairAddress, renamePeer or forget. The two pairing dialogs have no local flag; they stay on
 * screen only while the model's pairing or request value is non-null.
 */
package com.rm.frond.ui

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.rm.frond.ConnectionsModel
import com.rm.frond.HomeModel
import com.rm.frond.LinkWire
import com.rm.frond.Links

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectionsScreen(home: HomeModel, model: ConnectionsModel) {
    val context = LocalContext.current
    // Ask once for local-network access where the platform requires it; the result is not used.
    val askNetwork = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Keyed on Unit, so this runs when the screen first enters composition and not on
    // recomposition; the launch only happens on API level 37 or above and only when
    // Links.needsPermission reports true.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= 37 && Links.needsPermission(context)) askNetwork.launch("android.permission.ACCESS_LOCAL_NETWORK")
    }
    val snackbarState = remember { SnackbarHostState() }
    val notice = model.notice
    // Keyed on the notice, so a different notice cancels the running snackbar coroutine and starts
    // a new one; the finally block still runs on that cancellation, which is why it compares
    // before clearing. Setting the same text again without a null in between does not restart the
    // effect.
    LaunchedEffect(notice) {
        val text = notice ?: return@LaunchedEffect
        try {
            snackbarState.showSnackbar(text)
        } finally {
            // Clear the notice only if no newer one replaced it meanwhile.
            if (model.notice == text) model.notice = null
        }
    }

    // Plain Booleans open the dialogs that need no subject. The nullable rows both open a
    // per-connection dialog and carry the connection it acts on; they hold the row object as it
    // was when tapped, so its name, address or radio value is not refreshed while the dialog is
    // open.
    var menuOpen by remember { mutableStateOf(false) }
    var nearbyOpen by remember { mutableStateOf(false) }
    var addDialogOpen by remember { mutableStateOf(false) }
    var renameOpen by remember { mutableStateOf(false) }
    var renameRow by remember { mutableStateOf<LinkWire.ConnectionRow?>(null) }
    var addressRow by remember { mutableStateOf<LinkWire.ConnectionRow?>(null) }
    var forgetRow by remember { mutableStateOf<LinkWire.ConnectionRow?>(null) }
    var radioRow by remember { mutableStateOf<LinkWire.ConnectionRow?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ConnectionsTitle() },
                navigationIcon = {
                    IconButton(onClick = { home.closeConnections() }) { CloseIcon() }
                },
                actions = {
                    Box {
                        IconButton(onClick = { menuOpen = true }) { MoreIcon() }
                        // The menu has a single entry, which closes the menu and opens the same
                        // add-by-address dialog that the nearby dialog's confirm button leads to.
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            DropdownMenuItem(
                                text = { AddByAddressLabel() },
                                onClick = { menuOpen = false; addDialogOpen = true },
                            )
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarState) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { nearbyOpen = true },
                icon = { FabIcon() },
                text = { FabText() },
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            )
        },
    ) { padding ->
        LazyColumn(modifier = Modifier.padding(padding).fillMaxSize()) {
            // Fixed string keys give each single item a stable identity that cannot collide with
            // the prefixed per-row keys below.
            item(key = "self") {
                ListItem(
                    headlineContent = { Text("This Frond: ${model.name}", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    trailingContent = {
                        // Renaming stays disabled until the model has loaded.
                        TextButton(onClick = { renameOpen = true }, enabled = model.loaded) { RenameLabel() }
                    },
                )
            }
            item(key = "hc") { ConnectionsHeader() }
            // While loading, only the spinner item shows and the empty placeholder stays hidden;
            // the rows are still emitted, so any rows the model already holds appear under the
            // spinner.
            if (!model.loaded) item(key = "loading") { LoadingItem() }
            else if (model.rows.isEmpty()) item(key = "ec") { EmptyConnectionsItem() }
            // The "c" and "n" prefixes keep connection and nearby keys apart even when ids
            // coincide, but a repeated id within one list would give two equal keys, which
            // LazyColumn rejects.
            items(model.rows, key = { "c${it.id}" }) { row ->
                ConnectionRow(row,
                    onRename = { renameRow = it },
                    onAddress = { addressRow = it },
                    onRadio = { radioRow = it },
                    onForget = { forgetRow = it })
            }

            item(key = "hn") { NearbyHeader() }
            // Nearby has no loading item: before loading finishes, this section shows only its
            // header.
            if (model.loaded && model.nearby.isEmpty()) item(key = "en") { NearbyEmptyItem() }
            items(model.nearby, key = { "n${it.id}" }) { peer ->
                NearbyRow(peer, model)
            }
            // No key is given, so the footer is keyed by its position.
            item { FooterItem() }
        }
    }

    // The list is read from model.nearby on every recomposition, so peers appear while the dialog
    // is open. Tapping one closes the dialog and starts pairing at once, and the confirm button
    // switches to the address dialog instead of pairing.
    if (nearbyOpen) {
        AlertDialog(
            onDismissRequest = { nearbyOpen = false },
            confirmButton = { TextButton(onClick = { nearbyOpen = false; addDialogOpen = true }) { AddByAddressButtonText() } },
            dismissButton = { TextButton(onClick = { nearbyOpen = false }) { CancelLabel() } },
            title = { NearbyDialogTitle() },
            text = {
                Column {
                    if (model.nearby.isEmpty()) EmptyNote("No other Frond found")
                    model.nearby.forEach { peer ->
                        ListItem(
                            headlineContent = { Text(peer.name) },
                            supportingContent = { Text(peer.address) },
                            modifier = Modifier.clickableRow { nearbyOpen = false; model.pairNearby(peer) },
                        )
                    }
                }
            },
        )
    }
    // TextDialog trims the text, and with allowEmpty left false a blank address cannot be
    // submitted; the placeholder is only a hint and is never sent.
    if (addDialogOpen) {
        TextDialog(title = "Add by address", field = "Address", initial = "", confirm = "Pair", placeholder = "192.168.1.20",
            onDismiss = { addDialogOpen = false },
            onOk = { addDialogOpen = false; model.pairAddress(it) })
    }
    // Starts from the current model.name, and the button that sets renameOpen stays disabled until
    // the model has loaded, so the field is not seeded with a name that has not loaded yet.
    if (renameOpen) {
        TextDialog(title = "Rename", field = "Name", initial = model.name,
            onDismiss = { renameOpen = false },
            onOk = { renameOpen = false; model.rename(it) })
    }
    // Renames the connection by its id, so the call still targets that connection even if the
    // stored row object is out of date.
    renameRow?.let { row ->
        TextDialog(title = "Rename", field = "Name", initial = row.name,
            onDismiss = { renameRow = null },
            onOk = { renameRow = null; model.renamePeer(row.id, it) })
    }
    // Unlike the other text dialogs, this one allows an empty value, so clearing the field and
    // confirming calls setAddress with "".
    addressRow?.let { row ->
        TextDialog(title = "Address", field = "Address", initial = row.address, placeholder = "192.168.1.20", allowEmpty = true,
            onDismiss = { addressRow = null },
            onOk = { addressRow = null; model.setAddress(row.id, it) })
    }
    // Forgetting happens only through the confirm button; dismissing or cancelling just clears
    // forgetRow.
    forgetRow?.let { row ->
        AlertDialog(
            onDismissRequest = { forgetRow = null },
            confirmButton = { TextButton(onClick = { forgetRow = null; model.forget(row.id) }) { ForgetConfirmLabel() } },
            dismissButton = { TextButton(onClick = { forgetRow = null }) { CancelLabel() } },
            title = { ForgetDialogTitle() },
            text = { Text("Forget ${row.name}?") },
        )
    }
    radioRow?.let { row ->
        AlertDialog(
            onDismissRequest = { radioRow = null },
            confirmButton = { RadioDoneButton() },
            dismissButton = { TextButton(onClick = { radioRow = null }) { CancelLabel() } },
            title = { RadioDialogTitle() },
            text = {
                Column {
                    // The first value of each pair is compared with row.bluetoothRadio to mark the
                    // current choice, and the second is the visible label, e.g. "there" is
                    // labelled "<name>'s radio".
                    listOf("here" to "This Frond's radio", "there" to "${row.name}'s radio").forEach { (value, label) ->
                        ListItem(
                            headlineContent = { Text(label) },
                            modifier = Modifier.clickableRow {
                                radioRow = null
                                // Choosing the option that is already selected only closes the
                                // dialog, so setRadio is called only for an actual change.
                                if (row.bluetoothRadio != value) model.setRadio(row.id, value)
                            },
                            leadingContent = { RadioButton(selected = row.bluetoothRadio == value, onClick = null) },
                        )
                    }
                }
            },
        )
    }
    // enterCode and cancelPairing are handed on without closing anything here, so whether the
    // dialog goes away depends on what the model does with model.pairing.
    model.pairing?.let { out ->
        PairCodeDialog(out, onPair = { model.enterCode(it) }, onCancel = { model.cancelPairing() })
    }

    // Incoming pairing request.
    model.request?.let { req ->
        AlertDialog(
            onDismissRequest = { },
            confirmButton = { RequestConfirmButton() },
            dismissButton = { TextButton(onClick = { model.dismissRequest() }) { DismissLabel() } },
            title = { PairRequestTitle() },
            text = { Text("${req.first} wants to pair. Code ${req.second}", style = MaterialTheme.typography.headlineSmall) },
        )
    }
}

/**
 * Outgoing pairing code entry. The typed code lives in this composable, so it survives updates to
 * out, for example after a failed attempt, and it is reset only when the dialog leaves
 * composition.
 */
@Composable
private fun PairCodeDialog(out: ConnectionsModel.PairOut, onPair: (String) -> Unit, onCancel: () -> Unit) {
    var code by remember { mutableStateOf("") }
    // The field may hold spaces; only the digits are submitted.
    val digits = code.filter(Char::isDigit)
    AlertDialog(
        // Only the buttons close this dialog.
        onDismissRequest = { },
        confirmButton = {
            TextButton(onClick = { onPair(digits) }, enabled = digits.length == 6 && !out.working && out.canRetry) { PairLabel() }
        },
        dismissButton = { TextButton(onClick = onCancel) { CancelLabel() } },
        title = { PairCodeTitle() },
        text = {
            Column {
                // The prompt depends on out.answered: "Connecting to …" is shown until it becomes
                // true, then the request to enter the shown code.
                if (out.answered) Text("Enter the code shown on ${out.name}")
                else Text("Connecting to ${out.name}…")
                OutlinedTextField(
                    value = code,
                    onValueChange = { typed ->
                        code = typed.filter { it.isDigit() || it == ' ' }.take(7)
                    },
                    label = { CodeFieldLabel() },
                    isError = out.problem != null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                // The same problem text also sets isError on the field above, so the message and
                // the red outline appear and disappear together.
                out.problem?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(top = 8.dp))
                }
            }
        },
    )
}

/** One-field dialog used for renaming and for entering addresses. */
@Composable
private fun TextDialog(
    title: String,
    field: String,
    initial: String,
    placeholder: String? = null,
    confirm: String = "OK",
    allowEmpty: Boolean = false,
    onDismiss: () -> Unit,
    onOk: (String) -> Unit,
) {
    // The text is seeded from initial only once; later changes to initial do not reach the field
    // while this dialog stays composed.
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onOk(text.trim()) }, enabled = allowEmpty || text.isNotBlank()) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { CancelLabel() } },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text(field) },
                placeholder = placeholder?.let { { Text(it) } },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        },
    )
}

@Composable
private fun ConnectionRow(
    row: LinkWire.ConnectionRow,
    onRename: (LinkWire.ConnectionRow) -> Unit,
    onAddress: (LinkWire.ConnectionRow) -> Unit,
    onRadio: (LinkWire.ConnectionRow) -> Unit,
    onForget: (LinkWire.ConnectionRow) -> Unit,
) {
    // Each row remembers its own menu state, and because items are keyed by id, an open menu stays
    // with its connection when the list reorders.
    var menuOpen by remember { mutableStateOf(false) }
    ListItem(
        headlineContent = { Text(row.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = { Text(LinkWire.connectionStatus(row)) },
        leadingContent = { Marker(if (row.up) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant) },
        trailingContent = {
            Box {
                IconButton(onClick = { menuOpen = true }) { MoreIcon() }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Each entry closes the menu before calling back; the callbacks only store the
                    // row in the screen's state, and the dialog opened from there does the work.
                    DropdownMenuItem(text = { renameMenuItemText() }, onClick = { menuOpen = false; onRename(row) })
                    DropdownMenuItem(text = { AddressLabel() }, onClick = { menuOpen = false; onAddress(row) })
                    DropdownMenuItem(text = { RadioLabel() }, onClick = { menuOpen = false; onRadio(row) })
                    DropdownMenuItem(text = { ForgetLabel() }, onClick = { menuOpen = false; onForget(row) })
                }
            }
        },
    )
}

/** A Frond found nearby, with a button that starts pairing with it. */
@Composable
private fun NearbyRow(peer: ConnectionsModel.Nearby, model: ConnectionsModel) {
    // The trailing button calls pairNearby directly, with no confirmation, just like tapping a
    // peer in the nearby dialog.
    ListItem(
        headlineContent = { Text(peer.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = { Text(peer.address) },
        leadingContent = nearbyMarker,
        trailingContent = { TextButton(onClick = { model.pairNearby(peer) }) { nearbyPairButtonText() } },
    )
}
