package com.rm.frond

import android.view.KeyEvent

/**
 * Keys typed into the guest for host text: an Android key code and the modifiers held with it.
 * The keyboard maps of each family ([RevoKeys], [SiboKeys]) build on these.
 */
object PalmKeys {
    /** A key press: [shift] holds Shift with it, [shiftOn] the second modifier. */
    data class Key(val code: Int, val shift: Boolean = false, val shiftOn: Boolean = false)

    /** The US layout's punctuation: the shifted number row, and each punctuation key plain and shifted. */
    private val symbols: Map<Char, Key> = buildMap {
        for ((i, c) in ")!@#\$%^&*(".withIndex()) put(c, Key(KeyEvent.KEYCODE_0 + i, shift = true))
        // KEYCODE_COMMA, KEYCODE_PERIOD and KEYCODE_GRAVE .. KEYCODE_SLASH.
        for ((code, pair) in (listOf(55, 56) + (68..76)).zip(",< .> `~ -_ =+ [{ ]} \\| ;: '\" /?".split(' '))) {
            put(pair[0], Key(code)); put(pair[1], Key(code, shift = true))
        }
    }

    /** The key for a character of the US layout (letters, digits, punctuation, white space), or null for any other. */
    fun forChar(c: Char): Key? = when (c) {
        in 'a'..'z' -> Key(KeyEvent.KEYCODE_A + (c - 'a'))
        in 'A'..'Z' -> Key(KeyEvent.KEYCODE_A + (c - 'A'), shift = true)
        in '0'..'9' -> Key(KeyEvent.KEYCODE_0 + (c - '0'))
        ' ', '\u00A0' -> Key(KeyEvent.KEYCODE_SPACE)
        '\n', '\r' -> Key(KeyEvent.KEYCODE_ENTER)
        '\t' -> Key(KeyEvent.KEYCODE_TAB)
        '\b' -> Key(KeyEvent.KEYCODE_DEL)
        else -> symbols[c]
    }
}
