package com.rm.frond

object LinkText {
    fun encode(text: String): ByteArray = text.toByteArray(Charsets.UTF_8)
    fun decode(bytes: ByteArray?): String = bytes?.let { String(it, Charsets.UTF_8) } ?: ""

    data class Peer(val id: ByteArray, val key: ByteArray, val name: String)

    /** Splits peer info into a 16-byte id, a 32-byte key and a UTF-8 name; null if too short. */
    fun peer(info: ByteArray?): Peer? {
        /**
         * Needs 48 bytes for id plus key; exactly 48 gives an empty name.
         */
        if (info == null || info.size < 48) return null
        return Peer(info.copyOfRange(0, 16), info.copyOfRange(16, 48), decode(info.copyOfRange(48, info.size)))
    }
}
