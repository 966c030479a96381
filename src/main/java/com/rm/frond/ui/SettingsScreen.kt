/*
 * Builds the settings UI with Jetpack Compose: a scrolling list of display, debugger and
 * controller settings, and a per-device controller editor that takes its place while
 * model.controlsFor is non-null. All state lives in HomeModel. Each setting reads its value from
 * model.settings and writes a changed copy back through model.update, while navigation and button
 * capture are plain writes to settingsOpen, controlsFor and capturing. SwitchRow and Choice are
 * reusable rows that make the whole row or field the click target.
 */
package com.rm.frond.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.rm.frond.ControllerMap
import com.rm.frond.Device
import com.rm.frond.HomeModel
import com.rm.frond.NetRelay
import com.rm.frond.Orientation
import com.rm.frond.PalmButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Settings: display, debugger and per-device controls. A device picked for its controls opens
 *  the controller editor in place of the list. */
@Composable
fun SettingsScreen(model: HomeModel) {
    val target = model.controlsFor
    if (target != null) {
        ControlsScreen(model, target)
    } else {
        SettingsList(model)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsList(model: HomeModel) {
    // settings is read once per composition, and every onChange below copies this snapshot with
    // one field replaced, so one edit keeps the other fields as they were when the screen was
    // drawn.
    val settings = model.settings

    Scaffold(
        topBar = {
            TopAppBar(
                title = SettingsScreenLabels.settingsTitle,
                navigationIcon = {
                    IconButton(onClick = { model.settingsOpen = false }, content = SettingsScreenLabels.backIcon)
                },
            )
        },
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Header("Display")
            // The dropdown offers every Orientation entry and shows each by its label; picking one
            // stores a settings copy with only orientation changed.
            Choice(
                label = "Orientation",
                value = settings.orientation,
                options = Orientation.entries,
                name = { it.label },
                onChange = { model.update(settings.copy(orientation = it)) },
            )

            Header("Debugger", modifier = Modifier.padding(top = 16.dp))
            SwitchRow(
                label = "gdb server",
                checked = settings.debugger,
                onChange = { model.update(settings.copy(debugger = it)) },
            )

            // The port field shows only while the server is on.
            if (settings.debugger) {
                // The field is seeded from the stored port, and each valid edit stores a settings
                // copy with the new port.
                DebuggerPort(settings.debuggerPort) { model.update(settings.copy(debuggerPort = it)) }
            }

            Header("Controller", modifier = Modifier.padding(top = 16.dp))
            // Devices whose zodiac flag is set are left out, so only the remaining devices get a
            // controls row; if none remain, a note is shown instead of rows.
            val physical = model.added.filterNot { it.zodiac }
            if (physical.isEmpty()) EmptyNote("Add a device to set its controls.")
            for (device in physical) {
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(device.label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                    // Setting controlsFor makes SettingsScreen swap this list for ControlsScreen
                    // on that device.
                    TextButton(onClick = { model.controlsFor = device }, content = SettingsScreenLabels.setControlsButton)
                }
            }
        }
    }
}

/**
 * The gdb-server port, typed as digits. The field keeps its own text; only a valid port reaches
 * the settings.
 */
@Composable
private fun DebuggerPort(
    port: Int,
    onChange: (Int) -> Unit,
) {
    val context = LocalContext.current
    // The text is remembered without a key, so it is seeded from port only once; later changes to
    // port from elsewhere do not replace what the field shows.
    val shown = remember { mutableStateOf(port.toString()) }
    // invalid is worked out from the shown text, not the stored port. After all digits are
    // deleted, the field is marked as an error while the settings keep the last valid port.
    val invalid = NetRelay.port(shown.value) == null

    OutlinedTextField(
        value = shown.value,
        onValueChange = {
            shown.value = it.filter(Char::isDigit).take(5)
            NetRelay.port(shown.value)?.let(onChange)
        },
        label = SettingsScreenLabels.portLabel,
        isError = invalid,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
    )

    // The addresses the debugger is reachable on.
    val addresses by produceState<List<String>?>(initialValue = null) {
        // The address lookup runs off the main thread on Dispatchers.IO. produceState has no key,
        // so it runs once while this composable stays on screen, and addresses stays null until it
        // returns.
        value = withContext(Dispatchers.IO) { relayAddresses(context) }
    }
    // While the lookup is pending, nothing is drawn. An empty result shows a note instead of a
    // list.
    addresses?.let {
        Text(
            if (it.isEmpty()) "No network address" else "This device: ${it.joinToString(", ")}",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The controller editor for one device: pick a button, then press the controller button to bind
 * to it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ControlsScreen(
    model: HomeModel,
    device: Device,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("${device.label} controls") },
                navigationIcon = {
                    IconButton(onClick = {
                        model.capturing = null
                        model.controlsFor = null
                    }, content = SettingsScreenLabels.backIconTopBar)
                },
                actions = {
                    TextButton(onClick = { model.resetController(device) }, content = SettingsScreenLabels.resetDefaultsButton)
                },
            )
        },
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ControllerButtons(model, device)
        }
    }
}

