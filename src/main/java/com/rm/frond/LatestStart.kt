package com.rm.frond

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Runs one cancellable job at a time, replacing it when another id starts. */
class LatestStart(private val scope: CoroutineScope) {
    private var id: String? = null
    private var job: Job? = null

    /** Starts [block] unless that exact id already owns a live job. */
    fun start(sessionId: String, block: suspend CoroutineScope.() -> Unit) {
        val active = job
        // The same id is ignored only while its job runs; once it has finished, it starts again.
        if (active?.isActive == true && id == sessionId) return
        active?.cancel()
        id = sessionId
        job = scope.launch(block = block)
    }

    /** Cancels the current job and permits a later start. */
    fun cancel() {
        job?.cancel()
        job = null
        // Clearing the id lets the same id start again straight away.
        id = null
    }
}
