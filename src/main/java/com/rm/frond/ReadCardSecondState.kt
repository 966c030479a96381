/*
 * Reads the state of card slot index 1 through the model's slotState.
 */
package com.rm.frond

private fun readCardSecondState(model: RunningModel, card: SdCard): SdCard.State? = model.slotState(card, 1)
