/*
 * Turns characters, whether typed as text or carried by Android hardware key events, into
 * PalmKeys.Key values. Each value holds an emulated key code and two modifier flags, the first
 * being the shift used for capitals. layout picks a Layout from the device profile and core layout
 * name. forChar, forText and hardwareKey then use that Layout to choose one of the prebuilt
 * character maps below. Letters and digits are computed by key-code arithmetic, and every other
 * character is looked up in the chosen map, giving null when absent.
 */
package com.rm.frond

import android.view.KeyEvent

/**
 * Maps text characters and hardware key events onto emulated Psion keys. The active layout follows the
 * selected device profile.
 */
object RevoKeys {
    /**
     * A meta state and-ed with this is non-zero when either Ctrl or Meta is held, and hardwareKey
     * then returns null rather than typing a character.
     */
    private const val COMMAND = KeyEvent.META_CTRL_ON or KeyEvent.META_META_ON

    /**
     * Each value selects one character map in forChar and one reserved key-code set in
     * hardwareKey. SERIES_5_DUTCH shares the SERIES_5_UK map, and the two Geofox values share one
     * reserved set.
     */
    enum class Layout {
        UK,
        US,
        UK_5MX,
        MC218,
        GERMAN,
        SERIES_5_UK,
        SERIES_5_GERMAN,
        SERIES_5_ITALIAN,
        SERIES_5_DUTCH,
        OSARIS_ENGLISH,
        OSARIS_FRENCH,
        GEOFOX_UK,
        GEOFOX_US,
    }

