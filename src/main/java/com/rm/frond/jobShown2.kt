package com.rm.frond

/** The second slot, rendered the same way as the first; "No card" without a second slot. */
private suspend fun jobShown2(model: RunningModel, second: SdCard.State): RunningModel.SlotShown =
    if (model.twoSlots) model.slotInfo(second, 1) else RunningModel.SlotShown("No card")
