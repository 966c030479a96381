package com.rm.frond

/** Maps host text to SIBO key presses for the different keyboard layouts. */
object SiboKeys {
    private val symbols: Map<Char, PalmKeys.Key> = buildMap {
        // Shifted number row.
        for ((i, c) in ")!\"£\$%^&?(".withIndex()) put(c, PalmKeys.Key(0x07 + i, shift = true))
        // Symbols on the number row reached through the second modifier.
        for ((c, off) in listOf(']' to 0, '#' to 2, '\\' to 3, '~' to 4,
            '\'' to 5, '@' to 6, '{' to 7, '}' to 8, '[' to 9))
            // Offset 1 is not used here; these keys carry shiftOn, not shift.
            put(c, PalmKeys.Key(0x07 + off, shiftOn = true))
        // Unshifted punctuation and its shifted partner on the same key.
        fun pair(a: Char, b: Char, capture: Int) {
            put(a, PalmKeys.Key(capture)); put(b, PalmKeys.Key(capture, shift = true))
        }
        pair('+', '=', 70); pair('-', '_', 69); pair('*', ':', 74)
        pair('/', ';', 76); pair(',', '<', 55); pair('.', '>', 56)
        // Characters that PalmKeys.forChar cannot map are left out of the map.
        for (c in " \u00A0\n\r\t\b") PalmKeys.forChar(c)?.let { put(c, it) }
        // Typographic quotes type as plain quotes.
        for (c in "\u2018\u2019") put(c, getValue('\''))
        for (c in "\u201C\u201D") put(c, getValue('"'))
    }

    /** Punctuation for the Siena keyboard. */
    private val sienaSymbols: Map<Char, PalmKeys.Key> = buildMap {
        fun pair(a: Char, b: Char, capture: Int) {
            put(a, PalmKeys.Key(capture)); put(b, PalmKeys.Key(capture, shift = true))
        }
        pair(';', ':', 74); pair('/', '?', 76); pair('-', '_', 69)
        pair('=', '%', 70); pair(',', '<', 55); pair('.', '>', 56)
        put('+', PalmKeys.Key(157)); put('*', PalmKeys.Key(155))
        for (c in " \u00A0\n\r\t\b") PalmKeys.forChar(c)?.let { put(c, it) }
    }

    /** Punctuation for the Workabout keyboard. */
    private val workaboutSymbols: Map<Char, PalmKeys.Key> = buildMap {
        // On this row ';' is index 0 and ')' is index 9, giving 0x07 and 0x10.
        for ((i, c) in ";!\"£\$%^&()".withIndex()) {
            put(c, PalmKeys.Key(0x07 + i, shift = true))
        }
        fun pair(a: Char, b: Char, capture: Int) {
            put(a, PalmKeys.Key(capture)); put(b, PalmKeys.Key(capture, shift = true))
        }
        pair('+', '=', 157); pair('*', ':', 155); pair('-', '_', 69)
        pair('/', '?', 76); pair('.', ',', 56)
        for (c in " \u00A0\n\r\t\b") PalmKeys.forChar(c)?.let { put(c, it) }
    }

    /** Workabout layout for laser keyboards: '=', ':', '_' and '?' are not
        available, '+' and '*' are shifted keys instead. */
    private val workaboutLaserSymbols: Map<Char, PalmKeys.Key> = buildMap {
        // Keys 69 and 76 are the '-' and '/' keys, so '+' and '*' become their shifted forms.
        putAll(workaboutSymbols - setOf('=', ':', '_', '?'))
        put('+', PalmKeys.Key(69, shift = true))
        put('*', PalmKeys.Key(76, shift = true))
    }

    /** Keys that type [text] on a Workabout; characters without a key are skipped. */
    fun forWorkaboutText(
        text: CharSequence,
        laser: Boolean = false,
    ): List<PalmKeys.Key> {
        val map = if (laser) workaboutLaserSymbols else workaboutSymbols
        return buildList {
            for (character in text) {
                // Only ASCII letters and digits go to PalmKeys; accented letters fall through to
                // the map and are usually skipped.
                val key = if (character in 'a'..'z' || character in 'A'..'Z' ||
                    character in '0'..'9') {
                    PalmKeys.forChar(character)
                } else {
                    map[character]
                }
                // Unmapped characters are dropped, so the list can be shorter than the text.
                key?.let(::add)
            }
        }
    }

    /** Keys that type [text] on a Siena; characters without a key are skipped. */
    fun forSienaText(text: CharSequence): List<PalmKeys.Key> = buildList {
        for (character in text) {
            val key = if (character in 'a'..'z' || character in 'A'..'Z' ||
                character in '0'..'9') {
                PalmKeys.forChar(character)
            } else {
                sienaSymbols[character]
            }
            key?.let(::add)
        }
    }

    /** Keys that type [text]; characters without a key are skipped. */
    fun forText(text: CharSequence, asic1: Boolean = false): List<PalmKeys.Key> {
        // asic1Symbols is built from symbols when the object initialises, so it must stay declared
        // after it. It drops ';' and puts '?' on key 76 shifted, which is the key ';' uses in
        // symbols.
        val map = if (asic1) asic1Symbols else symbols
        return buildList {
            for (character in text) {
                val key = if (character in 'a'..'z' || character in 'A'..'Z' ||
                    character in '0'..'9') {
                    // Letters and digits come from PalmKeys.
                    PalmKeys.forChar(character)
                } else {
                    map[character]
                }
                key?.let(::add)
            }
        }
    }

    /** ASIC1 layout: no ';', and '?' and '(' sit on other shifted keys. */
    private val asic1Symbols: Map<Char, PalmKeys.Key> = symbols - ';' + mapOf(
        '?' to PalmKeys.Key(76, shift = true),
        '(' to PalmKeys.Key(0x07 + 9, shift = true))
}
