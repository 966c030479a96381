/*
 * Runs a native conversion from one ROM file to another and maps the returned status string onto a
 * Result.
 */
package com.rm.frond

import java.io.File
import kotlin.jvm.JvmStatic

/** Converts ROM files through the native frondcard library. */
object ZodiacRom {
    sealed interface Result {
        data object Made : Result
        data object NotUpdate : Result
        data class Failed(val message: String) : Result
    }

    /** Converts [input] into [output]. */
    fun make(input: File, output: File): Result {
        // Codes other than "ok" or "none" fail; text after a leading "error " becomes the message,
        // otherwise a fixed one.
        return when (val code = convert(input.path, output.path)) {
            "ok" -> Result.Made
            "none" -> Result.NotUpdate
            else -> Result.Failed(
                if (code.startsWith("error ")) code.removePrefix("error ")
                else "Couldn't read the file."
            )
        }
    }

    @JvmStatic private external fun convert(input: String, output: String): String

    /**
     * Loads the library on first use of this object, before convert can run.
     */
    init { System.loadLibrary("frondcard") }
}
