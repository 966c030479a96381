/*
 * Renders a list of text pages as a PDF for the Android print framework. onLayout stores the print
 * attributes and reports the page count. onWrite needs those attributes, so it only works after a
 * layout; it then draws each requested page and writes the PDF out. onFinish reports the wrote
 * flag.
 */
package com.rm.frond

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.pdf.PrintedPdfDocument
import java.io.FileOutputStream

/**
 * Prints pages of monospaced text lines, each page's font sized to fit its content area.
 * [finished] is told on finish whether the document was written.
 */
class PagesAdapter(
    private val context: Context,
    private val name: String,
    private val pages: List<List<String>>,
    private val finished: (Boolean) -> Unit = {},
) : PrintDocumentAdapter() {
    // An empty page list still counts as one page, and that page is drawn blank.
    private val count: Int get() = pages.size.coerceAtLeast(1)

    override fun onFinish() = finished(wrote)

    private var attributes: PrintAttributes? = null
    private var wrote = false

    override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes, cancel: CancellationSignal, callback: LayoutResultCallback, extras: Bundle?) {
        if (cancel.isCanceled) { callback.onLayoutCancelled(); return }
        attributes = newAttributes
        callback.onLayoutFinished(
            PrintDocumentInfo.Builder(name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(count).build(),
            oldAttributes != newAttributes,
        )
    }

    override fun onWrite(ranges: Array<PageRange>, destination: ParcelFileDescriptor, cancel: CancellationSignal, callback: WriteResultCallback) {
        // With no attributes from an earlier onLayout there is no page size, so the write fails at
        // once.
        val attrs = attributes ?: run { callback.onWriteFailed("No page size."); return }
        val doc = PrintedPdfDocument(context, attrs)
        try {
            val paint = Paint().apply {
                typeface = Typeface.MONOSPACE
                textSize = 100f
                isAntiAlias = true
            }
            // Metrics are measured at size 100 and divided by 100, giving values per unit of text
            // size: a "0" 60 wide at size 100 gives 0.6, or 6 at size 10.
            val charWidth = paint.measureText("0") / 100f
            val lineSpacing = paint.fontSpacing / 100f
            val ascent = -paint.ascent() / 100f

            var written = 0
            for (pageNumber in 0 until count) {
                if (cancel.isCanceled) { callback.onWriteCancelled(); return }
                // Ranges are inclusive at both ends, and pages outside all of them are skipped.
                if (ranges.none { pageNumber in it.start..it.end }) continue
                // Output pages are numbered by the count written so far, so only the requested
                // pages appear, packed from zero.
                val page = doc.startPage(written++)
                val content = page.info.contentRect
                val size = PrintJob.fontSize(content.width().toFloat(), content.height().toFloat(), charWidth, lineSpacing)
                paint.textSize = size
                // The first baseline sits one scaled ascent below the content top, which keeps the
                // first line inside the area.
                var baseline = content.top + ascent * size
                (pages.getOrNull(pageNumber) ?: emptyList()).forEach { line ->
                    page.canvas.drawText(line, content.left.toFloat(), baseline, paint)
                    baseline += lineSpacing * size
                }
                doc.finishPage(page)
            }
            FileOutputStream(destination.fileDescriptor).use(doc::writeTo)
            // This is set only after the PDF is written, so a cancel or failure leaves onFinish
            // reporting false.
            wrote = true
            callback.onWriteFinished(ranges.toList().toTypedArray())
        } catch (e: Exception) {
            callback.onWriteFailed(e.message)
        } finally {
            doc.close()
        }
    }

    companion object {
        /**
         * Print attributes with only the letter media size set.
         */
        fun letter(): PrintAttributes = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
            .build()
    }
}
