package com.rm.frond

import java.io.File
import java.io.IOException
import org.json.JSONObject

object Cards {

    class Entry(val card: Card, val dir: File, val inDrawer: Boolean)

    class ToolResult(val ok: Boolean, val code: String, val message: String)

    // Files the card files of an imported session folder into Cards; returns an error message or null.
    fun adoptImportedCard(sessions: File, dir: File, fallbackName: String,
                          preserveLinkedKey: Boolean = false): String? {
        val library = libraryFor(sessions)
        /**
         * The early returns inside this block leave the whole function, and use still closes the
         * lock on the way out.
         */
        return LibraryLock(library).use { lock ->
            if (!lock.ok) return "The card library is busy. Try again."
            // Slots 0 and 1 are handled in turn, and the first failure stops the import.
            for (n in 0 until 2) {
                val slot = readSlot(dir, n)
                val card = cardFileIn(dir, n)
                if (card == null) {
                    // A slot that is present but has no card file loses its card and key, so it
                    // loads empty. A slot that is not present is left unwritten.
                    if (slot.present && !writeSlot(dir, slot.copy(card = null, key = null), n)) {
                        return "Couldn't save the session."
                    }
                    continue
                }
                // A slot with no name falls back by number: with a fallback of "Desk", slot 0 gets
                // "Desk" and slot 1 gets "Desk 2".
                val name = slot.name ?: if (n == 0) fallbackName else "$fallbackName 2"
                if (moveIn(library, dir, card, slot.copy(present = true, key = null), name, true,
                        n, preserveLinkedKey) == null) {
                    return "Couldn't save the session."
                }
            }
            null
        }
    }

    fun movesLog(dir: File): File = File(dir, "card-moves.log")

    private fun logMove(dir: File, line: String) {
        // A failure to log is ignored, so logging never stops a move.
        try {
            movesLog(dir).appendText("${now()} $line\n")
        } catch (_: IOException) {}
    }

    // The old JSON meta that sits beside a card file.
    private fun oldMeta(card: File): File =
        File(card.absoluteFile.parentFile, card.nameWithoutExtension + ".json")

    private fun oldName(meta: File): String? =
        try {
            // A missing or blank name becomes null, so callers use their own fallback name.
            JSONObject(meta.readText()).optString("name").trim().ifEmpty { null }
        } catch (_: Exception) {
            null
        }

    private fun oldType(meta: File): String =
        try {
            val json = JSONObject(meta.readText())
            // Missing or unreadable meta counts as "sd".
            if (json.optString("protocol") == "mmc" || json.optString("family") == "legacy-mmc-spi") "mmc" else "sd"
        } catch (_: Exception) {
            "sd"
        }

