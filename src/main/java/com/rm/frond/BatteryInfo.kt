package com.rm.frond

// What the device reports about its battery: whether that is known yet, whether a simulated battery is
// supported, and whether charging can be simulated.
data class BatteryInfo(
    val known: Boolean = false,
    val supported: Boolean = false,
    val chargingSupported: Boolean = true,
) {
    /**
     * Any reply marks support as known. Anything other than "unavailable", even an empty reply,
     * counts as supported.
     */
    companion object {
        // "unavailable" means no support; a trailing " no-charging" means charging cannot be simulated.
        fun parse(reply: String): BatteryInfo =
            BatteryInfo(true, reply != "unavailable", !reply.endsWith(" no-charging"))
    }
}
