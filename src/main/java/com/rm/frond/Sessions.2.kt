package com.rm.frond

import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

// Local nand image name, and the largest NAND an unpacked package may hold.
const val NAND_FILE = "nand.frondnand"
const val NAND_FILE_MAX_BYTES = 269485124L

const val COPY_PART = ".copy.part"
const val COPY_CANCELLED = "Copy cancelled."

/**
 * The result always lies in 0..0xFFFFFFFF and is never negative.
 */
fun le32(bytes: ByteArray, i: Int): Long = (bytes[i].toLong() and 0xFF) or
    ((bytes[i + 1].toLong() and 0xFF) shl 8) or
    ((bytes[i + 2].toLong() and 0xFF) shl 16) or
    ((bytes[i + 3].toLong() and 0xFF) shl 24)

fun le64(bytes: ByteArray, i: Int): Long = le32(bytes, i) or (le32(bytes, i + 4) shl 32)

/**
 * At end of stream this returns fewer than n bytes, and callers compare the size.
 */
private fun InputStream.readExact(n: Int): ByteArray {
    val out = ByteArray(n)
    var got = 0
    while (got < n) {
        val r = read(out, got, n - got)
        if (r < 0) break
        got += r
    }
    return if (got == n) out else out.copyOf(got)
}

/** A Classic v2 file's exact bytes from its own payload and side-metadata lengths. */
fun classicV2Physical(payload: Long, side: Long): Long {
    // Example: s 512, d 16 gives data 494 and meta 8192. A payload of 4046848 and side of 223232
    // then match, and the file is 512 * 16 * 521 = 4268032 bytes. No match returns 0, which
    // callers treat as a mismatch.
    for ((s, d) in listOf(512L to 16L, 1024L to 16L, 1024L to 32L,
        2048L to 32L, 4096L to 32L, 8192L to 32L)) {
        val data = s / 512L * 496L - 2L
        val meta = d * 512L
        if (payload == data * meta &&
            side == 1024L * d + 9L * s * d + 4L * s + (s - 2L - data) * meta) {
            return s * d * 521L
        }
    }
    return 0L
}

// One card record of the session, or one card file found beside it.
private data class PeerCard(val kind: Int, val physical: Long, val generation: Long)

/**
 * Checks that the card files beside an imported v7-v9 session match its card records.
 * Null when they do (or the session has no such records), else a message.
 */
