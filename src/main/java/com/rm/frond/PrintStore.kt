package com.rm.frond

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile

// Holds prints fetched from the device. Each poll saves a finished spool as a
// `job-*.raw` here and APPENDS its bytes to a single held print, which stays
// until it is saved, discarded or dropped.
class PrintStore(
    private val dir: File,
    private val request: (String) -> ControlLink.Reply,
) {
    sealed class Poll {
        object Idle : Poll()
        class Added(val bytes: Long, val size: Long, val version: Int) : Poll()
        class Failed(val message: String) : Poll()
        /** A print is still arriving: nothing to fetch, just how many bytes so far. */
        class Bytes(val bytes: Long) : Poll()
    }

    private val lock = Mutex()
    private val heldFile = File(dir, "held.raw")
    private var counter = 0
    var version = 0
        private set

    init {
        dir.mkdirs()
    }

    /** Drop the held print and any spools left behind. */
    fun sweep() {
        heldFile.delete()
        dir.listFiles()?.forEach { f ->
            if (f.name.startsWith("job-") && f.name.endsWith(".raw")) f.delete()
        }
    }

    fun heldSize(): Long = if (heldFile.isFile) heldFile.length() else 0

    /** Asks the device to attach or detach; `null` on success, otherwise its message. */
    fun attach(on: Boolean): String? {
        val r = request("attach ${if (on) "on" else "off"}")
        return if (r.ok) null else r.message
    }

    /**
     * One poll: ask for the status. If a print has fully arrived, fetch it
     * (`save`) and APPEND its bytes to the held file together with whatever is
     * already held.
     */
    suspend fun poll(onHeld: (Long, Int) -> Unit): Poll = lock.withLock {
        val st = PrintJob.parseStatus(request("status").message)
        if (!st.valid) return@withLock Poll.Idle
        if (!st.received) return@withLock Poll.Bytes(st.bytes + st.receiving)
        // The counter plus nanoTime keeps spool names distinct within a run; the `job-` prefix and
        // `.raw` suffix match what [sweep] deletes.
        val part = File(dir, "job-${++counter}-${System.nanoTime()}.raw")
        // The device writes the spool itself, so it gets the canonical path, while `part` is
        // checked under the same file name.
        val save = request("save ${File(dir.canonicalFile, part.name).path}")
        // A reported success is not trusted unless the spool file actually exists.
        if (!save.ok || !part.isFile) {
            val err = PrintJob.parseStatus(save.message).error.ifEmpty { save.message }
            return@withLock Poll.Failed(err)
        }
        val before = if (heldFile.isFile) heldFile.length() else -1L
        try {
            // Append the new spool's bytes to the held file and sync it to disk
            // before the spool is deleted.
            FileOutputStream(heldFile, /* append */ true).use { out ->
                part.inputStream().use { it.copyTo(out) }
                out.fd.sync()
            }
            // The spool is deleted only after the bytes are synced; if the copy throws, the spool
            // stays behind for [sweep] to remove.
            part.delete()
        } catch (e: IOException) {
            // Roll the held file back to what it held before this append.
            runCatching {
                if (before < 0) heldFile.delete() else RandomAccessFile(heldFile, "rw").use { it.setLength(before) }
            }
            return@withLock Poll.Failed(e.message ?: "Couldn't store the print.")
        }
        val size = heldFile.length()
        // The version is bumped only after a successful append, so [dropIfVersion] can tell
        // whether another print was added since the caller read it.
        version += 1
        onHeld(size, version)
        Poll.Added(st.bytes, size, version)
    }

    /** Clear the device, then throw the held print away. */
    suspend fun discard(onHeld: (Long, Int) -> Unit): String? = lock.withLock {
        val r = request("clear")
        // If the device can't clear, the held print is kept.
        if (!r.ok) return@withLock r.message
        heldFile.delete()
        onHeld(0, version)
        null
    }

    /** Drop the HELD print ONLY, without asking the device to clear. */
    suspend fun dropLocal(onHeld: (Long, Int) -> Unit) = lock.withLock {
        heldFile.delete()
        onHeld(0, version)
    }

    /**
     * Hand the held print to [copy], which writes it to the user's chosen
     * file, and delete it ONLY once that copy succeeded. `null` means saved
     * and deleted; otherwise the message.
     */
    suspend fun saveRaw(onHeld: (Long, Int) -> Unit, copy: (File) -> Unit): String? = lock.withLock {
        if (!heldFile.isFile) return@withLock "Nothing to save."
        try {
            copy(heldFile)
        } catch (e: Exception) {
            // The held print is kept so the user can try again.
            return@withLock e.message ?: "Couldn't save the file."
        }
        heldFile.delete()
        onHeld(0, version)
        null
    }

    // Drop the held print ONLY if the caller's printed version is still
    // current, so a print stored in the meantime is kept. true = dropped.
    suspend fun dropIfVersion(printed: Int, onHeld: (Long, Int) -> Unit): Boolean = lock.withLock {
        // Both checks are needed: after a discard, drop or save the version is unchanged but the
        // file is gone, so a late call returns false instead of reporting a drop.
        if (version == printed && heldFile.isFile) {
            heldFile.delete()
            onHeld(0, version)
            true
        } else false
    }

    fun heldBytes(): ByteArray = if (heldFile.isFile) heldFile.readBytes() else ByteArray(0)

}