    // Moves the card files that a session's linked rows keep in oldRoot into the session
    // folder and files each in Cards; returns how many were moved.
    fun moveLinkedIn(sessions: File, dir: File, oldRoot: File): Int {
        // This is normalized so the parent comparison below still matches when the paths differ
        // only by "." or "..".
        val oldAbs = oldRoot.absoluteFile.normalize()
        val rows = linkedRows(sessionFile(dir))
        if (rows.isEmpty()) return 0
        val library = libraryFor(sessions)
        library.mkdirs()
        return LibraryLock(library).use { lock ->
            if (!lock.ok) return 0
            var moved = 0
            for (row in rows) {
                // A stick always goes to ms.frondms. Otherwise slot 0 uses sd.frondsd and any
                // other slot uses sd2.frondsd.
                val target = if (row.stick) "ms.frondms" else if (row.n != 0) "sd2.frondsd" else "sd.frondsd"
                val source = File(row.path)
                val targetFile = File(dir, target)
                val meta = oldMeta(source)
                val present = source.isFile
                val inOldRoot = source.absoluteFile.parentFile?.normalize() == oldAbs
                // The file was moved before but its Cards entry was never made.
                val movedEarlier = inOldRoot && !present && targetFile.isFile &&
                        readSlot(dir, row.n).card == null && meta.isFile
                // The file is gone and the slot has no card file. Setting swap marks the slot
                // once, so a later run skips it and does not log again.
                if (!present && !movedEarlier && cardFileIn(dir, row.n) == null) {
                    val slot = readSlot(dir, row.n)
                    val name = entries(library).lastOrNull { it.card.key == row.key }?.card?.name
                    if (!slot.swap && (inOldRoot || name != null)) {
                        writeSlot(dir, slot.copy(present = true, swap = true), row.n)
                        logMove(dir,
                            if (name == null) "${row.key} isn't at ${row.path}, its slot loads empty"
                            else "${row.key} isn't at ${row.path}, it is in Cards as $name, its slot loads empty")
                    }
                    continue
                }
                if (inOldRoot && (present || movedEarlier)) {
                    // A card file already in the slot is never overwritten.
                    if (present && cardFileIn(dir, row.n) != null) {
                        logMove(dir, "left ${row.key} in $oldAbs: the slot already has a card file")
                        continue
                    }
                    // Settling errors are ignored, and the move is still tried.
                    if (present && row.stick) {
                        try {
                            CardFile.settle(source)
                        } catch (_: Throwable) {}
                    }
                    // The time is read before the move so the change check below can compare it. A
                    // file that was moved earlier gets 0, and changed stays false for it.
                    val modifiedBefore = if (present) source.lastModified() else 0L
                    if (present) {
                        val r = runTool(arrayOf("move-linked", source.path, targetFile.path))
                        if (!r.ok) {
                            logMove(dir, "left ${row.key} in $oldAbs: ${r.message}")
                            continue
                        }
                    }
                    var identity: ByteArray
                    // New identities are drawn until one is not used in the library.
                    do {
                        identity = newIdentity()
                    } while (identityUsed(library, identity))
                    // The fallback is the machine name plus " card", with " 2" for slot 1, for
                    // example "Desk card 2".
                    val baseName = oldName(meta) ?: (machineName(dir) + " card" + (if (row.n == 0) "" else " 2"))
                    val card = Card(
                        id = newId(),
                        name = freeCardName(library, baseName),
                        kind = if (row.stick) "ms" else "sd",
                        added = now(),
                        machine = dir.name,
                        size = cardHeader(targetFile)?.second ?: 0L,
                        identity = identity,
                        headerProtected = row.writeProtected,
                        protocol = if (row.stick) "sd" else row.protocol,
                        key = if (validKey(row.key)) row.key else null
                    )
                    // The move changed the file, so the slot is marked as swapped.
                    val changed = present && targetFile.lastModified() != modifiedBefore
                    val slot = readSlot(dir, row.n)
                    val newSlot = slot.copy(present = true, card = card.id, name = card.name,
                        swap = slot.swap || changed)
                    val cardDir = entryDir(library, card.id)
                    // The meta is deleted only when the entry and the slot are both written.
                    // Keeping it lets a later run see the file as movedEarlier and make the entry
                    // then.
                    if (cardDir.mkdirs() && writeCard(cardDir, card) && writeSlot(dir, newSlot, row.n)) {
                        meta.delete()
                        logMove(dir, "moved ${row.key} to $target as ${card.name}")
                    } else {
                        cardDir.deleteRecursively()
                        logMove(dir, "moved ${row.key} to $target, its Cards entry comes later")
                    }
                    // The count includes files whose Cards entry was put off.
                    moved++
                }
            }
            moved
        }
    }

