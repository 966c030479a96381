/*
 * Returns the slot display info the model builds for a card state.
 */
package com.rm.frond

suspend fun RunningModelJobSlot(model: RunningModel, state: SdCard.State): RunningModel.SlotShown = model.slotInfo(state)
