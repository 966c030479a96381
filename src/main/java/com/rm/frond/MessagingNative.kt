/*
 * Binds one native query function from the frondcard library, which is loaded once when the object
 * is first initialized.
 */
package com.rm.frond

import kotlin.jvm.JvmStatic

/** Native queries served by the `frondcard` library. */
object MessagingNative {
    init {
        System.loadLibrary("frondcard")
    }

    /**
     * JvmStatic makes query a static JVM method, so the native side receives the class rather than
     * an instance.
     */
    @JvmStatic
    external fun query(
            root: String,
            op: String,
            arg: String,
            text: ByteArray,
            flags: Int,
            bytes: ByteArray?,
    ): ByteArray
}
