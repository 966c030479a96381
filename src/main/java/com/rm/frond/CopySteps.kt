package com.rm.frond

/** Progress reporting and cancellation for a copy. */
interface CopySteps {
    /**
     * Returning true means the copy should stop.
     */
    fun cancelled(): Boolean
    fun copied(done: Long)
}
