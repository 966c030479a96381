package com.rm.frond

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Exchanges files with the emulated card in the SD or Memory Stick slot.
 *
 * For an edit the card is taken out of the machine, its file is opened and
 * changed directly, and the card is put back in when the edit finishes.
 */
class SdCard(private val context: Context, private val link: ControlLink, private val session: String? = null, private val device: Device = Device.TX) {
    private val memoryStick = device.storageSlot == "memory-stick"
    private val linkedStick = device.linkedCards && memoryStick
    /**
     * Every slot command is prefixed by the slot type, for example "ms-state" or "sd-state".
     */
    private fun command(name: String) = prefix(slot) + name

    /** The slot the one-slot calls address: 0, or 1 for the second SD or the CompactFlash slot. */
    @Volatile var slot = 0

    /** The command prefix of slot [i]: "cf-" for the CompactFlash slot, the second SD slot's own,
     *  or "sd2-". */
    private fun prefix(i: Int) = when {
        i == 0 -> if (memoryStick) "ms-" else "sd-"
        device.compactFlash -> "cf-"
        else -> device.storageSlots.getOrNull(i)?.commandPrefix ?: "sd2-"
    }
    private val folder = File(context.filesDir, "sd-exchange")

    var changed = false
        private set
    private var wasInserted = true
    // The identity of the card that is out of the machine, and whether it is
    // write-protected. Recorded so a card taken out can always be put back.
    private var identity: String? = null
    private var protectedCard = false

    /** The card as opened for editing; null between jobs. */
    @Volatile private var cardFile: CardFile? = null

    /** What the cancel button needs: the file transfer to stop and, while this
     *  editor imports, its remote input. */
    data class Cancellation(val input: InputStream?)

    /** The one cancel decision for all card work, including file import. */
    @Volatile private var jobCancelled = false

    /** Turns FatImage's cancellation exception into the visible error text
     *  used by this screen. */
    private inline fun <T> cancellable(block: () -> T): T = try {
        block()
    } catch (e: FatImage.Cancelled) {
        throw Failed("File transfer cancelled.", "cancelled")
    }

    /** Starts one interruptible card job: clears the cancel flag and lets
     *  [cancelJob] act again. */
    fun beginJob() {
        synchronized(exportGate) {
            jobCancelled = false
            // A new job can be cancelled again, even if the last one reached publishing.
            publishingExport = false
        }
    }
    private val exportGate = Any()
    private var publishingExport = false

    /** Cancels the running job, unless its edit is already being published;
     *  returns the input the caller should close, or null when nothing was
     *  cancelled. */
    fun cancelJob(): Cancellation? = synchronized(exportGate) {
        // Once finishMutation has run, a cancel is ignored and null tells the caller that nothing
        // needs closing, so an edit that is being published is never cut off halfway.
        if (publishingExport) return null
        // Returns the import input that is currently open, so the caller can close it; that makes
        // the blocked read in copyIn fail, and the failure is then reported as a cancel because
        // the flag is already set.
        jobCancelled = true; link.cancelFiles(); Cancellation(copyingInput)
    }
    val cancelled: Boolean get() = jobCancelled

    /** Marks the edit as being published: from here on it can no longer be
     *  cancelled. */
    fun finishMutation() {
        synchronized(exportGate) {
            publishingExport = true
            // Also clears a cancel that arrived just before, so the steps that publish the edit
            // don't throw "cancelled" partway.
            jobCancelled = false
        }
    }

    enum class State { NONE, INSERTED, EJECTED, UNKNOWN, PALM_WIFI }

    /** Whether [path] is a folder on the open card; false when the card can't
     *  be read. */
    fun hasFolder(path: String): Boolean = try {
        read { fat -> val e = fat.find(path); e != null && e.directory }
    } catch (e: Exception) { false }

    fun state(): State = stateOf(slot)

