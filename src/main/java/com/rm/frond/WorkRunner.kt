package com.rm.frond

import java.util.concurrent.CancellationException

/**
 * The shared shape of the work methods: run the body, report a failure as an error, and always clear the current
 * operation (even on a cancel). Cancellation is propagated, not reported as an error.
 */
internal class WorkRunner(private val body: suspend () -> Unit, private val link: ZaurusPcLink) {
  suspend fun run() {
    try {
      body()
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // A null message falls back to generic text.
      link.error = e.message ?: "PC Link failed."
    } finally {
      link.operation = null
    }
  }
}
