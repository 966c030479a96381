/*
 * Stores each Bluetooth status in the model and reacts only to the fields that changed.
 */
package com.rm.frond

import kotlinx.coroutines.flow.FlowCollector

internal class BluetoothCollector(private val model: RunningModel) : FlowCollector<BluetoothLink.Status> {
	override suspend fun emit(value: BluetoothLink.Status) {
		val previous = model.bluetooth
		model.bluetooth = value
		if (value.phoneSync != previous.phoneSync) {
			// An empty phoneSync is passed to the activity as "off".
			FrondActivity.running?.syncState(value.phoneSync.ifEmpty { "off" })
		}
		if (value.bt != previous.bt || value.active != previous.active || value.choice != previous.choice) {
			// Bumps the epoch and clears radio before reading it again.
			model.bluetoothEpoch++
			model.radio = null
			model.readRadio()
		}
	}
}
