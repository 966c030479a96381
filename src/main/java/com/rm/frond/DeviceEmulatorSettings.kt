/*
 * Holds one emulated device's settings, converts them to and from a JSONObject, and turns them
 * into emulator command-line arguments. from checks stored JSON, replacing unrecognised ram,
 * network and sync values with defaults, and json writes every field back. arguments resolves
 * clashes between the cellular radio, serial sync and the COM ports before emitting flags, using
 * radioEnabled and port to normalise blank ports.
 */
package com.rm.frond

import org.json.JSONObject

data class DeviceEmulatorSettings(
    val image: String = "",
    val ram: Int = 0,
    val network: String = "off",
    val folder: String = "",
    val sync: String = "off",
    val com1: String = "off",
    val com2: String = "off",
    val com3: String = "off",
    val infrared: String = "off",
    val cellular: String = "off",
    val audioRoute: Int = 0,
) {
    /**
     * Keys match the ones from reads, so a saved object loads back to equal settings.
     */
    fun json() = JSONObject()
        .put("image", image).put("ram", ram).put("network", network).put("folder", folder)
        .put("sync", sync).put("com1", com1).put("com2", com2).put("com3", com3)
        .put("infrared", infrared).put("cellular", cellular).put("audioRoute", audioRoute)

    /** A blank port setting counts as "off". */
    private fun port(value: String) = value.trim().ifEmpty { "off" }

    /** Active mde arguments for these settings. */
    fun arguments(cold: Boolean, cellularAvailable: Boolean): List<String> {
        val out = mutableListOf<String>()
        val modem = radioEnabled(cellularAvailable)
        // When the radio is on, serial sync gives way to it, e.g. cellularAvailable true, cellular
        // "x", sync "serial" emits "--mde-sync off" and "--mde-com1 off".
        val hostSync = if (modem && sync == "serial") "off" else sync
        // Computed once because it both fills its own flag and decides whether COM3 stays free.
        val infraredValue = port(infrared)
        // RAM size is passed only on a cold start and only for an accepted size, so the default 0
        // omits the flag.
        if (cold && ram in listOf(64, 128, 256)) out += listOf("--ram-size", ram.toString())
        // The cellular radio takes COM1 and serial sync; infrared takes COM3.
        out += listOf(
            "--mde-network", network,
            "--mde-sync", hostSync,
            "--mde-infrared", infraredValue,
            "--mde-cellular", if (modem) port(cellular) else "off",
            "--mde-com1", if (modem || hostSync == "serial") "off" else port(com1),
            "--mde-com2", port(com2),
            "--mde-com3", if (infraredValue == "off") port(com3) else "off",
            "--mde-audio-route", audioRoute.toString(),
        )
        // The folder flag is trimmed and appended only when the folder is non-blank.
        if (folder.isNotBlank()) out += listOf("--mde-folder", folder.trim())
        return out
    }

    /** Whether the cellular radio is on: available and set to a port. */
    fun radioEnabled(cellularAvailable: Boolean) = cellularAvailable && port(cellular) != "off"

    companion object {
        fun from(json: JSONObject?): DeviceEmulatorSettings {
            // A missing object yields all defaults.
            if (json == null) return DeviceEmulatorSettings()
            // audioRoute is clamped, so 9 becomes 7, while the port strings are kept as stored and
            // normalised later by port.
            return DeviceEmulatorSettings(
                image = json.optString("image"),
                ram = json.optInt("ram").takeIf { it in listOf(64, 128, 256) } ?: 0,
                network = json.optString("network").takeIf { it in listOf("ne2000", "cs8900") } ?: "off",
                folder = json.optString("folder"),
                sync = json.optString("sync").takeIf { it in listOf("dma", "serial") } ?: "off",
                com1 = json.optString("com1", "off"),
                com2 = json.optString("com2", "off"),
                com3 = json.optString("com3", "off"),
                infrared = json.optString("infrared", "off"),
                cellular = json.optString("cellular", "off"),
                audioRoute = json.optInt("audioRoute").coerceIn(0, 7),
            )
        }
    }
}
