/*
 * Holds a CF slot's identity, which must be 64 lowercase hex digits, with its protection and
 * insertion flags. parse builds a slot from a two-field reply plus a separate inserted flag,
 * argument turns it back into text, and write and read store it as cf-slot.json, with read giving
 * null on any failure.
 */
package com.rm.frond

import org.json.JSONObject
import java.io.File

/** A CF slot: its identity and its write-protection and insertion state. */
data class ZaurusCfSlot(
    val identity: String,
    val `protected`: Boolean,
    val inserted: Boolean,
) {
    /** The identity followed by the protection mode, and " ejected" when not inserted. */
    val argument: String
        get() = buildString {
            append(identity)
            append(if (`protected`) " protected" else " writable")
            if (!inserted) append(" ejected")
        }

    /** Saves this slot as cf-slot.json in [dir]. */
    fun write(dir: File) {
        SessionMetadata.write(File(dir, "cf-slot.json"), JSONObject()
            .put("swap", true)
            .put("identity", identity)
            .put("protected", `protected`)
            .put("inserted", inserted))
    }

    companion object {
        /**
         * matches needs the whole string, so uppercase or longer identities fail.
         */
        private val hex = Regex("[0-9a-f]{64}")
        fun parse(reply: String, inserted: Boolean): ZaurusCfSlot? {
            val fields = reply.split(' ')
            // Example: "<64 hex> protected" gives protected = true; a trailing space adds an empty
            // third field and is rejected.
            if (fields.size != 2 || !hex.matches(fields[0]) || fields[1] !in listOf("protected", "writable")) {
                return null
            }
            return ZaurusCfSlot(fields[0], fields[1] == "protected", inserted)
        }

        fun read(dir: File): ZaurusCfSlot? = try {
            val file = File(dir, "cf-slot.json")
            val limit = ZaurusImages.limit(file.name)
            // An empty file, or one longer than the limit, is skipped before any text is read.
            if (file.length() in 1L..limit) {
                val document = JSONObject(file.readText())
                val identity = document.getString("identity")
                // A false swap flag counts as no saved slot; missing keys throw and end up as null
                // below.
                if (document.getBoolean("swap") && hex.matches(identity)) {
                    ZaurusCfSlot(identity, document.getBoolean("protected"), document.getBoolean("inserted"))
                } else null
            } else null
        } catch (_: Exception) {
            null
        }
    }
}
