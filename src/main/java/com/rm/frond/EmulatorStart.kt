package com.rm.frond

/** Decides what to do when asked to start an emulator, given the state of its process. */
object EmulatorStart {

    enum class Action { START, BRING_FORWARD, WAIT, END_STALE, GIVE_UP }

    // How long to wait on a listed process before ending it as stale.
    const val GRACE_MS = 10_000L
    const val END_WAIT_MS = 3_000L
    const val POLL_MS = 250L

    /**
     * A shown activity is brought forward and a missing process is started. A listed process with
     * no activity is waited on for [GRACE_MS], then ended; once it has been ended, it is waited on
     * until [GRACE_MS] + [END_WAIT_MS] before giving up.
     */
    fun decide(processListed: Boolean, activityShown: Boolean, waitedMs: Long, ended: Boolean): Action =
        when {
            // This is checked first, so a shown activity is brought forward even when its process
            // is not listed.
            activityShown -> Action.BRING_FORWARD
            !processListed -> Action.START
            // After ending, waiting runs to 10,000 + 3,000 = 13,000 ms, so a process is never
            // ended twice.
            ended -> when {
                waitedMs < GRACE_MS + END_WAIT_MS -> Action.WAIT
                else -> Action.GIVE_UP
            }
            waitedMs < GRACE_MS -> Action.WAIT
            else -> Action.END_STALE
        }
}