fun checkImportedSiblings(dir: File, frond: File, swap: Boolean = false): String? {
    val bytes = try { frond.readBytes() } catch (e: IOException) { return "Couldn't read that file." }
    if (bytes.size < 8) return "Couldn't read that file."
    val version = le32(bytes, 4)
    if (version != 7L && version != 8L && version != 9L) return null
    val recordSize = if (version == 7L) 92 else 100
    val cards = ArrayList<PeerCard>()
    var nandOwner: PeerCard? = null
    if (bytes.size >= 92) {
        val count = le32(bytes, 88)
        val recordBytes = count * recordSize
        // count > 3 is tested first, so the product stays at most 300 and can't overflow. A count
        // of 0 needs no record bytes.
        if (count > 3 || (count != 0L && (recordBytes / recordSize != count || bytes.size < 92 + recordBytes))) {
            return "That session's card files don't match."
        }
        for (i in 0 until count.toInt()) {
            val o = 92 + i * recordSize
            val kind = le32(bytes, o)
            val nameBytes = bytes.copyOfRange(o + 4, o + 36)
            val nameEnd = nameBytes.indexOf(0.toByte()).let { if (it < 0) 32 else it }
            val name = String(nameBytes, 0, nameEnd, Charsets.US_ASCII)
            val physical = le64(bytes, o + 76)
            val bound = le64(bytes, o + 84)
            val generation = if (recordSize == 100) le64(bytes, o + 92) else 0L
            // Every accepted card keeps bound as its size in cards. Kind 4 is taken only in v9 and
            // only once, and its record goes to nandOwner instead, to be checked against the NAND
            // file at the end.
            if (kind == 1L) {
                if (name != "sd.frondsd" || physical != bound ||
                    bound < 512 || bound % 512 != 0L) return "That session's card files don't match."
            } else if (kind == 2L) {
                if (name != "ms.frondms") return "That session's card files don't match."
                val retail = Device.MEMORY_STICK_SIZES.any {
                    physical == it.toLong() shl 20 && bound == Device.memoryStickPhysicalBytes(it)
                }
                if (!retail) return "That session's card files don't match."
            } else if (kind == 3L) {
                if (name != "ms.frondmsp" || physical != bound) return "That session's card files don't match."
                val elite = Device.MEMORY_STICK_PRO_SIZES.any { physical == it.toLong() shl 20 }
                if (!elite) return "That session's card files don't match."
            } else if (kind == 4L && version == 9L && nandOwner == null &&
                name == NAND_FILE && bound > 0 && bound % 528 == 0L &&
                bound <= 256L * 1024 * 1024 && physical == bound / 33 * 32) {
                nandOwner = PeerCard(kind.toInt(), bound, generation)
                continue
            } else {
                return "That session's card files don't match." }
            cards.add(PeerCard(kind.toInt(), bound, generation))
        }
    }
    /**
     * With swap, the session's card records are discarded. Cards are rebuilt from the files on
     * disk, so only each file's own consistency is checked below.
     */
    if (swap) {
        cards.clear()
        for ((kind, name) in listOf(1L to "sd.frondsd", 2L to "ms.frondms", 3L to "ms.frondmsp")) {
            val file = File(dir, name)
            if (!file.isFile) continue
            val info = CardFile.info(file)
            if (kind == 2L && info != null) {
                if (!info.classic) return "That session's card files don't match."
                val physical = classicV2Physical(info.payload, info.side)
                if (physical == 0L) return "That session's card files don't match."
                cards.add(PeerCard(kind.toInt(), physical, info.generation))
            } else if (kind == 2L) {
                val header = file.inputStream().use { it.readExact(64) }
                if (header.size != 64) return "That session's card files don't match."
                if (!Device.MEMORY_STICK_SIZES.any { file.length() - 64 ==
                        Device.memoryStickPhysicalBytes(it) }) {
                    return "That session's card files don't match."
                }
                cards.add(PeerCard(kind.toInt(), file.length() - 64, le64(header, 32)))
            } else if (info != null && info.kind == 0) {
                cards.add(PeerCard(kind.toInt(), info.payload, info.generation))
            } else {
                return "That session's card files don't match." }
        }
    }
    var sdSeen = false
    var msSeen = false
    var mspSeen = false
    for (card in cards) {
        if (card.kind == 1 || card.kind == 3) {
            // Each of the SD and Pro kinds may appear only once. A second record of either is a
            // mismatch.
            if (if (card.kind == 1) sdSeen else mspSeen) return "That session's card files don't match."
            if (card.kind == 1) sdSeen = true else mspSeen = true
            val file = File(dir, if (card.kind == 1) "sd.frondsd" else "ms.frondmsp")
            if (!file.isFile) return "That session's card files don't match."
            val info = CardFile.info(file, true)
            if (info == null || info.kind != 0 || info.side != 0L ||
                info.payload != card.physical || info.generation != card.generation) {
                return "That session's card files don't match."
            }
        } else {
            if (msSeen) return "That session's card files don't match."
            val file = File(dir, "ms.frondms")
            if (!file.isFile) return "That session's card files don't match."
            val info = CardFile.info(file, true)
            if (info != null) {
                if (!info.classic) return "That session's card files don't match."
                val physical = classicV2Physical(info.payload, info.side)
                if (physical == 0L || physical != card.physical ||
                    info.generation != card.generation) return "That session's card files don't match."
            } else {
                // A raw Memory Stick image: 64-byte header, then the card bytes.
                val header = file.inputStream().use { it.readExact(64) }
                if (header.size != 64) return "That session's card files don't match."
                if (!header.copyOfRange(0, 8).contentEquals(
                        "FRONDMS\u0000".toByteArray(Charsets.US_ASCII))) {
                    return "That session's card files don't match."
                }
                // The fields at 12 and 16 multiplied by 521 must give the record's size, the same
                // shape classicV2Physical returns. The field at 16 is 16 below
                // memoryStickPhysicalBytes(16), else 32. Bytes 40 to 64 must be zero.
                if (le32(header, 8) != 1L ||
                    le32(header, 12) * le32(header, 16) * 521L != card.physical ||
                    le32(header, 16) != (if (card.physical <
                        Device.memoryStickPhysicalBytes(16)) 16L else 32L) ||
                    le32(header, 20) != 512L || le32(header, 24) != 9L ||
                    le64(header, 32) != card.generation ||
                    !header.copyOfRange(40, 64).all { it == 0.toByte() } ||
                    file.length() != 64 + card.physical) {
                    return "That session's card files don't match."
                }
            }
            msSeen = true
        }
    }
    // Every card file present needs a record, and one session can't hold both Memory Stick kinds.
    if ((!sdSeen && File(dir, "sd.frondsd").isFile) || (!msSeen && File(dir, "ms.frondms").isFile) ||
        (!mspSeen && File(dir, "ms.frondmsp").isFile) || (msSeen && mspSeen)) {
        return "That session's card files don't match."
    }
    val nand = File(dir, NAND_FILE)
    /**
     * With no NAND record, a NAND file beside the session is itself a mismatch.
     */
    if (nandOwner == null) return if (nand.isFile) "That session's card files don't match." else null
    if (!nand.isFile) return "That session's card files don't match."
    val info = CardFile.info(nand, true)
    /**
     * The NAND file's payload must be bound / 33 * 32, and its side one 32nd of that. Example:
     * bound 540672 (1024 * 528) needs payload 524288 and side 16384.
     */
    return if (info == null || !info.nand ||
            info.payload != nandOwner.physical / 33 * 32 ||
            info.side * 32 != info.payload ||
            info.generation != nandOwner.generation) {
        "That session's card files don't match."
    } else {
        null
    }
}

