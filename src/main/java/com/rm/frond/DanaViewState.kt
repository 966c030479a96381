/*
 * Turns a "dana-view:" message of whitespace-separated key=value fields into a view snapshot plus
 * resolved keyboard, density, physical-keyboard flag and page. It also picks the next keyboard
 * mode when the user toggles. parse rejects the whole message with null on any malformed,
 * duplicate, missing or out-of-range field.
 */
package com.rm.frond

data class DanaViewState(
    val view: DanaView,
    val resolved: DanaKeyboard,
    val density: Double,
    val physical: Boolean,
    val page: String
) {
    /** The keyboard to switch to: hide a visible one, otherwise bring back the previous choice (compact when auto meets a physical keyboard). */
    fun toggledKeyboard(previous: DanaKeyboard): DanaKeyboard = when {
        // Any visible resolved keyboard toggles to HIDDEN, whatever previous is.
        resolved != DanaKeyboard.HIDDEN -> DanaKeyboard.HIDDEN
        // Once hidden, previous AUTO with a physical keyboard gives COMPACT, but AUTO without one
        // gives AUTO.
        previous == DanaKeyboard.AUTO && physical -> DanaKeyboard.COMPACT
        else -> previous
    }

    companion object {
        fun parse(message: String): DanaViewState? {
            val prefix = "dana-view:"
            if (!message.startsWith(prefix)) return null
            val body = message.removePrefix(prefix).trim()
            val values = mutableMapOf<String, String>()
            // A bare prefix trims to "", which splits into one empty field and fails the next
            // check.
            for (field in body.split(Regex("\\s+"))) {
                val parts = field.split('=', limit = 2)
                // The limit of 2 keeps "a=b=c" as key "a" with value "b=c".
                if (parts.size != 2 || parts[0].isEmpty() || parts[1].isEmpty()) return null
                // put returns the earlier value, so a repeated key rejects the message.
                if (values.put(parts[0], parts[1]) != null) return null
            }
            val keyboard = DanaKeyboard.entries.firstOrNull { it.arg == values["keyboard"] } ?: return null
            // resolved must be a concrete mode, so AUTO is refused here though keyboard allows it.
            val resolved = DanaKeyboard.entries.firstOrNull { it.arg == values["resolved"] && it != DanaKeyboard.AUTO } ?: return null
            val zoom = DanaZoom.entries.firstOrNull { it.arg == values["zoom"] } ?: return null
            val panX = DanaView.pan(values["pan-x"]?.toDoubleOrNull() ?: return null, 560.0) ?: return null
            val panY = DanaView.pan(values["pan-y"]?.toDoubleOrNull() ?: return null, 160.0) ?: return null
            val pointer = DanaPointer.entries.firstOrNull { it.arg == values["pointer"] } ?: return null
            val density = values["density"]?.toDoubleOrNull() ?: return null
            // Rejects NaN, infinities, zero and negatives.
            if (!density.isFinite() || density <= 0.0) return null
            val physical = when (values["physical"]) {
                "on" -> true
                "off" -> false
                else -> return null
            }
            val page = values["page"] ?: return null
            if (page !in setOf("abc", "symbols", "more", "fn")) return null
            return DanaViewState(
                DanaView(keyboard, zoom, panX, panY, pointer),
                resolved, density, physical, page
            )
        }
    }
}
