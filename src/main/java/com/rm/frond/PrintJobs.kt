package com.rm.frond

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.print.PrintJobInfo
import android.print.PrintManager
import android.provider.DocumentsContract
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Received-print state for one device: polls the store, holds a
 * complete print and offers printing, saving and discarding it.
 */
class PrintJobs(
    private val host: ModelHost,
    private val device: Device,
    private val link: ControlLink,
    private val command: String,
    folder: String,
    /** Which printer label the screen shows. */
    val printerName: String,
    private val notices: PrintNotices,
    /** Whether the app is in the background, so a held print raises a notice. */
    private val inBackground: () -> Boolean,
    /** Where a print came from, read when it is published. */
    private val source: () -> String?,
    /** Reports failures to the user. */
    private val problem: (String) -> Unit,
) {
    var bytes by mutableStateOf(0L); private set
    var held by mutableStateOf<Held?>(null); private set
    var choosing by mutableStateOf(false)

    /** Received bytes on disk, fetched over the link. */
    private val store = PrintStore(File(host.applicationContext.filesDir, folder)) { argument ->
        link.request(command, argument, if (argument == "status") 5L else 30L)
    }
    /**
     * Only poll reads or writes this, holding the last failure already shown.
     */
    private var lastError = ""

    init {
        // Leftovers from an earlier run are cleared before polling starts.
        store.sweep()
        notices.add(this)
    }

    /** A complete received print and its rendered pages. */
    class Held(
        val bytes: Long,
        val pages: PrintJob.Pages,
        val version: Int,
        val source: String?,
        val printer: String,
    ) {
        val title: String
            get() = "Print received" + (source?.let { " from the $it" } ?: "") + " ($bytes bytes)"

        val namedTitle: String
            get() = "Print received from the $printer ($bytes bytes)"
    }

    /** Polls the store every second while [active] holds. */
    fun startPolling(active: () -> Boolean) {
        host.lifecycleScope.launch(Dispatchers.IO) {
            while (isActive) {
                if (active()) poll()
                // The one-second delay applies even while inactive, so the loop keeps checking
                // active().
                delay(1000)
            }
        }
    }

    fun attach(on: Boolean): String? = store.attach(on)

    fun resetBytes() {
        bytes = 0
    }

    /** Whether anything received is still held or in progress. */
    val unsaved: Boolean get() = held != null || bytes > 0

    /** Erases everything received. */
    fun dropAll() {
        host.lifecycleScope.launch(Dispatchers.IO) {
            store.dropLocal(::publish)
            host.runOnUiThread { bytes = 0 }
        }
    }

    internal fun publish(size: Long, version: Int) {
        // A size of zero means nothing is held; prints over MAX_RENDER get a non-renderable
        // placeholder instead of pages.
        val next = if (size > 0) Held(
            size,
            if (size > MAX_RENDER)
                PrintJob.Pages(false, "Only the Generic printer profile can be shown as pages", emptyList())
            else PrintJob.render(store.heldBytes()),
            version,
            source(),
            printerName,
        ) else null
        // Compose state is changed only on the UI thread.
        host.runOnUiThread {
            held = next
            // With nothing held there is nothing left to choose from.
            if (next == null) choosing = false
            // Notify only when a print is held while the app is in the background.
            notices.changed(next != null && inBackground())
        }
    }

    suspend fun poll() {
        // An IOException becomes a Failed outcome, so the polling loop keeps running.
        when (val outcome = try {
            store.poll(::publish)
        } catch (e: IOException) {
            PrintStore.Poll.Failed(e.message ?: "Couldn't store the print.")
        }) {
            is PrintStore.Poll.Bytes -> host.runOnUiThread { bytes = outcome.bytes }
            is PrintStore.Poll.Added -> {
                // Cleared on success so a repeat of an earlier failure is reported again.
                lastError = ""
                host.runOnUiThread { bytes = outcome.bytes }
            }
            is PrintStore.Poll.Failed -> {
                // Each distinct failure is reported once.
                if (outcome.message != lastError) {
                    lastError = outcome.message
                    host.runOnUiThread { problem(outcome.message) }
                }
            }
            PrintStore.Poll.Idle -> Unit
        }
    }

    /** Hands the held pages to the system print UI; once the job went
     * ahead, the print is dropped unless a newer version replaced it. */
    fun print(activity: Activity) {
        val da = held ?: return
        // Placeholder pages are never sent to the printer.
        if (!da.pages.renderable) return

        val pm = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
        val name = "${device.label} print"
        // Declared before the call because the finish callback reads it; if the callback runs
        // before print returns, job is null, wentAhead(null) is false and the print is kept.
        var job: android.print.PrintJob? = null
        job = pm.print(name, PagesAdapter(activity, name, da.pages.pages) { finished ->
            if (finished && wentAhead(job?.info?.state)) {
                // Drops only if the held version still matches, so a newer print received while
                // the print UI was open survives.
                host.lifecycleScope.launch(Dispatchers.IO) { store.dropIfVersion(da.version, ::publish) }
            }
        }, PagesAdapter.letter())
    }

    /** Copies the held print to the chosen document, deleting the
     * document if the copy fails. */
    fun saveRaw(uri: Uri?) {
        uri ?: return
        held ?: return
        host.lifecycleScope.launch(Dispatchers.IO) {
            val err = store.saveRaw(::publish) { file ->
                try {
                    // "wt" truncates, so a longer existing document keeps no trailing bytes from
                    // before.
                    val copied = host.contentResolver.openOutputStream(uri, "wt")
                        ?.use { out -> file.inputStream().use { it.copyTo(out) }.also { out.flush() } }
                        ?: throw IOException("Couldn't open the file.")
                    // A short copy counts as a failure, which deletes the partial document below.
                    if (copied != file.length()) {
                        throw IOException("The file was not fully written.")
                    }
                } catch (e: Exception) {
                    // Deletion errors are ignored so the copy error is what gets rethrown and
                    // reported.
                    try { DocumentsContract.deleteDocument(host.contentResolver, uri) }
                    catch (_: Exception) {}
                    throw e
                }
            }
            if (err != null) host.runOnUiThread { problem(err) }
        }
    }

    /** Drops the held print. */
    fun discard() {
        host.lifecycleScope.launch(Dispatchers.IO) {
            store.discard(::publish)?.let { host.runOnUiThread { problem(it) } }
        }
    }

    fun close() {
        notices.remove(this)
        store.sweep()
    }

    companion object {
        /** Prints larger than this are not rendered as pages. */
        const val MAX_RENDER = 8388608L

        /** Job states meaning the data was handed over: queued, started,
         * blocked or completed. */
        fun wentAhead(state: Int?): Boolean =
            state == PrintJobInfo.STATE_QUEUED || state == PrintJobInfo.STATE_STARTED ||
                state == PrintJobInfo.STATE_BLOCKED || state == PrintJobInfo.STATE_COMPLETED
    }
}
