package com.rm.frond

// Cancels a files call by closing its input stream, ignoring failures.
private class RunningModelCancelFiles(private val cancellation: SdCard.Cancellation) {
	suspend fun run() {
		try {
			// A null input means no stream is open, so nothing is closed.
			cancellation.input?.close()
		} catch (_: Exception) {
			// Nothing to cancel.
		}
	}
}
