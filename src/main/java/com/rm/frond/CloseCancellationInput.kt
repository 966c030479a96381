package com.rm.frond

/** Closes the transfer input stream attached to an SD card cancellation token. */
internal fun closeCancellationInput(value: SdCard.Cancellation) {
    // A null input is skipped, and a close exception is ignored so cancellation continues.
    try {
        value.input?.close()
    } catch (e: Exception) {
    }
}