/** Temporary names of interrupted saves; live card temps are not among them. */
fun saveTempName(name: String): Boolean =
    !liveCardName(name) && (name.contains(".frond.tmp-") ||
        name.contains(".frondsd.tmp-") || name.contains(".frondms.tmp-") ||
        name.contains(".frondnand.tmp-") ||
        (name.startsWith(".gen-") && name.contains("-tmp-")))

/**
 * Live card temps also contain ".frondsd.tmp-". saveTempName excludes them through this test, so
 * stale cleanup never deletes a running card's temp file.
 */
fun liveCardName(name: String): Boolean = name.contains(".frondsd.tmp-live-")

// Save temps and unfinished imports untouched for this long count as abandoned.
private const val TEMP_GRACE_MS = 10L * 60 * 1000

private fun cleanStaleTemps(cutoff: Long, dir: File) {
    // Only the root and its direct subfolders are scanned.
    dir.listFiles { f -> f.isFile && saveTempName(f.name) && f.lastModified() < cutoff }
        ?.forEach { it.delete() }
}

fun removeStaleTemps(root: File, now: Long) {
    val cutoff = now - TEMP_GRACE_MS
    cleanStaleTemps(cutoff, root)
    root.listFiles { f -> f.isDirectory }?.forEach { cleanStaleTemps(cutoff, it) }
    removeStaleImports(root, now)
}

// Names of import folders still being written; removeStaleImports leaves them alone.
val activeImports: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()

/**
 * Deletes import or copy folders that never completed (no `<name>.json`) and whose
 * files have all gone untouched for [TEMP_GRACE_MS]. Folders in [activeImports] are kept.
 */
fun removeStaleImports(root: File, now: Long) {
    val cutoff = now - TEMP_GRACE_MS
    root.listFiles { f -> f.isDirectory }?.forEach { d ->
        if (d.name in activeImports) return@forEach
        if ((!File(d, ".import.part").isDirectory && !File(d, COPY_PART).isFile) ||
            File(d, "${d.name}.json").exists()) return@forEach
        // walkTopDown includes d itself. A file whose time can't be read reports 0, so it counts
        // as old.
        if (d.walkTopDown().all { it.lastModified() < cutoff }) d.deleteRecursively()
    }
}

/** Save stages, journals and generation files that aren't part of a session's contents. */
fun ignoredName(name: String): Boolean =
    name.contains(".frond.tmp-") || name.contains(".frondsd.tmp-") ||
    name.contains(".frondms.tmp-") || name.contains(".frondsd.journal-") ||
    name.contains(".frondmsp.journal-") || name.contains(".frondms.journal-") ||
    name.contains(".frondnand.tmp-") || name.contains(".frondnand.journal-") ||
    name.contains(".gen-")

/** Where a copied session saves: its `session.frond` for 68k machines, else the folder itself. */
fun copySavePath(copy: File, runs68k: Boolean): String =
    if (runs68k) File(copy, "session.frond").path else copy.path

