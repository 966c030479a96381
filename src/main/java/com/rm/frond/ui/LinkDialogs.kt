/*
 * Builds the Compose dialogs and one-line status texts for the device's links (serial, USB relay,
 * infrared beam, Bluetooth) and for card ejecting and picking. LinkChoiceDialog dispatches on
 * LinkKind. Serial, beam and Bluetooth use ConnectionChoiceDialog over a list of (id, label)
 * pairs. USB uses RelayDialog, which turns the relay's last and current BeamMode into the fields
 * of the generic LinkDialog and turns the edited fields back into a BeamMode through toMode. Each
 * dialog keeps its selection in remembered state and hands a value to the model only on confirm,
 * calling the dismiss callback before the model change.
 */
package com.rm.frond.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rm.frond.BeamMode
import com.rm.frond.BluetoothChoice
import com.rm.frond.BluetoothLink
import com.rm.frond.Cards
import com.rm.frond.InfraredChoice
import com.rm.frond.LinkStore
import com.rm.frond.NetRelay
import com.rm.frond.RunningModel
import com.rm.frond.Sessions
import com.rm.frond.UsbLink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Maps each relay phase to one line. The port and address are read from the mode with safe casts,
 * so only a Listen mode yields a port and only a Connect mode yields host:port, which is built by
 * NetRelay.hostPort. For example, WAITING with Listen(8081) gives "Waiting for a peer on port
 * 8081".
 */
internal fun relayText(s: NetRelay.Status) = when (s.phase) {
    NetRelay.Phase.OFF -> s.error?.let { "Off. $it" } ?: "Off"
    NetRelay.Phase.WAITING -> "Waiting for a peer on port ${(s.mode as? BeamMode.Listen)?.port}"
    NetRelay.Phase.CONNECTING ->
        "Connecting to " + (s.mode as? BeamMode.Connect)?.let { NetRelay.hostPort(it.host, it.port) }
    NetRelay.Phase.CONNECTED -> "Connected to ${s.peer ?: "a peer"}"
    NetRelay.Phase.DISCONNECTED -> s.error ?: "Disconnected"
}

/**
 * Reads the same status type as relayText, but only WAITING and CONNECTED get their own text. OFF,
 * CONNECTING and DISCONNECTED all fall through to the error or a plain "Off".
 */
internal fun debuggerText(s: NetRelay.Status) = when (s.phase) {
    NetRelay.Phase.WAITING -> "Waiting for gdb on port ${(s.mode as? BeamMode.Listen)?.port}"
    NetRelay.Phase.CONNECTED -> "gdb connected from ${s.peer ?: "the network"}"
    else -> s.error?.let { "Off. $it" } ?: "Off"
}

/**
 * An inactive link returns its status text unchanged and ignores radio. Otherwise radio becomes a
 * note appended after a period, with its first letter uppercased. For example, text "Paired" with
 * radio "disconnected: timed out" gives "Paired. Timed out". A null, blank or "off" radio leaves
 * the text bare.
 */
internal fun bluetoothText(s: BluetoothLink.Status, radio: String?): String {
    if (!s.active) return s.text
    val text = s.text
    val note = when {
        radio == null -> null
        // This test runs before the prefix test, so a "disconnected: " message that contains this
        // phrase is replaced by the fixed Palm OS instruction.
        radio.contains("turn Bluetooth off and on") -> "Turn Bluetooth off and on in Palm OS."
        radio.startsWith("disconnected: ") -> radio.removePrefix("disconnected: ")
        radio.isBlank() || radio == "off" -> null
        else -> radio
    } ?: return text
    return "$text. ${note.replaceFirstChar(Char::uppercaseChar)}"
}

// With the link off, the dialog starts from the last mode the relay used.
@Composable
private fun RelayDialog(
    title: String,
    labels: List<String>,
    relay: NetRelay,
    mode: BeamMode,
    onDismiss: () -> Unit,
    onChoose: (BeamMode) -> Unit,
) {
    val context = LocalContext.current
    // Remembered, so the stored last mode is read once while the dialog stays composed, not on
    // every recomposition.
    val last = remember { relay.last(context) }
    // With the link off, the last used mode (if any) seeds the port and address fields.
    val current = if (mode == BeamMode.Off) last ?: BeamMode.Off else mode
    // The radio starts at "off" whenever the link is off, even though the fields are prefilled
    // from the last mode. Otherwise it starts at the encoded mode's text before the first ':',
    // which must equal "listen" or "connect" for a radio button to show as selected. The address
    // prefers the last Connect mode over the current one.
    LinkDialog(
        title = title,
        labels = labels,
        defaultPort = relay.defaultPort,
        choice = if (mode == BeamMode.Off) "off" else current.encode().substringBefore(':'),
        port = (current as? BeamMode.Listen)?.port,
        address = (last as? BeamMode.Connect ?: current as? BeamMode.Connect)?.let { NetRelay.hostPort(it.host, it.port) },
        addresses = produceState<List<String>?>(null) {
            // The value starts as null, which LinkDialog shows as a lookup in progress. The lookup
            // runs on the IO dispatcher.
            value = withContext(Dispatchers.IO) { relayAddresses(context) }
        }.value,
        onDismiss = onDismiss,
        toMode = { choice, port, address ->
            when (choice) {
                "listen" -> NetRelay.port(port)?.let(BeamMode::Listen)
                "connect" -> relay.address(address)?.let { (host, p) -> BeamMode.Connect(host, p) }
                else -> BeamMode.Off
            }
        },
        onChoose = onChoose,
    )
}

