/*
 * Gives slot 1's display information when there are two slots; otherwise a fixed "No card".
 */
package com.rm.frond

private fun readCardSecondShown(model: RunningModel, second: SdCard.State): RunningModel.SlotShown? =
    if (model.twoSlots) model.slotInfo(second, 1) else RunningModel.SlotShown("No card")
