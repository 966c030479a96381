package com.rm.frond

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.DataFormatException
import java.util.zip.Inflater

import org.json.JSONObject

/** The card library beside the sessions directory, the slot files that point into it, and the frond file's card descriptors. */
object Cards {

    /** The number of card slots. */
    const val SLOTS = 2

    /** Card files a machine directory can hold, in lookup order. */
    val cardFiles = listOf("sd.frondsd", "ms.frondms", "ms.frondmsp")

    private val random = SecureRandom()
    private val libraryThreads = ReentrantLock()

    private var libraryChannel: FileChannel? = null
    private var libraryFileLock: FileLock? = null

    /** UI line: the card is open in Files. */
    const val IN_FILES = "The card is open in Files. Close it first."
    /** UI line: cards and sessions are on different disks. */
    const val SAME_DISK = "Cards and sessions have to be on the same disk."
    /** UI line: the library is busy. */
    const val BUSY = "The card library is busy. Try again."
    /** UI line: an unfinished change doesn't match the card. */
    const val MISMATCH = "The card has an unfinished change that doesn't match it."
    /** Spare room in bytes, 16 MiB. */
    const val SPARE_BYTES = 0x1L shl 24
    /** Name of the library's run lock file. */
    const val RUN_LOCK = ".run.lock"

    /** Runs a card tool command; fd-based export and import go to their own entry points. */
    @Volatile
    var tool: (Array<String>, CardToolProgress, AtomicBoolean) -> String =
          { args, prog, can ->
         if (args.size == 3 && args[0] == "export-fd") {
             // A non-numeric fd argument throws NumberFormatException here.
             CardTool.exportFd(args[1], args[2].toInt(), prog, can)
         } else if (args.size == 4 && args[0] == "import-fd") {
             CardTool.importFd(args[1].toInt(), args[2], args[3], prog, can)
         } else {
             CardTool.run(args, prog, can)
         }
     }

    /** Free bytes on the volume holding a directory, or -1 when unknown. */
    @Volatile
    var freeSpace: (File) -> Long = { dir ->
        try { android.os.StatFs(dir.path).availableBytes } catch (e: Throwable) { -1L }
    }

    /**
     * Any name not listed, including an unknown one, is taken as ms-pro.
     */
    fun kindOfFile(file: String): String = when (file) {
        "sd.frondsd", "sd2.frondsd" -> "sd"
        "ms.frondms" -> "ms"
        else -> "ms-pro"
    }

    /**
     * Any kind not listed maps to the Memory Stick Pro file.
     */
    fun fileOfKind(kind: String): String = when (kind) {
        "sd" -> "sd.frondsd"
        "ms" -> "ms.frondms"
        else -> "ms.frondmsp"
    }

    /** The id the .frond descriptor names a card kind by. */
    fun descriptorKindOf(file: String): Long = when (file) {
        "sd.frondsd" -> 1L
        "ms.frondms" -> 2L
        "sd2.frondsd" -> 5L
        else -> 3L
    }

    /** The slot file of slot n: slot.json for slot 0, slot2.json otherwise. */
    fun slotFile(n: Int): String = if (n == 0) "slot.json" else "slot2.json"
    /**
     * Slots other than 0 always use sd2.frondsd, whatever the kind.
     */
    fun machineFileOf(kind: String, n: Int): String = if (n == 0) fileOfKind(kind) else "sd2.frondsd"

    /** The card tool's spelling of a kind: ms-pro is mspro. */
    fun toolKind(kind: String): String = if (kind == "ms-pro") "mspro" else kind

    /** The display name of a card kind. */
    fun kindName(kind: String): String = when (kind) {
        "sd" -> "SD card"
        "mmc" -> "MMC card"
        "ms" -> "Memory Stick"
        else -> "Memory Stick Pro"
    }

    /** The kind a card is taken as: an SD card of type mmc is taken as "mmc". */
    fun takeKind(card: Card): String =
        if (card.kind == "sd" && card.type == "mmc") "mmc" else card.kind

    /** The card library: a cards directory beside the sessions directory. */
    fun libraryFor(sessions: File): File = File(sessions.absoluteFile?.parentFile, "cards")

    /** A card's directory in the library, named by its id. */
    fun entryDir(library: File, id: String): File = File(library, id)

    /** Reads a string field; absent, null and empty read as null. */
    private fun JSONObject.text(key: String): String? =
        if (!has(key) || isNull(key)) null else optString(key).ifEmpty { null }
    /**
     * Writes an explicit JSON null so the key is present; text() reads it back as null.
     */
    private fun nullable(s: String?): Any = s ?: JSONObject.NULL

    /** Lowercase hex: how a card identity rides in the library's JSON. */
    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
    fun unhex(text: String): ByteArray? {
        if (text.length % 2 != 0) return null
        return try {
            // Hex digits of either case parse; a non-hex pair returns null.
            ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        } catch (_: NumberFormatException) {
            null
        }
    }
    /**
     * Pads with zeros or truncates to exactly 32 bytes, the width of a descriptor's identity field
     * at offsets 44 to 76.
     */
    private fun fit32(b: ByteArray): ByteArray = b.copyOf(32)

