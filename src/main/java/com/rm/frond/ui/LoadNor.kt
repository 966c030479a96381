package com.rm.frond.ui

import android.content.Context
import android.net.Uri
import com.rm.frond.Device
import com.rm.frond.Firmware

/**
 * Takes in the NOR image the user picked. Returns the error from picking it, if any, and otherwise
 * the device detected from the picked image.
 */
internal fun loadNor(
    context: Context, uri: Uri, forDevice: Device?, any: Boolean,
): Pair<String?, Device?> {
    // False whenever forDevice is null or any is off.
    val rx1950 = any && forDevice != null && forDevice.rx1950

    val failure = Firmware.pick(context, uri, forDevice, rx1950)
    // Detection runs only after a successful pick, so a failure always comes back with a null
    // device.
    return failure to if (failure == null) Firmware.detect(Firmware.picked(context)) else null
}
