package com.rm.frond

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Largest picture accepted, in bytes. */
private const val PictureBytes = 306_900

/**
 * Read a JPEG the user picked. Returns null when it cannot be read, is not a
 * JPEG, or is larger than [PictureBytes].
 */
private suspend fun readPicture(activity: MessagingActivity, uri: Uri): ByteArray? =
    withContext(Dispatchers.IO) {
        // Any failure while opening or reading yields null, as does a null stream from the
        // resolver.
        runCatching {
            activity.contentResolver.openInputStream(uri)?.use { input ->
                val buffer = ByteArray(PictureBytes + 1)
                var read = 0
                // A read may return fewer bytes than asked, so loop until end of stream or a full
                // buffer; a full buffer means 306,901 or more bytes, which is rejected.
                while (read < buffer.size) {
                    val n = input.read(buffer, read, buffer.size - read)
                    if (n <= 0) break
                    read += n
                }
                val bytes = buffer.copyOf(read)
                // Reject files that are too short, over the limit, or lack the JPEG start marker.
                if (bytes.size < 4 || bytes.size >= buffer.size ||
                    bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) null
                else bytes
            }
        }.getOrNull()
    }

suspend fun loadPicture(
    busy: MutableState<Boolean>, activity: MessagingActivity, uri: Uri,
    error: MutableState<String?>, picture: MutableState<ByteArray?>,
) {
    busy.value = true
    val bytes = readPicture(activity, uri)
    when {
        bytes == null -> error.value = "Choose a JPEG under 300 KB."
        else -> picture.value = bytes
    }
    busy.value = false
}
