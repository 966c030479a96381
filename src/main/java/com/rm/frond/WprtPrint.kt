package com.rm.frond

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.text.Charsets

/**
 * Renders a WPRT print job through the native renderer and decodes its
 * little-endian page layout.
 */
internal object WprtPrint {
    /**
     * Decodes the rendered job into positioned pages of text runs. When the
     * native renderer cannot handle the job, the result is not emulated.
     */
    fun render(data: ByteArray): PrintJob.Pages {
        // A null result means the renderer cannot handle the job, and the job is then marked as
        // not emulated.
        val rendered = renderNative(data)
            ?: return PrintJob.Pages(
                false,
                "This Printer via PC job can be saved as raw data",
                emptyList(),
            )

        // A length-prefixed UTF-8 string.
        fun text(buffer: ByteBuffer): String {
            // The length is an int read in the buffer's byte order. A negative length or one past
            // the end throws.
            val bytes = ByteArray(buffer.getInt())
            buffer.get(bytes)
            return String(bytes, Charsets.UTF_8)
        }

        // Layout: a page count, then per page its width, height and run count, then per run seven
        // ints, an optional clip and two strings.
        val buffer = ByteBuffer.wrap(rendered).order(ByteOrder.LITTLE_ENDIAN)
        val pageCount = buffer.getInt()
        val pages = ArrayList<PrintJob.PositionedPage>(pageCount)
        for (page in 0 until pageCount) {
            val pageWidth = buffer.getInt()
            val pageHeight = buffer.getInt()
            val runCount = buffer.getInt()
            val runs = ArrayList<PrintJob.Run>(runCount)
            for (run in 0 until runCount) {
                val x = buffer.getInt()
                val y = buffer.getInt()
                val width = buffer.getInt()
                val height = buffer.getInt()
                val fontSize = buffer.getInt()
                val color = buffer.getInt()
                val flags = buffer.getInt()
                // Flag 0x10 marks a run followed by a clip rectangle.
                val clip = if ((flags and 0x10) != 0) {
                    // The four clip ints come in the order the Clip constructor takes them.
                    PrintJob.Clip(buffer.getInt(), buffer.getInt(), buffer.getInt(), buffer.getInt())
                } else {
                    null
                }
                // Both strings are read after the clip, matching the renderer's byte layout;
                // reordering these reads misaligns every later field.
                runs.add(
                    PrintJob.Run(
                        text(buffer), text(buffer), x, y, width, height, fontSize, color, flags, clip,
                    )
                )
            }
            pages.add(PrintJob.PositionedPage(pageWidth, pageHeight, runs))
        }
        // Rendered pages are marked as emulated and carry an empty message.
        return PrintJob.Pages(true, "", emptyList(), pages)
    }

    private external fun renderNative(data: ByteArray): ByteArray?
}
