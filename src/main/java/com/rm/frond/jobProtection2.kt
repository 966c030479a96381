package com.rm.frond

/** The protection read for the second slot. `null` if there is no second slot. */
private suspend fun jobProtection2(model: RunningModel, card: SdCard, second: SdCard.State): Boolean? =
    if (model.twoSlots) card.protection(1, second == SdCard.State.INSERTED || second == SdCard.State.EJECTED) else null
