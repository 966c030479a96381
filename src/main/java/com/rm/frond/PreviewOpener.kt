/*
 * Builds a no-argument function that fetches one message's attachment bytes, decodes them on the
 * IO dispatcher, and puts the resulting image or null into preview.
 */
package com.rm.frond

import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PreviewOpener(
    private val scope: CoroutineScope,
    private val activity: MessagingActivity,
    private val row: MessagingCentre.Message,
    private val preview: MutableState<ImageBitmap?>,
    private val error: MutableState<String?>,
) : () -> Unit { // on tap, loads and decodes the attachment off the main thread and shows it
    override fun invoke() { // a failure sets the error message
        scope.launch {
            val image = withContext(Dispatchers.IO) {
                val bytes = MessagingCentre.attachment(activity.applicationContext, row.id)
                    ?: return@withContext null
                // This first pass reads only the dimensions, so the full image is not allocated
                // just to size it.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                // Non-positive bounds mean the bytes could not be read as an image.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@withContext null
                // smallest power-of-two sample size that brings the longer side to 1024 px or less
                val sample = generateSequence(1) { it * 2 }.first {
                    // For example, with 3000x2000: 3000/1 is 3000, 3000/2 is 1500, and 3000/4 is
                    // 750, which is at most 1024, so the sample is 4.
                    maxOf(bounds.outWidth, bounds.outHeight) / it <= 1024
                }
                val opts = BitmapFactory.Options().apply { inSampleSize = sample }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                    ?.asImageBitmap()
            }
            preview.value = image
            // A null image also clears any earlier preview. It comes from missing bytes,
            // unreadable bounds or a failed decode.
            if (preview.value == null) error.value = "Couldn't open the attachment."
        }
    }
}
