package com.rm.frond

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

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

    /** Usable bytes on the disk that holds a file. */
    @Volatile
    var freeSpace: (File) -> Long = File::getUsableSpace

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
                        protectionPresent = le32(rec, 36) != 0L,
                        writeProtected = le32(rec, 40) != 0L,
                        identity = rec.copyOfRange(44, 76),
                        capacity = le64(rec, 76),
                        libraryBytes = le64(rec, 84),
                        libraryMtime = if (record == 100) le64(rec, 92) else 0L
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
}