    /** The state of slot [i], whichever slot the other calls address. */
    fun stateOf(i: Int): State {
        val reply = link.request(prefix(i) + "state", null, 30L)
        if (!reply.ok) return State.UNKNOWN
        // A linked card (a stick or the 68k machines' SD card) answers in the Dana state grammar.
        if (device.linkedCards && reply.message != "none")
            return when (DanaCardProtocol.state(reply.message)?.inserted) {
                true -> State.INSERTED
                false -> State.EJECTED
                null -> State.UNKNOWN
            }
        return when (reply.message) {
            "inserted" -> State.INSERTED
            "none" -> State.NONE
            "ejected" -> State.EJECTED
            "palm-wifi" -> State.PALM_WIFI
            else -> State.UNKNOWN
        }
    }

    /**
     * The code "cancelled" marks a cancel, so callers can tell it apart from a real failure.
     */
    class Failed(message: String, val code: String? = null) : Exception(message)
    class Listing(val entries: List<FatImage.Entry>, val free: Long, val total: Long)

    private fun run(name: String, argument: String = "") {
        /**
         * A cancel that came in between requests stops the next request before it is sent.
         */
        if (jobCancelled) throw Failed("File transfer cancelled.", "cancelled")
        val reply = link.request(name, argument, 120L) { jobCancelled }
        // not-ready names its own cause, so the user is told what to do.
        if (!reply.ok) throw Failed(when (reply.code) {
            "not-ready" -> "Open Date Book on the Palm, then try again."
            else -> reply.message
        }, reply.code)
    }

    fun eject() = run(command("eject"))

    fun reinsert() = run(command("reinsert"))

    /** Ejects the card and names it and its protection setting, so it can be
     *  put back. */
    @Throws(Failed::class)
    fun takeOut(): Pair<String?, Boolean> {
        val reply = link.request(command("take-out"), null, 240L)
        if (!reply.ok) throw Failed(reply.message, reply.code)
        val fields = reply.message.split(' ')
        // Only a first field of exactly 64 characters (32 for a linked card) counts as an identity;
        // anything else leaves it null, and putBack then refuses to run.
        val id = fields.getOrNull(0)?.takeIf { it.length == if (device.linkedCards) 32 else 64 }
        // Any second field other than "protected", including a missing one, counts as writable.
        return id to (fields.getOrNull(1) == "protected")
    }

    @Throws(Failed::class)
    fun putIn(identity: String, protected: Boolean) {
        val reply = link.request(command("put-in"), "$identity ${if (protected) "protected" else "writable"}", 120L)
        if (!reply.ok) throw Failed(reply.message, reply.code)
    }

    /** Whether the Memory Stick in the slot is a Pro one. */
    fun memoryStickPro(): Boolean {
        if (!memoryStick) return false
        val reply = link.request(command("type"), null, 30L)
        return reply.ok && reply.message.startsWith("pro ")
    }

    /** Whether the Memory Stick rejects writes, or null when that isn't known. */
    fun protection(): Boolean? {
        if (!memoryStick) return null
        // While the file is open, the setting recorded at take-out holds.
        cardFile?.let { return protectedCard }
        // A linked stick's protection comes from the same probe as its state.
        if (linkedStick) {
            val reply = link.request(command("state"), null, 30L)
            if (!reply.ok) return null
            return DanaCardProtocol.state(reply.message)?.writeProtected
        }
        // An empty slot has no protection to ask about.
        if (state() == State.NONE) return null
        val reply = link.request("ms-protection", null, 30L)
        if (!reply.ok) return null
        return when (reply.message) {
            "read-only" -> true
            "writable" -> false
            else -> null
        }
    }

    /** Whether the card in slot [i] rejects writes; null when there is no card to ask about
     *  ([known] false) or it isn't known. Only the first slot's Memory Stick has a setting. */
    fun protection(i: Int, known: Boolean): Boolean? = if (!known || i != 0) null else protection()

    fun protect(on: Boolean) {
        if (!memoryStick) throw Failed("Write protection is not available for this card.")
        run(command("read-only"), if (on) "on" else "off")
    }

