package com.rm.frond

import android.net.Uri

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Copy to a temp file, connect, then send it. */
internal class SendFile(private val link: ZaurusPcLink, private val name: String, private val uri: Uri) {
  suspend operator fun invoke(file: File) {
    // The blocking copy runs on IO before connect, so a failed copy never connects.
    withContext(Dispatchers.IO) { SendCopy(link, uri, file).run() }
    link.connect()
    link.transfer("send", name, file)
  }
}
