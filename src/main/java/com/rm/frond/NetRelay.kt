package com.rm.frond

// Null when the relay's state shows it on TCP port [port]; otherwise the reason it is not, from an
// "off " report or else [fallback].
fun tcpLeftReason(state: String, port: Int, fallback: String): String? = when {
    // The trailing space keeps port 80 from matching 8080.
    state.startsWith("tcp 127.0.0.1:$port ") -> null
    // A blank reason falls back too.
    state.startsWith("off ") -> state.removePrefix("off ").trim().ifEmpty { fallback }
    else -> fallback
}