    fun exportImage(to: Uri) {
        folder.mkdirs()
        val temporary = File(folder, "export.img")
        try {
            // The export file is always deleted, whether the export worked or not.
            run(command("export"), temporary.path)
            // "wt" truncates the target, so a shorter image doesn't leave old bytes at the end.
            context.contentResolver.openOutputStream(to, "wt")?.use { out ->
                temporary.inputStream().use { it.copyTo(out, 1 shl 20) }
            } ?: throw Failed("Couldn't write there.")
        } finally { temporary.delete() }
    }

    /** Puts a card into slot [i] as the machine starts: [argument] is a linked card's attach on
     *  the 68k machines, else the card's identity and protection. */
    fun putInAtStart(i: Int, argument: String) {
        val reply = link.request(prefix(i) + if (device.runs68k) "attach" else "put-in", argument, 120L)
        if (!reply.ok) throw Failed(reply.message, reply.code)
    }

    /** Puts the CompactFlash card recorded for the machine back into its slot, ejected when the
     *  record says so, unless the slot already holds a card; returns the slot's state after. */
    fun restoreCompactFlash(reading: State, slot: ZaurusCfSlot): State {
        if (reading != State.NONE) return reading
        val reply = link.request(prefix(1) + "put-in", slot.argument, 120L)
        if (!reply.ok) throw Failed(reply.message, reply.code)
        return stateOf(1)
    }

    /** Makes a blank CompactFlash card of [mib] MiB in its slot. */
    fun createCompactFlash(mib: Int) {
        val reply = link.request(prefix(1) + "create", mib.toString(), 600L) { jobCancelled }
        if (!reply.ok) throw Failed(reply.message, reply.code)
        recordCompactFlash(reply)
    }

    /** Copies the CompactFlash image at [uri] in and puts it into its slot. */
    fun insertCompactFlash(uri: Uri) {
        folder.mkdirs()
        val image = File(folder, "compact-flash.img")
        try {
            if (!copyIn(uri, image, context.filesDir.usableSpace - JOURNAL_ROOM))
                throw Failed("There isn't room on this device for that card.")
            val reply = link.request(prefix(1) + "insert", image.path, 240L) { jobCancelled }
            if (!reply.ok) throw Failed(reply.message, reply.code)
            recordCompactFlash(reply)
        } finally { image.delete() }
    }

    /** Records the CompactFlash card a reply names ("<identity> protected|writable") in the
     *  machine's folder, so it goes back in at the next start. */
    private fun recordCompactFlash(reply: ControlLink.Reply) {
        val dir = session?.let { File(it).absoluteFile.parentFile } ?: return
        ZaurusCfSlot.parse(reply.message, true)?.write(dir)
    }

    /** Copies the IPK package at [uri] onto the card in the selected slot under its own name, for
     *  Add/Remove Software to install once the card is back in. */
    fun queueZaurusPackage(uri: Uri) {
        val name = displayName(uri) ?: throw Failed("That file has no name.")
        FatImage.checkName(name)
        val staged = File(File(folder, "queue").apply { mkdirs() }, name)
        try {
            if (!copyIn(uri, staged, context.filesDir.usableSpace - JOURNAL_ROOM))
                throw Failed("There isn't room on this device for that package.")
            run(command("queue-package"), staged.path)
        } finally { staged.delete() }
    }

