/*
 * Hands each emitted USB status to the model's usb state.
 */
package com.rm.frond

import kotlinx.coroutines.flow.FlowCollector

class UsbCollector(val model: RunningModel) : FlowCollector<NetRelay.Status> {
    override suspend fun emit(value: NetRelay.Status) { model.usb = value }
}