/** Files of a session folder that belong in an exported package. */
fun packableName(name: String): Boolean = !ignoredName(name) &&
    !(name.contains('/') || name.contains('\\')) &&
    (name == "sd.frondsd" || name == "ms.frondms" || name == "ms.frondmsp" ||
        name == NAND_FILE || name == "slot.json" ||
        name.endsWith(".frond.settings.json") ||
        (name.endsWith(".frond") && !name.endsWith(".frond.new")))

/** Total bytes of a session's packable files. */
fun packableSize(dir: File): Long =
    dir.listFiles()?.filter { it.isFile && packableName(it.name) }?.sumOf { it.length() } ?: 0L

/** A session's machine file: `<folder>.frond`, else `session.frond`, else the only `.frond` inside. */
fun sessionFile(dir: File): File? {
    if (!dir.isDirectory) return null
    val legacy = File(dir, "${dir.name}.frond")
    if (legacy.isFile && !ignoredName(legacy.name)) return legacy
    val file = File(dir, "session.frond")
    if (file.isFile && !ignoredName(file.name)) return file
    // singleOrNull gives null when there are no loose .frond files or more than one.
    return dir.listFiles { f -> f.isFile && !ignoredName(f.name) && f.name.endsWith(".frond") }?.singleOrNull()
}

/** The session's machine file, or `<folder>.frond` when there is none. */
fun sessionPathIn(dir: File): File = sessionFile(dir) ?: File(dir, "${dir.name}.frond")

/**
 * (generation, kind) of the first SD/Memory Stick card record of a v8/v9 session, or of its NAND
 * record; `0 to 1` when there is none.
 */
fun sdCardOf(frond: File?, nand: Boolean = false): Pair<Long, Long> {
    // This reads the 92-byte header and up to three 100-byte records. Any read error or short file
    // gives the default of generation 0, kind 1.
    val head = frond?.let {
        try { it.inputStream().use { s -> s.readExact(92 + 3 * 100) } }
        catch (e: IOException) { return 0L to 1L }
    } ?: ByteArray(0)
    if (head.size < 92 || !(le32(head, 4) == 8L || le32(head, 4) == 9L)) return 0L to 1L
    // The record count is capped at 3, matching the 3 records the buffer can hold.
    for (i in 0 until minOf(le32(head, 88), 3L).toInt()) {
        val at = 92 + i * 100
        if (at + 100 > head.size) return 0L to 1L
        val kind = le32(head, at)
        val fits = if (nand) kind == 4L else kind in 1L..3L
        if (fits) return le64(head, at + 92) to kind
    }
    return 0L to 1L
}

fun sdGenerationOf(frond: File?): Long = sdCardOf(frond).first

/** How the card file matching the session's record is brought up to its generation, if it lags. */
fun sdSettleOf(dir: File, frond: File? = sessionFile(dir), nand: Boolean = false): SdSettle {
    val (generation, kind) = sdCardOf(frond, nand)
    val sibling = if (nand) NAND_FILE
        else when (kind) { 3L -> "ms.frondmsp"; 2L -> "ms.frondms"; else -> "sd.frondsd" }
    if (generation == 0L) return SdSettle(null, null, sibling)
    val sd = File(dir, sibling)
    // Only a version 2 card file reports a usable generation. Anything else counts as null, which
    // rules out journal replay.
    val current = if (sd.isFile) CardFile.info(sd)?.let { if (it.version == 2L) it.generation else null } else null
    if (current == generation) return SdSettle(null, null, sibling)
    // A full journal stands in for the whole card file, whatever generation the file is at.
    val full = File(dir, "$sibling.journal-$generation.full")
    if (full.isFile) return SdSettle(full, null, sibling)
    val journal = File(dir, "$sibling.journal-$generation")
    // A journal applies only on top of the generation just before it.
    if (current != null && current + 1 == generation && journal.isFile) {
        return SdSettle(null, journal, sibling)
    }
    return SdSettle(null, null, sibling)
}

/** Streams `sd` with `journal` applied into `out`. */
fun writeSettledSd(sd: File, journal: File, out: OutputStream) {
    CardFile.settledCopy(sd, journal, out)
}

/**
 * Moves the card images and journals that go with the session record `frond` from `from` into
 * `dest`, together with any other card files there. False if a move fails.
 */