    /**
     * Saves the machine, takes the card out and opens its file for editing.
     */
    fun beginEdit() {
        if (linkedStick) return beginLinkedEdit()
        folder.mkdirs()
        // Whatever this slot held last time is still out of the machine: that
        // card was never put back, so the file carrying it has to be.
        if (pendingFor(context, session) != null && !restorePending(context, link, session))
            throw Failed("The last edit of this card wasn't put back in the Palm. " +
                    "Close the emulator and open it again.")
        // discard empties the exchange folder but for a card still pending after the check and
        // restore above, which is another machine's, so it has to run only after them.
        discard()

        val session = session ?: throw Failed("Save the machine before opening its card.")
        val dir = File(session).absoluteFile.parentFile
            ?: throw Failed("Save the machine before opening its card.")

        // Read now, so the card can be left as it was found when it goes back.
        val wasInserted = state() == State.INSERTED
        this.wasInserted = wasInserted
        try {
            if (wasInserted) eject()
            // The machine is saved before its card file is written to.
            val save = link.request("save", session, 120L)
            if (!save.ok) throw Failed("Couldn't save the machine, so the card wasn't opened. " + save.message)
            val slot = Cards.readSlot(dir)
            if (!slot.swap && !Cards.writeSlot(dir, slot.copy(swap = true)))
                throw Failed("Couldn't open the card.")
            // Set before takeOut and cleared in the catch, so it names a machine only while its
            // card is actually out or on its way out.
            editing = dir
            val (id, protected) = takeOut()
            identity = id
            protectedCard = protected
        } catch (e: Exception) {
            editing = null
            // Only a card that was in the machine at the start is put back in; an ejected one
            // stays ejected.
            if (wasInserted)
                try { reinsert() } catch (_: Exception) {}
            throw e
        }

        // Opened and checked here, while the dialog is still there to report
        // into, so a file that is not a FAT card fails now instead of on the
        // first action inside the tree.
        try {
            val opened = CardFile.open(cardFileIn(dir), !protectedCard)
            cardFile = opened
            // Parses the FAT once and closes it again; this is where a file that isn't a card
            // throws.
            FatImage.over(opened).close()
            changed = false
        } catch (e: Exception) {
            cardFile?.close(); cardFile = null
            // The card is already out at this point, so it is put back before the error is
            // reported.
            putBack()
            throw Failed(message(e))
        }
    }

    /**
     * Ejects the Memory Stick inside the machine and opens its file for
     * editing.
     */
    private fun beginLinkedEdit() {
        discard()

        val sessionPath = session ?: throw Failed("Save the machine before opening its card.")
        val reply = link.request(command("state"), null, 30L)
        val state = (if (reply.ok) DanaCardProtocol.state(reply.message) else null)
            ?: throw Failed("There's no Memory Stick in the slot.")
        if (state.failed) throw Failed("The Memory Stick has an I/O error.")
        val card = File(File(context.filesDir, "dana-cards"), state.identity + ".frondms")
        if (!card.isFile) throw Failed("Couldn't find the Memory Stick's file.")
        wasInserted = state.inserted
        protectedCard = state.writeProtected
        if (state.inserted) eject()

        val out = link.request(command("take-out"), null, 240L) { jobCancelled }
        if (!out.ok) {
            // A stick that came out anyway is put back; one that stayed
            // ejected is inserted again.
            val ended = link.request(command("state"), null, 30L)
            val message = out.message
            if (ended.ok && ended.message == "none") { identity = state.identity; putBack() }
            else if (state.inserted) {
                val restore = link.request(command("insert"), null, 30L)
                if (!restore.ok) throw Failed(message + " The Memory Stick is still ejected: " + restore.message, out.code)
            }
            // Even when the stick was put back or reinserted, a cancelled take-out is still
            // reported as a cancel.
            throw Failed(if (jobCancelled) "File transfer cancelled." else message, if (jobCancelled) "cancelled" else out.code)
        }
        identity = state.identity
        try {
            val saved = link.request("save", sessionPath, 120L)
            if (!saved.ok) throw Failed("Couldn't save the machine, so the card wasn't opened. " + saved.message)
            val opened = CardFile.open(card, !protectedCard)
            cardFile = opened
            FatImage.over(opened).close()
            changed = false
        } catch (e: Exception) {
            cardFile?.close(); cardFile = null
            putBack()
            throw Failed(message(e))
        }
    }

