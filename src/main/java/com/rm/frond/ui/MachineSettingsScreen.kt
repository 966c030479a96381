/*
 * Renders the form for adding a machine or editing one, built from the draft held in HomeModel,
 * and shows nothing when there is no draft. Every row sends its edited settings back through
 * changeMachineSettings, and the top bar sends Cancel and the main action to cancelMachine and
 * saveMachine. The device's MachineRows flags and its infrared, serial port and bluetooth flags
 * decide which sections appear. Each connection picker builds its options from LinkStore entries
 * in the folder given by InfraredChoice, and remembers them per device and current value. A
 * pending alert on the model is shown as a dialog that clears it.
 */
package com.rm.frond.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rm.frond.BluetoothChoice
import com.rm.frond.Device
import com.rm.frond.HomeModel
import com.rm.frond.InfraredChoice
import com.rm.frond.LinkStore
import com.rm.frond.MachineRows

/** Adds a new machine or edits the settings of an existing one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MachineSettingsScreen(model: HomeModel) {
    // When machineDraft is null the function returns before composing anything, so no dialog, bar
    // or form is drawn.
    val draft = model.machineDraft ?: return
    val context = LocalContext.current

    // A draft with a session id edits an existing machine; a null id means a new machine is being
    // added.
    val editing = draft.sessionId != null
    // Only an explicit true counts, so a missing map entry behaves like false and the button reads
    // "Import firmware".
    val ready = model.firmwareReady[draft.device] == true

    // The alert pair is split into title and message, and both OK and dismissal set it to null, so
    // the dialog goes away on the next recomposition.
    model.alert?.let { (title, message) ->
        AlertDialog(
            onDismissRequest = { model.alert = null },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = { model.alert = null }) { Text("OK") }
            },
            title = { Text(title) },
            text = { Text(message) },
        )
    }

    androidx.compose.material3.Scaffold(
        topBar = {
            androidx.compose.material3.TopAppBar(
                title = { Text(if (editing) "Edit settings" else "Add device") },
                navigationIcon = {
                    androidx.compose.material3.TextButton(onClick = { model.cancelMachine() }) { Text("Cancel") }
                },
                actions = {
                    androidx.compose.material3.TextButton(
                        onClick = { model.saveMachine() },
                        enabled = !model.copying && !model.running,
                    ) {
                        // The first matching case wins, so an edited machine always shows "Save"
                        // whatever its firmware state; "Add" needs both not editing and ready.
                        Text(
                            when {
                                editing -> "Save"
                                ready -> "Add"
                                else -> "Import firmware"
                            },
                        )
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // The device is read once so every row below uses the same value.
            val device = draft.device
            // The device type can only be chosen while adding a machine
            if (!editing) {
                // Options are sorted by lowercased label, so "beta" comes before "Gamma". A pick
                // goes through chooseMachine, not changeMachineSettings.
                Choice(
                    "Device",
                    device,
                    Device.shown.sortedBy { it.label.lowercase() },
                    { it.listLabel },
                    { model.chooseMachine(it) },
                )
            }
            Header("Display")
            MachineDisplayRows(
                device = device,
                settings = draft.settings,
                listStyle = false,
                onChange = { model.changeMachineSettings(it) },
            )
            // These flags decide whether the audio preview, speed and engine rows appear.
            val rows = MachineRows.of(device)
            Header("Audio", modifier = Modifier.padding(top = 16.dp))
            MachineSoundRow(
                device = device,
                settings = draft.settings,
                listStyle = false,
                onChange = { model.changeMachineSettings(it) },
            )
            if (rows.audioPreview)
                MachineAudioPreviewRow(
                    device = device,
                    settings = draft.settings,
                    listStyle = false,
                    onChange = { model.changeMachineSettings(it) },
                )
            // The Speed header appears only if at least one of its two rows will follow, so it
            // never stands empty.
            if (rows.speed || rows.engine)
                Header("Speed", modifier = Modifier.padding(top = 16.dp))
            if (rows.speed)
                MachineSpeedRow(
                    settings = draft.settings,
                    listStyle = false,
                    onChange = { model.changeMachineSettings(it) },
                )
            if (rows.engine)
                MachineEngineRow(
                    settings = draft.settings,
                    listStyle = false,
                    onChange = { model.changeMachineSettings(it) },
                )
            // A single Connections header covers all three pickers and is shown only if at least
            // one of them follows.
            if (device.infrared || device.serialPort || device.bluetooth) {
                Header("Connections", modifier = Modifier.padding(top = 16.dp))
            }
            if (device.infrared) {
                // The list is rebuilt only when the device or the current infrared value changes.
                // Edits to other settings reuse the cached list.
                val choices = remember(device, draft.settings.infrared) {
                    InfraredChoice.infraredChoices(
                        draft.settings.infrared,
                        LinkStore.choices(InfraredChoice.folder(context)),
                        phone = device.irPhone,
                    )
                }
                // Each choice is a pair of stored value and label. The label is found by the first
                // pair whose value matches.
                Choice(
                    "Infrared",
                    draft.settings.infrared,
                    choices.map { it.first },
                    { value -> choices.first { it.first == value }.second },
                    { model.changeMachineSettings(draft.settings.copy(infrared = it)) },
                )
            }
            if (device.serialPort) {
                // Same pattern as infrared, keyed on the serial value, and the device's modem flag
                // is passed to the builder.
                val choices = remember(device, draft.settings.serial) {
                    InfraredChoice.serialChoices(
                        draft.settings.serial,
                        LinkStore.choices(InfraredChoice.folder(context)),
                        modem = device.modem,
                    )
                }
                Choice(
                    "Serial port",
                    draft.settings.serial,
                    choices.map { it.first },
                    { value -> choices.first { it.first == value }.second },
                    { model.changeMachineSettings(draft.settings.copy(serial = it)) },
                )
            }
            if (device.bluetooth) {
                // Bluetooth options are read from the same InfraredChoice folder as the other two
                // pickers.
                val choices = remember(device, draft.settings.bluetooth) {
                    BluetoothChoice.choices(
                        draft.settings.bluetooth,
                        LinkStore.choices(InfraredChoice.folder(context)),
                    )
                }
                // The picked value replaces only the bluetooth field of a copy of the draft
                // settings. All other settings are kept.
                Choice(
                    "Bluetooth",
                    draft.settings.bluetooth,
                    choices.map { it.first },
                    { value -> choices.first { it.first == value }.second },
                    { model.changeMachineSettings(draft.settings.copy(bluetooth = it)) },
                )
            }
        }
    }
}
