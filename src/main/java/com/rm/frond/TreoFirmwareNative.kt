package com.rm.frond

/**
 * Native Treo firmware helpers from the frondcard library.
 */
object TreoFirmwareNative {
    /**
     * Runs on first access to the object, so the library is loaded before any external function is
     * called.
     */
    init {
        System.loadLibrary("frondcard")
    }

    /** Imports a firmware updater; returns the native result line. */
    @JvmStatic
    external fun importUpdater(
        input: String,
        ipl: String,
        flash: String,
        anyUpdater: Boolean,
        stock: BooleanArray,
    ): String

    /** The IPL variant code for the given bytes. */
    @JvmStatic
    external fun iplVariant(bytes: ByteArray): Int

    /** Whether an updater of this size and SHA digest is a known one. */
    @JvmStatic
    external fun knownUpdater(
        size: Long,
        sha: String,
    ): Boolean
}