/**
 * Generic over the mode type T. It offers three fixed choices and converts the raw selection, port
 * text and address text into a T through toMode. A null result disables the confirm button and
 * marks the visible field as an error.
 */
@Composable
private fun <T> LinkDialog(
    title: String,
    labels: List<String>,
    defaultPort: Int,
    choice: String,
    port: Int?,
    address: String?,
    addresses: List<String>?,
    onDismiss: () -> Unit,
    toMode: (choice: String, port: String, address: String) -> T?,
    onChoose: (T) -> Unit,
) {
    val values = listOf("off", "listen", "connect")
    var selected by remember { mutableStateOf(choice) }
    // A null port falls back to defaultPort, so the Listen field is never empty on open.
    var portText by remember { mutableStateOf(port?.toString() ?: defaultPort.toString()) }
    var addressText by remember { mutableStateOf(address.orEmpty()) }
    // Recomputed on every recomposition from the current field values, so validity follows each
    // keystroke.
    val result = toMode(selected, portText, addressText)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                // zip truncates to the shorter list: extra labels are dropped, and fewer than
                // three labels hide the trailing choices.
                values.zip(labels).forEach { (value, label) ->
                    ListItem(
                        headlineContent = { Text(label) },
                        modifier = Modifier.clickableRow { selected = value },
                        leadingContent = { RadioButton(selected == value, onClick = null) },
                    )
                }
                if (selected == "listen") {
                    // Input keeps only digits, up to five. For example, "80a812" becomes "80812".
                    // Range checking is left to toMode.
                    OutlinedTextField(
                        value = portText,
                        onValueChange = { portText = it.filter(Char::isDigit).take(5) },
                        label = { portLabel() },
                        modifier = Modifier.fillMaxWidth(),
                        isError = result == null,
                        singleLine = true,
                    )
                    // A null list means the lookup has not finished, while an empty list means it
                    // finished and found no address.
                    val line = when {
                        addresses == null -> "Looking up this device's address"
                        addresses.isEmpty() -> "No network address"
                        else -> "This device: " + addresses.joinToString(", ")
                    }
                    Text(
                        line,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                if (selected == "connect") {
                    // Each edit is trimmed, so leading and trailing spaces never reach toMode. The
                    // error state appears only after something is typed. An empty field still
                    // leaves confirm disabled if toMode rejects it.
                    OutlinedTextField(
                        value = addressText,
                        onValueChange = { addressText = it.trim() },
                        label = { addressLabel() },
                        placeholder = { Text("192.168.1.20:$defaultPort") },
                        modifier = Modifier.fillMaxWidth(),
                        isError = addressText.isNotEmpty() && result == null,
                        singleLine = true,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(enabled = result != null, onClick = { result?.let(onChoose) }) { confirmLabel() }
        },
        dismissButton = { TextButton(onClick = onDismiss) { cancelLabel() } },
    )
}

/**
 * Confirm closes the dialog first, then either opens the file exchange when files is true or runs
 * the eject as a model job with its progress and failure texts.
 */
@Composable
fun CardEjectDialog(model: RunningModel, files: Boolean, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { ejectTitle() },
        text = {
            val detail = if (files) {
                "Close any files open on the Palm first. Frond saves a recovery session before the exchange."
            } else {
                "Close any files open on the Palm first."
            }
            Text(detail)
        },
        confirmButton = {
            TextButton({
                onDismiss()
                if (files) model.openFiles()
                else model.job("Ejecting", "Couldn't eject the card") { it.eject() }
            }) { ejectLabel() }
        },
        dismissButton = { TextButton(onDismiss) { cancelLabel() } },
    )
}

/**
 * The picker hides while the new-card dialog, the link dialog, the change confirmation or a busy
 * job is active, so only one dialog shows at a time. Its state stays in the model, so it returns
 * once those clear.
 */
@Composable
fun CardPickerDialogs(model: RunningModel) {
    val context = LocalContext.current
    model.picker?.let { picker ->
        if (
            !model.pickerMaking &&
            model.pickerLinking == null &&
            !model.confirmingChange &&
            model.busy == null
        ) {
            CardPickerDialog(
                picker.title,
                picker.choices,
                picker.selected,
                { model.pick(it) },
                { model.pickerMaking = true },
                { model.startPickerLink() },
                { model.picker = null },
                { model.pickerOk() },
            )
        }
    }
    if (model.pickerMaking) {
        // The library is looked up from the sessions folder on each recomposition while
        // pickerMaking is true.
        val library = Cards.libraryFor(Sessions.folder(context))
        NewCardDialog(library, model.device, { model.pickerMaking = false }) { name, kind, size ->
            model.makeCard(name, kind, size)
        }
    }
    // pickerLinking holds the card and its possible peers; clearing it closes the dialog.
    model.pickerLinking?.let { (card, peers) ->
        LinkCardsDialog(card.name, peers, { model.pickerLinking = null }) { model.linkFromPicker(card, it) }
    }
    // Dismissing outside the buttons counts the same as discarding.
    if (model.confirmingChange) {
        AlertDialog(
            title = { confirmChangeTitle() },
            text = { confirmChangeText() },
            onDismissRequest = { model.confirmChange(false) },
            confirmButton = { TextButton(onClick = { model.confirmChange(true) }) { confirmChangeLabel() } },
            dismissButton = { TextButton(onClick = { model.confirmChange(false) }) { discardChangeLabel() } },
        )
    }
}

/**
 * The remembered choice lists below have no keys, so they are built once per dialog and do not
 * change if the model's choice changes while the dialog is open.
 */
@Composable
fun LinkChoiceDialog(kind: LinkKind, model: RunningModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    when (kind) {
        LinkKind.SERIAL -> {
            val choice = model.serial.choice
            val all = remember { InfraredChoice.serialChoices(choice, LinkStore.choices(InfraredChoice.folder(context)), model.device.modem) }
            ConnectionChoiceDialog("Serial port", choice, onDismiss, all) {
                onDismiss()
                model.changeSerial(it)
            }
        }
        LinkKind.USB -> RelayDialog("USB HotSync", listOf("Off", "Wait for a peer", "Connect to an address"), UsbLink, model.usb.mode, onDismiss) {
            onDismiss()
            model.changeUsb(it)
        }
        LinkKind.BEAM -> {
            val choice = model.beam.choice
            val all = remember {
                InfraredChoice.infraredChoices(choice, LinkStore.choices(InfraredChoice.folder(context)), model.device.irPhone)
            }
            var pending by remember { mutableStateOf<String?>(null) }
            // The permission result is ignored; the printer choice applies whether or not
            // notifications are granted.
            val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
            ConnectionChoiceDialog("Infrared beaming", choice, onDismiss, all) { new ->
                if (choice == "printer" && new != choice && model.irPrinter?.unsaved == true) {
                    pending = new
                    return@ConnectionChoiceDialog
                }
                onDismiss()
                model.changeBeam(new)
                // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so it is
                // requested only on those versions, only for the printer choice, and only when not
                // already granted.
                if (new == "printer" && Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT &&
                    context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            // Replace applies the parked choice exactly as a direct choice would, but skips the
            // notification request. Keep only clears pending, leaving the choice dialog open.
            pending?.let { new ->
                AlertDialog(
                    onDismissRequest = { pending = null },
                    title = { printerWarningTitle() },
                    text = { printerWarningText() },
                    confirmButton = {
                        TextButton({
                            pending = null
                            onDismiss()
                            model.changeBeam(new)
                        }) { replaceLabel() }
                    },
                    dismissButton = { TextButton({ pending = null }) { keepLabel() } },
                )
            }
        }
        LinkKind.BLUETOOTH -> {
            val choice = model.bluetooth.choice
            val all = remember { BluetoothChoice.choices(choice, LinkStore.choices(InfraredChoice.folder(context))) }
            ConnectionChoiceDialog("Bluetooth", choice, onDismiss, all) {
                onDismiss()
                model.changeBluetooth(it)
            }
        }
    }
}

/**
 * Without a given list, it builds the default infrared choices from the paired links. Confirm is
 * always enabled and reports the selection even when it is unchanged.
 */
@Composable
fun ConnectionChoiceDialog(
    title: String,
    current: String,
    onDismiss: () -> Unit,
    given: List<Pair<String, String>>? = null,
    onChoose: (String) -> Unit,
) {
    val context = LocalContext.current
    val all = given ?: remember { InfraredChoice.choices(current, LinkStore.choices(InfraredChoice.folder(context))) }
    var selected by remember { mutableStateOf(current) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                all.forEach { (id, label) ->
                    ListItem(
                        headlineContent = { Text(label) },
                        modifier = Modifier.clickableRow { selected = id },
                        leadingContent = { RadioButton(selected == id, onClick = null) },
                    )
                }
                // The pairing hint appears only for the default list when it holds a single entry.
                if (given == null && all.size == 1) {
                    EmptyNote("Pair with another Frond in Connections first.")
                }
            }
        },
        confirmButton = { TextButton({ onChoose(selected) }) { confirmLabel() } },
        dismissButton = { TextButton(onDismiss) { cancelLabel() } },
    )
}