    /**
     * Object properties initialise in declaration order, and later maps copy entries from uk with
     * getValue or map plus. uk must therefore stay declared before them, or their initialisation
     * fails.
     */
    private val uk: Map<Char, PalmKeys.Key> = symbols(us = false)
    private val usKeys: Map<Char, PalmKeys.Key> = symbols(us = true)
    /**
     * Map plus lets the right side win, so '@' and '~' swap places. '@' leaves the shifted
     * apostrophe key for the 3 key with the second flag, and '~' leaves the second-flag 3 key for
     * shifted apostrophe.
     */
    private val uk5mx = uk + mapOf('@' to PalmKeys.Key(digit(3), false, true), '~' to PalmKeys.Key(KeyEvent.KEYCODE_APOSTROPHE, true, false))
    /**
     * Starts from the UK map and overwrites by character, so a UK entry survives unless re-put
     * here. '*' is re-put on shifted comma because this shifted digit row gives the shifted 8 key
     * (index 7) to '('.
     */
    private val mc218 = buildMap {
        putAll(uk)
        "!\"#^%&/()\\".forEachIndexed { i, c -> put(c, PalmKeys.Key(digit(i), true, false)) }
        "_@£$<>{[]}".forEachIndexed { i, c -> put(c, PalmKeys.Key(digit(i), false, true)) }
        put('~', PalmKeys.Key(KeyEvent.KEYCODE_APOSTROPHE, true, false))
        put('*', PalmKeys.Key(KeyEvent.KEYCODE_COMMA, true, false))
        put('¿', PalmKeys.Key(KeyEvent.KEYCODE_PERIOD, false, true))
        "qwertyuiopasdfgklzxcnm".zip("¡éè×÷+-=òåà€ðùìç;¨`´ñö").forEach { (c, g) -> put(g, PalmKeys.Key(letter(c - 'a', false), false, true)) }
        "adefgkmnopw".zip("ÀÐÈÙÌÇÖÑÒÅÉ").forEach { (c, a) -> put(a, PalmKeys.Key(letter(c - 'a', false), true, true)) }
        // This has to follow the zip, which moved '-' onto the U key with the second flag (u is
        // index 6, as is '-'). The en dash copies that position, not the UK O key.
        put('–', getValue('-'))
    }
    /**
     * Built from scratch rather than from uk, copying only the whitespace and control characters.
     * Letters still come from forChar, which swaps Y and Z for this layout.
     */
    private val german = buildMap<Char, PalmKeys.Key> {
        "!\"§$%&?()'".forEachIndexed { i, c -> put(c, PalmKeys.Key(digit(i), true, false)) }
        "_/\\~<>[]{}".forEachIndexed { i, c -> put(c, PalmKeys.Key(digit(i), false, true)) }
        put('#', PalmKeys.Key(KeyEvent.KEYCODE_APOSTROPHE, false, false))
        put('*', PalmKeys.Key(KeyEvent.KEYCODE_APOSTROPHE, true, false))
        put('=', PalmKeys.Key(KeyEvent.KEYCODE_APOSTROPHE, false, true))
        put(',', PalmKeys.Key(KeyEvent.KEYCODE_COMMA, false, false))
        put(';', PalmKeys.Key(KeyEvent.KEYCODE_COMMA, true, false))
        put('.', PalmKeys.Key(KeyEvent.KEYCODE_PERIOD, false, false))
        put(':', PalmKeys.Key(KeyEvent.KEYCODE_PERIOD, true, false))
        listOf(
            '@' to 45, '^' to 51, '€' to 33, '°' to 46, 'ü' to 49, 'µ' to 37, 'ö' to 43,
            'ß' to 44, 'ä' to 29, '×' to 36, '÷' to 38, '+' to 39, '-' to 40,
        ).forEach { (c, k) -> put(c, PalmKeys.Key(k, false, true)) }
        " \u00A0\n\r\t\u0008".forEach { put(it, uk.getValue(it)) }
        // getValue throws when the character is missing, so both quote characters must already be
        // put by the shifted digit row above.
        val quote = getValue('\'')
        val doubleQuote = getValue('"')
        put('‘', quote)
        put('’', quote)
        put('“', doubleQuote)
        put('”', doubleQuote)
        put('–', getValue('-'))
    }
    /**
     * With '€' removed and nothing else supplying it, forChar returns null for '€' on Series 5 UK
     * and Dutch.
     */
    private val series5Uk = uk5mx - '€'
    /**
     * Same as german without '€', with '°' moved, and with the comma and period keys swapped. ','
     * and ';' go on the period key, and '.' and ':' on the comma key.
     */
    private val series5German = (german - '€') + mapOf(
        '°' to PalmKeys.Key(33, false, true),
        ',' to PalmKeys.Key(KeyEvent.KEYCODE_PERIOD, false, false),
        ';' to PalmKeys.Key(KeyEvent.KEYCODE_PERIOD, true, false),
        '.' to PalmKeys.Key(KeyEvent.KEYCODE_COMMA, false, false),
        ':' to PalmKeys.Key(KeyEvent.KEYCODE_COMMA, true, false),
    )
    /**
     * '*' is removed first because the UK map puts it on shifted 8, which this block gives to '('.
     * digit(i + 5) places the five characters on the 6 to 0 keys. For example, '&' at index 0
     * gives digit(5) = KEYCODE_6, and '^' at index 4 gives digit(9) = KEYCODE_0.
     */
    private val series5Italian = (series5Uk - '*') + buildMap<Char, PalmKeys.Key> {
        "&/()^".forEachIndexed { i, c -> put(c, PalmKeys.Key(digit(i + 5), true, false)) }
        listOf(
            'é' to 32, 'è' to 34, 'ì' to 35, 'ò' to 36, 'à' to 38, 'ù' to 39,
        ).forEach { (c, k) -> put(c, PalmKeys.Key(k, false, true)) }
    }

    /**
     * Uses the US shifted digit row. The apostrophe key carries '\'' plain, '~' shifted and ';'
     * with the second flag, and the zip puts ':' on the L key with the second flag.
     */
    private val osarisEnglish = buildMap<Char, PalmKeys.Key> {
        " \u00A0\n\r\t\u0008".forEach { put(it, uk.getValue(it)) }
        "!@#$%^&*()".forEachIndexed { i, c -> put(c, PalmKeys.Key(digit(i), true, false)) }
        "{}<>[]£\\_\"".forEachIndexed { i, c -> put(c, PalmKeys.Key(digit(i), false, true)) }
        put('\'', PalmKeys.Key(KeyEvent.KEYCODE_APOSTROPHE, false, false))
        put('~', PalmKeys.Key(KeyEvent.KEYCODE_APOSTROPHE, true, false))
        put(';', PalmKeys.Key(KeyEvent.KEYCODE_APOSTROPHE, false, true))
        put(',', PalmKeys.Key(KeyEvent.KEYCODE_COMMA, false, false))
        put('/', PalmKeys.Key(KeyEvent.KEYCODE_COMMA, true, false))
        put('.', PalmKeys.Key(KeyEvent.KEYCODE_PERIOD, false, false))
        put('?', PalmKeys.Key(KeyEvent.KEYCODE_PERIOD, true, false))
        "eyuiopl".zip("é+-×÷=:").forEach { (c, alt) -> put(alt, PalmKeys.Key(letter(c - 'a', false), false, true)) }
    }

