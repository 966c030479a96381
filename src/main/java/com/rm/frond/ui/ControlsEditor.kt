package com.rm.frond.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rm.frond.ControllerMap
import com.rm.frond.Device
import com.rm.frond.PadAxis
import com.rm.frond.PalmButton
import com.rm.frond.ZodiacStick

// Editing state of one controller mapping.
class ControlsEditor(private val context: Context, val machine: String?, val title: String, val device: Device, val mapDevice: Device = device) {
    var map by mutableStateOf(ControllerMap.load(context, machine, mapDevice, device))
        /**
         * Changes go through the methods below, which save each edit first.
         */
        private set
    var capturing by mutableStateOf<PalmButton?>(null)

    // Binds the pressed key to the button being captured, if any.
    fun assign(key: Int) {
        val target = capturing ?: return
        // One key per capture; later keys are ignored until a new capture starts.
        capturing = null
        change(map.assign(target, key))
    }

    // Reads the saved map again.
    fun reload() {
        map = ControllerMap.load(context, machine, mapDevice, device)
    }

    fun removeKey(key: Int) { change(map.remove(key)) }

    fun chooseStick(stick: ZodiacStick) {
        capturing = null
        // Choosing the current stick writes nothing.
        if (stick != map.stick) change(map.withStick(stick))
    }

    fun chooseAxis(y: Boolean, axis: PadAxis, invert: Boolean) {
        capturing = null
        val current = if (y) map.stickY else map.stickX
        // Invert only counts when an axis is set, so toggling it on NONE saves nothing.
        if (axis != current.axis || (axis != PadAxis.NONE && invert != current.invert))
            change(map.withStickAxis(y, axis, invert))
    }

    fun clearButton(button: PalmButton) { capturing = null; change(map.clear(button)) }

    // Drops the saved map and shows the defaults.
    fun reset() {
        capturing = null
        ControllerMap.reset(context, machine, mapDevice)
        // Defaults are shown but not saved until the next edit.
        map = ControllerMap.defaults(mapDevice)
    }

    private fun change(changed: ControllerMap) {
        // Each edit is saved before it is shown.
        ControllerMap.save(context, machine, changed)
        map = changed
    }
}
