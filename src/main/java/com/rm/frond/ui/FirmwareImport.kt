package com.rm.frond.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.rm.frond.Device
import com.rm.frond.Firmware
import com.rm.frond.HomeModel
import com.rm.frond.TreoFirmware
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imports the chosen firmware off the main thread, then reports the result: an error on failure,
 * otherwise the import is recorded and any warning is shown as a notice.
 */
internal suspend fun importFirmware(
    model: HomeModel, device: Device, anyFirmware: Boolean, context: Context,
    norUri: MutableState<Uri?>, variant: MutableState<TreoFirmware.Variant?>, nand: MutableState<Uri?>,
    busy: MutableState<Boolean>, error: MutableState<String?>,
) {
        // Runs the import on the IO dispatcher and returns the failure message (null on success)
        // paired with a warning.
        val (failure, warning) = withContext(Dispatchers.IO) {
            // Only an rx1950 with any firmware allowed gets this flag passed to importWarning.
            val unrecognised = anyFirmware && device.rx1950
            // Handed to import_ and read afterwards through its used flag to choose the warning.
            val recognised = Firmware.Unsupported(anyFirmware)
            // A Treo 650 without its own NOR takes one of the known variants instead.
            val message = if (device.treo650 && norUri.value == null) {
                // With no variant chosen this fails with a message, so nothing is selected.
                variant.value.let { if (it == null) "Import firmware first." else TreoFirmware.select(context, it) }
            } else {
                // The secondary NAND is passed only when the device has one; otherwise it is null.
                Firmware.import_(
                    context, device,
                    if (device.hasSecondaryNand) nand.value else null,
                    anyFirmware,
                    norUri.value != null, recognised,
                )
            }
            // A warning is produced only on success, so a failure never shows a notice.
            val warning = if (message == null) {
                when {
                    recognised.used && !device.rx1950 -> "Frond doesn't recognize this ROM. It may not start."
                    else -> Firmware.importWarning(context, device, unrecognised)
                }
            } else null
            message to warning
        }
        // Busy is cleared and the model reloaded whether the import failed or not.
        busy.value = false
        model.reload()
        when {
            failure != null -> error.value = failure
            else -> model.firmwareImported(device)
        }
        warning?.let { model.notice = it }
}
