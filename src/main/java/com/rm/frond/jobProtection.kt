package com.rm.frond

/** The protection read for the first slot; the flag is set when the card is inserted or ejected. */
private suspend fun jobProtection(card: SdCard, state: SdCard.State): Boolean? =
    card.protection(0, state == SdCard.State.INSERTED || state == SdCard.State.EJECTED)