fun moveRecoveryCards(from: File, frond: File, dest: File): Boolean {
    val sd = sdSettleOf(from, frond)
    val nand = sdSettleOf(from, frond, nand = true)
    val moves = mutableListOf<Pair<File, String>>()
    for (settle in listOf(sd, nand)) {
        (settle.full ?: File(from, settle.sibling)).takeIf { it.isFile }?.let { moves.add(it to settle.sibling) }
        settle.journal?.let { moves.add(it to it.name) }
    }
    // The other card files beside the session go too.
    for (name in listOf("sd.frondsd", "ms.frondms", "ms.frondmsp").filter { it != sd.sibling }) {
        val stray = File(from, name)
        if (stray.isFile) moves.add(stray to name)
    }
    for ((source, sibling) in moves) {
        if (!source.renameTo(File(dest, sibling))) return false
    }
    return true
}

/**
 * Zips a session's packable files into the stream from `open`. On failure calls `delete`
 * and returns a message.
 */
fun exportPackable(dir: File?, open: () -> OutputStream?, delete: () -> Unit): String? {
    try {
        (dir ?: throw IOException("no folder")).let { d ->
            (open() ?: throw IOException("no stream")).use { zipPackable(d, it) }
        }
        return null
    } catch (e: Exception) { delete(); return "Couldn't export the session." }
}

fun zipPackable(dir: File, output: OutputStream) {
    sessionFile(dir)?.let { if (DanaSession.wrapped(it)) throw IOException(
        "Independent-card sessions require a native portable folder export.") }
    val settles = listOf(sdSettleOf(dir), sdSettleOf(dir, nand = true))
    // A card with a full journal is zipped from that file under the card's name. The on-disk card
    // is dropped so the name isn't written twice, which ZipOutputStream rejects.
    fun notCard(f: File) = settles.none { it.full != null && f.name == it.sibling }
    val set = (dir.listFiles()?.filter { it.isFile && packableName(it.name) }.orEmpty()
        .filter { notCard(it) }.map { it.name to it } +
        settles.mapNotNull { s -> s.full?.let { s.sibling to it } }
        ).sortedBy { it.first }
    ZipOutputStream(output).use { zip ->
        for ((name, file) in set) {
            zip.putNextEntry(ZipEntry(name))
            val settle = settles.firstOrNull { it.sibling == name }
            // sdSettleOf sets full or journal, never both. A journal is applied while streaming;
            // otherwise the file is copied as is.
            settle?.journal?.let { writeSettledSd(file, it, zip) }
                ?: file.inputStream().use { it.copyTo(zip, 1 shl 20) }
            zip.closeEntry()
        }
    }
}

/** Unpacks a session package into `dest`; true when it then holds a session file. */
fun unzipPackable(input: InputStream, dest: File, nandMax: Long = NAND_FILE_MAX_BYTES): Boolean =
    try {
        dest.mkdirs()
        ZipInputStream(input).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                // Only the last path segment of the entry name is kept, so every file lands
                // directly in dest.
                val name = File(entry.name).name
                if (!entry.isDirectory && name == "$NAND_FILE.gz") {
                    // A NAND image already in `dest` is kept.
                    if (!File(dest, NAND_FILE).exists()) unpackNand(zip, dest, nandMax)
                } else if (!entry.isDirectory && packableName(name)) {
                    File(dest, name).outputStream().use { zip.copyTo(it, 1 shl 20) }
                }
            }
        }
        sessionFile(dest) != null
    } catch (e: Exception) { false }

private fun unpackNand(input: ZipInputStream, dest: File, nandMax: Long) {
    // This name starts with a dot and contains ".frondnand.tmp-", so saveTempName matches it. A
    // leftover from an interrupted unpack is then swept by removeStaleTemps once the grace period
    // passes.
    val tmp = File(dest, ".$NAND_FILE.tmp-unzip")
    try {
        tmp.outputStream().use { out ->
            val gz = GZIPInputStream(input.nonClosing(), 1 shl 16)
            val buf = ByteArray(1 shl 20)
            var total = 0L
            while (true) {
                val n = gz.read(buf)
                if (n < 0) break
                total += n
                // The limit applies to decompressed bytes, so a small compressed entry can't fill
                // the disk beyond nandMax.
                if (total > nandMax)
                    throw IOException("The NAND is too big.")
                out.write(buf, 0, n)
            }
        }
    } catch (e: Exception) {
        tmp.delete(); throw e
    }
    // The NAND only takes its final name after it has been fully written and is within the limit.
    if (!tmp.renameTo(File(dest, NAND_FILE)))
        throw IOException("Couldn't unpack the NAND.")
}

