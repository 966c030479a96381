package com.rm.frond

import java.io.Closeable
import java.io.File
import java.io.IOException

object Cards {
    // Free bytes on the volume holding a file; swappable so the space check can be driven.
    @Volatile
    private var freeSpace: (File) -> Long = { it.usableSpace }

    // Holds a machine's run lock until closed.
    class RunLock internal constructor(private val held: FileLocks.Held) : Closeable {
        override fun close() = held.close()
    }

    // Result of a helper tool run: `code` names the failure, `message` describes it.
    class ToolResult(val ok: Boolean, val code: String, val message: String)

    // The readable file behind a card: its own library file, or the save of the machine
    // slot holding it (then the machine's run lock is kept until the source is closed).
    fun cardSource(sessions: File, id: String): Pair<Source?, String?> {
        val library = libraryFor(sessions)
        val card = readCard(entryDir(library, id)) ?: return null to "Couldn't find that card."
        val name = fileOfKind(card.kind)
        val own = File(entryDir(library, id), name)
        /**
         * A card's own library file wins over any machine slot and needs no run lock.
         */
        if (own.isFile) {
            val notReady = CardFile.notReady(own)
            if (notReady != null) return null to notReady
            return Source(own, card, null, null) to null
        }
        val pair = holderSlotOf(sessions, id) ?: return null to "Couldn't find that card."
        val (holder, slot) = pair
        /**
         * The run lock is taken before any slot file is checked, and every failure after this
         * point closes it. On success it passes to the Source and is released only when that
         * Source is closed.
         */
        val lock = tryRunLock(holder) ?: return null to "${machineName(holder)} is running. Stop it first."
        val file = machineFileOf(card.kind, slot)
        val notReady = CardFile.notReady(File(holder, file))
        if (notReady != null) {
            lock.close()
            return null to notReady
        }
        val unsettled = settleGenerations(library, holder, slot)
        if (unsettled != null) {
            lock.close()
            return null to unsettled
        }
        /**
         * A slot save whose swap has not settled is not read directly; the fallback below may
         * still offer a complete sibling copy.
         */
        if (settled(holder, file, readSlot(holder, slot).swap)) {
            return Source(File(holder, file), card, holder, lock, slot) to null
        }
        val settle = sdSettleOf(holder, secondSlot = slot != 0)
        if (settle.sibling == file && settle.full != null) {
            return Source(settle.full, card, holder, lock, slot) to null
        }
        lock.close()
        return null to "Open ${machineName(holder)} once to finish its last save."
    }

    fun holderOf(sessions: File, id: String): File? = holderSlotOf(sessions, id)?.first

    // The first machine (by name) whose slot holds this card and has its save file.
    fun holderSlotOf(sessions: File, id: String): Pair<File, Int>? {
        val card = readCard(entryDir(libraryFor(sessions), id)) ?: return null
        val machines = sessions.listFiles { f -> f.isDirectory && !f.name.startsWith(".") } ?: emptyArray()
        // Machines are visited in name order with slots 0 then 1, so the same holder is always
        // chosen. Hidden directories are skipped, and an unreadable sessions folder counts as
        // empty.
        for (dir in machines.sortedBy { it.name }) {
            for (slot in 0 until 2) {
                if (readSlot(dir, slot).card == id && File(dir, machineFileOf(card.kind, slot)).isFile) {
                    return dir to slot
                }
            }
        }
        return null
    }

    fun exportCardImage(
        sessions: File,
        id: String,
        image: File,
        cancelled: () -> Boolean = { false },
        progress: ((Long, Long) -> Unit)? = null
    ): String? {
        val (source, error) = cardSource(sessions, id)
        if (source == null) return error
        // use closes the source, and with it any run lock, whether or not the tool succeeds.
        return source.use {
            val result = runTool(arrayOf("export", it.path.path, image.path), cancelled, progress)
            if (result.ok) null else toolError(result)
        }
    }

    fun exportCardImageFd(
        sessions: File,
        id: String,
        fd: Int,
        cancelled: () -> Boolean = { false },
        progress: ((Long, Long) -> Unit)? = null
    ): String? {
        val (source, error) = cardSource(sessions, id)
        if (source == null) return error
        return source.use {
            val result = runTool(arrayOf("export-fd", it.path.path, fd.toString()), cancelled, progress)
            if (result.ok) null else toolError(result)
        }
    }

    fun duplicateCard(
        sessions: File,
        id: String,
        cancelled: () -> Boolean = { false },
        progress: ((Long, Long) -> Unit)? = null,
        made: ((String) -> Unit)? = null
    ): String? {
        val library = libraryFor(sessions)
        val (source, error) = cardSource(sessions, id)
        if (source == null) return error
        return NewCopy(library).use { copy ->
            if (!copy.ok) {
                // This early return leaves before source.use, so the source and any run lock are
                // closed here by hand.
                source.close()
                return "Couldn't copy the card."
            }
            val name = fileOfKind(source.card.kind)
            source.use { src ->
                val holder = src.holder
                // Only a live slot file goes through settledCopy. A ".full" sibling or the card's
                // own file is copied as is.
                if (holder != null && !src.path.name.endsWith(".full")) {
                    val failed = settledCopy(
                        holder,
                        machineFileOf(source.card.kind, src.slot),
                        File(copy.dir, name),
                        cancelled,
                        progress
                    )
                    if (failed != null) {
                        // settledCopy reports cancellation and an unsettled save as sentinel
                        // strings, turned into messages here.
                        if (failed == "cancelled") return "Copy cancelled."
                        if (failed == "unsettled") return "Open ${machineName(holder)} once to finish its last save."
                        return failed
                    }
                } else {
                    val length = src.path.length()
                    val free = freeSpace(library)
                    // Keep 16 MiB of headroom beyond the card itself.
                    if (free >= 0L && free < length + 16777216L) return spaceMessage(length)
                    val copied = try {
                        copyChunked(src.path, File(copy.dir, name), cancelled, progress)
                    } catch (e: IOException) {
                        return "Couldn't copy the card."
                    }
                    if (!copied) return "Copy cancelled."
                }
            }
            val named = LibraryLock(library).use { lock ->
                if (!lock.ok) return "The card library is busy. Try again."
                freeCardName(library, source.card.name)
            }
            val failed = adoptNew(
                library,
                copy,
                source.card.copy(name = named, created = now(), modified = null, identity = newIdentity())
            )
            if (failed != null) return failed
            made?.invoke(copy.id)
            null
        }
    }

    fun renameCard(sessions: File, id: String, wanted: String): String? {
        val library = libraryFor(sessions)
        val name = wanted.trim()
        if (name.isEmpty()) return "Give the card a name."
        return LibraryLock(library).use { lock ->
            if (!lock.ok) return "The card library is busy. Try again."
            val card = readCard(entryDir(library, id)) ?: return "Couldn't find that card."
            // A name different from the one asked for means another card already holds it.
            if (freeCardName(library, name, id) != name) return "There's already a card called $name."
            if (writeCard(entryDir(library, id), card.copy(name = name))) null else "Couldn't rename the card."
        }
    }
}
