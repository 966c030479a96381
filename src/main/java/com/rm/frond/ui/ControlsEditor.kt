/*
 * Holds one controller mapping as Compose state and draws the editor for it. ControlsEditor loads
 * the map through ControllerMap, and each edit goes through change, which saves and then replaces
 * map so the composables redraw. Key capture takes two steps: tapping a button row sets capturing,
 * and a later assign(key) binds that key and clears capturing. The other edits also clear
 * capturing. ControllerButtons shows the stick and axis rows only when mapDevice is zodiac, then
 * one row per listed PalmButton.
 */
package com.rm.frond.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rm.frond.ControllerMap
import com.rm.frond.Device
import com.rm.frond.PadAxis
import com.rm.frond.PalmButton
import com.rm.frond.ZodiacStick

// Editing state of one controller mapping.
class ControlsEditor(private val context: Context, val machine: String?, val title: String, val device: Device, val mapDevice: Device = device) {
    /**
     * Loaded with both devices; when mapDevice is not given it equals device. The setter is
     * private, so only this class's edits replace the map.
     */
    var map by mutableStateOf(ControllerMap.load(context, machine, mapDevice, device))
        private set
    /**
     * The button waiting for a key press, or null when nothing is being captured; the composables
     * below set it directly.
     */
    var capturing by mutableStateOf<PalmButton?>(null)

    // Binds the pressed key to the button being captured, if any.
    fun assign(key: Int) {
        // With no button in capture, the key press is ignored and nothing is saved.
        val target = capturing ?: return
        // Cleared before the change, so a second key press returns early instead of binding again
        // to the same button.
        capturing = null
        change(map.assign(target, key))
    }

    // Reads the saved map again.
    fun reload() {
        map = ControllerMap.load(context, machine, mapDevice, device)
    }

    /**
     * Saves whatever map.remove(key) returns; called from the close icon next to each key of the
     * button in capture.
     */
    fun removeKey(key: Int) { change(map.remove(key)) }

    fun chooseStick(stick: ZodiacStick) {
        capturing = null
        // Picking the stick that is already set writes nothing.
        if (stick != map.stick) change(map.withStick(stick))
    }

    fun chooseAxis(y: Boolean, axis: PadAxis, invert: Boolean) {
        capturing = null
        val current = if (y) map.stickY else map.stickX
        // Saves only on a real change: a new axis always counts, but a different invert counts
        // only when the axis is not NONE. Example: stickX is NONE with invert false, so
        // chooseAxis(false, NONE, true) writes nothing.
        if (axis != current.axis || (axis != PadAxis.NONE && invert != current.invert))
            change(map.withStickAxis(y, axis, invert))
    }

    fun clearButton(button: PalmButton) { capturing = null; change(map.clear(button)) }

    // Drops the saved map and shows the defaults.
    fun reset() {
        capturing = null
        // The stored map is dropped and the defaults are shown without being saved, so the next
        // edit is what stores a map again.
        ControllerMap.reset(context, machine, mapDevice)
        map = ControllerMap.defaults(mapDevice)
    }

    private fun change(changed: ControllerMap) {
        // Saved before the state is replaced; if save throws, map keeps its old value.
        ControllerMap.save(context, machine, changed)
        map = changed
    }
}

/** One binding per row: button name, then the controller keys currently
 *  bound to it ("None" when unbound). Tapping a row toggles capture for that
 *  button; while capturing, each bound key is listed with a remove action. */
@Composable
internal fun ControllerButtons(
    editor: ControlsEditor,
) {
    // Button labels use device, while which rows appear and whether the stick rows show depend on
    // mapDevice.
    val device = editor.device
    if (editor.mapDevice.zodiac) {
        ZodiacStickRow(editor)
        ZodiacAxisRow(editor, title = "Stick X", y = false)
        ZodiacAxisRow(editor, title = "Stick Y", y = true)
    }
    for (button in PalmButton.listed(editor.mapDevice)) {
        // capturing holds a single value, so only one button is in capture at a time; tapping its
        // row again sets it back to null.
        val capturing = editor.capturing == button
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickableRow { editor.capturing = if (capturing) null else button }
                    .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = button.label(device),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
            if (capturing) {
                Text(
                    text = "Press a controller button",
                    color = MaterialTheme.colorScheme.primary,
                )
                // Clear also ends capture, since clearButton sets capturing to null before saving.
                TextButton(onClick = { editor.clearButton(button) }) {
                    Text("Clear")
                }
            } else {
                val keys = editor.map.keysFor(button)
                Text(
                    text = if (keys.isEmpty()) "None" else keys.joinToString(", ") { ControllerMap.keyName(it) },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // While capturing, the same keys reappear as indented rows, each with a close icon that
        // calls removeKey.
        if (capturing) {
            for (key in editor.map.keysFor(button)) {
                val name = ControllerMap.keyName(key)
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = name,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    IconButton(onClick = { editor.removeKey(key) }) {
                        Icon(Icons.Default.Close, contentDescription = "Remove $name")
                    }
                }
            }
        }
    }
}

@Composable
// The stick binding row (Zodiac). A dropdown picks the stick the map uses;
// the Custom entry is not offered.
private fun ZodiacStickRow(editor: ControlsEditor) {
    // Open state is remembered per call site and is not part of the editor.
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickableRow {
                        // Opening the menu cancels any capture, so a key pressed while the menu is
                        // open is ignored by assign.
                        editor.capturing = null
                        expanded = true
                    }.padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Analogue stick",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                text = editor.map.stick.label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // CUSTOM is left out of the choices, but the row above still shows its label if the
            // stored map uses it.
            ZodiacStick.entries.filter { entry -> entry != ZodiacStick.CUSTOM }.forEach { entry ->
                DropdownMenuItem(
                    text = { Text(entry.label) },
                    onClick = {
                        expanded = false
                        editor.chooseStick(entry)
                    },
                )
            }
        }
    }
}

@Composable
// One Zodiac axis row: source axis dropdown + invert toggle.
private fun ZodiacAxisRow(
    editor: ControlsEditor,
    title: String,
    y: Boolean,
) {
    var expanded by remember { mutableStateOf(false) }
    val map = editor.map
    // The current axis and invert for X or Y, as chosen by y.
    val axis = if (y) map.stickY else map.stickX
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickableRow {
                            editor.capturing = null
                            expanded = true
                        }.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    text = axis.axis.label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                PadAxis.entries.forEach { entry ->
                    DropdownMenuItem(
                        text = { Text(entry.label) },
                        onClick = {
                            expanded = false
                            editor.chooseAxis(y, entry, axis.invert)
                        },
                    )
                }
            }
        }
        Text(
            text = "Invert",
            modifier = Modifier.padding(start = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Checkbox(
            checked = axis.invert,
            onCheckedChange = { editor.chooseAxis(y, axis.axis, it) },
            enabled = axis.axis != PadAxis.NONE,
        )
    }
}
