package com.rm.frond

/**
 * Card slot states as relayed per slot, and the copy rule built on them.
 */
object LinkedCards {

    /**
     * The refusal for saving a copy given the slots' [states], or null when
     * a copy is allowed.  A wrong slot count, or any slot that is null or
     * neither "none" nor a readable state line, gives the read error; any
     * slot other than "none" asks for the card(s) to be taken out first.
     */
    fun sessionCopyError(
        states: List<String?>,
        slots: Int = 2,
    ): String? = when {
        // A list of the wrong length means a slot did not report. The wording follows the slot
        // count, and two slots read as "both".
        states.size != slots ->
            if (slots == 2) "Couldn't read both card slots." else "Couldn't read the card slot."
        // Read errors take priority over the take-out message. "none" is accepted without parsing,
        // and every other value must parse.
        states.any { it == null || (it != "none" && state(it) == null) } ->
            if (slots == 2) "Couldn't read both card slots." else "Couldn't read the card slot."
        // Only "none" allows a copy, so even an ejected or failed slot line blocks it.
        states.any { it != "none" } ->
            if (slots == 2) "Take the cards out, then save a copy." else "Take the card out, then save a copy."
        else -> null
    }

    /** One parsed slot line. */
    data class State(
        val inserted: Boolean,
        val key: String,
        val writeProtected: Boolean,
        val protocol: String,
        val failed: Boolean,
    )

    /**
     * Parses `<inserted|ejected> KEY <protected|writable>` followed by at
     * most two distinct flags out of "io-error" and "mmc"; any other shape
     * gives null.  The protocol is "mmc" when that flag is present, else "sd".
     */
    fun state(text: String): State? {
        /**
         * Splits on single spaces, so any extra space adds a token and changes the count checked
         * next.
         */
        val t = text.split(' ')
        if (t.size < 3 || t.size > 5 || t[0] !in listOf("inserted", "ejected")) return null
        if (!Cards.validKey(t[1]) || t[2] !in listOf("protected", "writable")) return null
        val flags = t.drop(3)
        /**
         * Rejects a repeated flag such as "mmc mmc". With at most two trailing tokens, only the
         * two distinct flags can remain.
         */
        if (flags.distinct().size != flags.size) return null
        if (flags.any { it != "io-error" && it != "mmc" }) return null
        return State(
            inserted = t[0] == "inserted",
            key = t[1],
            writeProtected = t[2] == "protected",
            protocol = if ("mmc" in flags) "mmc" else "sd",
            failed = "io-error" in flags,
        )
    }
}
