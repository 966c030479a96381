package com.rm.frond.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.rm.frond.Device
import com.rm.frond.DevicePicker

/**
 * Device-picker dropdown: an optional detect entry at top, recently used
 * devices, then device-family groups. Picking a device calls onPick;
 * the detect entry calls onDetect instead.
 */
@Composable
fun DeviceMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    detect: String? = null,       // top entry when detection is offered
    onDetect: () -> Unit = {},
    devices: List<Device> = Device.shown,  // the list to group/pick from
    onPick: (Device) -> Unit,
) {
    val context = LocalContext.current
    // Which top-level group is expanded (shown in-place), or null.
    var family by remember { mutableStateOf<String?>(null) }
    // Groups are recomputed only when devices changes.
    val groups = remember(devices) { DevicePicker.groups(devices) }
    // Recents are read again whenever `expanded` changes.
    val recent = remember(expanded, devices) { DevicePicker.recent(context, devices) }
    // Reset to the top level each time the menu closes.
    val dismiss = remember(onDismiss) { { family = null; onDismiss() } }

    // Outside taps and back go through dismiss, which also resets family.
    DropdownMenu(expanded = expanded, onDismissRequest = dismiss) {
        // A family that matches no group, for example after devices changed, falls back to the top
        // level.
        val open = groups.find { it.first == family }
        if (open == null) {
            if (detect != null) {
                DropdownMenuItem(text = { Text(detect) }, onClick = { onDetect(); onDismiss() })
            }
            if (recent.isNotEmpty()) {
                // A disabled, empty item cannot be clicked and only separates the recents.
                DropdownMenuItem(text = {}, onClick = {}, enabled = false)     // section divider
                for (d in recent) {
                    DropdownMenuItem(text = { Text(d.listLabel) }, onClick = {
                        onPick(d); onDismiss()
                    })
                }
            }
            for ((name, _) in groups) {
                // Choosing a group keeps the menu open and redraws it with that group's devices.
                DropdownMenuItem(text = { Text(name) }, onClick = { family = name })
            }
        } else {
            // Expanded group: a back entry plus the devices, in this same menu.
            DropdownMenuItem(
                text = { Text(open.first) },
                onClick = { family = null },
                leadingIcon = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) },
            )
            for (d in open.second) {
                // Clear family here because onDismiss bypasses the dismiss wrapper, so the next
                // opening starts at the top level.
                DropdownMenuItem(text = { Text(d.listLabel) }, onClick = {
                    family = null
                    onPick(d); onDismiss()
                })
            }
        }
    }
}
