package com.rm.frond

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

/** Wait for (or cancel) the in-flight work, disconnect, and drop any download that is left behind. */
internal class CloseTask(
  private val link: ZaurusPcLink,
  private val waitForSave: Boolean,
  private val running: Job?,
) {
  suspend fun run() {
    // Either way the job has ended before disconnecting, so nothing still uses the link.
    if (waitForSave) running?.join() else running?.cancelAndJoin()
    link.disconnect()
    link.discardDownload()
    link.onClose()
  }
}