    /** Puts the taken-out card back, and ejects it again if it wasn't in the
     *  machine when the edit began. */
    private fun putBack() {
        val id = identity ?: throw Failed("Couldn't put the card back in.")
        try {
            putIn(id, protectedCard)
        } catch (e: Failed) {
            throw Failed(
                if (linkedStick) "Couldn't put the Memory Stick back in. Choose it again from the Memory Stick row. ${e.message}"
                else "Couldn't put the card back in. It's kept in the machine and goes in at the next start. ${e.message}",
                e.code)
        }
        // Cleared only after putIn has succeeded, so a failed put-back keeps identity and a later
        // finishEdit tries again.
        identity = null
        editing = null
        // This eject is best effort: the card is already back, so a failure here is ignored.
        if (!wasInserted) try { eject() } catch (_: Exception) {}
    }

    fun list(path: String): Listing = read { fat ->
        Listing(fat.list(path), fat.freeBytes, fat.totalBytes)
    }

    /** Runs [block] over the open card. */
    fun <T> read(block: (FatImage) -> T): T {
        val file = cardFile ?: throw Failed("The card isn't open.")
        // The lock is the CardFile itself, the same one edit and finishEdit use, so reads, edits
        // and close never overlap.
        return synchronized(file) {
            FatImage.over(file).use(block)
        }
    }

    /**
     * Runs an edit over the open card, then checks the result with [verify].
     * The card counts as changed as soon as the edit has committed anything,
     * even when it then fails.
     */
    private fun edit(block: (FatImage) -> Unit, verify: (FatImage) -> Unit) {
        val f = cardFile ?: throw Failed("The card isn't open.")
        synchronized(f) {
            FatImage.over(f).use { fat ->
                try { block(fat) }
                finally { if (fat.committed) changed = true }
            }
            // A fresh FatImage is used after the edit's one has closed, so verify reads what was
            // written and not what was cached in memory.
            FatImage.over(f).use(verify)
        }
    }

    /**
     * Copies [uris] into [path] and reports how many were added and how many
     * were skipped. Each file is verified on its own; see addFile.
     */
    fun addFiles(path: String, uris: List<Uri>, resolver: CardFiles.Resolver, progress: (Float) -> Unit = {}): Pair<Int, Int> {
        var added = 0
        var skipped = 0
        uris.forEachIndexed { i, uri ->
            if (jobCancelled) throw Failed("File transfer cancelled.", "cancelled")
            // Files added before a cancel stay on the card; only the rest are not copied.
            if (addFile(path, uri, resolver) == null) skipped++ else added++
            progress((i + 1f) / uris.size)
        }
        return added to skipped
    }

    /**
     * Copies one file in under its own name and returns the name it was
     * stored under, or null when it was skipped.
     *
     * The copy on the card is read back and checked against the file on this
     * device.
     */
    @Throws(Failed::class, IOException::class, NoSuchAlgorithmException::class)
    fun addFile(path: String, uri: Uri, resolver: CardFiles.Resolver): String? {
        folder.mkdirs()
        val name = displayName(uri) ?: throw Failed("That file has no name.")
        // Checked before any byte is read from the picker.
        FatImage.checkName(name)
        val local = File(folder, "incoming")
        try {
            val free = read { it.freeBytes }
            // An unknown size counts as 0 and passes these checks; copyIn still stops at the free
            // space on the card.
            val size = sizeOf(uri) ?: 0L
            if (size > free) throw Failed("There isn't room on the card for that file.")
            // Room on this device is checked before copying, keeping
            // JOURNAL_ROOM spare.
            val usable = context.filesDir.usableSpace - JOURNAL_ROOM
            if (size > usable)
                // This rounds the shortfall up to whole MB: a shortfall of 1.5 MB gives (1.5 MB +
                // 1 MB − 1) shr 20 = 2.
                throw Failed("There isn't room on this device for that file. Free up about ${((size - usable + JOURNAL_ROOM - 1) shr 20)} MB and try again.")
            if (!copyIn(uri, local, free)) throw Failed("There isn't room on the card for that file.")
            // Hashed from the local copy before it is written, so the check below compares the
            // card against exactly those bytes.
            val digest = sha256(local)
            var added: String? = null
            cancellable { edit({ fat ->
                    added = CardFiles.addStream(fat, path, name, local.length(),
                        { local.inputStream().buffered(65536) }, resolver)
                }, { fat ->
                    val placed = added ?: return@edit
                    // Verify against the name that was written, not the one
                    // that was chosen.
                    val written = fat.find(joined(path, placed))
                        ?: throw Failed("The file didn't land on the card.")
                    val read = MessageDigest.getInstance("SHA-256")
                    fat.read(written, object : OutputStream() {
                        override fun write(b: Int) = read.update(b.toByte())
                        override fun write(b: ByteArray, off: Int, len: Int) = read.update(b, off, len)
                    })
                    if (!read.digest().contentEquals(digest))
                        throw Failed("The copy on the card didn't match the file.")
                })
            }
            // null when addStream skipped the file; the local copy is deleted either way.
            return added
        } finally { local.delete() }
    }

