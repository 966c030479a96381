/*
 * ShadowPrintManager.kt: a Robolectric shadow of android.print.PrintManager, a stand-in written for this
 * project. Robolectric has no print service: PrintManager.print() finds none and returns null. This one is
 * the phone's print service and its user at once: print() creates the job (listed by getPrintJobs()), and on
 * the main looper lays the document out on the page size asked for (US Letter by default) at 300 dpi, has it
 * written as a PDF into -Dprints=DIR (else a folder of the run), queues the job as a user who pressed Print
 * would, and finishes the adapter. Each PDF is printed as it is made, and listed in [printed]. Registered in
 * src/test/resources/robolectric.properties.
 */
package com.rm.frond.shadows

import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrintManager
import java.io.File
import java.nio.file.Files
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PrintManager::class)
class ShadowPrintManager {
    @RealObject private lateinit var manager: PrintManager

    @Implementation fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob {
        val info = PrintJobInfo().apply {
            setId(PrintJobId())
            setLabel(name)
            setState(PrintJobInfo.STATE_CREATED)
        }
        val job = ReflectionHelpers.callConstructor(PrintJob::class.java,
            ClassParameter.from(PrintJobInfo::class.java, info), ClassParameter.from(PrintManager::class.java, manager))
        synchronized(jobs) { jobs += info }
        val page = PrintAttributes.Builder()
            .setMediaSize(attributes?.mediaSize ?: PrintAttributes.MediaSize.NA_LETTER)
            .setResolution(PrintAttributes.Resolution("frond", "300 dpi", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
            .build()
        Handler(Looper.getMainLooper()).post { run(name, adapter, page, info) }
        return job
    }

    @Implementation fun getPrintJobs(): List<PrintJob> = synchronized(jobs) {
        jobs.map {
            ReflectionHelpers.callConstructor(PrintJob::class.java,
                ClassParameter.from(PrintJobInfo::class.java, it), ClassParameter.from(PrintManager::class.java, manager))
        }
    }

    @Implementation fun getPrintJobInfo(id: PrintJobId): PrintJobInfo? = synchronized(jobs) { jobs.find { it.id == id } }

    /** What the print dialog does with the adapter: layout, write, the user's Print, finish. */
    private fun run(name: String, adapter: PrintDocumentAdapter, page: PrintAttributes, info: PrintJobInfo) {
        fun end(state: Int) {
            info.setState(state)
            adapter.onFinish()
        }
        adapter.onStart()
        adapter.onLayout(null, page, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(document: PrintDocumentInfo, changed: Boolean) {
                val file = File(folder, "${printed.size + 1} $name.pdf")
                val out = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY or
                    ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE)
                adapter.onWrite(arrayOf(PageRange.ALL_PAGES), out, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                    override fun onWriteFinished(pages: Array<out PageRange>) {
                        out.close()
                        printed += file
                        println("-> printed: $file")
                        end(PrintJobInfo.STATE_QUEUED)
                    }

                    override fun onWriteFailed(error: CharSequence?) { out.close(); end(PrintJobInfo.STATE_FAILED) }
                    override fun onWriteCancelled() { out.close(); end(PrintJobInfo.STATE_CANCELED) }
                })
            }

            override fun onLayoutFailed(error: CharSequence?) = end(PrintJobInfo.STATE_FAILED)
            override fun onLayoutCancelled() = end(PrintJobInfo.STATE_CANCELED)
        }, Bundle())
    }

    companion object {
        private val jobs = ArrayList<PrintJobInfo>()

        @Resetter @JvmStatic fun reset() {
            synchronized(jobs) { jobs.clear() }
            printed.clear()
        }

        /** The documents printed in this run, in order. */
        val printed = ArrayList<File>()

        private val folder: File by lazy {
            System.getProperty("prints")?.takeIf { it.isNotEmpty() }?.let { File(it).apply { mkdirs() } }
                ?: Files.createTempDirectory("frond-prints").toFile().also { dir ->
                    Runtime.getRuntime().addShutdownHook(Thread { dir.listFiles()?.forEach { it.delete() }; dir.delete() })
                }
        }
    }
}
