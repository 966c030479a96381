package com.rm.frond

/** The first slot's card state. */
private suspend fun jobFirstSlotState(model: RunningModel, card: SdCard): SdCard.State = model.slotState(card, 0)
