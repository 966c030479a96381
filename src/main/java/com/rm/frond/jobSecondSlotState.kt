package com.rm.frond

/** The second slot's card state. */
private suspend fun jobSecondSlotState(model: RunningModel, card: SdCard): SdCard.State = model.slotState(card, 1)