@Composable
private fun ControllerButtons(
    model: HomeModel,
    device: Device,
) {
    // If the model has no controller for this device, the editor body stays empty.
    val controller = model.controllers[device] ?: return
    // Buttons follow the controller device mapped to this one, if there is one.
    val card = model.controllerDevices[device]
    // The button set comes from the mapped controller device when one exists, otherwise from the
    // device itself. Labels still use device.
    for (button in PalmButton.on(card ?: device)) {
        // Infix to binds tighter than ==, so this compares capturing with the pair (device,
        // button). Only one pair can match, so at most one row is active.
        val active = model.capturing == device to button
        // Tapping the active row cancels capture. Tapping any other row moves capture to that row.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickableRow { model.capturing = if (active) null else device to button }
                    .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(button.label(device), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            if (active) {
                Text("Press a controller button", color = MaterialTheme.colorScheme.primary)
                // The clear button appears only on the row waiting for a press, and it acts on
                // that device and button.
                TextButton(onClick = { model.clearButton(device, button) }, content = SettingsScreenLabels.clearButton)
            } else {
                val codes = controller.keysFor(button)
                // Each bound key code is named through ControllerMap.keyName and joined with
                // commas, so two codes give "A, B". No codes gives "None".
                val keys = if (codes.isEmpty()) "None" else codes.joinToString(", ") { ControllerMap.keyName(it) }
                Text(keys, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

@Composable
fun SwitchRow(
    label: String,
    checked: Boolean,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
    // The toggleable modifier makes the whole row one switch target with the Switch role, and
    // onChange receives the new checked value.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .toggleable(
                    value = checked,
                    enabled = enabled,
                    role = Role.Switch,
                    onValueChange = onChange,
                ).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // With onCheckedChange set to null, the Switch only displays the state, so a tap anywhere
        // in the row goes through the row's toggleable once.
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

@Composable
fun <T> Choice(
    label: String,
    value: T,
    options: List<T>,
    name: (T) -> String,
    onChange: (T) -> Unit,
) {
    // open is local to each Choice and is not saved with the settings.
    val open = remember { mutableStateOf(false) }
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // The field is read-only with an empty onValueChange, so it only displays name(value). The
        // overlay below handles input.
        OutlinedTextField(
            value = name(value),
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            trailingIcon = SettingsScreenLabels.dropdownIcon,
            modifier = Modifier.fillMaxWidth(),
        )
        // An invisible surface over the field takes the clicks and carries what TalkBack announces.
        Box(
            modifier =
                Modifier
                    .matchParentSize()
                    .semantics { contentDescription = "$label, ${name(value)}"; role = Role.DropdownList }
                    .clickableRow { open.value = true },
        )
        // The menu opens from the enclosing Box, and a tap outside it closes it without calling
        // onChange.
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            for (option in options) {
                DropdownMenuItem(
                    text = { Text(name(option)) },
                    onClick = {
                        open.value = false
                        onChange(option)
                    },
                )
            }
        }
    }
}
