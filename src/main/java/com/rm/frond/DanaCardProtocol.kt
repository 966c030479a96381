/*
 * Checks card slot state lines and card image headers, and builds the attach command string. state
 * parses one slot line. sessionCopyError uses state to judge a full set of slot readbacks. attach
 * uses quote to join an escaped path, a 32-digit hex identity and a protection word.
 */
package com.rm.frond

object DanaCardProtocol {
    data class State(
        val inserted: Boolean,
        val identity: String,
        val writeProtected: Boolean,
        val protocol: String,
        val failed: Boolean,
    )

    fun sessionCopyError(states: List<String>, slots: Int = 2): String? {
        /**
         * A readback counts only if there is one entry per slot and each entry is "none" or a line
         * that state accepts.
         */
        val readback = states.size == slots && states.all { it == "none" || state(it) != null }
        if (!readback) return if (slots == 2) "Couldn't read both card slots." else "Couldn't read the card slot."
        /**
         * Any occupied slot blocks the copy, and an all-"none" list returns null, meaning no
         * error.
         */
        return if (states.any { it != "none" }) {
            "Android can't copy a session with independent cards yet. Export each card separately."
        } else {
            null
        }
    }

    /**
     * Accepts 3 to 5 fields: inserted or ejected, 32 lowercase hex digits, protected or writable,
     * then optional io-error and mmc flags in either order. For example, "ejected <id> writable
     * mmc" gives protocol mmc.
     */
    fun state(text: String): State? {
        val fields = text.split(' ')
        if (fields.size !in 3..5 || fields[0] !in listOf("inserted", "ejected")) return null
        if (!fields[1].matches(Regex("[0-9a-f]{32}")) || fields[2] !in listOf("protected", "writable")) return null
        val extra = fields.drop(3)
        // Repeated flags such as "mmc mmc" are rejected.
        if (extra.distinct().size != extra.size || extra.any { it !in listOf("io-error", "mmc") }) return null
        return State(
            fields[0] == "inserted",
            fields[1],
            fields[2] == "protected",
            if ("mmc" in extra) "mmc" else "sd",
            "io-error" in extra,
        )
    }

    /**
     * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled
     * again.
     */
    fun quote(path: String): String {
        require(path.startsWith('/') && path.length <= 4096 && path.none { it == '\n' || it == '\r' || it == '\u0000' })
        val quoted = path
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
        return "\"$quoted\""
    }

    fun frondsdFits(head: ByteArray, family: CardFamily): Boolean {
        val magic = (if (family.isStick) "FRONDMS\u0000" else "FRONDSD\u0000").toByteArray(Charsets.US_ASCII)
        if (head.size < 24 || !head.copyOf(8).contentEquals(magic)) return false
        if (family.isStick) return true
        // Little-endian 64-bit value stored at offset 16 of the header.
        var blocks = 0L
        // If bytes 16 to 23 are 00 08 00 00 00 00 00 00, this gives 2048 blocks, which are checked
        // as 1,048,576 bytes.
        repeat(8) { blocks = blocks or ((head[16 + it].toLong() and 0xFF) shl (8 * it)) }
        return family.accepts(blocks * 512)
    }

    fun attach(path: String, identity: String, writeProtected: Boolean, family: CardFamily): String {
        require(identity.matches(Regex("[0-9a-f]{32}")))
        require(family.family in listOf("sdsc", "legacy-mmc-spi", "memory-stick"))
        val base = listOf(quote(path), identity, if (writeProtected) "protected" else "writable").joinToString(" ")
        // Stick families add no protocol field.
        return if (family.isStick) base else "$base ${family.protocol}"
    }
}
