package com.rm.frond

/** The first slot, rendered for the cards screen. */
private suspend fun jobSlot(model: RunningModel, state: SdCard.State): RunningModel.SlotShown =
    model.slotInfo(state)
