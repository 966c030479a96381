package com.rm.frond

import kotlinx.coroutines.flow.FlowCollector

/**
 * Records each [BluetoothLink] publication into [model] and re-reads the radio state.
 */
internal class BluetoothWatcher(private val model: RunningModel) : FlowCollector<BluetoothLink.Status> {
    override suspend fun emit(status: BluetoothLink.Status) {
        model.bluetooth = status
        // Bumped on every publication, even when the status equals the previous one.
        model.bluetoothEpoch++
        // Drop the last radio answer so the read below fetches a fresh one.
        model.radio = null
        model.readRadio()
    }
}
