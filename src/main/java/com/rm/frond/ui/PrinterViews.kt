/*
 * Builds the Compose rows and dialogs for a USB port that holds either a printer or a Wi-Fi
 * module, and for print jobs held by that printer. PrinterRow and WifiModuleRow each keep a local
 * showDialog flag that opens a radio-button AlertDialog, and a pick closes the dialog before
 * handing the value to PrinterModel. Held jobs are driven by the choosing flag on PrintJobs:
 * HeldRow and the snackbar action set it, and PrinterPrompt shows PrinterChoices for every
 * PrintJobs whose flag is set and which has a held job. Each chooser action clears the flag again,
 * except Discard.
 */
package com.rm.frond.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.rm.frond.Device
import com.rm.frond.PrintJobs
import com.rm.frond.PrintNotices
import com.rm.frond.PrinterModel
import com.rm.frond.UsbPort

/**
 * Follows baseContext through ContextWrapper layers until it reaches an Activity, and returns null
 * at the first context that is neither; tailrec turns the recursion into a loop.
 */
private tailrec fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}

/** The title icon for what the USB port holds: the printer ("print") or the Wi-Fi module ("wifi"). */
private fun devicesIcon(kind: String): @Composable () -> Unit = {
    Icon(
        if (kind == "wifi") Icons.Default.Wifi else Icons.Default.Print,
        contentDescription = null,
        modifier = Modifier.padding(end = 8.dp),
    )
}

@Composable
fun PrinterRow(printer: PrinterModel, device: Device) {
    // Shows what the port is used for; tapping opens a chooser.
    val context = LocalContext.current
    // The permission result is ignored, so choosing the printer goes ahead whether or not
    // notifications are granted.
    val notify = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    var showDialog by remember { mutableStateOf(false) }
    // Any port value other than "printer" or "wifi" reads as "Off"; for "wifi" with wifiText
    // "Connected" the label is "Wi-Fi adapter, Connected", and with a null wifiText it is just
    // "Wi-Fi adapter".
    val label = when (printer.port) {
        "printer" -> "Printer, ${printer.jobs.bytes} bytes received"
        "wifi" -> "Wi-Fi adapter" + (printer.wifiText?.let { ", $it" } ?: "")
        else -> "Off"
    }
    ListItem(
        modifier = Modifier.clickableRow { showDialog = true },
        headlineContent = { Text("Printer") },
        supportingContent = { Text(label) },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // devicesIcon returns a composable lambda, so the trailing () calls it inside
                    // this Row.
                    devicesIcon("print")()
                    Text("Printer")
                }
            },
            text = {
                Column {
                    // The radio shows the entry equal to printer.port; with onClick null the whole
                    // row takes the tap.
                    for (choice in UsbPort.choices(device)) {
                        ListItem(
                            modifier = Modifier.clickableRow {
                                // The dialog flag is cleared before the choice is applied, and the
                                // notification permission is requested afterwards, only for
                                // "printer" and only when not yet granted.
                                showDialog = false
                                printer.choose(choice)
                                // Posting notifications needs the runtime permission from API 33.
                                if (choice == "printer" && Build.VERSION.SDK_INT >= 33 &&
                                    context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                                    PackageManager.PERMISSION_GRANTED
                                ) notify.launch(Manifest.permission.POST_NOTIFICATIONS)
                            },
                            leadingContent = {
                                RadioButton(selected = choice == printer.port, onClick = null)
                            },
                            headlineContent = { Text(UsbPort.label(choice)) },
                            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                        )
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showDialog = false }) { Text("Cancel") } },
        )
    }
}

/**
 * Renders nothing when there is no held job; named selects namedTitle over title.
 */