    /**
     * putIfAbsent keeps characters the digit rows already placed. So 'é', already on shifted 2, is
     * not moved to the E key. A ' in the letter string means the apostrophe key itself, not a
     * letter offset.
     */
    private val osarisFrench = buildMap<Char, PalmKeys.Key> {
        " \u00A0\n\r\t\u0008".forEach { put(it, uk.getValue(it)) }
        "&é\"'()è_çà".forEachIndexed { i, c -> put(c, PalmKeys.Key(digit(i), true, false)) }
        "!%#~°$£\\^@".forEachIndexed { i, c -> put(c, PalmKeys.Key(digit(i), false, true)) }
        "euiopasdfghjkl'".zip("éù*µ={}<>[]+-×÷").forEach { (c, alt) ->
            putIfAbsent(alt, PalmKeys.Key(if (c == '\'') KeyEvent.KEYCODE_APOSTROPHE else letter(c - 'a', false), false, true))
        }
        // Comma-family punctuation sits on the M, period and comma keys, matching forChar sending
        // the letter m to the apostrophe key.
        put(',', PalmKeys.Key(KeyEvent.KEYCODE_M, false, false))
        put('?', PalmKeys.Key(KeyEvent.KEYCODE_M, true, false))
        put(';', PalmKeys.Key(KeyEvent.KEYCODE_PERIOD, false, false))
        put('.', PalmKeys.Key(KeyEvent.KEYCODE_PERIOD, true, false))
        put(':', PalmKeys.Key(KeyEvent.KEYCODE_COMMA, false, false))
        put('/', PalmKeys.Key(KeyEvent.KEYCODE_COMMA, true, false))
    }

    private val geofoxUk = geofoxKeys(us = false)
    private val geofoxUs = geofoxKeys(us = true)

    // Key codes that hardwareKey never translates through their character.
    private val placed = setOf(111, 67, 112, 66, 160, 61, 62, KeyEvent.KEYCODE_APOSTROPHE, KeyEvent.KEYCODE_COMMA, KeyEvent.KEYCODE_PERIOD, 59, 60, 113, 114, 57, 58, 82, 131) + (29..54) + (7..16) + setOf(19, 20, 21, 22)
    /**
     * Dropping these three keys makes hardwareKey translate them through their character for the
     * US layout.
     */
    private val placedUs = placed - setOf(KeyEvent.KEYCODE_APOSTROPHE, KeyEvent.KEYCODE_COMMA, KeyEvent.KEYCODE_PERIOD)
    /**
     * Geofox also lets the 7..16 range through and reserves 144..161 instead.
     */
    private val placedGeofox = (placed - (7..16).toSet() - setOf(KeyEvent.KEYCODE_APOSTROPHE, KeyEvent.KEYCODE_COMMA, KeyEvent.KEYCODE_PERIOD)) + (144..161).toSet()
    /**
     * Chosen for every layout that hardwareKey does not name explicitly, and adds 124, 122 and 92
     * to the base set.
     */
    private val placedFiveMx = placed + setOf(124, 122, 92)

