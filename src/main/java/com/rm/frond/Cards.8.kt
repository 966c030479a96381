package com.rm.frond

import java.io.Closeable
import java.io.File

object Cards {

    class RunLock(private val held: FileLocks.Held) : Closeable {
        override fun close() = held.close()
    }

    /** Deletes a card and clears the link in every idle machine slot that links it. */
    fun deleteCard(sessions: File, id: String): String? {
        val library = libraryFor(sessions)
        return LibraryLock(library).use {
            if (!it.ok) return "The card library is busy. Try again."
            val card = readCard(entryDir(library, id)) ?: return "Couldn't find that card."
            // With no card file in its library entry, the card is taken to be in a machine, so it
            // is not deleted.
            if (!File(entryDir(library, id), fileOfKind(card.kind)).isFile) {
                return "Take the card out of its machine first."
            }
            CardFile.notReady(File(entryDir(library, id), fileOfKind(card.kind)))?.let { return it }
            // The entry is gone before any slot is unlinked; the library lock is held across both
            // steps.
            if (!entryDir(library, id).deleteRecursively()) return "Couldn't delete the card."
            for (clear in sessions.listFiles { f -> f.isDirectory && !f.name.startsWith(".") } ?: emptyArray()) {
                for (n in 0 until 2) {
                    val slot = readSlot(clear, n)
                    if (slot.link != id) continue
                    // A slot whose machine run lock can't be taken keeps its link.
                    val lock = tryRunLock(clear) ?: continue
                    lock.use { writeSlot(clear, slot.copy(link = null), n) }
                }
            }
            return null
        }
    }

    /** Keeps the card held by a stopped machine, then marks the slot's card as missing. */
    fun takeOutStopped(sessions: File, id: String,
                       cancelled: () -> Boolean = { false },
                       progress: ((Long, Long) -> Unit)? = null): String? {
        val library = libraryFor(sessions)
        val entry = readCard(entryDir(library, id)) ?: return "Couldn't find that card."
        // A card file already in the library means there is nothing to take out.
        if (File(entryDir(library, id), fileOfKind(entry.kind)).isFile) return null
        val (holder, n) = holderSlotOf(sessions, id) ?: return "Couldn't find that card."
        val lock = tryRunLock(holder) ?: return "${machineName(holder)} is running. Stop it first."
        return lock.use {
            if (descriptorsOf(sessionFile(holder)).first == 6L) {
                keepCardOf(sessions, holder, cancelled, progress, "Copy cancelled.")?.let { return@use it }
            } else keepSlotCardOf(sessions, holder, n, cancelled, progress, "Copy cancelled.")?.let { return@use it }
            val slot = readSlot(holder, n)
            // The slot is marked missing only if it still names a card but no card file is left in
            // it.
            if (slot.card != null && cardFileIn(holder, n) == null) writeSlot(holder, slot.copy(card = null, missing = true), n)
            null
        }
    }

    /** Whether the machine has storage slot [n]; slot 0 always exists. */
    fun hasSlot(device: Device, n: Int): Boolean = n == 0 || n < device.storageSlots.size

    /** The family in slot [n] that a card of this kind maps to, when the machine links cards. */
    fun linkedFamily(device: Device, kind: String, n: Int): CardFamily? {
        if (!device.linkedCards) return null
        val slot = device.storageSlots.getOrNull(n) ?: return null
        val family = when (kind) {
            "ms" -> "memory-stick"
            "sd" -> "sdsc"
            "mmc" -> "legacy-mmc-spi"
            else -> return null
        }
        return device.familiesOf(slot).firstOrNull { it.family == family }
    }

    /**
     * Whether this machine takes a card of the given size (in MB) and kind in that slot.
     */
    fun deviceTakes(device: Device, kind: String, size: Int, n: Int = 0): Boolean {
        if (!hasSlot(device, n)) return false
        if (device.runs68k) {
            val family = linkedFamily(device, kind, n) ?: return false
            // Family limits are in bytes: 64 MB is checked as 67,108,864.
            return if (family.isStick) size in device.msSizes else family.accepts(size.toLong() shl 20)
        }
        // Without 68k support, mmc is never taken and slots past 0 take only sd.
        if (kind == "mmc" || n != 0 && kind != "sd") return false
        // SD bounds are in bytes, stick sizes in MB; the other kind takes 256 MB up to msProMax.
        return if (kind == "sd") device.sdSlot && size.toLong() shl 20 in device.sdMin..device.sdMax
        else device.memoryStick && if (kind == "ms") size in device.msSizes else size in 256..device.msProMax
    }

