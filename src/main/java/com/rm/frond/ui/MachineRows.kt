package com.rm.frond.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.rm.frond.BarMode
import com.rm.frond.CameraFrames
import com.rm.frond.CameraFrames.Choice
import com.rm.frond.CpuSpeed
import com.rm.frond.DanaKeyboard
import com.rm.frond.DanaPointer
import com.rm.frond.DanaZoom
import com.rm.frond.Device
import com.rm.frond.Engine
import com.rm.frond.JogControls
import com.rm.frond.MachineSettings
import com.rm.frond.RunningModel
import com.rm.frond.ScreenSize
import com.rm.frond.isDana
import kotlin.math.roundToInt

/**
 * The editable machine settings as rows. Callers pass listStyle = false
 * for compact composer cards and true for ListItem rows.
 * Visibility is driven by the device's properties.
 */

const val APPLIES_AT_NEXT_START = "Applies at next start"

/**
 * Matched by exact device id.
 */
val Device.isTg50: Boolean get() = id == "sony-clie-tg50"

/**
 * One machine-settings row in the selected form.
 *
 * @param label Row title.
 * @param checked Current switch state.
 * @param listStyle True for editable ListItem rows, false for composer cards.
 * @param enabled False when this machine does not offer the setting.
 * @param note Optional helper text shown in editable form while enabled.
 * @param onChange Receives the next switch state.
 */
@Composable
fun MachineSwitchRow(
    label: String,
    checked: Boolean,
    listStyle: Boolean,
    enabled: Boolean = true,
    note: String? = null,
    onChange: (Boolean) -> Unit,
) {
    // The compact form has no slot for the note, so the note is dropped there.
    if (!listStyle) {
        SwitchRow(label, checked, enabled, onChange)
    } else {
        // A disabled row takes no click and hides the note. Its title uses the Material disabled
        // alpha of 0.38.
        ListItem(
            headlineContent = {
                Text(
                    label,
                    color = if (enabled) {
                        Color.Unspecified
                    } else {
                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                    },
                )
            },
            modifier = if (enabled) Modifier.clickableRow { onChange(!checked) } else Modifier,
            supportingContent = if (enabled && note != null) ({ Text(note) }) else null,
            trailingContent = {
                Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)
            },
        )
    }
}

/**
 * One machine-settings row with a local choice menu in editable form.
 *
 * @param label Row title.
 * @param value Current choice.
 * @param options Allowed choices in picker order.
 * @param name Display label for [options].
 * @param listStyle True for editable ListItem rows, false for composer cards.
 * @param onChange Receives the selected choice.
 */
@Composable
fun <T> MachineChoiceRow(
    label: String,
    value: T,
    options: List<T>,
    name: (T) -> String,
    listStyle: Boolean,
    onChange: (T) -> Unit,
) {
    if (!listStyle) {
        Choice(label, value, options, name, onChange)
    } else {
        // Each row keeps its own open state across recompositions.
        var open by remember { mutableStateOf(false) }
        Column(Modifier.fillMaxWidth()) {
            ListItem(
                headlineContent = { Text(label) },
                modifier = Modifier.clickableRow { open = true },
                supportingContent = { Text(name(value)) },
            )
            // Placed in the same Column as the row, so the menu is anchored to it. Picking an
            // option closes the menu before reporting the choice.
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(name(option)) },
                        onClick = {
                            open = false
                            onChange(option)
                        },
                    )
                }
            }
        }
    }
}

/**
 * Display-related machine controls for the selected device form.
 *
 * @param device Machine offering these controls.
 * @param settings Current machine settings.
 * @param listStyle True for editable ListItem rows, false for composer cards.
 * @param onChange Receives the next device-scoped Frond settings.
 */
