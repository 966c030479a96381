package com.rm.frond

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import org.json.JSONObject

/**
 * Card library entries, the linked-session rows and card headers a machine
 * directory carries, and moving a machine's card into the library.
 */
object Cards {

    // — reading ——————————————————————————————————————————————

    fun linkedSession(frond: File?): Boolean =
        frond?.takeIf { it.isFile }?.let {
            try {
                it.inputStream().use { input ->
                    val header = ByteArray(13)
                    input.read(header) == header.size &&
                        String(header, Charsets.US_ASCII) == "FRONDLINKSD1\n"
                }
            } catch (_: IOException) { false }
        } ?: false

    /** Rows of a linked session file; empty when the file is missing or malformed. */
    fun linkedRows(frond: File?): List<LinkedRow> {
        if (frond == null || !frond.isFile) return emptyList()
        return try {
            RandomAccessFile(frond, "r").use { file ->
                val header = ByteArray(25)
                // The header is the 13-byte magic followed by 12 more bytes; bytes 13–16 hold the
                // body length, little-endian.
                if (file.read(header) != 25 ||
                    String(header, 0, 13, Charsets.US_ASCII) != "FRONDLINKSD1\n"
                ) return@use emptyList<LinkedRow>()
                val length = le32(header, 13)
                // A body that is empty or longer than 8192 bytes is treated as malformed.
                if (length == 0L || length > 8192L) return@use emptyList<LinkedRow>()
                val body = ByteArray(length.toInt())
                if (file.read(body) != body.size) return@use emptyList<LinkedRow>()
                // Tokens are quoted strings (with backslash escapes) or runs of non-space.
                val token = Regex("\"(?:[^\"\\\\]|\\\\.)*\"|[^\\s]+")
                // The first line of the body is never a row, and blank lines are skipped.
                String(body, Charsets.UTF_8).split('\n').drop(1).filter { it.isNotEmpty() }
                    .mapNotNull { line ->
                        val tokens = token.findAll(line).map { it.value }.toList()
                        // A row needs exactly 13 tokens, and the third must be a quoted key.
                        if (tokens.size != 13 || !tokens[2].startsWith('"') || tokens[2].length < 2) {
                            return@mapNotNull null
                        }
                        val stick = tokens[0] == "1" && tokens[1] == "ms"
                        // Only "0", "2", or "1" followed by "ms" start a row. A "1 ms" row is a
                        // stick row and maps to slot 0, like "0".
                        if (tokens[0] != "0" && tokens[0] != "2" && !stick) return@mapNotNull null
                        val quoted = tokens[2].substring(1, tokens[2].length - 1)
                        val key = StringBuilder()
                        var i = 0
                        // Reverses quotePath. A trailing lone backslash is kept as a literal
                        // character.
                        while (i < quoted.length) {
                            // A backslash keeps the character after it.
                            if (quoted[i] == '\\' && i + 1 < quoted.length) i++
                            key.append(quoted[i])
                            i++
                        }
                        LinkedRow(
                            if (tokens[0] == "2") 1 else 0,
                            stick,
                            key.toString(),
                            tokens[3],
                            tokens[6] == "1",
                            if (tokens[11] == "mmc") "mmc" else "sd",
                            tokens[7] != "0"
                        )
                    }
            }
        } catch (_: IOException) { emptyList() }
    }

    /**
     * When rows repeat a slot number, the first one wins.
     */
    fun linkedRowFor(frond: File?, n: Int): LinkedRow? = linkedRows(frond).firstOrNull { it.n == n }

    fun hasGenerations(dir: File, file: String) = dir.list().orEmpty().any {
        it.startsWith(".gen-$file-") ||
            it.startsWith(".held-.gen-$file-")
    }

    /**
     * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled.
     * For example, a"b\c becomes "a\"b\\c".
     */
    fun quotePath(path: String): String =
        "\"" + path.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    /** A card file's generation and payload size, or null when it has no readable header. */
    fun cardHeader(file: File): Pair<Long, Long>? = try {
        val info = CardFile.info(file)
        when {
            info != null && info.kind == 0 -> info.generation to info.payload
            // Each 521 stored bytes count as 512 payload bytes, and a partial block is dropped.
            // For example, 5210 gives 10 × 512 = 5120.
            info != null && info.classic ->
                info.generation to classicV2Physical(info.payload, info.side) / 521 * 512
            // A recognised header of any other kind has no usable size.
            info != null -> null
            else -> CardFile.header(file)?.let {
                // Fallback layout: version 1 at offset 8 and the generation at offset 32. The size
                // is the two counts at 12 and 16 times 512, so 4 × 2048 × 512 = 4 MiB.
                if (String(it, 0, 8, Charsets.US_ASCII) == "FRONDMS\u0000" &&
                    le32(it, 8) == 1L
                ) le64(it, 32) to le32(it, 12) * le32(it, 16) * 512L else null
            }
        }
    } catch (_: IOException) { null }

    fun hasJournals(dir: File, file: String) = dir.list().orEmpty().any {
        it.startsWith("$file.journal-")
    }