    fun readCard(dir: File): Card? = try {
        val j = JSONObject(File(dir, "card.json").readText())
        val kind = j.optString("kind")
        // The id must equal the directory name, so a card.json copied into another entry reads as
        // null.
        if (j.optInt("version") != 1 || j.optString("id") != dir.name ||
            kind !in listOf("sd", "ms", "ms-pro")) {
            null
        } else {
            Card(
                id = j.getString("id"), 
                name = j.optString("name"), 
                kind = kind, 
                type = if (kind == "sd" && j.optString("type") == "mmc") "mmc" else "sd",
                bytes = j.optLong("bytes"), 
                created = j.optString("created"),
                machine = j.text("machine"),
                identity = fit32(unhex(j.optString("identity")) ?: ByteArray(0)),
                writeProtected = j.optBoolean("writeProtected"),
                key = j.optString("key").let { if (validKey(it)) it else null }
            )
        }
    } catch (_: Exception) {
        null
    }

    fun writeCard(dir: File, card: Card): Boolean {
        val j = JSONObject()
            .put("version", 1)
            .put("id", card.id)
            .put("name", card.name)
            .put("kind", card.kind)
            .put("bytes", card.bytes)
            .put("created", card.created)
            .put("identity", hex(fit32(card.identity)))
            .put("writeProtected", card.writeProtected)
            .put("machine", nullable(card.machine))
        // Only SD cards store a type; readCard gives the others "sd".
        if (card.kind == "sd") j.put("type", if (card.type == "mmc") "mmc" else "sd")
        // An invalid key is left out entirely, so it reads back as null.
        card.key?.takeIf { validKey(it) }?.let { j.put("key", it) }
        return writeJson(File(dir, "card.json"), j)
    }

    /** A key is 32 lowercase hex digits. */
    fun validKey(key: String?): Boolean =
        key != null && key.matches(Regex("[0-9a-f]{32}"))

    /** Reads slot n of a machine; a missing, unreadable or unknown-version file reads as the default Slot. */
    fun readSlot(machineDir: File, n: Int = 0): Slot = try {
        val j = JSONObject(File(machineDir, slotFile(n)).readText())
        // An unknown version reads as the default Slot, the same as a missing file.
        if (j.optInt("version") != 1) {
            Slot()
        } else {
            Slot(true, j.text("card"), j.text("link"), j.text("name"), j.optBoolean("swap"))
        }
    } catch (_: Exception) {
        Slot()
    }

    fun writeSlot(machineDir: File, slot: Slot, n: Int = 0): Boolean {
        val j = JSONObject()
            .put("version", 1)
            .put("card", nullable(slot.card))
            .put("link", nullable(slot.link))
            .put("name", nullable(slot.name))
            .put("swap", slot.swap)
        return writeJson(File(machineDir, slotFile(n)), j)
    }

    private fun writeJson(file: File, j: JSONObject): Boolean {
        val tmp = File("${file.path}.tmp")
        return try {
            tmp.outputStream().use {
                it.write(j.toString().toByteArray(Charsets.UTF_8))
                it.fd.sync()
            }
            // The temp file is synced before the rename, so card.json is never left half-written;
            // renameTo reports failure as false, not an exception.
            tmp.renameTo(file)
        } catch (_: IOException) {
            false
        } finally {
            // After a successful rename this has nothing to delete; after a failure it removes the
            // leftover temp file.
            tmp.delete()
        }
    }

    /**
     * The id also names the card's library directory.
     */
    fun newId(): String = UUID.randomUUID().toString()

    /** Whole-second ISO 8601 UTC. */
    fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

    /** 16 random bytes as 32 lowercase hex ASCII bytes. */
    fun newIdentity(): ByteArray {
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        // 16 random bytes become 32 hex characters, so the identity fills the 32-byte field with
        // no padding.
        return hex(bytes).toByteArray(Charsets.US_ASCII)
    }

    /** The first card file present in a directory; for slots other than 0 only sd2.frondsd counts. */
    fun cardFileIn(dir: File, n: Int = 0): String? = if (n == 0) {
        // If several card files exist, the first in cardFiles wins.
        cardFiles.firstOrNull { File(dir, it).isFile }
    } else {
        "sd2.frondsd".takeIf { File(dir, "sd2.frondsd").isFile }
    }

