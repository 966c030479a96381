package com.rm.frond

/**
 * The phone radio of a Treo as the core reports it in a `phone-state` reply: "on" or "off", the
 * SIM ("in", "out", or anything else while unknown) and the signal bars, space-separated, for
 * example "on in 4".
 */
data class PhoneRadio(val powered: Boolean, val simInserted: Boolean?, val signal: Int) {
    companion object {
        /** Null when the reply isn't in that form. */
        fun parse(message: String): PhoneRadio? {
            val fields = message.trim().split(' ')
            val powered = when (fields.getOrNull(0)) {
                "on" -> true
                "off" -> false
                else -> return null
            }
            val sim = when (fields.getOrNull(1)) {
                "in" -> true
                "out" -> false
                else -> null
            }
            val signal = fields.getOrNull(2)?.toIntOrNull() ?: return null
            return PhoneRadio(powered, sim, signal)
        }
    }
}
