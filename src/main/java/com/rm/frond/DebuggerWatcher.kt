/*
 * Stores each debugger relay status in the running model, replacing the earlier one.
 */
package com.rm.frond

import kotlinx.coroutines.flow.FlowCollector

/** Records the debugger relay's status. */
internal class DebuggerWatcher(private val model: RunningModel) : FlowCollector<NetRelay.Status> {
    override suspend fun emit(status: NetRelay.Status) {
        model.debugger = status
    }
}
