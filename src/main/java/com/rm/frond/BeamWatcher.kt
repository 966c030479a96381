package com.rm.frond

import kotlinx.coroutines.flow.FlowCollector

/**
 * Records each [CoreLink] beam status into [model]. A change of [CoreLink.Status.active] re-reads the
 * keyboard state.
 */
internal class BeamWatcher(private val model: RunningModel) : FlowCollector<CoreLink.Status> {
    override suspend fun emit(status: CoreLink.Status) {
        // Compare before overwriting beam, since the assignment below replaces the old active
        // flag.
        val changed = status.active != model.beam.active
        model.beam = status
        if (changed) model.readKeyboard()
    }
}
