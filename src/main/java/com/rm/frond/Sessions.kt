/*
 * Keeps each emulator session in its own folder under filesDir/sessions and handles listing,
 * creating, duplicating, renaming, deleting, importing, exporting and recovering sessions.
 * Sessions reads JSON metadata through SessionMetadata and peeks into the binary session file,
 * whose little-endian header gives magic, version and device id, followed by a deflate stream
 * holding a raw block and then the flash image. The top-level functions work on plain folders:
 * they decide which files are packable, settle card journals into exports and copies, check the
 * card files of imported sessions against their records, and sweep save temps and unfinished
 * import or copy folders. Import, duplicate and recovery adoption put their new id in
 * activeImports while they work, so the sweep that list runs leaves their half-built folder alone.
 */
package com.rm.frond

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONObject

/**
 * Stores sessions: `filesDir/sessions/<session-id>/` owns every file of that session, with the
 * session's JSON metadata beside its `session.frond` file. Older flat layouts are migrated into
 * per-session folders when sessions are listed.
 */
object Sessions {
    /**
     * Value the first little-endian 32-bit word of a session file must hold; readNor and import
     * both check it.
     */
    private const val MAGIC = 427821081L
    /**
     * Newest format understood here: readNor accepts FIRST_NAMED_VERSION through VERSION, and
     * import refuses anything above it.
     */
    private const val VERSION = 9L
    /**
     * From this version on, a DEVICE_NAME_SIZE-byte device id follows the version word; older
     * files count as legacy or are refused.
     */
    private const val FIRST_NAMED_VERSION = 6L
    /**
     * Width of the NUL-padded ASCII device id field in the header.
     */
    private const val DEVICE_NAME_SIZE = 32

    /**
     * Fields parsed by header(); device is null for files older than FIRST_NAMED_VERSION.
     */
    private class Header(val magic: Long, val version: Long, val device: String?)

    /**
     * Creates the sessions root on every call, so callers can list or create inside it without
     * checking first.
     */
    fun folder(context: Context): File =
        File(context.filesDir, "sessions").apply { mkdirs() }

    /**
     * A session's folder; unlike folder, this does not create it.
     */
    fun machine(context: Context, id: String): File = File(folder(context), id)
    /**
     * Metadata is named after the id and sits inside that session's folder, e.g.
     * sessions/<id>/<id>.json.
     */
    private fun meta(context: Context, id: String): File = File(machine(context, id), "$id.json")
    /**
     * Name used by new and imported sessions; sessionFile still prefers <id>.frond when an older
     * folder has one.
     */
    private fun data(context: Context, id: String): File = File(machine(context, id), "session.frond")

    /** Every session, most recently used or saved first. */
    fun list(context: Context): List<Session> {
        // Sweeping and migrating happen before the scan, so the listing only sees per-session
        // folders.
        removeStaleSaves(context)
        migrate(context)
        // A folder whose metadata can't be read makes read return null and is dropped, e.g. a
        // half-built import folder that has no <id>.json yet.
        return folder(context).listFiles { file -> file.isDirectory }.orEmpty()
            .mapNotNull { read(context, it.name) }.sortedByDescending {
                // Sort key is the later of last use and save time, with savedAt counting only for
                // saved sessions; used at 100 and saved at 200 sorts by 200.
                maxOf(it.used, if (it.saved) it.savedAt else 0L)
            }
    }

    /**
     * Moves a flat layout, sessions/<id>.json beside sessions/<id>.frond, into sessions/<id>/. It
     * runs on every list and forPath call, so it has to do nothing harmful once everything has
     * been moved.
     */
    private fun migrate(context: Context) {
        val root = folder(context)

        // First pass: each top-level metadata file claims a folder named after it.
        root.listFiles { file -> file.isFile && file.name.endsWith(".json") }.orEmpty().forEach { metaFile ->
            val id = metaFile.name.removeSuffix(".json")
            // Skips an empty id and hidden names that begin with a dot.
            if (id.isEmpty() || id.startsWith(".")) return@forEach
            val machine = File(root, id).apply { mkdirs() }
            // The flat data file moves in only when the folder has no session file yet, so an
            // existing one is never replaced.
            val legacyData = File(root, "$id.frond").takeIf { it.isFile && sessionFile(machine) == null }
            legacyData?.renameTo(File(machine, "session.frond"))

            val moved = File(machine, metaFile.name)
            // Comparing canonical files stops a file that already resolves to its destination from
            // being renamed onto itself.
            if (metaFile.canonicalFile != moved.canonicalFile) metaFile.renameTo(moved)
        }
        // Second pass: flat .frond files without metadata still get a folder; save temps and
        // journals that ignoredName matches are skipped.
        root.listFiles { file ->
            file.isFile && file.name.endsWith(".frond") && !ignoredName(file.name)
        }.orEmpty().forEach { legacyData ->
            val id = legacyData.name.removeSuffix(".frond").ifEmpty { return@forEach }
            val machine = File(root, id).apply { mkdirs() }
            if (sessionFile(machine) == null) legacyData.renameTo(File(machine, "session.frond"))
        }
    }

    /** Removes leftover temporary saves from the sessions folder. */
    private fun removeStaleSaves(context: Context) {
        // The cutoff is measured from the wall clock; removeStaleTemps subtracts TEMP_GRACE_MS
        // from it.
        removeStaleTemps(folder(context), System.currentTimeMillis())
    }

