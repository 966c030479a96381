package com.rm.frond

// How the beam runs: off, listening on a port, or connecting to a host.
// encode() and decode() give its text form.
sealed class BeamMode {
    object Off : BeamMode()
    data class Listen(val port: Int) : BeamMode()
    data class Connect(val host: String, val port: Int) : BeamMode()

    fun encode(): String = when (this) {
        Off -> "off"
        is Listen -> "listen:$port"
        is Connect -> "connect:${NetRelay.hostPort(host, port)}"
    }

    companion object {
        /**
         * The inverse of encode(). Null, unrecognised text, a bad port or a bad address all give
         * null.
         */
        fun decode(text: String?): BeamMode? {
            if (text == null) return null
            // Matching is exact and case-sensitive, for the prefixes too.
            if (text == "off") return Off
            if (text.startsWith("listen:")) {
                return NetRelay.port(text.removePrefix("listen:"))?.let { Listen(it) }
            }
            if (text.startsWith("connect:")) {
                return NetRelay.address(text.removePrefix("connect:"), 1)?.let { (host, port) -> Connect(host, port) }
            }
            return null
        }
    }
}
