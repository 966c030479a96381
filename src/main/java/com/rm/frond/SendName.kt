package com.rm.frond

import android.net.Uri

/** The on-device file's display name. */
internal class SendName(private val link: ZaurusPcLink, private val uri: Uri) {
  /**
   * The name comes from the content resolver, not the Uri text.
   */
  fun run(): String? = HostFiles.displayName(link.host.contentResolver, uri)
}
