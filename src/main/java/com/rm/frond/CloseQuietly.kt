package com.rm.frond

import java.io.InputStream

/** Closes the input of a cancelled transfer, ignoring any failure. */
internal fun closeQuietly(value: InputStream) {
    // runCatching discards any close failure, so cancellation proceeds even if closing throws.
    runCatching { value.close() }
}
