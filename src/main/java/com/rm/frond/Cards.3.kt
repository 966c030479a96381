package com.rm.frond

import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/** Moves cards between the Cards library and the machines' slots. */
object Cards {
    /**
     * Volatile so a replaced function is seen across threads.
     */
    @Volatile
    private var freeSpace: (File) -> Long = { it.usableSpace }

    class Entry(val card: Card, val dir: File, val inDrawer: Boolean)

    /** A machine directory this pass works on, with the run lock it took (null when the caller holds it). */
    private class Held(val dir: File, val lock: RunLock?)

    class RunLock(private val held: FileLocks.Held) : Closeable {
        override fun close() {
            held.close()
        }
    }

    class ToolResult(val ok: Boolean, val code: String, val message: String)

    fun toDrawer(library: File, dir: File, id: String, n: Int, finalSave: Boolean): String? {
        val oldName = cardFileIn(dir, n) ?: return "Couldn't move the card."
        val entry = entryDir(library, id)
        var card = readCard(entry) ?: return "Couldn't move the card."
        CardFile.notReady(File(dir, oldName))?.let { return it }
        if (finalSave) {
            val protection = savedSdProtection(descriptorsOf(sessionFile(dir)).second, oldName, card)
            if (protection != card.writeProtected) {
                card = card.copy(writeProtected = protection)
                // Record the protection before the rename exposes the card in the drawer.
                if (!writeCard(entry, card)) return "Couldn't save the card's protection."
            }
        }
        /**
         * The slot names the card before the rename, so a stop between the two steps leaves the
         * card traceable.
         */
        val slot = readSlot(dir, n).copy(unsaved = true, card = id, swap = true)
        if (!writeSlot(dir, slot, n)) return "Couldn't move the card."
        /**
         * Settles pending generations so the file reaches the drawer as a single file.
         */
        settleGenerations(library, dir, n)?.let { return it }
        if (!File(dir, oldName).renameTo(File(entryDir(library, id), fileOfKind(card.kind)))) {
            return "Couldn't move the card into Cards. Cards and sessions have to be on the same disk."
        }
        writeSlot(dir, slot.copy(card = null), n)
        writeCard(entryDir(library, id), card.copy(machine = null))
        return null
    }

    fun settleGenerations(library: File, dir: File, n: Int): String? {
        val file = cardFileIn(dir, n) ?: return null
        // A `.settling-` marker means an earlier settle stopped partway, so recovery runs even
        // when no generations show.
        val tmpless = File(dir, ".settling-$file").exists()
        if (!tmpless && !hasGenerations(dir, file)) return null
        val session = sessionFile(dir)
        val linked = linkedSession(session)
        // Without a marker, a session that is a file but not linked has nothing to settle here.
        if (!tmpless && !linked && session?.isFile == true) return null
        val slot = readSlot(dir, n)
        val key = slot.card?.let { id -> readCard(entryDir(library, id))?.key?.takeIf(::validKey) }
            ?: if (linked) linkedRowFor(session, n)?.key?.takeIf(::validKey) else null
        // With no marker and no key, only a linked session reaches the error below.
        if (!tmpless && key == null) {
            if (!linked) return null
        } else {
            // Mark the slot before the tool rewrites the card file.
            if (!slot.swap && !writeSlot(dir, slot.copy(unsaved = true, swap = true), n)) return "Couldn't write the card's saved changes."
            val path = File(dir, file).path
            if (tmpless) {
                val recovered = runTool("recover-linked", path)
                if (!recovered.ok) return recovered.message
                if (!hasGenerations(dir, file)) return null
            }
            // Null on success. A recovered card that still has generations but no key falls
            // through to the error.
            if (key != null) return runTool("settle-linked", path, key).takeIf { !it.ok }?.message
        }
        // Reached when a linked session has generations but no valid key, or when recovery leaves
        // generations behind and there is no key.
        return "The card's saved changes can't be read."
    }

    fun toMachine(library: File, id: String, dir: File, n: Int = 0): String? {
        val card = readCard(entryDir(library, id)) ?: return "Couldn't find that card."
        val fileName = fileOfKind(card.kind)
        // Only slot 0 takes kinds other than SD.
        if (n != 0 && card.kind != "sd") return "That slot takes SD cards."
        if (cardFileIn(dir, n) != null) return "Take the machine's card out first."
        if (!File(entryDir(library, id), fileName).isFile) return "That card is in another machine."
        CardFile.notReady(File(entryDir(library, id), fileName))?.let { return it }
        val slot = readSlot(dir, n).copy(unsaved = true, card = id, machine = card.name, swap = true)
        if (!writeSlot(dir, slot, n)) return "Couldn't move the card."
        if (!File(entryDir(library, id), fileName).renameTo(File(dir, machineFileOf(card.kind, n)))) {
            // The card never arrived, so the slot no longer names it.
            writeSlot(dir, slot.copy(card = null), n)
            return "Couldn't move the card into the machine. Cards and sessions have to be on the same disk."
        }
        writeCard(entryDir(library, id), card.copy(machine = dir.name))
        return null
    }

    /** Deletes `.new-*` staging directories in the library whose lock is free and
     *  that haven't changed for ten minutes. */
    fun removeStaleNew(library: File, now: Long = System.currentTimeMillis()) {
        for (dir in library.listFiles { file -> file.isDirectory && file.name.startsWith(".new-") }.orEmpty()) {
            val index = File(library, "${dir.name}.lock")
            // A directory whose lock is taken is still in use.
            val held = (try { FileLocks.tryLock(index) } catch (e: IOException) { null }) ?: continue
            held.use {
                // The newest time across the directory and its direct children. Ten minutes is
                // 600,000 ms.
                val elder = (listOf(dir) + dir.listFiles().orEmpty()).maxOf(File::lastModified)
                if (now - elder > 10 * 60 * 1000) dir.deleteRecursively()
            }
            // The lock file is removed only after the lock is released, and only once the
            // directory is gone.
            if (!dir.exists()) index.delete()
        }
    }