    /**
     * Builds the UK or US map. Letters and digits are left out because forChar resolves them
     * before any lookup. The shifted digit row maps index i to digit(i), so '!' is shift+1 and ')'
     * is shift+0.
     */
    private fun symbols(us: Boolean) = buildMap {
        "${if (us) "!@#$%^&*()" else "!\"£$%^&*()"}".forEachIndexed { i, c -> put(c, PalmKeys.Key(digit(i), true, false)) }
        val symRow = if (us) "_~\\/<>[]{}" else "_#\\~<>[]{}"
        symRow.forEachIndexed { i, c -> put(c, PalmKeys.Key(digit(i), false, true)) }
        if (us) {
            put(':', PalmKeys.Key(KeyEvent.KEYCODE_APOSTROPHE, false, false))
            put('"', PalmKeys.Key(KeyEvent.KEYCODE_APOSTROPHE, true, false))
            put(';', PalmKeys.Key(KeyEvent.KEYCODE_APOSTROPHE, false, true))
            put('?', PalmKeys.Key(KeyEvent.KEYCODE_COMMA, true, false))
            put('\'', PalmKeys.Key(KeyEvent.KEYCODE_PERIOD, true, false))
            put('|', PalmKeys.Key(KeyEvent.KEYCODE_L, false, true))
        } else {
            put('\'', PalmKeys.Key(KeyEvent.KEYCODE_APOSTROPHE, false, false))
            put('@', PalmKeys.Key(KeyEvent.KEYCODE_APOSTROPHE, true, false))
            put(':', PalmKeys.Key(KeyEvent.KEYCODE_APOSTROPHE, false, true))
            put('/', PalmKeys.Key(KeyEvent.KEYCODE_COMMA, true, false))
            put('?', PalmKeys.Key(KeyEvent.KEYCODE_PERIOD, true, false))
            put(';', PalmKeys.Key(KeyEvent.KEYCODE_L, false, true))
        }
        put(',', PalmKeys.Key(KeyEvent.KEYCODE_COMMA, false, false))
        put('.', PalmKeys.Key(KeyEvent.KEYCODE_PERIOD, false, false))
        put('€', PalmKeys.Key(KeyEvent.KEYCODE_E, false, true))
        put('×', PalmKeys.Key(KeyEvent.KEYCODE_Y, false, true))
        put('÷', PalmKeys.Key(KeyEvent.KEYCODE_U, false, true))
        put('+', PalmKeys.Key(KeyEvent.KEYCODE_I, false, true))
        put('-', PalmKeys.Key(KeyEvent.KEYCODE_O, false, true))
        put('=', PalmKeys.Key(KeyEvent.KEYCODE_P, false, true))
        put(' ', PalmKeys.Key(KeyEvent.KEYCODE_SPACE, false, false))
        put('\u00A0', PalmKeys.Key(KeyEvent.KEYCODE_SPACE, false, false))
        put('\n', PalmKeys.Key(KeyEvent.KEYCODE_ENTER, false, false))
        put('\r', PalmKeys.Key(KeyEvent.KEYCODE_ENTER, false, false))
        put('\t', PalmKeys.Key(KeyEvent.KEYCODE_TAB, false, false))
        put('\u0008', PalmKeys.Key(KeyEvent.KEYCODE_DEL, false, false))
        // Smart quotes type as the plain quote keys.
        val quote = getValue('\'')
        // Both quotes exist by now. UK puts '\'' on the plain apostrophe key and '"' on shift+2,
        // while US puts '\'' on shifted period and '"' on shifted apostrophe.
        val doubleQuote = getValue('"')
        put('‘', quote)
        put('’', quote)
        put('“', doubleQuote)
        put('”', doubleQuote)
        // The en dash shares the second-flag O key with '-'.
        put('–', PalmKeys.Key(KeyEvent.KEYCODE_O, false, true))
    }

    /**
     * Maps a position in a 1-to-0 number row to a key code: 0..8 offset from KEYCODE_1, and 9
     * wraps to KEYCODE_0. For example, digit(3) = KEYCODE_4.
     */
    private fun digit(index: Int) = if (index == 9) KeyEvent.KEYCODE_0 else index + KeyEvent.KEYCODE_1
    /**
     * Offsets from KEYCODE_A, so index 24 ('y') gives KEYCODE_Y. With german set, Y and Z trade
     * places, so 'y' yields KEYCODE_Z.
     */
    private fun letter(index: Int, german: Boolean): Int {
        val code = KeyEvent.KEYCODE_A + index
        return if (german) when (code) {
            KeyEvent.KEYCODE_Y -> KeyEvent.KEYCODE_Z
            KeyEvent.KEYCODE_Z -> KeyEvent.KEYCODE_Y
            else -> code
        } else code
    }

