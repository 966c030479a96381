package com.rm.frond

import kotlinx.coroutines.flow.FlowCollector

/** Records each [CoreLink] serial status into [model]. */
internal class SerialWatcher(private val model: RunningModel) : FlowCollector<CoreLink.Status> {
    override suspend fun emit(status: CoreLink.Status) {
        // Replaces the last status; unlike the beam watcher, triggers no re-read.
        model.serial = status
    }
}