    /**
     * A folder copied in whole. It is measured before anything is opened for
     * writing, so an import that can't fit fails before the first file moves.
     */
    fun addTree(path: String, root: FolderCard.Node, resolver: CardFiles.Resolver, progress: (Float) -> Unit = {}): CardFiles.Report {
        // What has to fit, before anything is written to fit into it.
        val plan = FolderCard.measure(root) { jobCancelled }
        // The text FolderCard uses for a cancel is mapped to this screen's own cancel text and
        // code.
        plan.problem?.let { throw Failed(if (it == "Copy cancelled.") "File transfer cancelled." else it,
            if (it == "Copy cancelled.") "cancelled" else null) }
        if (plan.bytes > read { it.freeBytes })
            throw Failed("There isn't room on the card for that folder.")
        var report = CardFiles.Report(0, 0)
        // At least 1, so an empty folder, measured at 0 bytes, doesn't divide by zero.
        val total = maxOf(plan.bytes, 1L)
        cancellable { edit({ fat ->
            report = CardFiles.importTree(fat, root, path, resolver,
                { jobCancelled }) { progress(it.toFloat() / total) }
        }, { }) }
        return report
    }

    /** Pastes [sources] into [destFolder], moving them when [move] is set. */
    fun paste(sources: List<String>, destFolder: String, move: Boolean, resolver: CardFiles.Resolver, progress: (Float) -> Unit = {}): CardFiles.Report {
        var report = CardFiles.Report(0, 0)
        // A move isn't measured in bytes, so total is 1 and progress values are passed on
        // unscaled.
        cancellable { val total = maxOf(if (move) 1L else read { CardFiles.bytesIn(it, sources) }, 1L)
            edit({ fat -> report = CardFiles.paste(fat, sources, destFolder, move, resolver,
                { jobCancelled }) { progress(it.toFloat() / total) } }, { }) }
        return report
    }

    /** Removes the named entries of [path] together, in one edit. */
    fun deleteEntries(path: String, names: List<String>) = cancellable {
        edit({ fat -> CardFiles.delete(fat, names.map { joined(path, it) }, { jobCancelled }) }, { }) }

    fun makeFolder(path: String, name: String) {
        // The same trimmed name is used to make the folder and to look it up in verify.
        edit({ fat -> fat.makeFolder(path, name.trim()) }, { fat ->
            val made = fat.find(joined(path, name.trim()))
            if (made == null || !made.directory) throw Failed("The folder didn't land on the card.")
        })
    }

    fun renameEntry(path: String, oldName: String, newName: String) {
        edit({ fat -> CardFiles.rename(fat, joined(path, oldName), newName) }, {})
    }

    /**
     * A selection copied into a folder chosen outside the app, returning how
     * many files could not be copied.
     */
    fun exportEntries(path: String, entries: List<FatImage.Entry>, to: CardFiles.HostFolder, progress: (Float) -> Unit = {}): Int = cancellable { read { fat ->
        val paths = entries.map { joined(path, it.name) }
        val total = maxOf(CardFiles.bytesIn(fat, paths), 1L)
        CardFiles.exportTree(fat, paths, to, { jobCancelled }) { progress(it.toFloat() / total) }
    } }

