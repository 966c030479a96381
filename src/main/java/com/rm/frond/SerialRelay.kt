package com.rm.frond

/**
 * Uses the same serial-mode flag as SerialLink; the default port is 5023.
 */
object SerialRelay : NetRelay(
    defaultPort = 5023,
    modeCommand = "serial-mode",
    stateCommand = "serial-state",
    prefs = "serial-relay",
    what = "serial",
) {
    // No reason while the TCP link is still on; otherwise the TCP leave reason.
    override fun coreLeftReason(state: String, port: Int): String? = when {
        tcpStillOn(state, port) -> null
        else -> tcpLeftReason(state, port, "The emulator's serial port stopped.")
    }
}
