/*
 * Shows Material 3 alert dialogs, some driven by fields of RunningModel and some by callbacks from
 * the caller. BusyDialog and AlertBox return early without drawing anything when their model field
 * is null, so they appear when model.busy or model.alert is set. AlertBox clears model.alert
 * itself when closed. The other three dialogs take the current value or a Device and report the
 * user's choice through callbacks, leaving the caller to hide them.
 */
package com.rm.frond.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rm.frond.Device
import com.rm.frond.NetworkMode
import com.rm.frond.RunningModel

@Composable
fun BusyDialog(model: RunningModel) {
    // Nothing is composed while busy is null, so the dialog shows only while busy holds a title.
    val busy = model.busy ?: return
    // The empty onDismissRequest means a back press or outside tap cannot close this dialog; it
    // goes away only when busy becomes null.
    AlertDialog(
        onDismissRequest = {},
        title = { Text(busy) },
        text = {
            val progress = model.progress
            if (progress != null) {
                // A determinate bar is shown when progress is known; otherwise the Progress
                // composable fills the space.
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp)
                )
            } else Progress()
        },
        confirmButton = {
            if (model.canCancelFiles) {
                // The button is disabled while cancellingFiles is true, so cancelFiles is not
                // triggered again during a cancellation.
                TextButton(
                    onClick = model::cancelFiles,
                    enabled = !model.cancellingFiles
                ) {
                    Text(if (model.cancellingFiles) "Cancelling" else "Cancel")
                }
            }
        }
    )
}

@Composable
fun AlertBox(model: RunningModel) {
    val alert = model.alert ?: return
    // Destructuring requires the alert's type to provide component1 and component2, as a Pair
    // does.
    val (title, content) = alert
    // Both dismissing and pressing OK set model.alert to null, and the early return above then
    // removes the dialog on the next recomposition.
    AlertDialog(
        onDismissRequest = { model.alert = null },
        title = { Text(title) },
        text = { Text(content) },
        confirmButton = {
            TextButton(
                onClick = { model.alert = null }
            ) { Text("OK") }
        }
    )
}

@Composable
fun NetworkDialog(
    current: NetworkMode?,
    onDismiss: () -> Unit,
    onChoose: (NetworkMode) -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("OK") }
        },
        title = { Text("Select network mode") },
        text = {
            LazyColumn {
                items(NetworkMode.entries) { value ->
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable {
                                // Choosing a row reports the value and then closes the dialog, so
                                // the mark changes only if the caller passes the new mode back as
                                // current.
                                onChoose(value)
                                onDismiss()
                            }
                            .padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // This checkbox is only an indicator, since it is disabled with a null
                        // onCheckedChange and the row handles taps. When current is null, no entry
                        // is checked.
                        Checkbox(
                            checked = current == value,
                            onCheckedChange = null,
                            enabled = false,
                            modifier = Modifier.padding(end = 8.dp)
                        )
                        Text(value.label)
                    }
                }
            }
        }
    )
}

@Composable
fun ResetDialog(
    device: Device,
    onDismiss: () -> Unit,
    onReset: () -> Unit
) {
    // Reset calls onReset without onDismiss, so the caller must hide the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Reset the ${device.label} now?") },
        confirmButton = {
            TextButton(onClick = onReset) { Text("Reset") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )
}

@Composable
fun HardResetDialog(
    device: Device,
    onDismiss: () -> Unit,
    onHardReset: (Boolean) -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Hard reset") },
        text = { Text("Erase everything on the ${device.label}?") },
        confirmButton = {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                // Replace passes true and Delete passes false, and neither calls onDismiss.
                TextButton(onClick = { onHardReset(true) }) { Text("Replace") }
                TextButton(onClick = { onHardReset(false) }) { Text("Delete") }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )
}
