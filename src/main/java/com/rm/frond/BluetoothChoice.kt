/*
 * Maps a stored Bluetooth setting to off, this Frond's own radio, or a link id that
 * InfraredChoice.linkId accepts, and normalises anything else to off. choices() builds the list
 * for a picker.
 */
package com.rm.frond

object BluetoothChoice {
    const val OFF = "off"
    const val RADIO = "radio"

    fun normalise(value: String?): String {
        if (value == RADIO) return RADIO
        if (value != null && InfraredChoice.linkId(value) != null) return value
        return OFF
    }

    fun choices(current: String, paired: List<Pair<String, String>>): List<Pair<String, String>> {
        val choices = mutableListOf(OFF to "Off", RADIO to "This Frond")
        paired.forEach { (peer, label) -> choices.add("link:$peer" to label) }
        // A stored link id that is missing from the paired list is still offered, labelled as
        // unknown.
        if (InfraredChoice.linkId(current) != null && choices.none { (id, _) -> id == current }) {
            choices.add(current to "Unknown connection")
        }
        return choices
    }

    fun active(value: String, paired: List<Pair<String, String>>): String? {
        if (value == RADIO) return RADIO
        return InfraredChoice.active(value, paired)
    }
}
