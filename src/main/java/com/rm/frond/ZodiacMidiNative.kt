package com.rm.frond

// Reports a whole-app-MIDI transport failure (or its clearing) to the native code.
// UnsatisfiedLinkError is absorbed: on a native library without the symbol, nothing
// reports, so nothing new breaks.
internal object ZodiacMidiNative {

    fun report(failed: Boolean) {
        try {
            setFailed(failed)
        } catch (_: UnsatisfiedLinkError) {
        }
    }

    @JvmStatic
    external fun setFailed(failed: Boolean)
}