@Composable
fun MachineDisplayRows(
    device: Device,
    settings: MachineSettings,
    listStyle: Boolean,
    onChange: (MachineSettings) -> Unit,
) {
    // Dana machines get the keyboard, zoom and pointer choices instead of Size.
    if (device.isDana()) {
        MachineChoiceRow("Keyboard", settings.danaView.keyboard, DanaKeyboard.entries,
            { it.label }, listStyle) {
            // A nested copy, so the other danaView fields keep their values.
            onChange(settings.copy(danaView = settings.danaView.copy(keyboard = it)))
        }
        MachineChoiceRow("Screen zoom", settings.danaView.zoom, DanaZoom.entries,
            { it.label }, listStyle) {
            onChange(settings.copy(danaView = settings.danaView.copy(zoom = it)))
        }
        MachineChoiceRow("Screen pointer", settings.danaView.pointer, DanaPointer.entries,
            { it.label }, listStyle) {
            onChange(settings.copy(danaView = settings.danaView.copy(pointer = it)))
        }
    } else {
        MachineChoiceRow("Size", settings.size, ScreenSize.entries, { it.label }, listStyle) {
            onChange(settings.copy(size = it))
        }
    }
    MachineSwitchRow("Smooth pixels", settings.smoothing, listStyle) {
        onChange(settings.copy(smoothing = it))
    }
    // The MIPS readout is not offered on 68k machines.
    if (!device.runs68k) {
        MachineSwitchRow("Show MIPS", settings.showMips, listStyle) {
            onChange(settings.copy(showMips = it))
        }
    }
    if (device.lcdContrast) MachineContrastRow(settings, listStyle, onChange)
    MachineChoiceRow("Top bar", settings.barMode, BarMode.entries, { it.label }, listStyle) {
        onChange(settings.copy(barMode = it))
    }
    // The keyboard toggle is offered on the TG50 only.
    if (device.isTg50) {
        MachineSwitchRow("Show keyboard", settings.showKeyboard, listStyle) {
            onChange(settings.copy(showKeyboard = it))
        }
    }
    if (device.jogControls) {
        // Option labels depend on whether the jog sits beside the buttons.
        MachineChoiceRow("Jog controls", settings.jogControls, JogControls.entries,
            { it.label(device.jogBesideButtons) }, listStyle) {
            onChange(settings.copy(jogControls = it))
        }
    }
}

/**
 * Sound toggle for machines with audio output.
 *
 * @param device Machine offering sound.
 * @param settings Current machine settings.
 * @param listStyle True for editable ListItem rows, false for composer cards.
 * @param onChange Receives the next device-scoped Frond settings.
 */
@Composable
fun MachineSoundRow(
    device: Device,
    settings: MachineSettings,
    listStyle: Boolean,
    onChange: (MachineSettings) -> Unit,
) {
    // A device without sound shows the switch off and disabled, even when the stored setting is
    // true. The stored value is not touched.
    MachineSwitchRow(
        label = "Sound",
        checked = device.sound && settings.sound,
        listStyle = listStyle,
        enabled = device.sound,
    ) {
        onChange(settings.copy(sound = it))
    }
}

/**
 * Low-latency audio preference, enabled only where the device supports it.
 *
 * @param device Machine whose audio backend is being configured.
 * @param settings Current machine settings.
 * @param listStyle True for editable ListItem rows, false for composer cards.
 * @param note Optional text shown only in listStyle while enabled.
 * @param onChange Receives the next device-scoped Frond settings.
 */
@Composable
fun MachineAudioPreviewRow(
    device: Device,
    settings: MachineSettings,
    listStyle: Boolean,
    note: String? = null,
    onChange: (MachineSettings) -> Unit,
) {
    // Same rule as sound. The stored fastAudio stays as it is on devices without low-latency
    // audio.
    MachineSwitchRow(
        label = "Low-latency audio",
        checked = device.lowLatencyAudio && settings.fastAudio,
        listStyle = listStyle,
        enabled = device.lowLatencyAudio,
        note = note,
    ) {
        onChange(settings.copy(fastAudio = it))
    }
}

/**
 * Engine selector.
 *
 * @param settings Current machine settings.
 * @param listStyle True for editable ListItem rows, false for composer cards.
 * @param onChange Receives the next device-scoped Frond settings.
 */
@Composable
fun MachineEngineRow(
    settings: MachineSettings,
    listStyle: Boolean,
    onChange: (MachineSettings) -> Unit,
) {
    MachineChoiceRow("Engine", settings.engine, Engine.entries, { it.label }, listStyle) {
        onChange(settings.copy(engine = it))
    }
}

/**
 * LCD contrast slider for machines with adjustable panel contrast.
 *
 * @param settings Current machine settings.
 * @param listStyle True for editable ListItem rows, false for composer cards.
 * @param onChange Receives settings when slider movement settles.
 */
@Composable
fun MachineContrastRow(
    settings: MachineSettings,
    listStyle: Boolean,
    onChange: (MachineSettings) -> Unit,
) {
    val contrast = settings.contrast
    // Local slider state, so dragging moves smoothly without saving each step. Keying on contrast
    // resets it whenever the stored value changes elsewhere.
    val value = remember(contrast) { mutableFloatStateOf(contrast.toFloat()) }
    // Saves only when the drag ends, rounded to an int: 42.6 becomes 43. If the rounded value
    // equals the stored contrast, nothing is sent and contrastSet is left as it was.
    val slider: @Composable () -> Unit = {
        Slider(
            value = value.floatValue,
            onValueChange = { value.floatValue = it },
            valueRange = 0f..100f,
            onValueChangeFinished = {
                val rounded = value.floatValue.roundToInt()
                // A user-chosen contrast is also marked as set.
                if (rounded != settings.contrast) onChange(settings.copy(contrast = rounded, contrastSet = true))
            },
        )
    }
    // Both forms show the live rounded value while dragging, before anything is saved.
    if (listStyle) {
        ListItem(
            headlineContent = { Text("Contrast: ${value.floatValue.roundToInt()}") },
            supportingContent = slider,
        )
    } else {
        Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            Text("Contrast: ${value.floatValue.roundToInt()}", style = MaterialTheme.typography.bodyLarge)
            slider()
        }
    }
}

