/*
 * Builds the card picker for a directory by reconciling the sessions with it, reading its slot,
 * gathering the choices and choosing where selection starts.
 */
package com.rm.frond

import java.io.File

suspend fun openPickerShown(
    model: RunningModel,
    dir: File,
    select: String?,
    reopening: Boolean,
    keep: String?,
): RunningModel.Picker {
    Cards.reconcile(model.sessions, dir)
    val slot = Cards.readSlot(dir)
    val current = if (Cards.cardFileIn(dir) != null) {
        slot.card
    } else {
        null
    }
    val files = CardChoices.pickerChoices(model.sessions, dir, model.device)
    val kind = if (model.device.memoryStick) "Memory Stick" else "SD card"
    val title = "$kind for ${model.name}"
    val selected =
        select ?: if (reopening) keep else current
    return RunningModel.Picker(
        title = title,
        choices = files,
        selected = CardChoices.pickerStart(files, selected),
        current = current,
    )
}
