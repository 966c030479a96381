package com.rm.frond

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException

internal object BoundedCardImage {
  /**
   * Copies [input] to [destination] unless it holds more than [limit] bytes. The file is kept
   * only when the input ends within the limit; otherwise, or on any failure, it is deleted.
   */
  @Throws(IOException::class)
  fun copy(
      input: InputStream,
      destination: File,
      limit: Long,
      cancelled: () -> Boolean = { false },
  ): Boolean {
    // A zero limit still allows an empty input; only a negative one is rejected.
    require(limit >= 0)
    var complete = false
    try {
      val finished =
          FileOutputStream(destination).use { output ->
            var ended = false
            val buffer = ByteArray(64 * 1024)
            var size = 0L
            while (true) {
              if (cancelled()) throw InterruptedIOException("Card copy cancelled")
              val remaining = limit - size
              // One byte past the limit is enough to tell that the input is too large.
              val count =
                  input.read(
                      buffer,
                      0,
                      if (remaining >= buffer.size) buffer.size else remaining.toInt() + 1,
                  )
                      .let { first ->
                        if (first != 0) {
                          first
                        } else {
                          // A zero-byte read falls back to a single-byte read, which returns a
                          // byte or end of input, so the loop never spins on empty reads.
                          val byte = input.read()
                          if (byte < 0) {
                            -1
                          } else {
                            buffer[0] = byte.toByte()
                            1
                          }
                        }
                      }
              // Checked again because the read may have blocked for a long time.
              if (cancelled()) throw InterruptedIOException("Card copy cancelled")
              if (count < 0) {
                ended = true
                break
              }
              // With limit 100 and 90 bytes written, 11 bytes are requested; getting all 11 means
              // the input is too large, so the loop stops with ended still false.
              if (count.toLong() > remaining) break
              output.write(buffer, 0, count)
              size += count
            }
            ended
          }
      complete = finished
      return complete
    } finally {
      // Runs on oversize input, cancellation and any exception alike.
      if (!complete) destination.delete()
    }
  }
}