    /** Copies one file out to a location the user chose. */
    fun exportFile(entry: FatImage.Entry, to: Uri) {
        val out = context.contentResolver.openOutputStream(to, "wt") ?: throw Failed("Couldn't write there.")
        out.use { stream ->
            read { fat -> fat.read(entry, stream) }
        }
    }

    /**
     * Closes the card file and puts the card back in the Palm. Called off the
     * UI thread; may block for seconds.
     */
    @Synchronized
    fun finishEdit() {
        // Nulled before closing, so any read or edit that starts afterwards fails with "isn't
        // open" instead of using a closed file.
        val file = cardFile
        cardFile = null
        file?.let { f ->
            try { synchronized(f) { f.close() } } catch (_: Exception) {}
            CardFile.settle(f.file)
        }
        // changed is reset in the finally even when putBack throws.
        try { if (identity != null) putBack() }
        finally {
            changed = false
        }
    }

    /** Clears the changed flag and deletes what the exchange folder holds, but for a pending card,
     *  its marker and its journal, which the machine they belong to puts back at its start. */
    fun discard() {
        changed = false
        val card = File(folder, "card.img")
        val pendingKept = File(folder, PENDING).isFile
        folder.listFiles().orEmpty().forEach { f ->
            if (!pendingKept || (f.name != card.name && f.name != PENDING && f.name != FatImage.journalOf(card).name)) f.delete()
        }
    }

