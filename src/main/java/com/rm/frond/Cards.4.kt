package com.rm.frond

import java.io.File

/**
 * Moves cards between machine folders and the shared card library. [libraryFor] decides where
 * the library lives for a sessions folder.
 */
object Cards {
    /**
     * Result of extracting a machine's V6 card: [error] is a failure message, [identity] the
     * extracted identity bytes.
     */
    class V6Card(
        val error: String?,
        val identity: ByteArray?
    )

    /**
     * Fetch card [id] from the library into machine [dir] for running, under the library lock.
     * Returns the card, or a message when the library is busy, the move failed or the card
     * can't be read.
     */
    fun toRunning(sessions: File, dir: File, id: String, n: Int = 0): Pair<Card?, String?> {
        val drawer = libraryFor(sessions)
        /**
         * Each early return below leaves toRunning itself from inside the use block, not just the
         * lambda.
         */
        return LibraryLock(drawer).use { lock ->
            if (!lock.ok) return Pair(null, "The card library is busy. Try again.")
            toMachine(drawer, id, dir, n)?.let { return Pair(null, it) }
            // The card record is read from the library entry even after the move, so the entry
            // folder keeps it.
            val carried = readCard(entryDir(drawer, id))
                ?: return Pair(null, "Couldn't find that card.")
            Pair(carried, null)
        }
    }

    /**
     * Put the card [dir] carries back into [id]'s library folder, if the library lock is free.
     */
    fun putInFailed(sessions: File, dir: File, id: String, n: Int = 0) {
        val drawer = libraryFor(sessions)
        // When the lock is busy, nothing is put back and no message is given.
        LibraryLock(drawer).use { lock ->
            if (lock.ok) toDrawer(drawer, dir, id, n)
        }
    }

    /**
     * Drop the swap flag from the present slots of [dir] other than [keep], where the session
     * state allows it.
     */
    fun clearSwap(dir: File, keep: Int? = null) {
        val frond = sessionFile(dir)
        val linked = linkedSession(frond)
        // Only slots 0 and 1 exist; with keep null, both are candidates.
        for (i in 0..1) {
            if (keep == i) continue
            val slot = readSlot(dir, i)
            if (slot.present && slot.swap
                && (!linked || cardFileIn(dir, i) == null || linkedRowFor(frond, i) != null)
                /* An unlinked second slot that holds a card steps down only while the session
                   describes the backup card file. */
                && (linked || i == 0 || cardFileIn(dir, i) == null
                    || describedCard(descriptorsOf(frond).second, "sd2.frondsd") != null)
            ) writeSlot(dir, slot.copy(swap = false), i)
        }
    }

    /**
     * Move machine [dir]'s cards into the library, slot by slot. Returns a message on failure,
     * null on success.
     */
    fun keepCardOf(
        sessions: File,
        dir: File,
        cancelled: () -> Boolean = { false },
        progress: ((Long, Long) -> Unit)? = null,
        cancelledMessage: String = "Delete cancelled."
    ): String? {
        // Version 6 sessions are handled separately.
        if (descriptorsOf(sessionFile(dir)).first == 6L) return keepV6CardOf(sessions, dir, cancelled, progress)
        // Slot 0 goes first, and its failure returns before slot 1 is touched.
        for (n in 0..1) {
            keepSlotCardOf(sessions, dir, n, cancelled, progress, cancelledMessage)?.let { return it }
        }
        return null
    }

    /**
     * Move the card of slot [n] of machine [dir] into the library under the id the slot
     * carries. A settled card is filed directly under the lock; otherwise a settled copy is made
     * without the lock and then moved into the library under a fresh lock. Returns a message on
     * failure, null on success.
     */
    fun keepSlotCardOf(
        sessions: File,
        dir: File,
        n: Int,
        cancelled: () -> Boolean = { false },
        progress: ((Long, Long) -> Unit)? = null,
        cancelledMessage: String = "Delete cancelled."
    ): String? {
        val drawer = libraryFor(sessions)
        LibraryLock(drawer).use { lock ->
            if (!lock.ok) return "The card library is busy. Try again."
            /* No card file for this slot: move the full settle file to its sibling name first. */
            if (cardFileIn(dir, n) == null) {
                // Slot 0 uses the unpaired settle file and any other slot uses the paired one.
                val settle = sdSettleOf(dir, pair = n != 0)
                settle.full?.let { if (!it.renameTo(File(dir, settle.sibling))) return "Couldn't move the card into Cards." }
            }
            // Reconcile runs under the lock before the slot is read, so the card file and id come
            // from reconciled state.
            reconcileLocked(sessions, dir)
            val first = readSlot(dir, n)
            // No card file even after reconciling means nothing to keep, which counts as success.
            val file = cardFileIn(dir, n) ?: return null
            val id = first.card ?: return "Couldn't move the card into Cards."
            settleGenerations(drawer, dir, n)?.let { return it }
            /* Already settled: file it directly while the lock is held. */
            if (settled(dir, file, first.swap)) return toDrawer(drawer, dir, id, n)
        }
        // Make a settled copy without holding the library lock, then move it into the library
        // under a new lock.
        val slot0 = readSlot(dir, n)
        // Read again outside the lock instead of reusing the values read under it.
        val file0 = cardFileIn(dir, n) ?: return null
        val id0 = slot0.card ?: return "Couldn't move the card into Cards."
        return NewCopy(drawer).use { staging ->
            if (!staging.ok) return "Couldn't move the card into Cards."
            // Only "unsettled" and "cancelled" are mapped to messages, and any other text is
            // returned as is.
            settledCopy(dir, file0, File(staging.dir, file0), cancelled, progress)?.let {
                return if (it == "unsettled") "Open ${machineName(dir)} once to finish its last save."
                    else if (it == "cancelled") cancelledMessage else it
            }
            LibraryLock(drawer).use { lock ->
                if (!lock.ok) return "The card library is busy. Try again."
                val entry = entryDir(drawer, id0)
                val c = readCard(entry) ?: return "Couldn't move the card into Cards."
                // The file name comes from the card kind recorded in the library entry.
                if (!File(staging.dir, file0).renameTo(File(entry, fileOfKind(c.kind)))) {
                    return "Couldn't move the card into Cards."
                }
                // The machine's copy and its journals are deleted only after the rename into the
                // library succeeds.
                File(dir, file0).delete()
                dir.listFiles { f -> f.name.startsWith("$file0.journal-") }?.forEach { it.delete() }
                // Pending is cleared last, once the file is in place.
                writeCard(entry, c.copy(pending = null))
                return null
            }
        }
    }

}
