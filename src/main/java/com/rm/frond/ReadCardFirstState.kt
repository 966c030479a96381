/*
 * Reads the state of card slot index 0 through the model's slotState.
 */
package com.rm.frond

private fun readCardFirstState(model: RunningModel, card: SdCard): SdCard.State? = model.slotState(card, 0)
