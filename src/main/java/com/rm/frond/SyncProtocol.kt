package com.rm.frond

/**
 * Which sync protocol a handheld talks. The labels are shown to the user,
 * and the start commands are what starts a sync of that kind.
 */
enum class SyncProtocol(val label: String, val startCommand: String) {
    HOT_SYNC("HotSync", "sync-start"),
    ACTIVE_SYNC("ActiveSync", "activesync-start"),
    PSION("Sync", "psion-sync");

    companion object {
        /** The protocol a device syncs with, or null when it has none. */
        fun forDevice(device: Device): SyncProtocol? = when {
            // Checked first, so a Palm OS device that also matches a later branch still gets
            // HotSync. Infrared alone qualifies only when isDana is false.
            cradleHotSync(device) || usbHotSync(device) ||
                (device.palmOs && device.infrared && !device.isDana()) -> HOT_SYNC
            // Any emulator gets ActiveSync whenever no HotSync rule matched, whatever its other
            // flags.
            device.deviceEmulator || (device.rx1950 && device.usb) -> ACTIVE_SYNC
            // Needs both EPOC and a serial port, so an EPOC device without one gets no protocol.
            device.epoc && device.serialPort -> PSION
            else -> null
        }

        /** Does this device's cradle speak HotSync (serial or USB cable)? */
        fun cradleHotSync(device: Device): Boolean =
            device.palmOs && device.hotSyncButton &&
                (device.serialPort || device.usb)

        /** Does it HotSync over USB? */
        fun usbHotSync(device: Device): Boolean =
            device.usb && (cradleHotSync(device) || device.nandBoot)

        /** Does the top bar's start-sync action apply? */
        fun startsFromBar(device: Device): Boolean =
            cradleHotSync(device) || forDevice(device).let { it == ACTIVE_SYNC || it == PSION }

        /** The device-kind word for a protocol; empty when there is none. */
        fun deviceKind(protocol: SyncProtocol?): String = when (protocol) {
            HOT_SYNC -> "palm"
            ACTIVE_SYNC -> "winmo"
            PSION -> "psion"
            null -> ""
        }
    }
}
