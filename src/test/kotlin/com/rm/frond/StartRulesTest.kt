/*
 * Checks that EmulatorStart.decide picks each Action at the edges of GRACE_MS and GRACE_MS +
 * END_WAIT_MS, and that LatestStart runs one block per id and cancels the running one when a new
 * id starts.
 */
package com.rm.frond

import com.rm.frond.EmulatorStart.Action
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules behind starting a machine (H9): what to do with an emulator process, and which start wins. */
class StartRulesTest {
    @Test fun decideCoversEveryBranch() {
        assertEquals(Action.BRING_FORWARD, EmulatorStart.decide(false, true, 0, false))
        assertEquals(Action.START, EmulatorStart.decide(false, false, 0, false))
        // With the first argument true, the third argument at GRACE_MS - 1 gives WAIT and at
        // GRACE_MS gives END_STALE; with the last argument true, the limit moves to GRACE_MS +
        // END_WAIT_MS.
        assertEquals(Action.WAIT, EmulatorStart.decide(true, false, EmulatorStart.GRACE_MS - 1, false))
        assertEquals(Action.END_STALE, EmulatorStart.decide(true, false, EmulatorStart.GRACE_MS, false))
        assertEquals(Action.WAIT, EmulatorStart.decide(true, false, EmulatorStart.GRACE_MS + EmulatorStart.END_WAIT_MS - 1, true))
        assertEquals(Action.GIVE_UP, EmulatorStart.decide(true, false, EmulatorStart.GRACE_MS + EmulatorStart.END_WAIT_MS, true))
    }

    @Test fun aNewIdReplacesTheRunningStartAndTheSameIdIsIgnored() {
        // Dispatchers.Unconfined runs each block at once, up to its first suspension, so runs can
        // be checked right after each start().
        val starts = LatestStart(CoroutineScope(Dispatchers.Unconfined))
        val first = CompletableDeferred<Unit>()
        var firstJob: Job? = null
        var runs = 0
        starts.start("a") { runs++; firstJob = coroutineContext[Job]; first.await() }
        // This block is skipped because "a" is still waiting on first.
        starts.start("a") { runs++ }
        assertEquals(1, runs)
        starts.start("b") { runs++; CompletableDeferred<Unit>().await() }
        assertEquals(2, runs)
        assertTrue(firstJob!!.isCancelled)
        starts.cancel()
        // After cancel(), "b" runs again, so cancel() also forgets the last id.
        starts.start("b") { runs++ }
        assertEquals(3, runs)
        assertFalse(first.isCompleted)
    }
}
