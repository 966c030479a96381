/*
 * Stores each USB relay status in the running model, replacing the earlier one.
 */
package com.rm.frond

import kotlinx.coroutines.flow.FlowCollector

/** Records the USB relay's status. */
internal class UsbWatcher(private val model: RunningModel) : FlowCollector<NetRelay.Status> {
    override suspend fun emit(status: NetRelay.Status) {
        model.usb = status
    }
}
