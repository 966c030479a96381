/*
 * Gets the display information for a slot state from the model's slotInfo.
 */
package com.rm.frond

private fun readCardFirstShown(model: RunningModel, state: SdCard.State): RunningModel.SlotShown? = model.slotInfo(state)
