package com.rm.frond

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.io.InputStream

/** The bundled FrondBench.prc asset. */
object FrondBench {
    const val ASSET = "frondbench/FrondBench.prc"
    const val FILE_NAME = "FrondBench.prc"

    /** Opens the bundled asset. */
    fun open(context: Context): InputStream = context.assets.open(ASSET)

    /** Copies the bundled asset to [to]; false if it cannot be opened or an I/O error occurs. */
    fun save(context: Context, to: Uri): Boolean = try {
        // A null output stream makes the result false; both streams are closed after copying.
        context.contentResolver.openOutputStream(to)?.use { out ->
            open(context).use { it.copyTo(out) }
        } != null
    } catch (e: IOException) {
        // Only IOException is caught; other exceptions reach the caller.
        false
    }
}