    /** The file's version and its descriptor records (at most four).
     *      Pair(0, empty) when the file is missing, unreadable or not a frond file. */
    fun descriptorsOf(frond: File?): Pair<Long, List<Descriptor>> {
        if (frond == null || !frond.isFile) return Pair(0L, emptyList())
        return try {
            RandomAccessFile(frond, "r").use { f ->
                val head = ByteArray(92)
                val n = f.read(head)
                // The header must hold at least the magic and version words; anything shorter or
                // with another magic is treated as not a frond file.
                if (n < 8 || le32(head, 0) != 0x19800819L) return Pair(0L, emptyList())
                val version = le32(head, 4)
                // A frond file of any other version, or one with a short header, still reports its
                // version, so callers can tell it apart from a missing file.
                if ((version != 7L && version != 8L && version != 9L) || n != 92) {
                    return Pair(version, emptyList())
                }
                // Version 7 records are 92 bytes; later ones are 100, and only those carry the
                // library mtime at offset 92.
                val record = if (version == 7L) 92 else 100
                val found = mutableListOf<Descriptor>()
                // The record count sits at offset 88 of the header and is capped at four, so a
                // larger count reads just the first four records.
                repeat(le32(head, 88).coerceAtMost(4L).toInt()) {
                    val rec = ByteArray(record)
                    // One short record discards every record read so far, not just the partial
                    // one.
                    if (f.read(rec) != record) return Pair(version, emptyList())
                    found += Descriptor(
                        kind = le32(rec, 0),
                        inserted = le32(rec, 36) != 0L,
                        writeProtected = le32(rec, 40) != 0L,
                        identity = rec.copyOfRange(44, 76),
                        logical = le64(rec, 76),
                        physical = le64(rec, 84),
                        generation = if (record == 100) le64(rec, 92) else 0L
                    )
                }
                Pair(version, found)
            }
        } catch (_: IOException) {
            Pair(0L, emptyList())
        }
    }

    /** The descriptor whose kind matches the card file, or null. */
    fun describedCard(
        cards: List<Descriptor>,
        file: String
    ): Descriptor? = cards.firstOrNull { it.kind == descriptorKindOf(file) }

    /** The descriptor's write protection when it describes this SD card, else the card's own. */
    private fun savedSdProtection(cards: List<Descriptor>, file: String, card: Card): Boolean =
        describedCard(cards, file)
            ?.takeIf { card.kind == "sd" && it.identity.contentEquals(card.identity) }
            ?.writeProtected
            ?: card.writeProtected

    data class Card(
        val id: String,
        val name: String,
        val kind: String,
        val created: String,
        val machine: String?,
        val bytes: Long,
        val identity: ByteArray,
        val writeProtected: Boolean,
        val type: String = "sd",
        val key: String? = null,
    ) {
        /**
         * identity is compared by content; the generated data-class equality would compare the
         * array reference.
         */
        override fun equals(other: Any?) = other is Card && id == other.id && name == other.name &&
            kind == other.kind && created == other.created && machine == other.machine &&
            bytes == other.bytes && identity.contentEquals(other.identity) &&
            writeProtected == other.writeProtected && type == other.type && key == other.key

        /**
         * Hashing only id stays consistent with equals, since equal cards always have equal ids.
         */
        override fun hashCode() = id.hashCode()
    }

    class Descriptor(
        val kind: Long,
        val inserted: Boolean,
        val writeProtected: Boolean,
        val identity: ByteArray,
        val logical: Long,
        val physical: Long,
        val generation: Long,
    )


    class Start(
        val arguments: List<String>,
        val heldBy: String?,
        val heldBy2: String? = null,
        val error: String? = null,
    )


    data class SlotRef(val dir: File, val n: Int = 0) {
        /** The canonical directory paired with the slot index; refs to the same slot share this key. */
        val key: Pair<File, Int> get() = dir.canonicalFile to n
    }

    /** A temporary ".new-<id>" directory in the library, guarded by its own lock file. */
    class NewCopy(library: File) : Closeable {
        private var kept = false
        val id = newId()
        val dir = File(library, ".new-$id")
        private val lockFile = File(library, ".new-$id.lock")
        private var lock: FileLocks.Held? = null
        /** Whether the lock file was locked and the directory was created. */
        val ok: Boolean = try {
            library.mkdirs()
            lock = FileLocks.tryLock(lockFile)
            // mkdirs runs only if the lock was got, so a failed lock leaves no directory.
            lock != null && dir.mkdirs()
        } catch (_: Exception) { false }

        /** Marks the directory as kept, so [close] does not delete it. */
        fun taken() { kept = true }

        /** Deletes the directory unless it was kept, then releases and removes the lock file. */
        override fun close() {
            // The directory is removed while the lock is still held; the lock file goes last.
            if (!kept) dir.deleteRecursively()
            lock?.close()
            lockFile.delete()
        }
    }

    /**
     * Locks the library against other threads and other processes. The thread lock is reentrant;
     * only the outermost holder takes the ".lock" file lock.
     */
    class LibraryLock(library: File, timeoutMs: Long = 10_000) : Closeable {
        /** Whether the lock was got within the timeout. */
        val ok: Boolean = run {
            library.mkdirs()
            val deadline = System.currentTimeMillis() + timeoutMs
            var got = libraryThreads.tryLock(timeoutMs, TimeUnit.MILLISECONDS)
            // Only the outermost hold on this thread takes the file lock; nested holds reuse it.
            // The file wait shares one deadline with the thread wait, so the total wait stays near
            // timeoutMs.
            if (got && libraryThreads.holdCount == 1) {
                got = false
                try {
                    val channel = RandomAccessFile(File(library, ".lock"), "rw").channel
                    while (true) {
                        val lock = try {
                            channel.tryLock()
                        } catch (_: OverlappingFileLockException) {
                            null
                        }
                        if (lock != null) {
                            libraryChannel = channel
                            libraryFileLock = lock
                            got = true
                            break
                        }
                        if (System.currentTimeMillis() > deadline) break
                        Thread.sleep(50)
                    }
                    if (!got) channel.close()
                } catch (_: IOException) { got = false }
                // On failure the thread hold is dropped again, so a false ok leaves holdCount
                // unchanged and close does nothing.
                if (!got) libraryThreads.unlock()
            }
            got
        }

