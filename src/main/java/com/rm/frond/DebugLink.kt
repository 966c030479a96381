package com.rm.frond

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/** Relay for gdb connections to the debugger. */
object DebugLink : NetRelay(
    DebugLink.DEFAULT_PORT, "", "", "debugger", "debugger"
) {
    /** The conventional gdb port. */
    const val DEFAULT_PORT = 3333

    override val closedMessage = "gdb closed the connection."
    override val stoppedMessage = "Stopped waiting for gdb."

    override val coreCloseEndsPeer = true
    override val coreClosedMessage = "gdb detached."

    /** No reason is reported when the core leaves. */
    override fun coreLeftReason(state: String, port: Int): String? = null

    /**
     * Binds a socket to a free loopback port chosen by the system; holding the socket keeps
     * that port reserved. Returns null if binding fails.
     */
    fun reservePort(): Socket? {
        val socket = Socket()

        return try {
            // Must be set before bind to take effect.
            socket.reuseAddress = true
            // Port 0 asks the system for any free port.
            socket.bind(InetSocketAddress(LOOPBACK, 0))
            socket
        }

        catch (e: IOException) {
            // Close the unbound socket so it is not leaked; a close failure is ignored since null
            // is returned anyway.
            try { socket.close() } catch (_: IOException) {}
            null
        }
    }

    /** Connects to the given loopback port, returning whether something accepted within a second. */
    fun release(port: Int): Boolean {
        return try {
            // use closes the socket right after connecting; the timeout is in milliseconds.
            Socket().use { it.connect(InetSocketAddress(LOOPBACK, port), 1000) }
            true
        }

        catch (e: IOException) {
            false
        }
    }
}
