package com.rm.frond

// The infrared relay is carried like a TCP relay, so its state is read the same way.
object IrRelay : NetRelay(
    defaultPort = 5030,
    modeCommand = "irda-mode",
    stateCommand = "irda-state",
    prefs = "ir-relay",
    what = "ir",
) {
    /**
     * Null while the TCP state still looks on. Otherwise the shared TCP check gives the reason,
     * with the infrared wording.
     */
    override fun coreLeftReason(state: String, port: Int): String? =
        if (tcpStillOn(state, port)) null
        else tcpLeftReason(state, port, "The emulator's infrared stopped.")
}
