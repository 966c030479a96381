/*
 * Builds the picker for slot n: it reconciles sessions with dir, reads the slot, lists the
 * choices, and picks a title and a starting choice.
 */
package com.rm.frond

import java.io.File

private fun pickerShown(
    model: RunningModel,
    dir: File,
    n: Int,
    select: String?,
    reopening: Boolean,
    keep: String?,
): RunningModel.Picker {
    Cards.reconcile(model.sessions, dir)
    val slot = Cards.readSlot(dir, n)
    // The slot's card counts as current only when a card file exists for n.
    val current = if (Cards.cardFileIn(dir, n) != null) slot.card else null
    val choices = CardChoices.pickerChoices(model.sessions, dir, model.device, n)
    val shown = model.name
    // Two slots are numbered from 1, so n of 0 shows "Card 1".
    val title = if (model.twoSlots) "Card ${n + 1} for $shown"
        else "${if (model.device.memoryStick) "Memory Stick" else "SD card"} for $shown"
    // The start prefers select, then keep when reopening, and otherwise current.
    return RunningModel.Picker(title, choices, CardChoices.pickerStart(choices, select ?: if (reopening) keep else current), current)
}