    /** True when the body exists, has no journals, and matches its descriptor's generation. */
    fun settled(dir: File, file: String?, swap: Boolean): Boolean {
        if (file == null || !File(dir, file).isFile ||
            hasJournals(dir, file)) return false
        // Swap slots are not checked against a descriptor generation.
        if (swap) return true
        val descriptor = describedCard(descriptorsOf(sessionFile(dir)).second, file) ?: return true
        // An unreadable header never matches, so the card counts as unsettled.
        return cardHeader(File(dir, file))?.first == descriptor.generation
    }

    class RunLock(private val held: FileLocks.Held) : Closeable {
        override fun close() { held.close() }
    }
    /** Non-blocking lock on a machine directory's run lock; null when it is held elsewhere. */
    fun tryRunLock(dir: File): RunLock? =
        try { if (!dir.isDirectory) null else FileLocks.tryLock(File(dir, ".run.lock"))?.let(::RunLock) }
        catch (_: IOException) { null }

    // — the library ——————————————————————————————————————————

    /** A card as the library lists it: its vessel and whether the body is here. */
    class Entry(val card: Card, val dir: File, val inDrawer: Boolean)

    /** Every readable card in [library]; hidden directories are skipped. */
    fun entries(library: File): List<Entry> =
        (library.listFiles { f -> f.isDirectory && !f.name.startsWith(".") } ?: emptyArray())
            .mapNotNull { dir ->
                readCard(dir)?.let { Entry(it, dir, File(dir, fileOfKind(it.kind)).isFile) }
            }

    /** `base`, or `base 2`, `base 3`… when another card in the library already carries it.
     *  The card with id [except] is not counted. */
    fun freeCardName(library: File, base: String, except: String? = null): String {
        // Leaving out [except] lets a card keep its own name when it is renamed.
        val names = entries(library).filter { it.card.id != except }.map { it.card.name }.toSet()
        if (base !in names) return base
        var i = 2
        // Takes the first free suffix. If "base" and "base 2" are taken, the result is "base 3".
        while ("$base $i" in names) i++
        return "$base $i"
    }

    /** Whether a card other than [except] already carries [identity]. */
    fun identityUsed(library: File, identity: ByteArray, except: String? = null): Boolean {
        // Stored identities are fitted to 32, so the probe is fitted the same way before
        // comparing.
        val fitted = fit32(identity)
        return entries(library).any { it.card.id != except && it.card.identity.contentEquals(fitted) }
    }

    fun machineName(dir: File): String = try {
        JSONObject(File(dir, dir.name + ".json").readText()).optString("name").ifEmpty { dir.name }
    } catch (_: Exception) { dir.name }

    fun machineDevice(dir: File): Device? = try {
        Device.byId(JSONObject(File(dir, dir.name + ".json").readText()).optString("device"))
    } catch (_: Exception) { null }

    /** Makes a library entry for a machine's card and points the machine's slot [n] at it. */
    fun moveIn(
        library: File,
        dir: File,
        file: String,
        slot: Slot,
        name: String?,
        freshIdentity: Boolean = false,
        n: Int = 0,
        preserveLinkedKey: Boolean = false
    ): Card? {
        val descriptor = describedCard(descriptorsOf(sessionFile(dir)).second, file)
        val size = cardHeader(File(dir, file))?.second ?: 0L
        // A card already in the library with the same identity forces a fresh one.
        val fresh = freshIdentity ||
            (descriptor != null && !slot.swap && identityUsed(library, descriptor.identity))
        // Swap slots always get a new identity, so the collision check is skipped for them.
        val renewIdentity = slot.swap || fresh
        val id = newId()
        val base = name?.takeIf { it.isNotBlank() }
            ?: (machineName(dir) + " card" + (if (n == 0) "" else " 2"))
        var card = Card(
            id,
            freeCardName(library, base),
            kindOfFile(file),
            now(),
            dir.name,
            descriptor?.logical ?: size,
            if (descriptor != null && !renewIdentity) fit32(descriptor.identity) else newIdentity(),
            descriptor?.writeProtected ?: false
        )
        // A linked row applies only when its medium matches the card's kind.
        val row = linkedRowFor(sessionFile(dir), n)?.takeIf { it.stick == (card.kind != "sd") }
        if (row != null) {
            val protocol = if (card.kind == "sd") row.protocol else "sd"
            // A requested fresh identity drops the linked key unless [preserveLinkedKey] is set.
            // Invalid keys are never kept.
            val key = if (!freshIdentity || preserveLinkedKey) row.key.takeIf { validKey(it) } else null
            card = card.copy(writeProtected = row.writeProtected, protocol = protocol, key = key)
        }
        val entry = entryDir(library, id)
        if (entry.mkdirs() && writeCard(entry, card)) {
            // If the slot cannot be pointed at the new entry, the entry is removed so no
            // unreferenced card is left behind.
            if (!writeSlot(dir, slot.copy(true, id, name = card.name, freshIdentity = renewIdentity), n)) {
                entry.deleteRecursively()
                return null
            }
            return card
        }
        entry.deleteRecursively()
        return null
    }

    /**
     * The card is settled only when nothing has it open.
     */
    fun ready(card: File): Boolean = !CardFile.inUse(card) && CardFile.settle(card)
}