    /**
     * Unlike the other maps, punctuation goes on Android's own punctuation key codes, each pair
     * giving an unshifted and a shifted character. The UK and US variants differ only in the grave
     * and apostrophe pairs and the shifted digit row.
     */
    private fun geofoxKeys(us: Boolean) = buildMap {
        " \u00A0\n\r\t\u0008".forEach { put(it, uk.getValue(it)) }
        "${if (us) "!@#$%^&*()" else "!\"£$%^&*()"}".forEachIndexed { i, c -> put(c, PalmKeys.Key(digit(i), true, false)) }
        fun pair(plain: Char, shifted: Char, code: Int) {
            put(plain, PalmKeys.Key(code, false, false))
            put(shifted, PalmKeys.Key(code, true, false))
        }
        pair('-', '_', KeyEvent.KEYCODE_MINUS)
        pair('=', '+', KeyEvent.KEYCODE_EQUALS)
        pair(if (us) '`' else '#', '~', KeyEvent.KEYCODE_GRAVE)
        pair('[', '{', KeyEvent.KEYCODE_LEFT_BRACKET)
        pair(']', '}', KeyEvent.KEYCODE_RIGHT_BRACKET)
        pair('\\', '|', KeyEvent.KEYCODE_BACKSLASH)
        pair(';', ':', KeyEvent.KEYCODE_SEMICOLON)
        pair('\'', if (us) '"' else '@', KeyEvent.KEYCODE_APOSTROPHE)
        pair(',', '<', KeyEvent.KEYCODE_COMMA)
        pair('.', '>', KeyEvent.KEYCODE_PERIOD)
        pair('/', '?', KeyEvent.KEYCODE_SLASH)
    }

    /**
     * The Boolean overload only chooses between UK and US.
     */
    fun forChar(c: Char, us: Boolean = false) = forChar(c, if (us) Layout.US else Layout.UK)

    /**
     * Resolves in order: French Osaris letter swaps, then ASCII a–z, A–Z and 0–9 by arithmetic on
     * every layout, then the layout map. For example, 'Z' on GERMAN gives letter(25, true) =
     * KEYCODE_Y with shift.
     */
    fun forChar(c: Char, layout: Layout): PalmKeys.Key? {
        val german = layout == Layout.GERMAN || layout == Layout.SERIES_5_GERMAN
        // isLetter also matches accented letters. The when yields null for those and for unswapped
        // letters, which then fall through to the checks below.
        if (layout == Layout.OSARIS_FRENCH && c.isLetter()) {
            // AZERTY letters that sit on other keys than on QWERTY.
            when (c.lowercaseChar()) {
                'a' -> KeyEvent.KEYCODE_Q
                'q' -> KeyEvent.KEYCODE_A
                'z' -> KeyEvent.KEYCODE_W
                'w' -> KeyEvent.KEYCODE_Z
                'm' -> KeyEvent.KEYCODE_APOSTROPHE
                else -> null
            }?.let { return PalmKeys.Key(it, c.isUpperCase(), false) }
        }
        if (c in 'a'..'z') return PalmKeys.Key(letter(c - 'a', german), false, false)
        if (c in 'A'..'Z') return PalmKeys.Key(letter(c - 'A', german), true, false)
        // Digits never set a flag, e.g. '7' gives KEYCODE_0 + 7 = KEYCODE_7.
        if (c in '0'..'9') return PalmKeys.Key(c - '0' + KeyEvent.KEYCODE_0, false, false)
        return (when (layout) {
            Layout.UK -> uk
            Layout.US -> usKeys
            Layout.UK_5MX -> uk5mx
            Layout.MC218 -> mc218
            Layout.GERMAN -> this.german
            Layout.SERIES_5_UK, Layout.SERIES_5_DUTCH -> series5Uk
            Layout.SERIES_5_GERMAN -> series5German
            Layout.SERIES_5_ITALIAN -> series5Italian
            Layout.OSARIS_ENGLISH -> osarisEnglish
            Layout.OSARIS_FRENCH -> osarisFrench
            Layout.GEOFOX_UK -> geofoxUk
            Layout.GEOFOX_US -> geofoxUs
        })[c]
    }
    /**
     * mapNotNull drops characters with no key, so the list can be shorter than the text without
     * any sign of what was skipped.
     */
    fun forText(text: CharSequence, us: Boolean = false) = text.mapNotNull { forChar(it, us) }
    fun forText(text: CharSequence, layout: Layout) = text.mapNotNull { forChar(it, layout) }