    /** A card's size in MB, rounded; sticks snap to the nearest table size. */
    fun sizeOf(kind: String, bytes: Long): Int {
        // Adds half a MB before shifting, so bytes round to the nearest MB: 1,572,864 bytes (1.5
        // MB) gives 2, and 1,048,575 gives 1.
        val mb = ((bytes + (512 shl 10)) shr 20).toInt()
        // Stick sizes snap to the closest table entry; an empty table leaves the rounded MB.
        return if (kind == "ms") Device.MEMORY_STICK_SIZES.minByOrNull { kotlin.math.abs(it - mb) } ?: mb else mb
    }

    /**
     * Links this card to the default slot of each machine folder in [linked]; see [setLinks].
     */
    fun setLinksFolders(sessions: File, id: String, linked: List<File>, held: File? = null,
            moved: MutableList<String>? = null): String? =
        setLinks(sessions, id, linked.map { SlotRef(it) }, held, moved)

    /**
     * Links this card into exactly the slots in [linked] and unlinks it from all others.
     * Running machines other than [held] are skipped; the last refusal is returned.
     */
    fun setLinks(sessions: File, id: String, linked: List<SlotRef>,
            held: File? = null, moved: MutableList<String>? = null): String? {
        val library = libraryFor(sessions)
        return LibraryLock(library).use {
            if (!it.ok) return "The card library is busy. Try again."
            val card = readCard(entryDir(library, id)) ?: return "Couldn't find that card."
            val keys = linked.map { it.key }.toSet()
            var refusal: String? = null
            // Name order makes the returned refusal the one from the last refusing machine by
            // name.
            for (machine in sessions.listFiles { f ->
                f.isDirectory && !f.name.startsWith(".")
            }?.sortedBy { it.name } ?: emptyList()) {
                for (n in 0 until 2) {
                    if (sessionFile(machine) == null) continue
                    val device = machineDevice(machine) ?: continue
                    if (!hasSlot(device, n)) continue
                    val slot = readSlot(machine, n)
                    val wanted = machine.canonicalFile to n in keys
                    // Slots already linked exactly when wanted are left untouched.
                    if (wanted == (slot.link == id)) continue
                    val isHeld = held != null && held.canonicalFile == machine.canonicalFile
                    // The [held] machine is written without taking its run lock; any other machine
                    // must yield its lock.
                    val lock = if (isHeld) null else tryRunLock(machine)
                    if (!isHeld && lock == null) {
                        refusal = "${machineName(machine)} is running. Stop it first."
                        continue
                    }
                    val apply = apply@{
                        // Unlinking also sets the slot present.
                        val after = if (!wanted) slot.copy(present = true, link = null) else {
                            // A slot that can't take this card is skipped without recording a
                            // refusal.
                            if (!deviceTakes(device, takeKind(card), sizeOf(card.kind, card.bytes), n)) return@apply
                            // A different card file already sits in the slot.
                            val loose = cardFileIn(machine, n)
                            if (loose != null && slot.card != id) return@apply
                            // The slot linked another card, so that link moves here.
                            if (slot.link != null && moved != null) moved.add(machineName(machine))
                            slot.copy(present = true, link = id)
                        }
                        if (!writeSlot(machine, after, n)) refusal = "Couldn't link ${machineName(machine)}."
                    }
                    if (lock != null) lock.use { apply() } else apply()
                }
            }
            refusal
        }
    }

    fun stageSlot(machineDir: File, copyDir: File): Boolean {
        for (n in 0 until 2) {
            val slot = readSlot(machineDir, n)
            if (!slot.present) continue
            // The card is kept only if the copy holds its file; missing is cleared. A failed write
            // stops here, leaving earlier slots written.
            if (!writeSlot(copyDir, slot.copy(card = slot.card.takeIf { cardFileIn(copyDir, n) != null }, missing = false), n)) return false
        }
        return true
    }
}
