/*
 * Copies each emitted debugger relay status into the running model's observable debugger state.
 */
package com.rm.frond

import kotlinx.coroutines.flow.FlowCollector

class DebuggerCollector(val model: RunningModel) : FlowCollector<NetRelay.Status> {
    override suspend fun emit(value: NetRelay.Status) { model.debugger = value }
}