@Composable
fun HeldRow(jobs: PrintJobs, named: Boolean) {
    // A held job; tapping opens its chooser.
    val held = jobs.held ?: return
    // Only sets the flag; the chooser itself is composed by PrinterPrompt.
    ListItem(
        modifier = Modifier.clickableRow { jobs.choosing = true },
        headlineContent = { Text(if (named) held.namedTitle else held.title) },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

@Composable
fun WifiModuleRow(printer: PrinterModel) {
    // Switches the Wi-Fi module on or off.
    var showDialog by remember { mutableStateOf(false) }
    // When the module is off the text is "Off" whatever moduleText holds; when on, a null
    // moduleText falls back to "On".
    ListItem(
        modifier = Modifier.clickableRow { showDialog = true },
        headlineContent = { Text("Wi-Fi module") },
        supportingContent = { Text(if (printer.moduleOn) printer.moduleText ?: "On" else "Off") },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    devicesIcon("wifi")()
                    Text("Wi-Fi module")
                }
            },
            text = {
                Column {
                    // The two fixed options, on then off; each radio is selected when it matches
                    // moduleOn.
                    for (power in listOf(true, false)) {
                        ListItem(
                            modifier = Modifier.clickableRow {
                                showDialog = false
                                printer.chooseModule(power)
                            },
                            leadingContent = {
                                RadioButton(selected = power == printer.moduleOn, onClick = null)
                            },
                            headlineContent = { Text(if (power) "On" else "Off") },
                            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                        )
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showDialog = false }) { Text("Cancel") } },
        )
    }
}

@Composable
fun PrinterPrompt(printers: List<PrintJobs>, top: Dp, show: () -> Unit) {
    // Shows a snackbar when the held jobs change, and each printer's chooser
    // while it is open.
    val snack = remember { SnackbarHostState() }
    // Used as the effect key, so the effect restarts when any held version changes, a held job
    // appears or goes, or the printer list changes length or order. The restart cancels the old
    // coroutine, including a snackbar still waiting.
    val versions = printers.map { it.held?.version }
    LaunchedEffect(versions) {
        val arrived = printers.filter { it.held != null }
        // prompt yields the message and action label, or null for no snackbar; the snackbar gets a
        // dismiss action and stays until acted on or dismissed.
        val message = PrintNotices.prompt(arrived.mapNotNull { it.held }) ?: return@LaunchedEffect
        // Acting opens the one held job's chooser, or calls show when several are held.
        if (snack.showSnackbar(message.first, message.second, true, SnackbarDuration.Indefinite) ==
            SnackbarResult.ActionPerformed
        ) {
            // Exactly one printer with a held job opens that printer's chooser. With two,
            // singleOrNull gives null and show() is called instead.
            val one = arrived.singleOrNull()
            if (one != null) one.choosing = true else show()
        }
    }
    SnackbarHost(snack, modifier = Modifier.padding(top = top))
    // key(jobs) ties each launcher and its remembered state to one PrintJobs, so removing or
    // reordering printers does not send a save result to the wrong printer.
    for (jobs in printers) key(jobs) {
        val launcher = rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/octet-stream"),
        ) { jobs.saveRaw(it) }
        val held = jobs.held
        if (jobs.choosing && held != null) {
            // "print.raw" is the suggested file name offered by the document picker.
            PrinterChoices(jobs, held, saveRaw = { launcher.launch("print.raw") })
        }
    }
}

@Composable
private fun PrinterChoices(jobs: PrintJobs, held: PrintJobs.Held, saveRaw: () -> Unit) {
    // May be null when the context chain holds no Activity; printing then cannot start.
    val activity = LocalContext.current.activity()
    val pages = held.pages
    Dialog(
        onDismissRequest = { jobs.choosing = false },
        // The surface sets its own width.
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxWidth().padding(24.dp), shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surfaceContainerHigh) {
            Column {
                Text(held.title, Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    style = MaterialTheme.typography.titleMedium)
                // The reason text appears only when the pages cannot be rendered.
                if (!pages.renderable) {
                    Text(pages.reason, Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium)
                }
                // An alpha of 0.38 dims the Print label when rendering is impossible.
                val dim = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                // Print is clickable only when the pages render and an Activity was found. If the
                // pages render but no Activity exists, the label is drawn at normal colour yet
                // tapping does nothing.
                ListItem(
                    headlineContent = { Text("Print",
                        color = if (pages.renderable) Color.Unspecified else dim) },
                    modifier = if (pages.renderable && activity != null)
                        Modifier.clickableRow {
                            jobs.choosing = false
                            jobs.print(activity)
                        } else Modifier,
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )
                // Closes the chooser first, then starts the create-document launcher from
                // PrinterPrompt.
                ListItem(
                    modifier = Modifier.clickableRow {
                        jobs.choosing = false
                        saveRaw()
                    },
                    headlineContent = { Text("Save to file") },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )
                // Unlike the other rows, this leaves choosing set, so the dialog remains while
                // choosing stays true and a held job is still present.
                ListItem(
                    modifier = Modifier.clickableRow { jobs.discard() },
                    headlineContent = { Text("Discard") },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                )
            }
        }
    }
}
