/*
 * Derives a machine's editor rows from its device: speed always shows, contrast follows the LCD
 * contrast flag, and 68k devices hide both engine and audio preview.
 */
package com.rm.frond

/** Which editor rows a machine shows. */
data class MachineRows(
    val contrast: Boolean,
    val speed: Boolean,
    val engine: Boolean,
    val audioPreview: Boolean,
) {
    companion object {
        fun of(device: Device): MachineRows = MachineRows(
            contrast = device.lcdContrast,
            speed = true,
            engine = !device.runs68k,
            audioPreview = !device.runs68k,
        )
    }
}
