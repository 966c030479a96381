package com.rm.frond

/**
 * The host's battery: its charge and whether it's on external power.
 */
data class HostBattery(
    /** The charge, 0-100 of a full battery. */
    val percent: Int = 100,
    /** Whether it's on external power. */
    val charging: Boolean = true,
)
