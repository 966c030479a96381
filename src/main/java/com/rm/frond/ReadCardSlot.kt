package com.rm.frond

/** The card slot's info for [state]. */
internal fun readCardSlot(model: RunningModel, state: SdCard.State): RunningModel.SlotShown = model.slotInfo(state)