// The zip owns this stream; the gzip layer must not close it mid-file.
private fun InputStream.nonClosing() =
    object : FilterInputStream(this) { override fun close() {} }

/** Strips a trailing " N" counter when the name without it is taken. */
fun baseName(name: String, taken: Set<String>): String {
    // Example: with "Mac" taken, "Mac 3" becomes "Mac". If "Mac" is free, the name is left whole.
    val spaced = Regex("^(.*\\S) (\\d+)$").find(name)
    val base = if (spaced != null && spaced.groupValues[1] in taken) spaced.groupValues[1] else name
    return base
}

/** The base name with the first counter from 2 that no taken name has. */
fun copyName(name: String, taken: Set<String>): String {
    val base = baseName(name, taken)
    var n = 2
    // Example: with "Mac" and "Mac 2" taken, "Mac" and "Mac 2" both give "Mac 3".
    while ("$base $n" in taken) n++
    return "$base $n"
}

/**
 * Copies a session folder's packable files into `dest`, settling card journals on the way.
 * Null on success, else a message.
 */
fun copyMachine(
    from: File,
    dest: File,
    free: Long,
    copyCard: Boolean = true,
    cancelled: () -> Boolean = { false },
): String? {
    // dest must not exist yet, so the deleteRecursively calls on failure only remove a folder this
    // call created.
    if (dest.exists()) return "Couldn't duplicate the session."
    val settles = listOfNotNull(if (copyCard) sdSettleOf(from) else null,
        sdSettleOf(from, nand = true))
    // slot.json is never copied, and with copyCard false neither are card files.
    val plain = from.listFiles()
        ?.filter { it.isFile && packableName(it.name) && it.name != "slot.json" &&
            (copyCard || it.name !in Cards.cardFiles) }
        .orEmpty()
    val machine = sessionFile(from)
    val files = plain.map { file ->
        val settle = settles.firstOrNull { it.full != null && file.name == it.sibling }
        (settle?.full ?: file) to when {
            // The machine file and its settings always take the session.frond names in the copy,
            // whatever the source called them.
            file == machine -> "session.frond"
            file.name.endsWith(".frond.settings.json") -> "session.frond.settings.json"
            else -> file.name
        }
    } + settles.mapNotNull { s ->
        s.full?.takeIf { plain.none { f -> f.name == s.sibling } }?.let { it to s.sibling }
    }
    val bytes = files.sumOf { it.first.length() }
    // Example: 2,500,000 bytes needs 2,516,777 bytes plus 16 MiB free, and the message asks for 3
    // MB.
    if (free < bytes + (16 shl 20)) {
        return "Not enough free space to duplicate this machine. It needs " +
            "${bytes / 1_000_000 + 1} MB."
    }
    try {
        // The marker flags the copy as unfinished, for removeStaleImports.
        if (!dest.mkdirs() || !File(dest, COPY_PART).createNewFile()) throw IOException("no folder")
        val buf = ByteArray(1 shl 20)
        for ((file, name) in files) {
            if (cancelled()) throw CancellationException()
            File(dest, name).outputStream().use { out ->
                val journal = settles.firstOrNull { it.sibling == name }?.journal
                journal?.let { writeSettledSd(file, it, out) } ?: file.inputStream().use { input ->
                while (true) {
                    // Cancellation is checked every 1 MiB chunk. A journal replay through
                    // writeSettledSd runs to its end.
                    if (cancelled()) throw CancellationException()
                    val n = input.read(buf); if (n < 0) break
                    out.write(buf, 0, n)
                }
                }
            }
        }
        return null
    } catch (e: CancellationException) {
        dest.deleteRecursively(); return COPY_CANCELLED
    } catch (e: Exception) {
        dest.deleteRecursively(); return "Couldn't duplicate the session."
    }
}

/**
 * Deletes a session folder under its run lock, first keeping its card when asked.
 * Null on success, else a message.
 */
