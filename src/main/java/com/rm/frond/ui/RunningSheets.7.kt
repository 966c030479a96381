package com.rm.frond.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rm.frond.NetRelay
import com.rm.frond.RunningModel
import com.rm.frond.RunningSheets
import com.rm.frond.UsbLink

@Composable
private fun ConnectionsSheet(model: RunningModel, actions: RunningBarActions) {
    // Bluetooth state is refreshed only while this sheet is shown.
    DisposableEffect(Unit) {
        model.startBluetoothRefresh()
        onDispose { model.stopBluetoothRefresh() }
    }
    var choice by remember { mutableStateOf<LinkKind?>(null) }
    val device = model.device
    // A phase other than OFF or a pending error both count as active, so a failed debugger session
    // keeps its row and shows the error.
    val debuggerActive = model.debugger.phase != NetRelay.Phase.OFF || model.debugger.error != null
    // A missing printer or IR printer is dropped. Only ones with a held job get a row, and each
    // row is told whether several are held.
    val held = listOfNotNull(model.printer?.jobs, model.irPrinter).filter { it.held != null }
    // Held print jobs come first, then the connection rows under their own header.
    if (held.isNotEmpty()) {
        Header("Prints", Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp))
        held.forEach { HeldRow(it, held.size > 1) }
        Header("Connections", Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp))
    }
    for (row in RunningSheets.connectionRows(device, model.usb.phase, debuggerActive)) {
        when (row) {
            RunningSheets.ConnRow.BEAM -> {
                // An unusable Beam row is greyed at 0.38 alpha and takes no clicks.
                val usable = RunningSheets.beamUsable(device, model.keyboard)
                ListItem(
                    headlineContent = {
                        Text(
                            "Beam",
                            color = if (usable) Color.Unspecified
                            else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                        )
                    },
                    modifier = if (usable) Modifier.clickableRow(onClick = { choice = LinkKind.BEAM }) else Modifier,
                    supportingContent = {
                        Text(if (usable) "Send to another device" else "Not available")
                    },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )
            }
            // Status text is built only when the device has this link; otherwise the row gets
            // null.
            RunningSheets.ConnRow.BLUETOOTH -> ConnItem(
                "Bluetooth", device.bluetooth,
                if (device.bluetooth) bluetoothText(model.bluetooth, model.radio) else null,
            ) { choice = LinkKind.BLUETOOTH }
            RunningSheets.ConnRow.SERIAL -> ConnItem(
                "Serial port", device.serialPort,
                if (device.serialPort) model.serial.text else null,
            ) { choice = LinkKind.SERIAL }
            RunningSheets.ConnRow.USB -> ConnItem(
                "USB HotSync", device.usb,
                if (device.usb) relayText(model.usb) else null,
            ) { choice = LinkKind.USB }
            RunningSheets.ConnRow.USB_RETRY -> SheetAction("Connect again") { UsbLink.retry() }
            // Without a printer model the row still shows, disabled.
            RunningSheets.ConnRow.USB_PORT ->
                model.printer?.let { PrinterRow(it, device) } ?: ConnItem("USB port", false, null) {}
            RunningSheets.ConnRow.WIFI_MODULE ->
                model.printer?.let { WifiModuleRow(it) } ?: ConnItem("Wi-Fi", false, null) {}
            // This row is always enabled but does nothing when clicked.
            RunningSheets.ConnRow.DEBUGGER -> ConnItem("Debugger", true, debuggerText(model.debugger)) {}
            RunningSheets.ConnRow.HOTSYNC -> SheetAction("HotSync") {
                actions.closeSheet()
                model.hotSync()
            }
        }
    }
    // A pending USB label is listed after all rows as a disabled item, and only when it is
    // non-empty.
    if (model.device.pendingUsb.isNotEmpty()) {
        ConnItem(model.device.pendingUsb, false, null) {}
    }
    // The dialog stays up while a choice is set; its dismiss callback clears the choice, which
    // removes it.
    choice?.let { kind ->
        LinkChoiceDialog(kind, model) { choice = null }
    }
}
