package com.rm.frond

/** What is plugged into the emulator's USB socket. */
object UsbPort {
    const val OFF = "off"
    const val PRINTER = "printer"
    const val WIFI = "wifi"

    fun label(port: String) = when (port) {
        PRINTER -> "Printer"
        WIFI -> "Wi-Fi adapter"
        else -> "Off"
    }

    /** What [device] can plug in; Off is always offered. */
    fun choices(device: Device) = buildList {
        add(OFF)
        if (device.usbPrinter) add(PRINTER)
        if (device.usbWifi) add(WIFI)
    }

    /** The network module request for a device with built-in Wi-Fi, else null. */
    fun moduleRequest(device: Device, on: Boolean): Pair<String, String>? =
        if (device.builtInWifi) "network-mode" to if (on) "wireless" else "disabled" else null

    /** Map a saved plug to a known value. With nothing saved, [legacyPrinter]
        selects the printer; anything else unknown is off. */
    fun normalise(port: String?, legacyPrinter: Boolean = false): String = when {
        // Only the two named plugs pass through; null, "off" and any unknown string become OFF.
        port == PRINTER || port == WIFI -> port
        // legacyPrinter applies only when nothing was saved, so a saved "off" stays off.
        port == null && legacyPrinter -> PRINTER
        else -> OFF
    }

    /**
     * A saved plug this device does not offer starts as Off.
     */
    fun forStart(device: Device, saved: String): String =
        if (saved in choices(device)) saved else OFF

    /** The boot request for [port], or null when [device] offers nothing
        but Off. */
    fun startRequest(device: Device, port: String): Pair<String, String>? = when {
        // Returns no request at all, rather than an explicit Off, when only Off is offered.
        choices(device).size < 2 -> null
        port == PRINTER -> "printer" to "attach on"
        port == WIFI -> "usb-port" to WIFI
        else -> "usb-port" to OFF
    }
}
