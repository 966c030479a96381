package com.rm.frond

/**
 * Decides whether a runtime hosts the shared link engine itself or joins the
 * host another runtime already runs.
 */
internal object LinkAttach {
    /** What a runtime should do when it comes up. */
    enum class Step {
        HOST_HERE,
        JOIN_REMOTE,

        /** Ask the runtime that answered to yield, then host here. */
        YIELD_THEN_HOST,
        WAIT,
    }

    /**
     * Decides a runtime's role.
     *
     * @param hostedHere this runtime is already the host
     * @param reached a socket answered
     * @param reachedOurs the answering socket belongs to this process
     * @param preferHost this runtime prefers to host
     * @param holding this runtime is still holding off after losing its engine
     */
    fun choose(
        hostedHere: Boolean,
        reached: Boolean,
        reachedOurs: Boolean,
        preferHost: Boolean,
        holding: Boolean,
    ): Step = when {
        // Already hosting wins over every other flag.
        hostedHere -> Step.HOST_HERE
        // A listener in this process that this runtime doesn't host is neither joined nor
        // displaced. Retry later.
        reached && reachedOurs -> Step.WAIT
        reached && preferHost -> Step.YIELD_THEN_HOST
        reached -> Step.JOIN_REMOTE
        // Holding off only applies when nothing answered. A reachable host is still joined while
        // holding.
        !preferHost && holding -> Step.WAIT
        else -> Step.HOST_HERE
    }
}