fun deleteMachine(
    sessions: File,
    dir: File,
    name: String,
    keepCard: Boolean,
    cancelled: () -> Boolean = { false },
    progress: ((Long, Long) -> Unit)? = null,
    locked: (() -> Unit) -> Unit = { it() },
): String? {
    // A missing lock on a folder that is already gone counts as a finished delete.
    val lock = Cards.tryRunLock(dir) ?: return if (dir.isDirectory) "Stop $name first." else null
    return lock.use {
        if (keepCard) {
            when (val error = Cards.keepCardOf(sessions, dir, cancelled, progress, COPY_CANCELLED)) {
                null -> {}
                "Delete cancelled." -> return "Copy cancelled."
                else -> return error
            }
        }
        var deleted = false
        locked { deleted = dir.deleteRecursively() }
        if (deleted) null else "Couldn't delete the session."
    }
}

/**
 * Duplicates a session into `dest`. With COPY an independent card gets a new library entry of its
 * own; with LINK the copy links the original's card. Null on success, else a message.
 */
fun duplicateMachine(
    sessions: File,
    from: File,
    dest: File,
    cancelled: () -> Boolean,
    wanted: CardChoice,
): String? {
    sessionFile(from)?.let { if (DanaSession.wrapped(it)) return "Android can't duplicate a session with independent cards yet." }
    val library = Cards.libraryFor(sessions)
    Cards.reconcile(sessions, from)?.let { return it }
    val fromSlot = Cards.readSlot(from)
    val sd = Cards.cardFileIn(from)
    val identity = if (sd != null) fromSlot.card?.let { Cards.readCard(Cards.entryDir(library, it)) } else null
    val independent = sd != null && identity != null
    if (sd != null && !independent) return "Couldn't duplicate the session."
    // An independent card with no link is kept by its own library id.
    val keepLink = fromSlot.link ?: if (independent) fromSlot.card else null
    // COPY needs the card inside the folder. A card that is only linked can be linked or left out.
    if (wanted == CardChoice.COPY && !independent && keepLink != null) {
        return "Its card isn't in it. Link it or leave it out."
    }
    val linked = independent || keepLink != null
    // With nothing to link, the choice is always COPY.
    val choice = if (!linked) CardChoice.COPY else wanted
    copyMachine(from, dest, Cards.freeSpace(sessions), choice == CardChoice.COPY, cancelled)
        ?.let { return it }
    // The copy's slot links the original's card only when LINK was chosen.
    val copied = Cards.Slot(present = true,
        link = if (choice == CardChoice.LINK) keepLink else null, swap = fromSlot.swap ||
            linked)
    // The slot is skipped only when the source had none and nothing is linked. A failed slot write
    // drops the copy.
    if ((!fromSlot.present && !linked) || Cards.writeSlot(dest, copied)) {
        Cards.LibraryLock(library).use { lock ->
            if (!lock.ok) { dest.deleteRecursively(); return "The card library is busy. Try again." }
            if (choice == CardChoice.COPY && independent) {
                val old = identity!!
                // The duplicate gets a new id, a free name and a fresh identity, and the copy in
                // dest owns it.
                val duplicated = old.copy(Cards.newId(), Cards.freeCardName(library, old.name),
                    old.component3(), Cards.now(), dest.name, old.component6(), Cards.newIdentity(),
                    old.component8())
                val newSlot = copied.copy(card = duplicated.id, name = duplicated.name)
                val cardDir = Cards.entryDir(library, duplicated.id)
                if (!Cards.writeSlot(dest, newSlot) || !cardDir.mkdirs() || !Cards.writeCard(cardDir, duplicated)) {
                    cardDir.deleteRecursively(); dest.deleteRecursively()
                    return "Couldn't duplicate the session."
                }
            }
            // With LINK, the source's slot must also link the card. If that write fails, the copy
            // and any entry it owns are removed.
            if (choice == CardChoice.LINK && fromSlot.link != keepLink &&
                !Cards.writeSlot(from, fromSlot.copy(present = true, link = keepLink))) {
                dropDuplicate(sessions, dest); return "Couldn't duplicate the session."
            }
        }
        return null
    }
    dest.deleteRecursively()
    return "Couldn't duplicate the session."
}

/** Deletes a failed duplicate, and the library card entry it owns. */
fun dropDuplicate(sessions: File, dest: File) {
    val library = Cards.libraryFor(sessions)
    val claimed = Cards.readSlot(dest).card
    if (claimed != null) {
        val pointed = Cards.entryDir(library, claimed)
        // The entry is deleted only when it names dest as its machine, so a card the original owns
        // is never removed.
        if (Cards.readCard(pointed)?.machine == dest.name) pointed.deleteRecursively()
    }
    dest.deleteRecursively()
}