    /**
     * The first matching branch wins, so device flags are checked in a fixed precedence: Geofox,
     * Osaris, Series 5, the MC218 id, then the 5mx Pro. A 5mx Pro gets GERMAN for any core layout
     * other than "uk", null included. With "uk" it falls through to the later checks.
     */
    fun layout(device: Device, model: PsionModel, coreLayout: String? = null) = when {
        device.geofox && coreLayout == "us" -> Layout.GEOFOX_US
        device.geofox -> Layout.GEOFOX_UK
        device.osaris && coreLayout == "french" -> Layout.OSARIS_FRENCH
        device.osaris -> Layout.OSARIS_ENGLISH
        // Unknown or null core layout names fall back to SERIES_5_UK.
        device.psionSeries5 -> when (coreLayout) {
            "german" -> Layout.SERIES_5_GERMAN
            "dutch" -> Layout.SERIES_5_DUTCH
            "italian" -> Layout.SERIES_5_ITALIAN
            else -> Layout.SERIES_5_UK
        }
        device.id == "psion-mc218" -> Layout.MC218
        device.psion5mxPro && coreLayout != "uk" -> Layout.GERMAN
        device.psion5mxFamily -> Layout.UK_5MX
        usKeyboard(device, model) -> Layout.US
        else -> Layout.UK
    }

    /**
     * && binds tighter than ||, so revo-618c is always US, while revo-plus is US only with the
     * MAKO model.
     */
    fun usKeyboard(device: Device, model: PsionModel) = device.id == "psion-revo-618c" || device.id == "psion-revo-plus" && model == PsionModel.MAKO

    /**
     * Translates a hardware key event into an emulated key by its character, or returns null when the key code
     * is handled directly, a command modifier is held, or there is no character.
     */
    fun hardwareKey(keyCode: Int, metaState: Int, charCode: Int, us: Boolean = false) = hardwareKey(keyCode, metaState, charCode, if (us) Layout.US else Layout.UK)

    /**
     * The 5mx, MC218, German and Series 5 layouts all use placedFiveMx. charCode must lie in
     * 1..0xffff so toChar cannot truncate it, and 0 counts as no character. Example: an unreserved
     * key with no Ctrl or Meta and charCode 0x20AC on UK goes to forChar('€'), giving the E key
     * with the second flag.
     */
    fun hardwareKey(keyCode: Int, metaState: Int, charCode: Int, layout: Layout): PalmKeys.Key? {
        val reserved = when (layout) {
            Layout.UK, Layout.OSARIS_ENGLISH, Layout.OSARIS_FRENCH -> placed
            Layout.US -> placedUs
            Layout.GEOFOX_UK, Layout.GEOFOX_US -> placedGeofox
            else -> placedFiveMx
        }
        if (keyCode in reserved || metaState and COMMAND != 0 || charCode !in 1..0xffff) return null
        return forChar(charCode.toChar(), layout)
    }

    /** Modifier key codes held in the given meta state. */
    fun heldModifiers(metaState: Int): List<Int> = listOfNotNull(
        KeyEvent.KEYCODE_SHIFT_LEFT.takeIf { metaState and KeyEvent.META_SHIFT_LEFT_ON != 0 },
        KeyEvent.KEYCODE_SHIFT_RIGHT.takeIf { metaState and KeyEvent.META_SHIFT_RIGHT_ON != 0 },
        KeyEvent.KEYCODE_ALT_LEFT.takeIf { metaState and KeyEvent.META_ALT_LEFT_ON != 0 },
        KeyEvent.KEYCODE_ALT_RIGHT.takeIf { metaState and KeyEvent.META_ALT_RIGHT_ON != 0 },
    )
}