    /**
     * Opens the NOR flash image stored in a session file and hands [read] the inflated stream and
     * its size. With [device], only sessions saved for that device are accepted; with
     * [supportedSizes], only images of one of those sizes.
     */
    private fun <T> withNor(
        file: File,
        device: Device? = null,
        supportedSizes: Set<Long>? = null,
        read: (InputStream, Long) -> T?
    ): T? {
        // Any exception, a truncated or malformed file included, becomes null, so callers never
        // see the exception.
        return try {
            // A session folder resolves to its machine file; a folder without one gives null.
            val session = if (file.isDirectory) sessionFile(file) ?: return null else file
            // For files DanaSession.wrapped reports, the image begins at the offset
            // DanaSession.inspect gives; other files start at byte 0.
            val offset = if (DanaSession.wrapped(session)) {
                DanaSession.inspect(session)?.offset ?: return null
            } else 0L
            // The use block closes the file once read returns, so read must take what it needs
            // before returning.
            DataInputStream(BufferedInputStream(FileInputStream(session))).use { input ->
                readNor(input, offset, device, supportedSizes, read)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Parses the header from offset, skips the compressed raw block and hands read the inflating
     * stream positioned at the flash image. After the device id come two unused words, then raw
     * size, flash size and range words, which are 32-bit before version 7 and 64-bit from version
     * 7 on, where a card-record count and the records follow.
     */
    private fun <T> readNor(
        input: DataInputStream,
        offset: Long,
        device: Device?,
        supportedSizes: Set<Long>?,
        read: (InputStream, Long) -> T?
    ): T? {
        var offset = offset
        // skip may move less than asked, so it loops; a result of 0 or less means the file ended
        // and rejects it.
        while (offset > 0) { val n = input.skip(offset); if (n <= 0) return null; offset -= n }
        if (read32(input) != MAGIC) return null
        val version = read32(input)
        // Accepts FIRST_NAMED_VERSION through VERSION inclusive, i.e. 6 to 9 with the constants
        // above.
        if (version < FIRST_NAMED_VERSION || version >= VERSION + 1) return null
        val deviceId = ByteArray(DEVICE_NAME_SIZE)
        input.readFully(deviceId)
        // Compares the id only up to its first NUL, so a 32-byte field holding an id followed by
        // zeros matches that id.
        if (device != null &&
            String(deviceId, Charsets.US_ASCII).substringBefore('\u0000') != device.id
        ) return null
        // Two header words that aren't needed here.
        read32(input)
        read32(input)
        val rawSize: Long; val flashSize: Long; val rawRanges: List<Long>
        // Version 7 and later store 64-bit sizes followed by up to three fixed-size records.
        if (version >= 7) {
            rawSize = read64(input); flashSize = read64(input)
            rawRanges = (0 until 3).map { read64(input) }
            // The record count must be 0 to 3; records are skipped at 92 bytes each for version 7
            // and 100 for later versions, so two version-8 records skip 200 bytes.
            val lp = read32(input); if (lp > 3) return null
            var rec = lp * (if (version == 7L) 92L else 100L)
            while (rec > 0) { val n = input.skip(rec); if (n <= 0) return null; rec -= n }
        } else {
            // Before version 7, sizes are 32-bit and four range words follow with no card records.
            rawSize = read32(input); flashSize = read32(input)
            rawRanges = (0 until 4).map { read32(input) }
            // The last range word must be at most 128 MiB and a multiple of 512.
            if (rawRanges.last() > 128 * 1024 * 1024 || rawRanges.last() % 512 != 0L) return null
        }
        // Reject out-of-range sizes before summing them.
        val fields = listOf(rawSize, flashSize) + rawRanges
        // Each field is bounded to 512 MiB before summing, so the six-field sum cannot overflow;
        // the raw block must also be at most 1 MiB, the flash size positive and, when
        // supportedSizes is given, one of those sizes.
        if (fields.any { it < 0 || it > 512 * 1024 * 1024 } ||
            fields.sum() > 512 * 1024 * 1024 ||
            rawSize > 1024 * 1024 || flashSize <= 0 ||
            supportedSizes?.contains(flashSize) == false
        ) return null
        // Ended in finally whether read returns or throws, which frees the inflater's native zlib
        // memory.
        val inflater = Inflater()
        try {
            // Bounds how much compressed data the inflater may consume.
            val cap = InflaterInputStream(object : FilterInputStream(input) {
                // Compressed-input budget of twice the uncompressed total plus 64 KiB; raw 1024
                // and flash 2048 give 2*3072+65536 = 71680 bytes. Once it is spent the inflater
                // sees end of input and throws EOFException, which withNor turns into null.
                var left = 2L * (rawSize + flashSize) + 65_536L

                override fun read(): Int =
                    if (left <= 0) -1 else super.read().also { if (it >= 0) left-- }

                override fun read(b: ByteArray, off: Int, len: Int): Int {
                    if (left <= 0) return -1
                    // Never asks the underlying stream for more bytes than the budget has left.
                    val n = (minOf(len.toLong(), left)).toInt()
                    return `in`.read(b, off, n).also { if (it > 0) left -= it }
                }
            }, inflater, 65_536)
            // Reads and discards the raw block, leaving the stream at the first flash byte; an
            // early end rejects the file.
            var raw = rawSize
            val buffer = ByteArray(65_536)
            while (raw > 0) {
                val n = minOf(raw, buffer.size.toLong()).toInt()
                val count = cap.read(buffer, 0, n); if (count < 0) return null; raw -= count
            }
            // read gets the inflating stream itself together with flashSize and must stop after at
            // most flashSize bytes.
            return read(cap, flashSize)
        } finally {
            inflater.end()
        }
    }

    /**
     * Little-endian unsigned 32-bit value, 0 to 4294967295, kept in a Long so it never turns
     * negative.
     */
    private fun read32(input: DataInputStream): Long = ByteArray(4).also(input::readFully).let {
        ((it[0].toLong() and 0xFF) or ((it[1].toLong() and 0xFF) shl 8) or
            ((it[2].toLong() and 0xFF) shl 16) or ((it[3].toLong() and 0xFF) shl 24))
    }
    /**
     * Low word first, because the two read32 calls run left to right; bytes 01 00 00 00 02 00 00
     * 00 give 0x200000001.
     */
    private fun read64(input: DataInputStream): Long = read32(input) or (read32(input) shl 32)

    /** MD5 of a session's NOR flash image, as lowercase hex. */
    fun norMd5(file: File, supportedSizes: Set<Long>? = null): String? =
        withNor(file, supportedSizes = supportedSizes) { input, flashSize ->
            val digest = MessageDigest.getInstance("MD5")
            // Digests exactly flashSize bytes in 64 KiB chunks; if the stream ends early the
            // result is null, not a partial hash.
            val buffer = ByteArray(65_536); var left = flashSize
            while (left > 0) {
                val n = input.read(buffer, 0, minOf(left, buffer.size.toLong()).toInt())
                if (n < 0) return@withNor null; digest.update(buffer, 0, n); left -= n
            }
            // Each byte becomes two lowercase hex digits, because the formatter adds 256 to a
            // negative Byte; the 16-byte digest gives 32 characters.
            digest.digest().joinToString("") { "%02x".format(it) }
        }

    /**
     * A session's validated firmware-parameter table. Only the header region of the NOR image is
     * read, not the whole image.
     */
    internal fun firmwareInfo(file: File, device: Device): Firmware.NorInfo? {
        // Sizes used by the device or any of its firmware variants; withNor rejects any other
        // flash size before inflating.
        val compressedSizes = (device.firmwareVariants.map { it.norSize } + device.norSize).toSet()
        return withNor(file, device, compressedSizes) { input, flashSize ->
            val headerEnd = (device.firmwareVariants.map { it.headerOffset } + device.headerOffset).max() + 256L
            // Refuses when that passes the image end or 1 MiB, which also keeps the toInt below in
            // range.
            if (headerEnd > flashSize || headerEnd > 1L shl 20) return@withNor null
            val header = ByteArray(headerEnd.toInt())
            DataInputStream(input).readFully(header)
            // Firmware.inspect reads through this lambda; any range outside the buffered header
            // returns null instead of more of the image.
            val info = Firmware.inspect(flashSize, listOf(device)) { offset, length ->
                if (offset < 0 || offset > header.size - length) null
                else header.copyOfRange(offset.toInt(), offset.toInt() + length)
            }
            // Needs a valid layout, and an image whose size differs from device.norSize must also
            // match a variant.
            info.takeIf { it.validLayout && (flashSize == device.norSize || it.variant != null) }
        }
    }

    /**
     * Builds a Session from <id>/<id>.json; any failure, missing keys included, gives null, and
     * list then skips the folder.
     */
    fun read(context: Context, id: String): Session? { return try {
        if (id.isEmpty()) return null
        val metadata = meta(context, id)
        if (!metadata.isFile) return null
        // The lambda passed to SessionMetadata.read yields Settings.legacyMachine for the device
        // named in the raw JSON.
        val json = SessionMetadata.read(metadata) {
            val legacyModel = Device.byId(JSONObject(meta(context, id).readText()).optString("device"))
            Settings.legacyMachine(context, legacyModel)
        }
        val device = Device.byId(json.getString("device"))
        val currentMachine = machine(context, id)
        val sessionPath = sessionPathIn(currentMachine)
        // Legacy when the device id is unknown, or the session file exists with a header older
        // than FIRST_NAMED_VERSION; an unreadable header counts as version 0. A missing session
        // file alone doesn't make it legacy.
        val legacy = device == null || sessionPath.isFile &&
            (header(sessionPath)?.version ?: 0L) < FIRST_NAMED_VERSION

        Session(id, json.getString("name"), device, json.getLong("created"),
            json.optLong("used"), currentMachine, legacy,
            MachineSettings.from(json.optJSONObject("settings")))
    } catch (_: Exception) {
        null
    } }

    @Throws(IOException::class)
    private fun write(context: Context, s: Session) {
        // A session without a known device isn't written; the caller gets an IOException.
        val device = s.device ?: throw IOException("old session")
        machine(context, s.id).mkdirs()
        val json = JSONObject().put("name", s.name).put("device", device.id)
            .put("created", s.created)
            .put("used", s.used).put("settings", s.settings.json())
        SessionMetadata.write(meta(context, s.id), json)
    }

    /** A name no session uses yet: [base], else "[base] 2", "[base] 3", and so on. */
    fun freeName(context: Context, base: String): String {
        // The names come from list, which also sweeps and migrates. With Foo and Foo 2 taken, base
        // Foo gives Foo 3.
        val names = list(context).map { it.name }.toSet()
        if (base !in names) return base
        var n = 2
        while ("$base $n" in names) n++
        return "$base $n"
    }

    /** Creates and records a new session for [device]. */
    @Throws(IOException::class)
    fun create(
        context: Context, device: Device,
        name: String = freeName(context, device.label),
        settings: MachineSettings = MachineSettings.defaults(device)
    ): Session {
        // A random UUID gives the id; write creates the folder together with the metadata.
        val id = UUID.randomUUID().toString()
        val s = Session(id, name, device, System.currentTimeMillis(), 0L, machine(context, id), settings = settings)
        write(context, s)
        return s
    }

    fun duplicate(
        context: Context, s: Session,
        cancelled: () -> Boolean = { false },
        choice: CardChoice = CardChoice.COPY
    ): String? {
        // Refusals come back as messages rather than exceptions; null means success.
        if (DanaSession.wrapped(s.file)) return "Android can't duplicate a session with independent cards yet."
        val device = s.device
        if (s.old || device == null) return "This session was saved by an older Frond."
        val id = UUID.randomUUID().toString()
        val destination = machine(context, id)
        // copyName drops a trailing counter when the base is taken, so Foo 2 with Foo and Foo 2
        // taken becomes Foo 3.
        val name = copyName(s.name, list(context).map { it.name }.toSet())
        // The new folder is marked as in progress until it is complete.
        activeImports.add(id)
        try {
            // The source's run lock is held for the whole copy; without it the user is told to
            // stop the session first.
            val lock = Cards.tryRunLock(s.folder) ?: return "Stop ${s.name} first."
            lock.use {
                // A message from duplicateMachine returns at once; the finally still removes the
                // id from activeImports.
                duplicateMachine(folder(context), s.folder, destination, cancelled, choice)?.let { return it }
                return try {
                    write(context, Session(id, name, device, System.currentTimeMillis(),
                        System.currentTimeMillis(), destination, settings = s.settings))
                    // Deleting COPY_PART once the metadata exists marks the copy as complete.
                    File(destination, ".copy.part").delete()
                    null
                } catch (_: Exception) {
                    // A failed metadata write drops the copy together with any library card entry
                    // it claimed.
                    dropDuplicate(folder(context), destination)
                    "Couldn't duplicate the session."
                }
            }
        } finally {
            activeImports.remove(id)
        }
    }

    fun rename(context: Context, s: Session, name: String) {
        // Blank names are ignored and other names are trimmed; only the name key is changed in the
        // root passed to the lambda.
        SessionMetadata.update(meta(context, s.id)) { root ->
            if (name.isNotBlank()) root.put("name", name.trim())
        }
    }

    fun markUsed(context: Context, s: Session) {
        // The stored time feeds list's ordering.
        SessionMetadata.update(meta(context, s.id)) { root ->
            root.put("used", System.currentTimeMillis())
        }
    }

    /** Applies [change] to a session's stored settings. */
    fun updateSettings(context: Context, id: String, change: (MachineSettings) -> MachineSettings) {
        // Fails when the session no longer exists.
        read(context, id) ?: throw IOException("session no longer exists")
        // The read above throws for a missing or unreadable session; otherwise change receives the
        // stored settings, rebuilt by MachineSettings.from even when the object is absent, and its
        // result replaces them.
        SessionMetadata.update(meta(context, id)) { root ->
            root.put("settings", change(MachineSettings.from(root.optJSONObject("settings"))).json())
        }
    }

    /** The session file path for [path], or [path] itself when it doesn't belong to a session. */
    fun resolve(context: Context, path: String?): String? = forPath(context, path)?.file?.path ?: path

    /**
     * Maps any path inside the sessions folder to its Session; gives null for a null path or one
     * elsewhere.
     */
    fun forPath(context: Context, path: String?): Session? {
        // Migrating first means read finds the metadata in its per-session folder even when path
        // names a flat file that has just been moved.
        migrate(context)
        val file = File(path ?: return null)
        val root = folder(context).canonicalFile
        // Canonical paths resolve symlinks and .. parts, so any path leading into the folder
        // matches; when that fails the absolute path is used.
        val key = try { file.canonicalFile } catch (_: Exception) { file.absoluteFile }
        val parent = key.parentFile ?: return null
        // Order matters: a folder directly in the root is checked before the extension, and the
        // grandparent last, so sessions/<id>/session.frond reads <id>.
        return when {
            // A session folder.
            key.isDirectory && parent.canonicalFile == root -> read(context, key.name)
            // A legacy session file directly in the sessions folder.
            parent.canonicalFile == root && key.extension == "frond" -> read(context, key.nameWithoutExtension)
            // A file inside a session folder.
            parent.parentFile?.canonicalFile == root -> read(context, parent.name)
            else -> null
        }
    }

    /** Deletes [s] and its folder; returns an error message, or null. */
    fun delete(
        context: Context, s: Session,
        cancelled: () -> Boolean = { false },
        progress: ((Long, Long) -> Unit)? = null
    ): String? {
        // An empty id would make machine() the sessions root itself.
        require(s.id.isNotEmpty())
        // The card is kept first only for saved sessions that aren't old; the folder itself is
        // deleted inside SessionMetadata.locked on this session's metadata.
        return deleteMachine(folder(context), machine(context, s.id), s.name,
            s.saved && !s.old, cancelled, progress) { work ->
            SessionMetadata.locked(meta(context, s.id)) { work() }
        }
    }

    /** Writes [s] to [to] as a packable archive; returns an error message, or null. */
    fun export(context: Context, s: Session, to: Uri): String? {
        if (DanaSession.wrapped(s.file))
            return refuseOutput(context, to, "Android can't export a session with independent cards yet. Export each card separately.")
        // With the run lock, reconcile gets this session's folder, otherwise null; use accepts a
        // null lock.
        Cards.tryRunLock(s.folder).use { lock ->
            Cards.reconcile(folder(context), lock?.let { s.folder })
        }
        // Opened with mode wt, so an existing document is truncated; on failure exportPackable
        // deletes it through DocumentsContract and ignores any error.
        return exportPackable(s.folder, { context.contentResolver.openOutputStream(to, "wt") }, {
            try {
                DocumentsContract.deleteDocument(context.contentResolver, to)
            } catch (_: Exception) {
            }
        })
    }

    /**
     * Asks the running machine over [link] to save a copy of itself, stages it in the cache and
     * streams it to [to] as a packable archive. Refuses, deleting [to], when a linked card can't be
     * copied; the staged copy is always removed afterwards.
     */
    fun saveCopy(
        context: Context, link: ControlLink, to: Uri, session: String? = null
    ): String? {
        // For linkedCards devices each storage slot is asked for its state first; failed replies
        // become null and LinkedCards.sessionCopyError decides whether to refuse.
        val current = forPath(context, session)
        val care = current?.device?.takeIf { it.linkedCards }
        if (care != null) {
            val replies = care.storageSlots.map { link.request("${it.commandPrefix}state") }
            val containers = replies.map { if (it.ok) it.message else null }
            LinkedCards.sessionCopyError(containers, care.storageSlots.size)?.let {
                return refuseOutput(context, to, it)
            }
        }
        val staging = File(context.cacheDir, "sessions").apply { mkdirs() }
        // The stage is wiped before use, so leftovers from an earlier copy are never packed.
        val stage = File(staging, "copy").apply { deleteRecursively(); mkdirs() }
        val live = try {
            // The running machine saves into the stage: to stage/session.frond when the device
            // runs68k, else to the folder; 120 is the timeout passed to the request.
            val save = link.request("save", copySavePath(
                stage, forPath(context, session)?.device?.runs68k == true), 120L)
            if (!save.ok) throw IOException(save.message)
            // The session's slot is staged from its folder; a false result aborts the copy.
            forPath(context, session)?.folder?.let { folder ->
                if (!Cards.stageSlot(folder, stage)) throw IOException("slot")
            }
            val output = context.contentResolver.openOutputStream(to, "wt") ?: throw IOException("no stream")
            output.use { zipPackable(stage, it) }
            true
        } catch (_: Exception) {
            try {
                DocumentsContract.deleteDocument(context.contentResolver, to)
            } catch (_: Exception) {
            }
            false
        } finally {
            stage.deleteRecursively()
        }
        return if (live) null else "Couldn't save the copy."
    }

    /**
     * The caller has already created to, so refusing deletes it; deletion errors are ignored and
     * the message is returned unchanged.
     */
    private fun refuseOutput(context: Context, to: Uri, message: String): String {
        try {
            DocumentsContract.deleteDocument(context.contentResolver, to)
        } catch (_: Exception) {
        }
        return message
    }

    fun recoveryFolder(context: Context): File = File(context.filesDir, "recovery")
    /**
     * The recovery save lives at filesDir/recovery/before-exchange, outside the sessions root, so
     * list never shows it.
     */
    fun recoveryMachine(context: Context): File = File(recoveryFolder(context), "before-exchange")
    fun recoveryFile(context: Context): File = sessionPathIn(recoveryMachine(context))
    private fun recoveryMeta(context: Context): File = File(recoveryMachine(context), "before-exchange.json")
    private fun recoverySession(context: Context): File = recoveryFile(context)

    fun dropRecovery(context: Context) {
        // Clears everything under recovery but keeps the recovery folder itself.
        recoveryFolder(context).listFiles().orEmpty().forEach { it.deleteRecursively() }
    }

    /**
     * Turns a leftover recovery save into a regular session and returns its name, or null when
     * there is none or it can't be adopted. The recovery folder is cleared either way.
     */
    fun adoptRecovery(context: Context): String? {
        val recovery = recoverySession(context)
        val recoveryMetadata = recoveryMeta(context)
        try {
            if (!recovery.isFile || !recoveryMetadata.isFile) return null
            // The device comes from the session file's header, not from the metadata; an unknown
            // device stops adoption.
            val model = Device.byId(header(recovery)?.device) ?: return null
            // Unreadable metadata becomes an empty object, which leaves the device label as name
            // and legacy defaults as settings.
            val legacyValues = try {
                JSONObject(recoveryMetadata.readText())
            } catch (_: Exception) {
                JSONObject()
            }
            val originalName = legacyValues.optString("name", model.label)
            val recoveredSettings = MachineSettings.from(
                legacyValues.optJSONObject("settings"),
                Settings.legacyMachine(context, model))
            val id = UUID.randomUUID().toString()
            // Registered so removeStaleImports leaves the half-built folder alone.
            activeImports.add(id)
            try {
                val destination = machine(context, id).apply { mkdirs() }
                // Card files move before the session file; if either step fails the new folder is
                // deleted and null returned.
                if (!moveRecoveryCards(recoveryMachine(context), recovery, destination) ||
                    !recovery.renameTo(data(context, id))
                ) {
                    destination.deleteRecursively(); return null
                }
                // An existing suffix is stripped before it is added again, so Foo before exchange
                // stays Foo before exchange, and freeName adds a counter if that is taken.
                val recoveredName = freeName(context, "${originalName.removeSuffix(" before exchange")} before exchange")
                try {
                    // A message from adoptImportedCard is thrown as an IOException so it takes the
                    // same cleanup path as a failed write.
                    Cards.adoptImportedCard(folder(context), destination, "$recoveredName card")?.let { throw IOException(it) }
                    write(context, Session(id, recoveredName, model, System.currentTimeMillis(), 0L,
                        machine(context, id), settings = recoveredSettings))
                } catch (_: IOException) {
                    // Don't leave a half-adopted session behind.
                    destination.deleteRecursively()
                    return null
                }
                return recoveredName
            } finally {
                activeImports.remove(id)
            }
        } finally {
            // Runs on every exit, early returns included, so a recovery is offered only once.
            dropRecovery(context)
        }
    }

    /**
     * Reads magic, version and device id without inflating anything; only IOException gives null,
     * and a short file's EOFException is one.
     */
    private fun header(file: File): Header? = try {
        if (DanaSession.wrapped(file)) {
            DanaSession.inspect(file)?.let { Header(MAGIC, it.version, it.device) }
        } else {
            DataInputStream(file.inputStream()).use { input ->
                val bytes = ByteArray(8 + DEVICE_NAME_SIZE)
                input.readFully(bytes, 0, 8)
                // The version is the second word; the device id is read only for versions that
                // have one.
                val version = decode32(bytes, 4)
                val name = if (version >= FIRST_NAMED_VERSION) {
                    input.readFully(bytes, 8, DEVICE_NAME_SIZE)
                    val raw = bytes.copyOfRange(8, bytes.size)
                    // Stops at the first NUL, or takes all 32 bytes when there is none.
                    val length = raw.indexOf(0).takeIf { it >= 0 } ?: raw.size
                    String(raw, 0, length, Charsets.US_ASCII)
                } else null
                Header(decode32(bytes, 0), version, name)
            }
        }
    } catch (_: IOException) { null }

    /**
     * Same little-endian decoding as read32 and le32, applied to a byte array.
     */
    private fun decode32(bytes: ByteArray, offset: Int): Long {
        fun byte(value: Byte) = value.toLong() and 0xff
        return byte(bytes[offset]) or (byte(bytes[offset + 1]) shl 8) or
            (byte(bytes[offset + 2]) shl 16) or (byte(bytes[offset + 3]) shl 24)
    }

    /**
     * Imports a `.frond` session file or an exported ZIP as a new session; returns an error
     * message, or null on success.
     */
    fun import(context: Context, from: Uri): String? {
        // Unpacks into destination/.import.part and moves accepted files up only after every check
        // passes; the finally deletes the stage and, when no session.frond reached the folder, the
        // folder too.
        val id = UUID.randomUUID().toString()
        activeImports.add(id)
        val destination = machine(context, id).apply { mkdirs() }
        val staging = File(destination, ".import.part").apply { mkdirs() }
        try {
            val input = context.contentResolver.openInputStream(from) ?: return "Couldn't read that file."
            val unpacked = input.use { source ->
                val buffered = if (source.markSupported()) source else BufferedInputStream(source)
                buffered.mark(4)
                val head = ByteArray(4)
                // A read returning at least two bytes that begin with the ZIP signature PK counts
                // as a package; anything else is stored whole as session.frond.
                val signed = buffered.read(head) >= 2 && head[0] == 0x50.toByte() && head[1] == 0x4b.toByte()
                // reset rewinds to the mark, so the ZIP reader or the plain copy sees the stream
                // from its first byte.
                buffered.reset()
                if (signed) {
                    unzipPackable(buffered, staging)
                } else {
                    File(staging, "session.frond").outputStream().use { output -> buffered.copyTo(output, 1_048_576) }
                    true
                }
            }
            if (!unpacked) return "Couldn't read that file."
            // In the stage, sessionFile tries .import.part.frond, then session.frond, then a lone
            // .frond file.
            val main = sessionFile(staging) ?: return "That isn't a Frond session."
            if (DanaSession.wrapped(main))
                return "Importing a session with independent cards requires its portable folder, which Android can't import yet."
            // An unreadable header becomes magic 0, so the first check reports it as not a
            // session.
            val info = header(main) ?: Header(0, 0, null)
            val model = Device.byId(info.device)
            // Checks run in order, so a wrong magic is reported before any version problem; from
            // version 7 on the staged card files must also match the session's records.
            val problem = when {
                info.magic != MAGIC -> "That isn't a Frond session."
                info.version > VERSION -> "That session is from a newer Frond."
                info.version < FIRST_NAMED_VERSION -> "That session is from an older Frond and can't be opened."
                model == null || model !in Device.shown -> "That session is for a device Frond can't run here yet."
                info.version >= 7 -> checkImportedSiblings(staging, main, Cards.readSlot(staging).swap)
                else -> null
            }
            if (problem != null) return problem
            // Whatever session file the stage held is moved into the session folder as
            // session.frond.
            if (main != File(destination, "session.frond") && !main.renameTo(File(destination, "session.frond")))
                return "Couldn't save the session."
            // Move the card and slot files that came with the session.
            listOf("sd.frondsd", "ms.frondms", "ms.frondmsp", "nand.frondnand", "slot.json").forEach { name ->
                File(staging, name).takeIf { it.isFile }?.renameTo(File(destination, name))
            }
            // Any session.frond.settings.json already in the session folder is deleted.
            File(destination, "session.frond.settings.json").takeIf { it.isFile }?.delete()
            // Display name without its last extension, else the device label; model is non-null
            // here because the check above returned for null.
            val requestedName = displayName(context, from)?.substringBeforeLast('.')
                ?.takeUnless { it.isBlank() } ?: model!!.label
            val sessionName = freeName(context, requestedName)
            Cards.adoptImportedCard(folder(context), destination, "$sessionName card")?.let { return it }
            write(context, Session(id, sessionName, model!!, System.currentTimeMillis(), 0L, destination))
            return null
        } catch (_: Exception) {
            // Any exception deletes the whole folder and reports a save failure.
            destination.deleteRecursively()
            return "Couldn't save the session."
        } finally {
            staging.deleteRecursively()
            // Without a session file the new folder is removed again.
            if (!data(context, id).isFile) destination.deleteRecursively()
            activeImports.remove(id)
        }
    }

    /**
     * Queries the provider for DISPLAY_NAME; any failure or empty cursor gives null.
     */
    private fun displayName(context: Context, uri: Uri): String? = try {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    } catch (_: Exception) { null }

    /** The card choices offered when duplicating [s]. */
    fun cardChoices(context: Context, s: Session): List<CardChoice> =
        CardChoices.duplicateChoices(folder(context), s.folder)

    /** [s]'s card name paired with a free library name for its copy, or null when it has no card. */
    fun cardNames(context: Context, s: Session): Pair<String, String>? {
        val data = folder(context)
        val oldName = CardChoices.cardNameOf(data, s.folder) ?: return null
        // The copy's name is a free name in the card library under the sessions folder.
        return oldName to Cards.freeCardName(Cards.libraryFor(data), oldName)
    }

    /** What deleting [s] does to its card, for the delete confirmation, or null. */
    fun deleteClause(context: Context, s: Session): String? =
        CardChoices.deleteClause(folder(context), s.folder)

    /** The Treo 650 variant of a saved session, from the 2048-byte IPL stored as its NOR. */
    fun treoVariant(file: File): TreoFirmware.Variant? =
        withNor(file, supportedSizes = setOf(2048L)) { input, _ ->
            TreoFirmware.identify(ByteArray(2048).also { DataInputStream(input).readFully(it) })
        }

    /** The catalog image a saved Device Emulator session runs, by the SHA-256 of its stored image. */
    fun deviceEmulatorImage(file: File): DeviceEmulator.Image? =
        withNor(file) { input, flashSize -> Firmware.sha256(input, flashSize) }?.let(DeviceEmulator::lookupHash)
}

// Local nand image name, and the largest NAND an unpacked package may hold.
const val NAND_FILE = "nand.frondnand"
const val NAND_FILE_MAX_BYTES = 269485124L

/**
 * Marker file copyMachine creates in a new copy folder; duplicate deletes it when done, and
 * removeStaleImports treats a folder holding it as unfinished.
 */
const val COPY_PART = ".copy.part"
/**
 * Returned by copyMachine on cancellation, and by deleteMachine when keeping the card is
 * cancelled.
 */
const val COPY_CANCELLED = "Copy cancelled."

/**
 * Little-endian unsigned 32-bit value at i; fewer than four bytes from i throws.
 */
fun le32(bytes: ByteArray, i: Int): Long = (bytes[i].toLong() and 0xFF) or
    ((bytes[i + 1].toLong() and 0xFF) shl 8) or
    ((bytes[i + 2].toLong() and 0xFF) shl 16) or
    ((bytes[i + 3].toLong() and 0xFF) shl 24)

/**
 * Low word at i, high word at i+4; the high word's top bit becomes the sign of the result.
 */
fun le64(bytes: ByteArray, i: Int): Long = le32(bytes, i) or (le32(bytes, i + 4) shl 32)

/**
 * Reads until n bytes or end of stream; a short stream gives a shorter array, which callers test
 * by size.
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
    // Tries each pair of s and d; the first whose payload and side lengths both match gives
    // s*d*521, and none gives 0. For s=512, d=16: data 494, meta 8192, payload must be 4046848,
    // side 16384+73728+2048+131072 = 223232, result 4268032.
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
    /**
     * Reads the whole session file into memory to reach its records.
     */
    val bytes = try { frond.readBytes() } catch (e: IOException) { return "Couldn't read that file." }
    if (bytes.size < 8) return "Couldn't read that file."
    val version = le32(bytes, 4)
    /**
     * Only versions 7 to 9 carry card records; any other version passes without checks.
     */
    if (version != 7L && version != 8L && version != 9L) return null
    val recordSize = if (version == 7L) 92 else 100
    val cards = ArrayList<PeerCard>()
    var nandOwner: PeerCard? = null
    /**
     * The record count is the word at byte 88 and records begin at 92; a file under 92 bytes has
     * no records to check.
     */
    if (bytes.size >= 92) {
        val count = le32(bytes, 88)
        val recordBytes = count * recordSize
        // More than 3 records, or records running past the end of the file, reject the import; two
        // version-8 records need at least 292 bytes.
        if (count > 3 || (count != 0L && (recordBytes / recordSize != count || bytes.size < 92 + recordBytes))) {
            return "That session's card files don't match."
        }
        for (i in 0 until count.toInt()) {
            // Within a record: kind at 0, a 32-byte NUL-padded name at 4, physical size at 76,
            // bound at 84 and, in 100-byte records, generation at 92.
            val o = 92 + i * recordSize
            val kind = le32(bytes, o)
            val nameBytes = bytes.copyOfRange(o + 4, o + 36)
            val nameEnd = nameBytes.indexOf(0.toByte()).let { if (it < 0) 32 else it }
            val name = String(nameBytes, 0, nameEnd, Charsets.US_ASCII)
            val physical = le64(bytes, o + 76)
            val bound = le64(bytes, o + 84)
            val generation = if (recordSize == 100) le64(bytes, o + 92) else 0L
            // Kind 1 must be sd.frondsd, with physical equal to bound and a positive multiple of
            // 512.
            if (kind == 1L) {
                if (name != "sd.frondsd" || physical != bound ||
                    bound < 512 || bound % 512 != 0L) return "That session's card files don't match."
            } else if (kind == 2L) {
                if (name != "ms.frondms") return "That session's card files don't match."
                // Kind 2 must match one of MEMORY_STICK_SIZES: physical is that many MiB and bound
                // equals memoryStickPhysicalBytes of it.
                val retail = Device.MEMORY_STICK_SIZES.any {
                    physical == it.toLong() shl 20 && bound == Device.memoryStickPhysicalBytes(it)
                }
                if (!retail) return "That session's card files don't match."
            } else if (kind == 3L) {
                if (name != "ms.frondmsp" || physical != bound) return "That session's card files don't match."
                // Kind 3 needs physical equal to bound and exactly one of MEMORY_STICK_PRO_SIZES
                // in MiB.
                val elite = Device.MEMORY_STICK_PRO_SIZES.any { physical == it.toLong() shl 20 }
                if (!elite) return "That session's card files don't match."
            } else if (kind == 4L && version == 9L && nandOwner == null &&
                name == NAND_FILE && bound > 0 && bound % 528 == 0L &&
                bound <= 256L * 1024 * 1024 && physical == bound / 33 * 32) {
                // Only the first kind-4 record in a version 9 file becomes the NAND owner; bound
                // 528 gives physical 512. A second one falls to the else branch and rejects. It is
                // kept apart from cards.
                nandOwner = PeerCard(kind.toInt(), bound, generation)
                continue
            } else {
                return "That session's card files don't match." }
            // cards keeps bound as the size, and the file checks below compare against it.
            cards.add(PeerCard(kind.toInt(), bound, generation))
        }
    }
    /**
     * With swap, records are set aside and the card files present in dir are read instead, so each
     * file is checked against its own metadata.
     */
    if (swap) {
        cards.clear()
        for ((kind, name) in listOf(1L to "sd.frondsd", 2L to "ms.frondms", 3L to "ms.frondmsp")) {
            val file = File(dir, name)
            if (!file.isFile) continue
            val info = CardFile.info(file)
            // A classic v2 file must have payload and side lengths that classicV2Physical
            // recognises.
            if (kind == 2L && info != null) {
                if (!info.classic) return "That session's card files don't match."
                val physical = classicV2Physical(info.payload, info.side)
                if (physical == 0L) return "That session's card files don't match."
                cards.add(PeerCard(kind.toInt(), physical, info.generation))
            } else if (kind == 2L) {
                // A file CardFile.info can't parse is taken as a raw image: 64-byte header, size
                // minus 64 equal to one known physical size, generation at byte 32.
                val header = file.inputStream().use { it.readExact(64) }
                if (header.size != 64) return "That session's card files don't match."
                if (!Device.MEMORY_STICK_SIZES.any { file.length() - 64 ==
                        Device.memoryStickPhysicalBytes(it) }) {
                    return "That session's card files don't match."
                }
                cards.add(PeerCard(kind.toInt(), file.length() - 64, le64(header, 32)))
            } else if (info != null && info.kind == 0) {
                // Other kinds need a kind-0 card file, whose payload stands in as the size.
                cards.add(PeerCard(kind.toInt(), info.payload, info.generation))
            } else {
                return "That session's card files don't match." }
        }
    }
    /**
     * Each kind may appear once; kinds 1 and 3 need a kind-0 card file with no side data whose
     * payload and generation match, kind 2 either a classic v2 file or a raw image.
     */
    var sdSeen = false
    var msSeen = false
    var mspSeen = false
    for (card in cards) {
        if (card.kind == 1 || card.kind == 3) {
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
                // Raw header: 8-byte signature, word 1 at 8, two counts at 12 and 16 whose product
                // times 521 is the physical size, 16 or 32 at 16 by card size, 512 at 20, 9 at 24,
                // generation at 32, zeros from 40, then exactly physical bytes.
                if (!header.copyOfRange(0, 8).contentEquals(
                        "FRONDMS\u0000".toByteArray(Charsets.US_ASCII))) {
                    return "That session's card files don't match."
                }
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
     * Without a NAND record a NAND file rejects the import; with one, the file must exist, be a
     * NAND card file and agree with it: bound 528 needs payload 512, side 16 and the same
     * generation.
     */
    if (nandOwner == null) return if (nand.isFile) "That session's card files don't match." else null
    if (!nand.isFile) return "That session's card files don't match."
    val info = CardFile.info(nand, true)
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
 * Marks SD temps in live use; saveTempName excludes them, so removeStaleTemps leaves them in
 * place.
 */
fun liveCardName(name: String): Boolean = name.contains(".frondsd.tmp-live-")

// Save temps and unfinished imports untouched for this long count as abandoned.
private const val TEMP_GRACE_MS = 10L * 60 * 1000

/**
 * Deletes only plain files with save-temp names last modified before cutoff; a folder listFiles
 * can't read is skipped.
 */
private fun cleanStaleTemps(cutoff: Long, dir: File) {
    dir.listFiles { f -> f.isFile && saveTempName(f.name) && f.lastModified() < cutoff }
        ?.forEach { it.delete() }
}

/**
 * Sweeps the root and each folder one level below it, no deeper, then the stale imports; the
 * cutoff lies ten minutes before now.
 */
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
    // A folder is kept when it is in activeImports, when it has neither an .import.part folder nor
    // a COPY_PART file, or when its <name>.json exists.
    val cutoff = now - TEMP_GRACE_MS
    root.listFiles { f -> f.isDirectory }?.forEach { d ->
        if (d.name in activeImports) return@forEach
        if ((!File(d, ".import.part").isDirectory && !File(d, COPY_PART).isFile) ||
            File(d, "${d.name}.json").exists()) return@forEach
        // Deleted only when every entry, the folder itself included, was last modified before
        // cutoff.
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
    // Order matters: <folder>.frond wins over session.frond, and the last fallback gives null when
    // there are no .frond files or several.
    if (!dir.isDirectory) return null
    val legacy = File(dir, "${dir.name}.frond")
    if (legacy.isFile && !ignoredName(legacy.name)) return legacy
    val file = File(dir, "session.frond")
    if (file.isFile && !ignoredName(file.name)) return file
    return dir.listFiles { f -> f.isFile && !ignoredName(f.name) && f.name.endsWith(".frond") }?.singleOrNull()
}

/** The session's machine file, or `<folder>.frond` when there is none. */
fun sessionPathIn(dir: File): File = sessionFile(dir) ?: File(dir, "${dir.name}.frond")

/**
 * (generation, kind) of the first SD/Memory Stick card record of a v8/v9 session, or of its NAND
 * record; `0 to 1` when there is none.
 */
fun sdCardOf(frond: File?, nand: Boolean = false, secondSlot: Boolean = false): Pair<Long, Long> {
    // Reads at most the header plus three 100-byte records; a missing file or failed read gives
    // the default 0 to 1.
    val head = frond?.let {
        try { it.inputStream().use { s -> s.readExact(92 + 3 * 100) } }
        catch (e: IOException) { return 0L to 1L }
    } ?: ByteArray(0)
    // Only versions 8 and 9 carry generations, so version 7 gives 0 to 1.
    if (head.size < 92 || !(le32(head, 4) == 8L || le32(head, 4) == 9L)) return 0L to 1L
    // Count at byte 88, capped at 3; kind 4 matches a NAND request, kind 5 the second slot, kinds
    // 1 to 3 otherwise, and the generation is the word at offset 92 of the record.
    for (i in 0 until minOf(le32(head, 88), 3L).toInt()) {
        val at = 92 + i * 100
        // A file cut off inside a record gives the default.
        if (at + 100 > head.size) return 0L to 1L
        val kind = le32(head, at)
        val fits = if (nand) kind == 4L else if (secondSlot) kind == 5L else kind in 1L..3L
        if (fits) return le64(head, at + 92) to kind
    }
    return 0L to 1L
}

fun sdGenerationOf(frond: File?): Long = sdCardOf(frond).first

/** How the card file matching the session's record is brought up to its generation, if it lags. */
fun sdSettleOf(dir: File, frond: File? = sessionFile(dir), nand: Boolean = false, secondSlot: Boolean = false): SdSettle {
    // The card file name comes from the request or the record kind; generation 0 means there is
    // nothing to settle.
    val (generation, kind) = sdCardOf(frond, nand, secondSlot)
    val sibling = if (nand) NAND_FILE else if (secondSlot) "sd2.frondsd"
        else when (kind) { 3L -> "ms.frondmsp"; 2L -> "ms.frondms"; else -> "sd.frondsd" }
    if (generation == 0L) return SdSettle(null, null, sibling)
    val sd = File(dir, sibling)
    // Only version 2 card files report a generation; any other file counts as unknown.
    val current = if (sd.isFile) CardFile.info(sd)?.let { if (it.version == 2L) it.generation else null } else null
    if (current == generation) return SdSettle(null, null, sibling)
    // A full snapshot for the target generation wins over a journal: record generation 5 with
    // sd.frondsd.journal-5.full present uses that snapshot.
    val full = File(dir, "$sibling.journal-$generation.full")
    if (full.isFile) return SdSettle(full, null, sibling)
    val journal = File(dir, "$sibling.journal-$generation")
    // A journal applies only on top of the generation just before it.
    if (current != null && current + 1 == generation && journal.isFile) {
        // A card at 4 with a record at 5 uses journal-5; a card at 3 falls through to no settling.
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
    // Settles are computed against the recovery session file; a full snapshot moves under the
    // card's own name and a journal keeps its own name.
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
        // Stops at the first failed rename, leaving earlier moves where they went; the caller then
        // deletes dest.
        if (!source.renameTo(File(dest, sibling))) return false
    }
    return true
}

/**
 * Zips a session's packable files into the stream from `open`. On failure calls `delete`
 * and returns a message.
 */
fun exportPackable(dir: File?, open: () -> OutputStream?, delete: () -> Unit): String? {
    // Any exception, a null folder or stream included, calls delete and returns a generic message.
    try {
        (dir ?: throw IOException("no folder")).let { d ->
            (open() ?: throw IOException("no stream")).use { zipPackable(d, it) }
        }
        return null
    } catch (e: Exception) { delete(); return "Couldn't export the session." }
}

/**
 * Writes each packable file once, sorted by name; a card with a full snapshot is written from the
 * snapshot under the card's name, and a card with a journal is written with that journal applied.
 */
fun zipPackable(dir: File, output: OutputStream) {
    sessionFile(dir)?.let { if (DanaSession.wrapped(it)) throw IOException(
        "Independent-card sessions require a native portable folder export.") }
    val settles = listOf(sdSettleOf(dir), sdSettleOf(dir, nand = true))
    // Drops the plain card file when a snapshot replaces it, so its entry name appears only once.
    fun notCard(f: File) = settles.none { it.full != null && f.name == it.sibling }
    val set = (dir.listFiles()?.filter { it.isFile && packableName(it.name) }.orEmpty()
        .filter { notCard(it) }.map { it.name to it } +
        settles.mapNotNull { s -> s.full?.let { s.sibling to it } }
        ).sortedBy { it.first }
    ZipOutputStream(output).use { zip ->
        for ((name, file) in set) {
            zip.putNextEntry(ZipEntry(name))
            val settle = settles.firstOrNull { it.sibling == name }
            // writeSettledSd returns Unit, so the Elvis branch runs only when no journal applies,
            // copying the file raw in 1 MiB chunks.
            settle?.journal?.let { writeSettledSd(file, it, zip) }
                ?: file.inputStream().use { it.copyTo(zip, 1 shl 20) }
            zip.closeEntry()
        }
    }
}

/** Unpacks a session package into `dest`; true when it then holds a session file. */
fun unzipPackable(input: InputStream, dest: File, nandMax: Long = NAND_FILE_MAX_BYTES): Boolean =
    try {
        // Entry paths are cut to their last name segment and only packable names or the gzipped
        // NAND are written, each straight into dest.
        dest.mkdirs()
        ZipInputStream(input).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val name = File(entry.name).name
                // The NAND arrives gzipped and is inflated under a size cap; other entries are
                // copied as they are.
                if (!entry.isDirectory && name == "$NAND_FILE.gz") {
                    // A NAND image already in `dest` is kept.
                    if (!File(dest, NAND_FILE).exists()) unpackNand(zip, dest, nandMax)
                } else if (!entry.isDirectory && packableName(name)) {
                    File(dest, name).outputStream().use { zip.copyTo(it, 1 shl 20) }
                }
            }
        }
        // Success means the unpacked files include a session file; any exception gives false.
        sessionFile(dest) != null
    } catch (e: Exception) { false }

private fun unpackNand(input: ZipInputStream, dest: File, nandMax: Long) {
    // Inflates into a hidden temp renamed to NAND_FILE only when complete; passing nandMax deletes
    // the temp and throws.
    val tmp = File(dest, ".$NAND_FILE.tmp-unzip")
    try {
        // nonClosing keeps the gzip reader's close from closing the zip stream and cutting off the
        // remaining entries.
        tmp.outputStream().use { out -> GZIPInputStream(input.nonClosing(), 1 shl 16).use { gz ->
            val buf = ByteArray(1 shl 20)
            var total = 0L
            while (true) {
                val n = gz.read(buf)
                if (n < 0) break
                total += n
                if (total > nandMax)
                    throw IOException("The NAND is too big.")
                out.write(buf, 0, n)
            }
        } }
    } catch (e: Exception) {
        tmp.delete(); throw e
    }
    if (!tmp.renameTo(File(dest, NAND_FILE)))
        throw IOException("Couldn't unpack the NAND.")
}

// The zip owns this stream; the gzip layer must not close it mid-file.
private fun InputStream.nonClosing() =
    object : FilterInputStream(this) { override fun close() {} }

/** Strips a trailing " N" counter when the name without it is taken. */
fun baseName(name: String, taken: Set<String>): String {
    // Only a space and digits after a non-space count as a counter, dropped only when the rest is
    // taken: Foo 3 gives Foo when Foo is taken, else Foo 3.
    val spaced = Regex("^(.*\\S) (\\d+)$").find(name)
    val base = if (spaced != null && spaced.groupValues[1] in taken) spaced.groupValues[1] else name
    return base
}

/** The base name with the first counter from 2 that no taken name has. */
fun copyName(name: String, taken: Set<String>): String {
    // Counting starts at 2 on the base; Foo with Foo and Foo 2 taken gives Foo 3.
    val base = baseName(name, taken)
    var n = 2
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
    // The destination must not exist yet; it is created below and marked with COPY_PART.
    if (dest.exists()) return "Couldn't duplicate the session."
    // Without copyCard only the NAND is settled, and the names in Cards.cardFiles are left out.
    val settles = listOfNotNull(if (copyCard) sdSettleOf(from) else null,
        sdSettleOf(from, nand = true))
    // slot.json is never copied; the caller writes a fresh slot for the copy.
    val plain = from.listFiles()
        ?.filter { it.isFile && packableName(it.name) && it.name != "slot.json" &&
            (copyCard || it.name !in Cards.cardFiles) }
        .orEmpty()
    val machine = sessionFile(from)
    // The machine file becomes session.frond and any settings file session.frond.settings.json; a
    // card with a full snapshot is copied from the snapshot, which is added under the card's name
    // even when the card file is missing.
    val files = plain.map { file ->
        val settle = settles.firstOrNull { it.full != null && file.name == it.sibling }
        (settle?.full ?: file) to when {
            file == machine -> "session.frond"
            file.name.endsWith(".frond.settings.json") -> "session.frond.settings.json"
            else -> file.name
        }
    } + settles.mapNotNull { s ->
        s.full?.takeIf { plain.none { f -> f.name == s.sibling } }?.let { it to s.sibling }
    }
    val bytes = files.sumOf { it.first.length() }
    // Needs 16 MiB beyond the files; the message rounds up, so 250000000 bytes reports 251 MB.
    if (free < bytes + (16 shl 20)) {
        return "Not enough free space to duplicate this machine. It needs " +
            "${bytes / 1_000_000 + 1} MB."
    }
    try {
        // The marker flags the copy as unfinished, for removeStaleImports.
        if (!dest.mkdirs() || !File(dest, COPY_PART).createNewFile()) throw IOException("no folder")
        val buf = ByteArray(1 shl 20)
        for ((file, name) in files) {
            // cancelled is polled before each file and each 1 MiB chunk; a journal-applied copy is
            // checked only before it starts.
            if (cancelled()) throw CancellationException()
            File(dest, name).outputStream().use { out ->
                val journal = settles.firstOrNull { it.sibling == name }?.journal
                journal?.let { writeSettledSd(file, it, out) } ?: file.inputStream().use { input ->
                while (true) {
                    if (cancelled()) throw CancellationException()
                    val n = input.read(buf); if (n < 0) break
                    out.write(buf, 0, n)
                }
                }
            }
        }
        return null
    } catch (e: CancellationException) {
        // Cancellation and failure both remove the partial copy.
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
    // Without the lock an existing folder means the session is running; no folder at all counts as
    // already deleted.
    val lock = Cards.tryRunLock(dir) ?: return if (dir.isDirectory) "Stop $name first." else null
    return lock.use {
        if (keepCard) {
            // A cancelled card copy comes back as Delete cancelled. and is reported as Copy
            // cancelled.; any other message stops the delete.
            when (val error = Cards.keepCardOf(sessions, dir, cancelled, progress, COPY_CANCELLED)) {
                null -> {}
                "Delete cancelled." -> return "Copy cancelled."
                else -> return error
            }
        }
        var deleted = false
        // Deleted inside locked, which delete uses to hold the metadata lock; deleteRecursively is
        // false when anything remains.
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
    // Reconciles first so the slot and library match the folder; any message aborts.
    Cards.reconcile(sessions, from)?.let { return it }
    val fromSlot = Cards.readSlot(from)
    val sd = Cards.cardFileIn(from)
    // The card is independent only when a card file exists and the slot's card has a library
    // entry; a card file without one aborts.
    val sourceCard = if (sd != null) fromSlot.card?.let { Cards.readCard(Cards.entryDir(library, it)) } else null
    val independent = sd != null && sourceCard != null
    if (sd != null && !independent) return "Couldn't duplicate the session."
    // The link kept is the slot's link, else the independent card's own id.
    val keepLink = fromSlot.link ?: if (independent) fromSlot.card else null
    // COPY is refused when the folder holds no card file but a link exists, since there are no
    // card bytes to copy.
    if (wanted == CardChoice.COPY && !independent && keepLink != null) {
        return "Its card isn't in it. Link it or leave it out."
    }
    val linked = independent || keepLink != null
    // With no card linked or independent, COPY is forced whatever was asked.
    val choice = if (!linked) CardChoice.COPY else wanted
    copyMachine(from, dest, Cards.freeSpace(sessions), choice == CardChoice.COPY, cancelled)
        ?.let { return it }
    // The copy's slot links the original's card only when LINK was chosen.
    val copied = Cards.Slot(present = true,
        link = if (choice == CardChoice.LINK) keepLink else null, swap = fromSlot.swap ||
            linked)
    // The slot is written unless the source had none and nothing is linked; a failed write drops
    // dest.
    if ((!fromSlot.present && !linked) || Cards.writeSlot(dest, copied)) {
        Cards.LibraryLock(library).use { lock ->
            if (!lock.ok) { dest.deleteRecursively(); return "The card library is busy. Try again." }
            if (choice == CardChoice.COPY && independent) {
                val old = sourceCard!!
                // COPY of an independent card makes a new library entry with new id, identity and
                // free name and dest as machine, then points the copy's slot at it; any failure
                // removes both.
                val duplicated = old.copy(id = Cards.newId(), name = Cards.freeCardName(library, old.name),
                    created = Cards.now(), machine = dest.name, identity = Cards.newIdentity())
                val newSlot = copied.copy(card = duplicated.id, name = duplicated.name)
                val cardDir = Cards.entryDir(library, duplicated.id)
                if (!Cards.writeSlot(dest, newSlot) || !cardDir.mkdirs() || !Cards.writeCard(cardDir, duplicated)) {
                    cardDir.deleteRecursively(); dest.deleteRecursively()
                    return "Couldn't duplicate the session."
                }
            }
            // Under LINK the source slot is rewritten to link the kept id when it didn't already,
            // such as when it only owned the card.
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
    // The card entry is deleted only when its machine is dest's folder name, so a card another
    // session owns stays.
    val library = Cards.libraryFor(sessions)
    val claimed = Cards.readSlot(dest).card
    if (claimed != null) {
        val pointed = Cards.entryDir(library, claimed)
        if (Cards.readCard(pointed)?.machine == dest.name) pointed.deleteRecursively()
    }
    dest.deleteRecursively()
}
