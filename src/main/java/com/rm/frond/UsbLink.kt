/*
 * Configures the shared relay with USB commands and preferences, supplying only the message for
 * when the emulator's USB session ends.
 */
package com.rm.frond

/** The emulator's USB session. */
object UsbLink :
    NetRelay(
        defaultPort = UsbLink.DEFAULT_PORT,
        modeCommand = "usb-mode",
        stateCommand = "usb-state",
        prefs = "usb",
        what = "usb",
    ) {
    const val DEFAULT_PORT = 5034

    /**
     * Hands state and port to the shared TCP check, adding the USB-specific message.
     */
    override fun coreLeftReason(
        state: String,
        port: Int,
    ): String? = tcpLeftReason(state, port, "The emulator's USB stopped.")
}
