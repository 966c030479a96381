/*
 * Stores each serial relay status a flow emits as the model's serialRelay.
 */
package com.rm.frond

import kotlinx.coroutines.flow.FlowCollector

class SerialRelayCollector(val model: RunningModel) : FlowCollector<NetRelay.Status> {
    override suspend fun emit(value: NetRelay.Status) { model.serialRelay = value }
}
