package com.rm.frond

import android.content.Context
import java.io.File

/**
 * A port's link setting: off, a mode, or `link:` followed by a paired
 * device's id.
 */
object InfraredChoice {
    /**
     * Anything unrecognised falls back to this.
     */
    const val OFF = "off"

    /**
     * Only normaliseSerial keeps this; normalise alone turns it into OFF.
     */
    const val MODEM = "modem"

    /**
     * PHONE and PRINTER survive only normaliseInfrared.
     */
    const val PHONE = "phone"

    const val PRINTER = "printer"

    /** Any value that isn't a link becomes OFF. */
    fun normalise(value: String?): String = if (value?.let(::linkId) != null) value!! else OFF

    /** A serial setting that may also name the modem. */
    fun normaliseSerial(value: String?): String =
        if (value == MODEM) MODEM else normalise(value)

    /** An infrared setting that may also name the phone or the printer. */
    fun normaliseInfrared(value: String?): String =
        if (value == PHONE || value == PRINTER) value else normalise(value)

    /** The linked device's id in [value], or null when it isn't a link. */
    fun linkId(value: String): String? =
        value.removePrefix("link:").takeIf { value.startsWith("link:") && it.isNotEmpty() && it != "local" }

    /** The options offered for a port's menu, naming the linked device. */
    fun choices(
        current: String,
        paired: List<Pair<String, String>>,
    ): List<Pair<String, String>> = buildList {
        // Off is always first, so the modes inserted at index 1 land right after it.
        add(OFF to "Off")
        // "link:" and "link:local" are not links, so linkId rejects them.
        paired.forEach { (id, name) -> add("link:$id" to name) }
        // A saved link to a device no longer paired is shown rather than
        // silently replaced.
        if (linkId(current) != null && none { it.first == current })
            add(current to "Unknown connection")
    }

    /** Serial's choices, with the modem offered second when [modem] is set. */
    fun serialChoices(
        current: String,
        paired: List<Pair<String, String>>,
        modem: Boolean,
    ) = choices(current, paired).toMutableList().apply {
        if (modem) add(1, MODEM to "Modem")
    }

    /** Infrared's choices, with the phone and the printer when asked for. */
    fun infraredChoices(
        current: String,
        paired: List<Pair<String, String>>,
        phone: Boolean,
        printer: Boolean = true,
    ) = choices(current, paired).toMutableList().apply {
        if (printer) add(1, PRINTER to "Printer")
        // Inserted after the printer at the same index, giving Off, Mobile phone, Printer, then
        // the devices.
        if (phone) add(1, PHONE to "Mobile phone")
    }

    /** The paired device's id when this port has one, and only while it's paired. */
    fun active(value: String, paired: List<Pair<String, String>>): String? =
        linkId(value)?.takeIf { id -> paired.any { it.first == id } }

    fun folder(context: Context): File = LinkStore.folder(context.filesDir)
}