/**
 * CPU-speed selector.
 *
 * @param settings Current machine settings.
 * @param listStyle True for editable ListItem rows, false for composer cards.
 * @param onChange Receives the next device-scoped Frond settings.
 */
@Composable
fun MachineSpeedRow(
    settings: MachineSettings,
    listStyle: Boolean,
    onChange: (MachineSettings) -> Unit,
) {
    MachineChoiceRow("Speed", settings.speed, CpuSpeed.entries, { it.label }, listStyle) {
        onChange(settings.copy(speed = it))
    }
}

/**
 * Microphone row: the RECORD_AUDIO ask lives here, next to the toggle.
 * @param model running model exposing microphone state and permission calls.
 */
@Composable
fun MicrophoneRow(model: RunningModel) {
    val context = LocalContext.current
    // A grant turns the microphone on. A refusal goes to microphoneDenied, and the microphone is
    // not changed.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) model.changeMicrophone(true) else model.microphoneDenied()
    }
    val toggle: (Boolean) -> Unit = { turnOn ->
        if (!turnOn) {
            model.changeMicrophone(false)
        } else {
            // If the permission is already held, the microphone turns on with no system prompt.
            val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            if (granted) model.changeMicrophone(true)
            else permission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    // Without a built-in microphone the row stays visible but disabled.
    val builtin = model.device.microphone
    // A pending request counts as on, so the switch shows on while waiting, and tapping the row
    // then turns it off.
    val on = model.microphone == "on" || model.microphone == "pending"
    ListItem(
        headlineContent = { Text("Microphone", color = if (builtin) Color.Unspecified else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)) },
        modifier = if (builtin) Modifier.clickableRow { toggle(!on) } else Modifier,
        supportingContent = when {
            // Pending gives an empty supporting slot rather than none.
            model.microphone == "pending" -> {
                { }
            }
            // For an "off " state, the text after that prefix is shown under the title.
            model.microphone.startsWith("off ") -> {
                { Text(model.microphone.removePrefix("off ")) }
            }
            else -> null
        },
        trailingContent = { Switch(checked = on, onCheckedChange = toggle, enabled = builtin) },
    )
}

/**
 * The camera row and its source dialog.
 * @param model running model exposing camera source and permission calls.
 */
@Composable
fun CameraRow(model: RunningModel) {
    val context = LocalContext.current
    var open by remember { mutableStateOf(false) }
    // The photo picker and the camera permission only run here, on a user tap.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) model.chooseCamera(Choice.PICTURE, uri)
    }
    // A refusal calls cameraDenied, and the current source is kept.
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) model.chooseCamera(Choice.PHONE) else model.cameraDenied()
    }
    // Closes the dialog first, so it is not left open behind the picker or the permission prompt.
    val choose: (Choice) -> Unit = { choice ->
        open = false
        when (choice) {
            Choice.PATTERN -> model.chooseCamera(choice)
            // Only images are offered. A cancelled pick returns a null uri and changes nothing.
            Choice.PICTURE -> pickPhoto.launch("image/*")
            Choice.PHONE -> {
                val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
                // If the permission is already held, the phone camera is picked at once. Otherwise
                // it is picked only after a grant.
                if (granted) model.chooseCamera(choice) else askCamera.launch(Manifest.permission.CAMERA)
            }
        }
    }
    ListItem(
        headlineContent = { Text("Camera") },
        modifier = Modifier.clickableRow { open = true },
        supportingContent = { Text(CameraFrames.rowText(model.camera, model.cameraState)) },
    )
    // The dialog exists only while open, and dismissing it changes nothing.
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { }, dismissButton = { TextButton(onClick = { open = false }) { Text("Cancel") } },
            title = { Text("Camera") },
            text = {
                Column {
                    // The radio has no click handler of its own, so a tap anywhere on the row
                    // makes the choice. The current source is the one selected.
                    CameraFrames.choices.forEach { choice ->
                        ListItem(
                            headlineContent = { Text(CameraFrames.choiceLabel(choice)) },
                            modifier = Modifier.clickableRow { choose(choice) },
                            leadingContent = { RadioButton(selected = choice == model.camera, onClick = null) },
                        )
                    }
                }
            },
        )
    }
}