    private const val CHUNK = 1024 * 1024

    /** Copies [source] to [to] in chunks and fsyncs it; false means the copy was cancelled. */
    @Throws(IOException::class)
    private fun copyChunked(source: File, to: File, cancelled: () -> Boolean, progress: ((Long, Long) -> Unit)?): Boolean {
        val total = source.length()
        var done = 0L
        val buffer = ByteArray(CHUNK)
        FileInputStream(source).use { input ->
            FileOutputStream(to).use { out ->
                while (true) {
                    // Cancellation is checked before each 1 MiB read. The caller deletes the
                    // partial file.
                    if (cancelled()) return false
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    done += read
                    progress?.invoke(done, total)
                }
                out.fd.sync()
            }
        }
        return true
    }

    /**
     * Rounds up and includes the slack: 100,000,000 bytes gives 116,777,216 / 1,000,000 = 116,
     * plus 1, so 117 MB.
     */
    fun spaceMessage(bytes: Long): String =
        "Not enough free space for the card. It needs ${(bytes + 16_777_216L) / 1_000_000L + 1} MB."

    /** Copies a machine's card file to [to], settling a pending SD journal on the way.
     *  Returns null on success, "cancelled", "unsettled", or a message. */
    fun settledCopy(
        dir: File,
        file: String,
        to: File,
        cancelled: () -> Boolean = { false },
        progress: ((Long, Long) -> Unit)? = null,
    ): String? {
        var source = File(dir, file)
        var journal: File? = null
        // A linked session's pending generations can't be folded in by a plain copy.
        if (linkedSession(sessionFile(dir)) && hasGenerations(dir, file)) return "unsettled"
        if (hasJournals(dir, file) || !settled(dir, file, false)) {
            val sd = sdSettleOf(dir, isSd2 = file == "sd2.frondsd")
            // Prefers an already settled full image. Otherwise it merges the journal while
            // writing, and any other pending journal makes the copy unsettled.
            if (sd.sibling == file && sd.full != null) source = sd.full
            else if (sd.sibling == file && sd.journal != null) journal = sd.journal
            else if (hasJournals(dir, file)) return "unsettled"
        }
        val needed = source.length()
        // Leave 16 MB of slack on the target disk.
        val free = freeSpace(to.absoluteFile.parentFile)
        // A negative free-space value skips the check; otherwise the target needs the card's size
        // plus 16 MiB of slack.
        if (free in 0..<needed + 16_777_216L) return spaceMessage(needed)
        try {
            if (journal == null) {
                if (!copyChunked(source, to, cancelled, progress)) { to.delete(); return "cancelled" }
                return null
            }
            to.outputStream().use { out ->
                writeSettledSd(source, journal, out)
                out.fd.sync()
            }
            // With a journal, progress is reported only once, at the end.
            progress?.invoke(needed, needed)
            return null
        } catch (e: IOException) {
            to.delete()
            // A failed journal merge is reported as "unsettled" rather than as a copy error.
            return if (journal == null) "Couldn't copy the card." else "unsettled"
        }
    }

    private fun beingMade(dir: File): Boolean =
        activeImports.contains(dir.name) || File(dir, ".import.part").exists() || File(dir, ".copy.part").exists()

    /** Settles the machines' and the library's card edits and reconciles the machines,
     *  holding each machine's run lock meanwhile. Machines being made or run elsewhere
     *  are skipped, and the cards their slots name are claimed. */
    fun reconcileLocked(sessions: File, held: File? = null) {
        val library = libraryFor(sessions)
        val exclude = held?.canonicalFile
        val heldLatches = ArrayList<Held>()
        // Cards named by the skipped machines' slots, and the skipped machines' names.
        val claims = HashSet<String>()
        val unswept = HashSet<String>()
        try {
            // Hidden directories are skipped. Sorting by name takes the run locks in a fixed
            // order.
            for (dir in sessions.listFiles { file -> file.isDirectory && !file.name.startsWith(".") }.orEmpty().sortedBy { it.name }) {
                if (beingMade(dir)) {
                    for (n in 0..1) readSlot(dir, n).let {
                        claims.addAll(listOfNotNull(it.card, it.link))
                    }
                    unswept.add(dir.name)
                    continue
                }
                if (sessionFile(dir) == null) continue
                // The caller already holds this machine's lock, so the null lock keeps the finally
                // block from closing it.
                if (exclude != null && dir.canonicalFile == exclude) {
                    heldLatches.add(Held(dir, null))
                    continue
                }
                val lock = tryRunLock(dir)
                if (lock == null) {
                    for (n in 0..1) readSlot(dir, n).let {
                        claims.addAll(listOfNotNull(it.card, it.link))
                    }
                    unswept.add(dir.name)
                    continue
                }
                heldLatches.add(Held(dir, lock))
            }
            // Edits are settled before reconciling, while every run lock is still held.
            settleEdits(library, heldLatches.map { it.dir })
            reconcileMachines(sessions, library, heldLatches.map { it.dir }, claims, unswept)
        } finally {
            heldLatches.forEach { it.lock?.close() }
        }
    }

    private fun settleEdits(library: File, dirs: List<File>) {
        for (dir in dirs) {
            for (n in 0..1) {
                cardFileIn(dir, n)?.let { CardFile.settle(File(dir, it)) }
            }
        }
        for (entry in entries(library)) {
            CardFile.settle(File(entry.dir, fileOfKind(entry.card.kind)))
        }
    }
}
