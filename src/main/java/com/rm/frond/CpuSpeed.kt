package com.rm.frond

/**
 * How fast the emulated core is allowed to run. [label] is the on-screen text and
 * [arg] is the token passed on to the core.
 */
enum class CpuSpeed(
    val label: String,
    val arg: String,
) {
    /**
     * Only [arg] is passed to the core; [label] is only shown.
     */
    ORIGINAL("Original", "original"),
    UNCAPPED("Uncapped", "uncapped"),
}