    // Files the card files left loose in oldRoot, except those a session still links,
    // into the Cards drawer; returns how many were moved.
    fun moveUnlinkedIn(sessions: File, oldRoot: File): Int {
        // Only <valid key>.frondsd or .frondms files count. Sorting by name gives a fixed order.
        val unified = (oldRoot.listFiles { f -> f.isFile &&
                (f.name.endsWith(".frondsd") ||
                        f.name.endsWith(".frondms")) &&
                validKey(f.nameWithoutExtension) }
            ?: emptyArray()).sortedBy { it.name }
        if (unified.isEmpty()) return 0
        // Card files that a session still links stay where they are.
        val deployed = HashSet<File>()
        // Hidden folders are skipped.
        sessions.listFiles { f -> f.isDirectory && !f.name.startsWith(".") }
            ?.forEach { machine ->
                machine.listFiles { f -> f.isFile && f.name.endsWith(".frond") }?.forEach { f ->
                    linkedRows(f).forEach { deployed.add(File(it.path).absoluteFile.normalize()) }
                }
            }
        val library = libraryFor(sessions)
        library.mkdirs()
        val oldAbs = oldRoot.absoluteFile.normalize()
        return LibraryLock(library).use { lock ->
            if (!lock.ok) return 0
            var filed = 0
            for (file in unified) {
                if (File(file.path).absoluteFile.normalize() in deployed) continue
                val key = file.nameWithoutExtension
                val stick = file.name.endsWith(".frondms")
                val oldMeta = oldMeta(file)
                val kind = if (stick) "ms" else "sd"
                if (stick) {
                    try {
                        CardFile.settle(file)
                    } catch (_: Throwable) {}
                }
                // An entry made by an earlier move that didn't finish.
                val earlier = entries(library).lastOrNull {
                    !it.inDrawer && it.card.key == key && it.card.machine == null && it.card.kind == kind
                }
                if (earlier != null) {
                    val r = runTool(arrayOf("move-linked", file.path,
                        File(earlier.dir, fileOfKind(kind)).path))
                    if (r.ok) {
                        oldMeta.delete()
                        logMove(library, "moved $key to the drawer, finishing an earlier move")
                        filed++
                        continue
                    }
                    logMove(library, "left $key in $oldAbs: ${r.message}")
                    continue
                }
                // Files with generations are settled first. If settling fails, the file stays in
                // oldRoot.
                if (hasGenerations(oldAbs, file.name)) {
                    val r = runTool(arrayOf("settle-linked", file.path, key))
                    if (!r.ok) {
                        logMove(library, "left $key in $oldAbs: ${r.message}")
                        continue
                    }
                }
                var machineId: ByteArray
                do {
                    machineId = newIdentity()
                } while (identityUsed(library, machineId))
                val card = Card(
                    id = newId(),
                    name = freeCardName(library,
                        oldName(oldMeta) ?: ((if (stick) "Memory Stick" else "Card") + " " + key.take(8))),
                    kind = kind,
                    added = now(),
                    machine = null,
                    size = cardHeader(file)?.second ?: 0L,
                    identity = machineId,
                    headerProtected = false,
                    protocol = if (stick) "sd" else oldType(oldMeta),
                    key = key
                )
                val dir = entryDir(library, card.id)
                // The entry is written before the move. If writing fails, the folder is removed
                // and the file stays in oldRoot.
                if (!dir.mkdirs() || !writeCard(dir, card)) {
                    dir.deleteRecursively()
                    logMove(library, "left $key in $oldAbs: couldn't make its Cards entry")
                    continue
                }
                val r = runTool(arrayOf("move-linked", file.path,
                    File(dir, fileOfKind(kind)).path))
                // A failed move whose target file exists still counts as moved.
                if (!r.ok && !File(dir, fileOfKind(kind)).isFile) {
                    // A partial move leaves generations in the entry folder, so the entry is kept
                    // rather than deleted.
                    if (hasGenerations(dir, fileOfKind(kind))) {
                        logMove(library, "left $key part way to the drawer: ${r.message}")
                        continue
                    }
                    dir.deleteRecursively()
                    logMove(library, "left $key in $oldAbs: ${r.message}")
                    continue
                }
                // The meta is deleted only after the file has reached the drawer.
                oldMeta.delete()
                logMove(library, "moved $key to the drawer as ${card.name}")
                filed++
            }
            filed
        }
    }

}
