/*
 * ShadowPdfDocument.kt: a Robolectric shadow of android.graphics.pdf.PdfDocument (and so PrintedPdfDocument),
 * a stand-in written for this project. Robolectric has no PDF back end (its document is closed from the
 * start). Here each page is drawn on a bitmap canvas at 144 dpi, and writeTo() writes a PDF of one
 * compressed picture per page. Registered in src/test/resources/robolectric.properties.
 */
package com.rm.frond.shadows

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import dalvik.system.CloseGuard
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Pages here become raster pictures rather than the platform's vector drawing: startPage paints on
 * a white bitmap at twice the point size, finishPage keeps that bitmap beside the page's info, and
 * writeTo turns each bitmap into one Flate-compressed RGB image stretched over the page's
 * MediaBox.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject private lateinit var document: PdfDocument
    private val pages = ArrayList<PdfDocument.PageInfo>()
    private val bitmaps = ArrayList<Bitmap>()
    private var open: Bitmap? = null

    @Implementation fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(open == null) { "current page not finished!" }
        val bitmap = Bitmap.createBitmap(info.pageWidth * SCALE, info.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        open = bitmap
        val canvas = Canvas(bitmap).apply { scale(SCALE.toFloat(), SCALE.toFloat()) }
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
    }

    /**
     * Unlike the platform, which rejects any page but the current unfinished one, this accepts
     * whatever page is passed and files the open bitmap under its info.
     */
    @Implementation fun finishPage(page: PdfDocument.Page) {
        pages += page.info
        bitmaps += open ?: throw IllegalStateException("invalid page")
        open = null
    }

    @Implementation fun getPages(): List<PdfDocument.PageInfo> = pages

    @Implementation fun close() {
        ReflectionHelpers.getField<CloseGuard>(document, "mCloseGuard").close()
        bitmaps.forEach(Bitmap::recycle)
        bitmaps.clear()
    }

    /** A PDF 1.4 file: the catalog, the page tree, then per page its object, its contents and its picture. */
    @Implementation fun writeTo(out: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = ArrayList<Int>()
        fun obj(body: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            pdf.write("${offsets.size} 0 obj\n$body\n".toByteArray())
            stream?.let { pdf.write("stream\n".toByteArray()); pdf.write(it); pdf.write("\nendstream\n".toByteArray()) }
            pdf.write("endobj\n".toByteArray())
        }
        pdf.write("%PDF-1.4\n".toByteArray())
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Count ${pages.size} /Kids [${pages.indices.joinToString(" ") { "${3 + it * 3} 0 R" }}] >>")
        pages.forEachIndexed { i, info ->
            val bitmap = bitmaps[i]
            val rgb = ByteArrayOutputStream()
            DeflaterOutputStream(rgb).use { z ->
                val row = IntArray(bitmap.width)
                for (y in 0 until bitmap.height) {
                    bitmap.getPixels(row, 0, bitmap.width, 0, y, bitmap.width, 1)
                    row.forEach { z.write(it shr 16); z.write(it shr 8); z.write(it) }
                }
            }
            val draw = "q ${info.pageWidth} 0 0 ${info.pageHeight} 0 0 cm /P Do Q".toByteArray()
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${info.pageWidth} ${info.pageHeight}] " +
                "/Contents ${4 + i * 3} 0 R /Resources << /XObject << /P ${5 + i * 3} 0 R >> >> >>")
            obj("<< /Length ${draw.size} >>", draw)
            obj("<< /Type /XObject /Subtype /Image /Width ${bitmap.width} /Height ${bitmap.height} /ColorSpace /DeviceRGB " +
                "/BitsPerComponent 8 /Filter /FlateDecode /Length ${rgb.size()} >>", rgb.toByteArray())
        }
        val table = pdf.size()
        pdf.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { pdf.write("%010d 00000 n \n".format(it).toByteArray()) }
        pdf.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$table\n%%EOF\n".toByteArray())
        pdf.writeTo(out)
    }

    companion object {
        /** Pixels per point: 144 dpi. */
        private const val SCALE = 2
    }
}