    private fun sizeOf(uri: Uri): Long? =
        try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                ?.use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null }
        } catch (_: Exception) { null }

    /** The input of an import being copied, so a cancel can close it. */
    @Volatile private var copyingInput: InputStream? = null

    /** Copies [uri] into [to], up to [limit] bytes; false when it didn't fit.
     *  A read error is reported as a failed, or cancelled, transfer. */
    private fun copyIn(uri: Uri, to: File, limit: Long): Boolean = try {
        context.contentResolver.openInputStream(uri)
            ?.let { copyingInput = it; it.use { input -> BoundedCardImage.copy(input, to, limit) { jobCancelled } } }
            ?: throw Failed("Couldn't read that file.")
    } catch (error: IOException) {
        // A partly copied file is removed before the error is thrown.
        to.delete()
        throw Failed(
            if (jobCancelled) "File transfer cancelled." else "Couldn't read that file.",
            if (jobCancelled) "cancelled" else null,
        )
    } finally { copyingInput = null }

    /**
     * The file's own name, which is the one the user chose and the one the card
     * must show. DISPLAY_NAME comes first; the last path segment, which for a
     * document URI is an id and not a name, is only the fallback.
     */
    private fun displayName(uri: Uri): String? {
        val name = try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        } catch (_: Exception) { null }
        // Used only when the provider gives no display name.
        return name ?: uri.lastPathSegment?.substringAfterLast('/')
    }

    companion object {
        /** Room kept free on this device beyond a file being copied in. */
        const val JOURNAL_ROOM = 1L shl 20
        const val LIVE_CANDIDATE = ".frondsd.tmp-live-"
        private const val PENDING = "pending"

        /** The folder of the machine whose card is out for editing, or null
         *  between edits. */
        @Volatile var editing: File? = null

        /**
         * Examples: "/" with "a" gives "/a"; "/DCIM" with "a" gives "/DCIM/a".
         */
        fun joined(path: String, name: String) =
            if (path.endsWith("/")) path + name else "$path/$name"

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        private fun sha256(file: File): ByteArray =
            MessageDigest.getInstance("SHA-256").also { digest ->
                file.inputStream().use { input ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        digest.update(buffer, 0, n)
                    }
                }
            }.digest()

        /** The card left out of the machine by an earlier edit, when it
         *  belongs to [session]; null otherwise. */
        fun pendingFor(context: Context, session: String?): File? {
            val folder = File(context.filesDir, "sd-exchange")
            val file = File(folder, "card.img")
            val pending = File(folder, PENDING)
            // Both the card and its marker have to exist; a missing session always gives null.
            if (session == null || !file.isFile || !pending.isFile) return null
            // Matched against the session it would be restored into, either
            // by path or as the same machine.
            val owner = pending.readText()
            // The marker holds the session path written when the card was left out.
            return file.takeIf { owner == session || sameMachine(context, owner, session) }
        }

        /** The machine a restore would write the card back into, for presenting
         *  it to the user, or null while nothing is pending. */
        fun pendingMachine(context: Context): File? {
            val pending = File(File(context.filesDir, "sd-exchange"), PENDING)
            if (!pending.isFile) return null
            // An unreadable marker is treated as nothing pending.
            val recorded = try { pending.readText() } catch (_: IOException) { return null }
            val current = Sessions.forPath(context, recorded)?.folder
            if (current != null) return current
            // No known session: fall back to the recorded path's folder.
            return File(recorded).parentFile
        }

        /** Whether both paths resolve to the same machine; false when the
         *  first doesn't resolve. */
        private fun sameMachine(context: Context, left: String, right: String): Boolean {
            val l = Sessions.forPath(context, left) ?: return false
            // If the second path doesn't resolve, the ids can't match and the answer is false.
            return Sessions.forPath(context, right)?.id == l.id
        }

        /**
         * Puts a card from an earlier session back into the Palm. True when
         * there is nothing left to restore.
         */
        fun restorePending(context: Context, link: ControlLink, session: String?): Boolean {
            val card = pendingFor(context, session) ?: return true
            // Anything an interrupted write left behind is recovered before
            // the card is carried back.
            try { FatImage.recover(card) }
            catch (_: IOException) { return false }
            if (!link.request("sd-insert", card.path, 120L).ok) return false
            // The marker and the card are removed only after the machine has accepted the card.
            File(card.parentFile, PENDING).delete()
            card.delete()
            return true
        }

        /**
         * Removes what nothing can use any more. A pending card, its marker
         * and its journal are kept while the machine it belongs to is still
         * known; everything else in the exchange folder is deleted.
         */
        fun clean(context: Context) {
            Sessions.adoptRecovery(context)
            File(context.filesDir, "ms-images").deleteRecursively()
            val folder = File(context.filesDir, "sd-exchange")
            val pending = File(folder, PENDING)
            val holder = if (pending.isFile) pending.readText() else null
            // The pending card is kept while its recorded session file still exists or the session
            // can still be resolved.
            val pendingKept = holder != null &&
                (File(holder).isFile || Sessions.forPath(context, holder) != null)
            // Recovered before anything is removed: the card in the Palm comes
            // back from nothing else.
            val card = File(folder, "card.img")
            // The journal is applied to the card before the loop below deletes it.
            if (pendingKept && card.isFile) {
                try { FatImage.recover(card) }
                catch (_: IOException) {}
            }
            val candidate = FatImage.journalOf(card).name
            folder.listFiles().orEmpty().forEach { f ->
                if (!pendingKept || (f.name != card.name && f.name != PENDING && f.name != candidate)) f.delete()
            }
        }

        /**
         * The card file in [dir]: the first of the known names that exists,
         * or the SD card's name when none does.
         */
        fun cardFileIn(dir: File): File =
            listOf("sd.frondsd", "ms.frondms", "ms.frondmsp")
                .map { File(dir, it) }.firstOrNull(File::isFile) ?: File(dir, "sd.frondsd")

        /**
         * A failure as the dialog shows it: the cause, without a stack trace.
         */
        fun message(e: Exception): String = when (e) {
            is Failed, is FatImage.FatException -> e.message ?: "Something went wrong."
            // One line; the path of the file it failed on is not something a
            // user can act on.
            is IOException -> "Couldn't read or write the file."
            else -> e.message ?: "Something went wrong."
        }
    }
}
