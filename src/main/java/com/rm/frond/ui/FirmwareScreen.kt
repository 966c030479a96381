/*
 * A Compose screen that collects a firmware image, an optional second NAND or OS image and a
 * target device, then hands them to Firmware.import. Picking a firmware file runs
 * Firmware.importFile off the main thread; a success records the image in nor and the device it
 * was found to be for in detected. The menu choice in chosen overrides that detection, and the
 * resulting device decides which rows appear and whether Import is enabled. The busy flag disables
 * every button while either background job runs. A finished import reloads the model, and only a
 * successful one remembers the device.
 */
package com.rm.frond.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.rm.frond.Device
import com.rm.frond.DevicePicker
import com.rm.frond.Firmware
import com.rm.frond.HomeModel
import com.rm.frond.TreoFirmware
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FirmwareScreen(model: HomeModel) {
    val context = LocalContext.current
    // Jobs launched from this scope are cancelled when the screen leaves composition, so a load or
    // import still running is dropped with it.
    val scope = rememberCoroutineScope()
    // The firmware image that loaded successfully.
    var nor by remember { mutableStateOf<Uri?>(null) }
    // The firmware image last picked, loaded or not.
    var firmwareUri by remember { mutableStateOf<Uri?>(null) }
    // The second image is only stored when picked; it is not checked here and goes to
    // Firmware.import as is.
    var nandUri by remember { mutableStateOf<Uri?>(null) }
    // The device picked in the menu, and the one the firmware was found to be for.
    var chosen by remember { mutableStateOf<Device?>(model.startAfterImport) }
    var detected by remember { mutableStateOf<Device?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    // One message at a time; a new load, a device change with no file picked, a NAND pick or an
    // import start clears it.
    var error by remember { mutableStateOf<String?>(null) }
    // True while loadNor or the import runs; it disables the Change and Choose buttons and Import,
    // and shows the progress indicator.
    var busy by remember { mutableStateOf(false) }
    val allowAnyImage = model.settings.allowUnsupportedRoms
    // The menu choice wins: with chosen null and detected set, the detected device is used.
    val device = chosen ?: detected
    // The Treo 650 firmware variant to import.
    var variant by remember { mutableStateOf<TreoFirmware.Variant?>(TreoFirmware.current(context)) }
    var variantMenuOpen by remember { mutableStateOf(false) }
    // Keyed on busy as well as device, so the list is read again when a load or import finishes;
    // devices other than the Treo 650 get an empty list, which hides the version row.
    val installed = remember(device, busy) {
        if (device?.treo650 == true) TreoFirmware.installed(context)
        else emptyList()
    }
    // Passes null to TreoFirmware.setSelected once the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            TreoFirmware.setSelected(context, null)
        }
    }
    // Leaving the screen without importing removes the picked image; an import already removed it.
    DisposableEffect(Unit) { PickedFirmwareCleanup(context) }

    // Clears the previous result before launching, so a stale nor or detected device cannot enable
    // Import while the new file is checked; any is taken from the current setting at call time.
    fun loadNor(uri: Uri, forDevice: Device?, any: Boolean = allowAnyImage) {
        nor = null
        detected = null
        error = null
        busy = true
        scope.launch {
            // importFile returns a failure message and the device it found; reading files on the
            // IO dispatcher keeps the main thread free.
            val (failure, found) = withContext(Dispatchers.IO) {
                Firmware.importFile(context, uri, forDevice, any)
            }
            // Reset before the failure check, so the buttons come back on either outcome.
            busy = false
            // On failure nor stays null, so the name row shows "Not chosen" even though
            // firmwareUri holds the picked file.
            if (failure != null) {
                error = failure
                return@launch
            }
            nor = uri
            detected = found
            // The image is kept, but with no device known canImport stays false until one is
            // chosen in the menu.
            if (found == null && forDevice == null) {
                error = "Frond can't tell which device this firmware is for. " +
                    "Choose the device."
            }
        }
    }

    // The result of importFile depends on the target device, so an already picked file is loaded
    // again against the new choice; null means detect from the firmware.
    fun changeDevice(to: Device?) {
        chosen = to
        val uri = firmwareUri
        if (uri != null) {
            loadNor(uri, to)
            return
        }
        // With no file picked there is nothing to reload, so only the old message is cleared.
        error = null
    }

    // Accepts any file type; cancelling returns null and leaves the state unchanged.
    val firmwareLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) {
            firmwareUri = uri
            // Loaded against chosen rather than detected, so a previous detection does not steer
            // the check of a new file.
            loadNor(uri, chosen)
        }
    }

    val nandLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) {
            nandUri = uri
            error = null
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = importFirmwareLabel,
                navigationIcon = {
                    IconButton(onClick = { model.closeFirmware() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Shows the menu choice, else the detected device marked as such, else the detect
            // option.
            val deviceLabel =
                if (chosen != null) chosen!!.label
                else if (detected != null) "${detected!!.label}, from the firmware"
                else "Detect from the firmware"
            ListItem(
                headlineContent = { Text("Device") },
                supportingContent = {
                    Text(
                        deviceLabel,
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                },
                trailingContent = {
                    Box {
                        TextButton(
                            onClick = { menuOpen = true },
                            enabled = !busy
                        ) { Text("Change") }
                        // Zaurus devices are filtered out of the entries passed to DeviceMenu; the
                        // detect label and its null choice are passed ahead of them.
                        DeviceMenu(
                            menuOpen,
                            { menuOpen = false },
                            "Detect from the firmware",
                            { changeDevice(null) },
                            Device.shown.filter { !it.zaurus },
                            { changeDevice(it) }
                        )
                    }
                }
            )

                // The headline follows the effective device; the name shown is that of nor, the
                // image that loaded, not of the last pick.
                ListItem(
                    headlineContent = { Text(device?.firmwareLabel ?: "Firmware image") },
                    supportingContent = {
                        Text(
                        name(context, nor) ?: "Not chosen",
                        overflow = TextOverflow.Ellipsis, maxLines = 1
                    )
                    },
                trailingContent = {
                    TextButton(
                        onClick = { firmwareLauncher.launch(arrayOf("*/*")) },
                        enabled = !busy
                    ) {
                        Text("Choose")
                    }
                }
            )

            // The Treo 650 firmware chooser, offered while no firmware file is picked.
            if (installed.isNotEmpty() && firmwareUri == null) {
                ListItem(
                    headlineContent = { Text("Firmware version") },
                    supportingContent = { Text(variant?.label ?: "") },
                    trailingContent = {
                        Box {
                            TextButton(
                                onClick = { variantMenuOpen = true },
                                enabled = !busy
                            ) { Text("Change") }
                            // Lists only variants found installed; picking one sets variant, which
                            // canImport checks against the same list.
                            DropdownMenu(
                                expanded = variantMenuOpen,
                                onDismissRequest = { variantMenuOpen = false }
                            ) {
                                installed.forEach { v ->
                                    DropdownMenuItem(
                                        text = { Text(v.label) },
                                        onClick = {
                                            variant = v
                                            variantMenuOpen = false
                                        }
                                    )
                                }
                            }
                        }
                    }
                )
            }

            // A second image is asked for unless the device is known to have none.
            if (device == null || device.hasSecondaryNand) {
                ListItem(
                    headlineContent = {
                        Text(
                            when {
                                // Checked first, so an rx1950 always asks for its OS image under
                                // this label whatever its nandRequired value.
                                device?.rx1950 == true -> "OS image (CEOS.nbf)"
                                device?.nandRequired == false -> "NAND image (optional)"
                                else -> "NAND image"
                            }
                        )
                    },
                    supportingContent = {
                        Text(
                            name(context, nandUri) ?: "Not chosen",
                            overflow = TextOverflow.Ellipsis, maxLines = 1
                        )
                    },
                    trailingContent = {
                        TextButton(
                            onClick = { nandLauncher.launch(arrayOf("*/*")) },
                            enabled = !busy
                        ) {
                            Text("Choose")
                        }
                    }
                )
            }

            // Failures from both the load and the import appear here, under the rows.
            error?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }

            // A firmware image is needed, unless a Treo 650 uses an installed
            // variant or an already present primary firmware is reused.
            val canImport = !busy && device != null && (
                nor != null ||
                    device.treo650 && firmwareUri == null && installed.contains(variant) ||
                    allowAnyImage && device.rx1950 &&
                    Firmware.primaryFirmware(context, device).isFile
                ) &&
                // A Treo 650 updater or installed variant brings its own NAND.
                (nandUri != null || !device.hasSecondaryNand || !device.nandRequired || device.treo650)

            // Example: a Treo 650 with no file picked, an installed variant selected and no NAND
            // picked passes both groups of canImport, so Import is enabled.
            Button(
                onClick = {
                    if (device != null) {
                        // Set before launching, so a second tap cannot start another import while
                        // this one copies.
                        busy = true
                        error = null
                        scope.launch {
                            val result = withContext(Dispatchers.IO) {
                                // nor may be null here when a Treo 650 variant or an existing
                                // rx1950 primary firmware is used.
                                Firmware.import(context, device, nor, nandUri, variant, allowAnyImage)
                            }
                            busy = false
                            // Reloaded whether the import failed or not.
                            model.reload()
                            if (result.failure != null) {
                                error = result.failure!!
                            } else {
                                // The device is remembered only after a successful import.
                                DevicePicker.remember(context, device)
                                model.firmwareImported(device)
                            }
                            // A warning is passed to the model even when the import also failed.
                            result.warning?.let { model.notice = it }
                        }
                    }
                },
                enabled = canImport,
                shape = MaterialTheme.shapes.small,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
            ) {
                // The label shows the busy state on the button itself, alongside the progress
                // indicator below.
                Text(if (busy) "Copying" else "Import")
            }

            if (busy) {
                Progress()
            }
        }
    }
}

/** Resolves a picked Uri to its human-readable file name. */
private fun name(context: Context, uri: Uri?): String? {
    // A null Uri means nothing was picked, which callers show as "Not chosen".
    if (uri == null) return null
    // Any exception from the query is treated as no name, so the fallback below still applies.
    val found = try {
        context.contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null
        )?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    } catch (e: Exception) {
        null
    }
    // Without a display name, fall back to the last path segment.
    return found ?: uri.lastPathSegment
}
