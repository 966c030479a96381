/*
 * Gives slot 1's protection when there are two slots, passing whether its card is inserted or
 * ejected; otherwise null.
 */
package com.rm.frond

private fun readCardSecondProtection(model: RunningModel, card: SdCard, second: SdCard.State): Boolean? =
    if (model.twoSlots) card.protection(1, second == SdCard.State.INSERTED || second == SdCard.State.EJECTED) else null
