/*
 * Streams the chosen URI's content into the given local file, with the link doing the byte copy.
 */
package com.rm.frond

import android.net.Uri

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** Copy the `SAF` file to a temp file. */
internal class SendCopy(private val link: ZaurusPcLink, private val uri: Uri, private val file: File) {
  suspend fun run() {
    val input = link.host.contentResolver.openInputStream(uri)
      ?: throw IOException("Couldn't open the selected file.")
    // use closes both streams even when the copy throws.
    input.use { i -> FileOutputStream(file).use { o -> link.copy(i, o) } }
  }
}
