/*
 * Streams the picked download's file into the destination URI, with the link doing the byte copy.
 */
package com.rm.frond

import android.net.Uri

import java.io.FileInputStream
import java.io.IOException

/** Copy the picked download's file into the chosen `SAF` destination. */
internal class FinishSaveCopy(private val link: ZaurusPcLink, private val uri: Uri, private val picked: ZaurusPcLink.Download) {
  suspend fun run() {
    // Mode "wt" truncates any existing content, and a null stream is turned into an IOException.
    val out = link.host.contentResolver.openOutputStream(uri, "wt")
      ?: throw IOException("Couldn't open the destination file.")
    out.use { it.let { FileInputStream(picked.file).use { i -> link.copy(i, it) } } }
  }
}