        override fun close() {
            if (!ok) return
            // Only the outermost close releases the file lock and clears the shared fields, and it
            // does so while the thread lock is still held.
            if (libraryThreads.holdCount == 1) {
                try { libraryFileLock?.release() } catch (_: IOException) {}
                try { libraryChannel?.close() } catch (_: IOException) {}
                libraryFileLock = null
                libraryChannel = null
            }
            libraryThreads.unlock()
        }
    }

    class LinkedRow(
        val n: Int,
        val stick: Boolean,
        val path: String,
        val key: String,
        val writeProtected: Boolean,
        val protocol: String,
        val inserted: Boolean = true,
    )


    data class Slot(
        val present: Boolean = false,
        val card: String? = null,
        val link: String? = null,
        val name: String? = null,
        val swap: Boolean = false,
    )

    class Source(
        val path: File,
        val card: Card,
        val holder: File?,
        val lock: RunLock?,
        val slot: Int = 0,
    ) : Closeable {
        override fun close() {
            lock?.close()
        }
    }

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
            card = card.copy(writeProtected = row.writeProtected, type = protocol, key = key)
        }
        val entry = entryDir(library, id)
        if (entry.mkdirs() && writeCard(entry, card)) {
            // If the slot cannot be pointed at the new entry, the entry is removed so no
            // unreferenced card is left behind.
            if (!writeSlot(dir, slot.copy(true, id, name = card.name), n)) {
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

    /** A machine directory this pass works on, with the run lock it took (null when the caller holds it). */
    private class Held(val dir: File, val lock: RunLock?)


    fun toDrawer(library: File, dir: File, id: String, n: Int, finalSave: Boolean = false): String? {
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
        val slot = readSlot(dir, n).copy(card = id, swap = true)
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
        val interruptedSettle = File(dir, ".settling-$file").exists()
        if (!interruptedSettle && !hasGenerations(dir, file)) return null
        val session = sessionFile(dir)
        val linked = linkedSession(session)
        // Without a marker, a session that is a file but not linked has nothing to settle here.
        if (!interruptedSettle && !linked && session?.isFile == true) return null
        val slot = readSlot(dir, n)
        val key = slot.card?.let { id -> readCard(entryDir(library, id))?.key?.takeIf(::validKey) }
            ?: if (linked) linkedRowFor(session, n)?.key?.takeIf(::validKey) else null
        // With no marker and no key, only a linked session reaches the error below.
        if (!interruptedSettle && key == null) {
            if (!linked) return null
        } else {
            // Mark the slot before the tool rewrites the card file.
            if (!slot.swap && !writeSlot(dir, slot.copy(swap = true), n)) return "Couldn't write the card's saved changes."
            val path = File(dir, file).path
            if (interruptedSettle) {
                val recovered = runTool(arrayOf("recover-linked", path))
                if (!recovered.ok) return recovered.message
                if (!hasGenerations(dir, file)) return null
            }
            // Null on success. A recovered card that still has generations but no key falls
            // through to the error.
            if (key != null) return runTool(arrayOf("settle-linked", path, key)).takeIf { !it.ok }?.message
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
        val slot = readSlot(dir, n).copy(card = id, name = card.name, swap = true)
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
            val sd = sdSettleOf(dir, secondSlot = file == "sd2.frondsd")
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

    /**
     * Settles the card edits and tidies the library against the machines, under the library
     * lock; see [reconcileLocked]. [held] is a machine whose run lock the caller holds.
     * Returns a message when the library is busy, else null.
     */
    fun reconcile(sessions: File, held: File? = null): String? {
        val library = libraryFor(sessions)
        LibraryLock(library).use { lock ->
            if (!lock.ok) return BUSY
            removeStaleNew(library)
            reconcileLocked(sessions, held)
        }
        return null
    }

    /**
     * Files each card file of the machines in [dirs] that no library card owns, points each card
     * at the machine holding it, and clears slot ids that name nothing. Cards in [claims] and
     * machines in [unswept] belong to machines this pass skipped, and are left as they are.
     */
    private fun reconcileMachines(
        sessions: File,
        library: File,
        dirs: List<File>,
        claims: Set<String>,
        unswept: Set<String>,
    ) {
        val known = entries(library)
        // Cards already placed this pass: a second machine naming one holds a copy of it.
        val placed = HashSet<String>()
        // Machines whose name matches their card's machine go first, so they keep the card.
        for (dir in dirs.sortedWith(CardsReconcileMachinesComparator(known))) {
            for (n in 0 until SLOTS) {
                var slot = readSlot(dir, n)
                // A link to a card that is gone is dropped.
                val link = slot.link
                if (link != null && link !in claims && readCard(entryDir(library, link)) == null) {
                    slot = slot.copy(link = null)
                    writeSlot(dir, slot, n)
                }
                val id = slot.card
                if (id != null && id in claims) continue
                val file = cardFileIn(dir, n)
                val entry = reconcileMachinesFind(known, id)
                when {
                    file != null && entry != null && !entry.inDrawer && placed.add(entry.card.id) -> {
                        if (entry.card.machine != dir.name) writeCard(entry.dir, entry.card.copy(machine = dir.name))
                    }
                    file != null -> moveIn(library, dir, file, slot, slot.name, n = n)?.let { placed.add(it.id) }
                    // A full save still waiting to become the card file keeps its slot's id.
                    id != null && sdSettleOf(dir, secondSlot = n != 0).full == null ->
                        writeSlot(dir, slot.copy(card = null), n)
                }
            }
        }
        // A card whose file is in the library is in no machine.
        for (entry in entries(library)) {
            val machine = entry.card.machine ?: continue
            if (entry.inDrawer && entry.card.id !in claims && machine !in unswept) {
                writeCard(entry.dir, entry.card.copy(machine = null))
            }
        }
    }

    /** The entry of card [id] among [known], or null. */
    fun reconcileMachinesFind(known: List<Entry>, id: String?): Entry? =
        if (id == null) null else known.firstOrNull { it.card.id == id }

    /**
     * Run once as the app starts: files the cards that linked sessions and independent cards
     * kept in `dana-cards` beside the sessions, then tidies the library. Running machines are
     * left for a later pass.
     */
    fun startUp(sessions: File) {
        val oldRoot = File(sessions.absoluteFile.parentFile, "dana-cards")
        for (dir in sessions.listFiles { f -> f.isDirectory && !f.name.startsWith(".") }.orEmpty().sortedBy { it.name }) {
            tryRunLock(dir)?.use { moveLinkedIn(sessions, dir, oldRoot) }
        }
        moveUnlinkedIn(sessions, oldRoot)
        reconcile(sessions)
    }

    /**
     * Files the card a running machine has just taken out of slot [slot] of [dir] back into the
     * library, keeping the protection the machine reported. [hex] is the identity it reported.
     * Returns a message when the card couldn't go back, else null.
     */
    fun tookOut(sessions: File, dir: File, hex: String?, protected: Boolean, slot: Int): String? {
        val library = libraryFor(sessions)
        LibraryLock(library).use { lock ->
            if (!lock.ok) return BUSY
            val held = readSlot(dir, slot)
            // A card the library doesn't know yet gets its entry first.
            val id = held.card ?: cardFileIn(dir, slot)?.let { moveIn(library, dir, it, held, held.name, n = slot)?.id }
                ?: return "Couldn't move the card."
            val entry = entryDir(library, id)
            val card = readCard(entry) ?: return "Couldn't move the card."
            if (card.writeProtected != protected && !writeCard(entry, card.copy(writeProtected = protected))) {
                return "Couldn't save the card's protection."
            }
            return toDrawer(library, dir, id, slot)
        }
    }

    /**
     * The attach argument that puts slot [i]'s card into a 68k machine as it starts: the card
     * the machine holds, else its linked card, moved in first. Null when there is none to attach.
     */
    fun startAttachArgument(sessions: File, dir: File, i: Int): String? {
        val device = machineDevice(dir) ?: return null
        val slot = readSlot(dir, i)
        val inMachine = cardFileIn(dir, i) != null
        val id = (if (inMachine) slot.card else slot.link) ?: return null
        val card = readCard(entryDir(libraryFor(sessions), id)) ?: return null
        // A card with no key of its own goes by its identity.
        val key = card.key ?: String(card.identity, Charsets.US_ASCII).takeIf(::validKey) ?: return null
        val family = linkedFamily(device, takeKind(card), i) ?: return null
        if (!inMachine && toRunning(sessions, dir, id, i).first == null) return null
        val file = cardFileIn(dir, i) ?: return null
        return DanaCardProtocol.attach(File(dir, file).absolutePath, key, card.writeProtected, family)
    }

    /**
     * The put-in argument for the second slot of a machine as it starts: the card the slot
     * holds, else its linked card, moved in first. Null when there is none to put in.
     */
    fun secondPutIn(sessions: File, dir: File): String? {
        val slot = readSlot(dir, 1)
        val card = if (cardFileIn(dir, 1) != null) {
            slot.card?.let { readCard(entryDir(libraryFor(sessions), it)) }
        } else {
            slot.link?.let { toRunning(sessions, dir, it, 1).first }
        } ?: return null
        return hex(card.identity.copyOf(32)) + if (card.writeProtected) " protected" else " writable"
    }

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
                val settle = sdSettleOf(dir, secondSlot = n != 0)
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
            if (settled(dir, file, first.swap)) return toDrawer(drawer, dir, id, n, true)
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
                writeCard(entry, c.copy(machine = null))
                return null
            }
        }
    }

    fun runTool(
        args: Array<String>,
        cancelled: () -> Boolean = { false },
        progress: ((Long, Long) -> Unit)? = null
    ): ToolResult {
        val stop = AtomicBoolean(false)
        val r = try { tool.invoke(args, CardToolProgress { done, total ->
                if (cancelled()) stop.set(true)
                progress?.invoke(done, total)
            }, stop) }
            catch (e: Throwable) { "error load " + (e.message ?: "The card tool isn't available.") }
        if (r.startsWith("ok")) return ToolResult(true, "ok", r)
        // Anything else reads as "<status> <code> <message>".
        val parts = r.split(' ', limit = 3)
        // For example, "error load boom" gives code "load" and message "boom". Missing fields fall
        // back to generic text.
        return ToolResult(false, parts.getOrElse(1) { "error" },
            parts.getOrElse(2) { "Couldn't run the card tool." })
    }

    fun toolError(r: ToolResult): String =
        if (r.code == "cancelled") "Copy cancelled." else r.message

    fun extractV6Card(
        frond: File, to: File, cancelled: () -> Boolean,
        progress: ((Long, Long) -> Unit)?
    ): V6Card {
        // The session file starts with a 72-byte header and holds the card as
        // a zlib stream. The inflated output first runs through the number of
        // bytes the header sums up, which are skipped; the card follows and is
        // written to `to` and hashed as it goes.
        try {
            BufferedInputStream(FileInputStream(frond), 1 shl 20).use { input ->
        val toc = ByteArray(72)
        var n = 0
        while (n < toc.size) {
            val got = input.read(toc, n, toc.size - n)
            if (got < 0) break
            n += got
        }
        // A short header, a different first word or a version other than 6 means there is no card.
        // This is not an error.
        if (n != toc.size || le32(toc, 0) != 0x19800819L || le32(toc, 4) != 6L)
            return V6Card(null, null)
        var compressed = 0L
        // Sums the five little-endian words at offsets 48 through 64. This is how many inflated
        // bytes are discarded before the card starts.
        for (i in 2..6) compressed += le32(toc, 40 + i * 4)
        val logical = le32(toc, 68)
        // A zero size returns neither an error nor an identity, which the caller treats as nothing
        // to move.
        if (logical == 0L) return V6Card(null, null)
        // The card size must be a multiple of 512 and at most 128 MiB.
        if (logical % 512L != 0L || logical > (128L shl 20))
            return V6Card("Couldn't read the card inside this session.", null)
        val inflater = Inflater()
        val digest = MessageDigest.getInstance("MD5")
        val packed = ByteArray(1 shl 20)
        val plain = ByteArray(1 shl 20)
        var produced = 0L
        var read = 0L
        try {
            FileOutputStream(to).use { out ->
                while (produced < logical) {
                    if (cancelled()) {
                        to.delete(); return V6Card("cancelled", null)
                    }
                    if (inflater.needsInput()) {
                        val got = input.read(packed)
                        if (got < 0) {
                            to.delete(); return V6Card("Couldn't read the card inside this session.", null)
                        }
                        inflater.setInput(packed, 0, got)
                    }
                    // Caps each inflate so the skipped run ends exactly at its boundary and no
                    // card byte is counted as skipped. With 1.5 MiB to skip, the first call asks
                    // for 1 MiB and the next for 0.5 MiB.
                    val want = if (read < compressed) minOf(compressed - read, plain.size.toLong())
                        else minOf(logical - produced, plain.size.toLong())
                    val got = inflater.inflate(plain, 0, want.toInt())
                    // No output from a finished stream, or one that wants a dictionary, means no
                    // more can come; without this check the loop would spin forever.
                    if (got == 0 && (inflater.finished() || inflater.needsDictionary()))
                        { to.delete(); return V6Card("Couldn't read the card inside this session.", null) }
                    if (read < compressed) read += got
                    else if (got > 0) {
                        digest.update(plain, 0, got); out.write(plain, 0, got)
                        produced += got
                        progress?.invoke(produced, logical)
                    }
                }
                out.fd.sync()
            }
        } finally {
            inflater.end()
        }
        // The identity is the MD5 of the card bytes, as ASCII hex.
        return V6Card(null, hex(digest.digest()).toByteArray(Charsets.US_ASCII))
            }
        } catch (io: IOException) {
            to.delete(); return V6Card("Couldn't read the session.", null)
        } catch (e: DataFormatException) {
            to.delete(); return V6Card("Couldn't read the card inside this session.", null)
        }
    }

    /** Moves the card inside a session's file into Cards. Returns a message
     *  for the user, or null when it was moved or there is no card to move. */
    private fun keepV6CardOf(root: File, dir: File,
                             cancelled: () -> Boolean,
                             progress: ((Long, Long) -> Unit)?): String? {
        val library = libraryFor(root)
        val frond = sessionFile(dir) ?: return null
        NewCopy(library).use { made ->
            if (!made.ok) return "Couldn't move the card into Cards."
            val img = File(made.dir, "card.img")
            val raw = try { RandomAccessFile(frond, "r").use {
                // An unreadable header gives 0, which skips the space check.
                val h = ByteArray(72); it.readFully(h); le32(h, 68) } } catch (e: IOException) { 0L }
            val free = freeSpace(library)
            // The image and the tool's copy exist together until the image is deleted, so twice
            // the card size plus 16 MiB is needed; for example, a 64 MiB card needs 144 MiB free.
            // An unknown size or free space skips this check.
            if (raw > 0 && free >= 0 && free < 2L * raw + (16L shl 20))
                return spaceMessage(2L * raw)
            // Extraction reports the first half of the progress, the tool the second.
            val ex = extractV6Card(frond, img, cancelled,
                progress?.let { container -> { done: Long, _: Long -> container(done / 2, raw) } })
            // Cancelled while extracting; the session file was only read.
            if (ex.error == "cancelled") return "Delete cancelled."
            ex.error?.let { return it + " It wasn't deleted." }
            val identity = ex.identity ?: return null
            val length = img.length()
            val copied = runTool(
                arrayOf("import", img.path, "sd", File(made.dir, "sd.frondsd").path),
                cancelled,
                progress?.let { inner -> { done: Long, _: Long ->
                    inner(length / 2 + done / 2, length)
                } }
            )
            img.delete()
            if (copied.code == "cancelled") return "Delete cancelled."
            val landed = cardHeader(File(made.dir, "sd.frondsd"))?.second
            // The copy counts only if the tool succeeded and the size in the copy's header equals
            // the image length.
            if (!(copied.ok && landed != null && landed == length)) {
                val why = if (copied.ok) "the copy didn't check out." else copied.message
                return "Couldn't move the card into Cards: $why It wasn't deleted."
            }
            LibraryLock(library).use { lock ->
                if (!lock.ok) return "The card library is busy. Try again."
                val accepted = if (identityUsed(library, identity)) newIdentity() else identity
                val card = Card(made.id, freeCardName(library, machineName(dir) + " card"),
                    "sd", now(), null, landed,
                    accepted, false)
                if (!writeCard(made.dir, card) || !made.dir.renameTo(entryDir(library, made.id)))
                    return "Couldn't move the card into Cards."
                // The copy is marked taken only after the entry is written and renamed into place.
                made.taken()
            }
        }
        return null
    }

    /** Outcome of a card-tool run: success flag, result code and the message to show. */
    class ToolResult(val ok: Boolean, val code: String, val message: String)

    /** Writes the card's metadata into the fresh copy and moves it into the
     *  library under the library lock. Returns an error message, or null. */
    private fun adoptNew(library: File, copy: NewCopy, card: Card): String? {
        LibraryLock(library).use { lock ->
            if (!lock.ok) return "The card library is busy. Try again."
            if (!writeCard(copy.dir, card.copy(copy.id)) ||
                !copy.dir.renameTo(entryDir(library, copy.id))) return "Couldn't add the card."
            // Reached only when both the metadata write and the rename succeeded; every earlier
            // exit leaves the copy untaken.
            copy.taken()
        }
        return null
    }

    /** Creates a blank card image. Returns an error message, or null on success. */
    fun makeCard(sessions: File, name: String, kind: String, size: Int,
                 cancelled: () -> Boolean = { false },
                 progress: ((Long, Long) -> Unit)? = null,
                 made: ((String) -> Unit)? = null): String? {
        var fileKind = kind
        val library = libraryFor(sessions)
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return "Give the card a name."
        // This name check runs without the library lock.
        if (freeCardName(library, trimmed) != trimmed) return "There's already a card called $trimmed."
        // MMC cards are stored as SD images
        if (kind == "mmc") fileKind = "sd"
        NewCopy(library).use { copy ->
            if (!copy.ok) return "Couldn't add the card."
            val image = File(copy.dir, fileOfKind(fileKind))
            val result = runTool(arrayOf("make", toolKind(fileKind), size.toString(), image.path),
                cancelled, progress)
            if (!result.ok) return toolError(result)
            val header = cardHeader(image) ?: return "Couldn't add the card."
            // The image is stored with kind "sd", while the card records "mmc" or "sd" as asked.
            val error = adoptNew(library, copy,
                Card(copy.id, trimmed, fileKind, now(), null, header.second, newIdentity(), false,
                    if (kind == "mmc") "mmc" else "sd"))
            if (error != null) return error
            made?.invoke(copy.id)
        }
        return null
    }

    /** Imports an existing image, by path or by an open file descriptor.
     *  Returns an error message, or null on success. */
    fun importCard(sessions: File, image: File, kind: String, base: String,
                   cancelled: () -> Boolean = { false },
                   progress: ((Long, Long) -> Unit)? = null,
                   made: ((String) -> Unit)? = null,
                   fd: Int? = null): String? {
        val library = libraryFor(sessions)
        NewCopy(library).use { copy ->
            if (!copy.ok) return "Couldn't add the card."
            val cardFile = File(copy.dir, fileOfKind(kind))
            // With a descriptor, the image path is not passed to the tool.
            val args = if (fd == null) arrayOf("import", image.path, toolKind(kind), cardFile.path)
            else arrayOf("import-fd", fd.toString(), toolKind(kind), cardFile.path)
            val result = runTool(args, cancelled, progress)
            if (!result.ok) return toolError(result)
            val header = cardHeader(cardFile) ?: return "Couldn't add the card."
            val cardName = LibraryLock(library).use { lock ->
                if (!lock.ok) return "The card library is busy. Try again."
                // A blank base falls back to the kind's name; the lock is released again before
                // adoptNew takes it.
                freeCardName(library, base.trim().ifEmpty { kindName(kind) })
            }
            val error = adoptNew(library, copy,
                Card(copy.id, cardName, kind, now(), null, header.second, newIdentity(), false))
            if (error != null) return error
            made?.invoke(copy.id)
        }
        return null
    }

    /** Creates a card image and fills it with a folder's contents.
     *  Returns an error message, or null on success. */
    fun importFolderCard(sessions: File, root: FolderCard.Node, name: String, kind: String, size: Int,
                         cancelled: () -> Boolean = { false },
                         progress: ((Long, Long) -> Unit)? = null,
                         made: ((String) -> Unit)? = null): String? {
        val library = libraryFor(sessions)
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return "Give the card a name."
        if (freeCardName(library, trimmed) != trimmed) return "There's already a card called $trimmed."
        if (kind !in FolderCard.kinds() || size !in CardChoices.sizesFor(kind))
            return "Choose an SD card or Memory Stick Pro size."
        // The folder is measured and checked for fit before any copy directory or image is
        // created.
        val plan = FolderCard.measure(root, cancelled)
        val planProblem = plan.problem
        if (planProblem != null) return planProblem
        if (!FolderCard.fits(plan, size)) return "The folder doesn't fit on a ${Device.sizeLabel(size)} card."
        // Size is in megabytes; shifting by 20 gives bytes, so 64 becomes 67108864.
        val cardBytes = size.toLong() shl 20
        // A negative result skips the space check; the field is volatile so a replacement is seen
        // by every thread.
        val free = freeSpace(library)
        // Leave 16 MB headroom beyond the card itself
        if (free >= 0L && free < cardBytes + 16L * 1024 * 1024) return spaceMessage(cardBytes)
        NewCopy(library).use { copy ->
            if (!copy.ok) return "Couldn't add the card."
            val cardFile = File(copy.dir, fileOfKind(kind))
            // Making the blank image is the first 20% of the progress
            val result = runTool(arrayOf("make", toolKind(kind), size.toString(), cardFile.path),
                cancelled) { done, total ->
                progress?.invoke(done * 200L / maxOf(total, 1L), 1000L)
            }
            if (!result.ok) return toolError(result)
            // Checked between the two stages so a cancel during the blank image stops before any
            // folder copying.
            if (cancelled()) return "Copy cancelled."
            // The fill maps onto 200..1000 of the progress; 50 of 100 done reports 600.
            val fillProblem = try {
                CardFile.open(cardFile, true).use { file ->
                    FatImage.over(file).use { image ->
                        FolderCard.fill(image, root, plan, cancelled) { done, total ->
                            progress?.invoke(200L + done * 800L / total, 1000L)
                        }
                    }
                }
            } catch (e: IOException) {
                // An IOException without a message still yields a readable error.
                return "Couldn't copy the folder: ${e.message ?: "write error"}"
            }
            if (fillProblem != null) return fillProblem
            val header = cardHeader(cardFile) ?: return "Couldn't add the card."
            val error = adoptNew(library, copy,
                Card(copy.id, trimmed, kind, now(), null, header.second, newIdentity(), false))
            if (error != null) return error
            made?.invoke(copy.id)
        }
        return null
    }

    // Holds a machine's run lock until closed.
    class RunLock internal constructor(private val held: FileLocks.Held) : Closeable {
        override fun close() = held.close()
    }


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
                source.card.copy(name = named, created = now(), machine = null, identity = newIdentity())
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
            if (slot.card != null && cardFileIn(holder, n) == null) writeSlot(holder, slot.copy(card = null), n)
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
            if (!writeSlot(copyDir, slot.copy(card = slot.card.takeIf { cardFileIn(copyDir, n) != null }), n)) return false
        }
        return true
    }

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
                    if (slot.present && !writeSlot(dir, slot.copy(card = null), n)) {
                        return "Couldn't save the session."
                    }
                    continue
                }
                // A slot with no name falls back by number: with a fallback of "Desk", slot 0 gets
                // "Desk" and slot 1 gets "Desk 2".
                val name = slot.name ?: if (n == 0) fallbackName else "$fallbackName 2"
                if (moveIn(library, dir, card, slot.copy(present = true), name, true,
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
                        created = now(),
                        machine = dir.name,
                        bytes = cardHeader(targetFile)?.second ?: 0L,
                        identity = identity,
                        writeProtected = row.writeProtected,
                        type = if (row.stick) "sd" else row.protocol,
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
                    created = now(),
                    machine = null,
                    bytes = cardHeader(file)?.second ?: 0L,
                    identity = machineId,
                    writeProtected = false,
                    type = if (stick) "sd" else oldType(oldMeta),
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
