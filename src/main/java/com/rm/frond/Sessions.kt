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
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import org.json.JSONObject

/**
 * Stores sessions: `filesDir/sessions/<session-id>/` owns every file of that session, with the
 * session's JSON metadata beside its `session.frond` file. Older flat layouts are migrated into
 * per-session folders when sessions are listed.
 */
object Sessions {
    private const val MAGIC = 427821081L
    private const val VERSION = 9L
    private const val FIRST_NAMED_VERSION = 6L
    private const val DEVICE_NAME_SIZE = 32

    private class Header(val magic: Long, val version: Long, val device: String?)

    fun folder(context: Context): File =
        File(context.filesDir, "sessions").apply { mkdirs() }

    fun machine(context: Context, id: String): File = File(folder(context), id)
    private fun meta(context: Context, id: String): File = File(machine(context, id), "$id.json")
    private fun data(context: Context, id: String): File = File(machine(context, id), "session.frond")

    /** Every session, most recently used or saved first. */
    fun list(context: Context): List<Session> {
        removeStaleSaves(context)
        migrate(context)
        return folder(context).listFiles { file -> file.isDirectory }.orEmpty()
            .mapNotNull { read(context, it.name) }.sortedByDescending {
                // A saved session sorts by the later of its last use and its save time.
                maxOf(it.used, if (it.saved) it.savedAt else 0L)
            }
    }

    private fun migrate(context: Context) {
        val root = folder(context)

        root.listFiles { file -> file.isFile && file.name.endsWith(".json") }.orEmpty().forEach { metaFile ->
            val id = metaFile.name.removeSuffix(".json")
            // Skips a bare ".json" file and hidden names.
            if (id.isEmpty() || id.startsWith(".")) return@forEach
            val machine = File(root, id).apply { mkdirs() }
            // Legacy data is moved only when the folder has no session file yet. Otherwise it
            // stays in the sessions folder.
            val legacyData = File(root, "$id.frond").takeIf { it.isFile && sessionFile(machine) == null }
            legacyData?.renameTo(File(machine, "session.frond"))

            val moved = File(machine, metaFile.name)
            // Avoids renaming the metadata onto itself.
            if (metaFile.canonicalFile != moved.canonicalFile) metaFile.renameTo(moved)
        }
        // A second pass catches legacy .frond files that have no metadata beside them.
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
        return try {
            // A session folder is resolved to its session file. A folder without one yields null.
            val session = if (file.isDirectory) sessionFile(file) ?: return null else file
            // A wrapped file holds the NOR data at the offset reported by inspect.
            val offset = if (DanaSession.wrapped(session)) {
                DanaSession.inspect(session)?.offset ?: return null
            } else 0L
            DataInputStream(BufferedInputStream(FileInputStream(session))).use { input ->
                readNor(input, offset, device, supportedSizes, read)
            }
        } catch (_: Exception) {
            // Any read or format error, including a short file, yields null.
            null
        }
    }

    private fun <T> readNor(
        input: DataInputStream,
        offset: Long,
        device: Device?,
        supportedSizes: Set<Long>?,
        read: (InputStream, Long) -> T?
    ): T? {
        var offset = offset
        // skip may move less than asked, so it loops. A result of zero or less means the stream
        // ended before the image, so the session is refused.
        while (offset > 0) { val n = input.skip(offset); if (n <= 0) return null; offset -= n }
        if (read32(input) != MAGIC) return null
        val version = read32(input)
        // Accepts header versions FIRST_NAMED_VERSION through VERSION inclusive, that is 6 to 9.
        if (version < FIRST_NAMED_VERSION || version >= VERSION + 1) return null
        val deviceId = ByteArray(DEVICE_NAME_SIZE)
        input.readFully(deviceId)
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
            val lp = read32(input); if (lp > 3) return null
            // Each skipped record is 92 bytes in version 7 and 100 bytes from version 8. For
            // example, lp = 2 in version 9 skips 200 bytes.
            var rec = lp * (if (version == 7L) 92L else 100L)
            while (rec > 0) { val n = input.skip(rec); if (n <= 0) return null; rec -= n }
        } else {
            rawSize = read32(input); flashSize = read32(input)
            rawRanges = (0 until 4).map { read32(input) }
            // Before version 7 the last of the four ranges must be at most 128 MiB and a multiple
            // of 512 bytes.
            if (rawRanges.last() > 128 * 1024 * 1024 || rawRanges.last() % 512 != 0L) return null
        }
        // Reject out-of-range sizes before summing them.
        val fields = listOf(rawSize, flashSize) + rawRanges
        // Checking each field against 512 MiB first keeps the sum of at most six fields far from
        // Long overflow. A read64 value with its top bit set comes back negative and is rejected
        // here.
        if (fields.any { it < 0 || it > 512 * 1024 * 1024 } ||
            fields.sum() > 512 * 1024 * 1024 ||
            rawSize > 1024 * 1024 || flashSize <= 0 ||
            supportedSizes?.contains(flashSize) == false
        ) return null
        val inflater = Inflater()
        try {
            // Bounds how much compressed data the inflater may consume.
            val cap = InflaterInputStream(object : FilterInputStream(input) {
                // Caps the compressed bytes the inflater may pull at 2 × (rawSize + flashSize) +
                // 64 KiB. For example, rawSize 1 MiB and flashSize 16 MiB allow 35,717,120 bytes.
                // Past the cap the stream reports end of input, so the inflate fails and withNor
                // returns null.
                var left = 2L * (rawSize + flashSize) + 65_536L

                override fun read(): Int =
                    if (left <= 0) -1 else super.read().also { if (it >= 0) left-- }

                override fun read(b: ByteArray, off: Int, len: Int): Int {
                    if (left <= 0) return -1
                    // Never asks for more than the bytes still allowed; the result fits an Int
                    // because it is at most len.
                    val n = (minOf(len.toLong(), left)).toInt()
                    // Only positive counts are subtracted, so a zero-length read leaves the
                    // allowance unchanged.
                    return `in`.read(b, off, n).also { if (it > 0) left -= it }
                }
            }, inflater, 65_536)
            // The inflated stream holds rawSize bytes before the flash image; they are read and
            // discarded so that [read] starts at the image.
            var raw = rawSize
            val buffer = ByteArray(65_536)
            while (raw > 0) {
                val n = minOf(raw, buffer.size.toLong()).toInt()
                // A stream that ends before rawSize bytes means the data is truncated, and the
                // session is refused.
                val count = cap.read(buffer, 0, n); if (count < 0) return null; raw -= count
            }
            // [read] gets the stream positioned at the flash image; nothing here stops it reading
            // past flashSize.
            return read(cap, flashSize)
        } finally {
            // Ends the inflater on every path so its native memory is released; closing the outer
            // stream does not cover this.
            inflater.end()
        }
    }

    /**
     * Little-endian unsigned 32-bit value in 0..2^32-1. For example, the bytes 01 00 00 80 give
     * 0x80000001.
     */
    private fun read32(input: DataInputStream): Long = ByteArray(4).also(input::readFully).let {
        ((it[0].toLong() and 0xFF) or ((it[1].toLong() and 0xFF) shl 8) or
            ((it[2].toLong() and 0xFF) shl 16) or ((it[3].toLong() and 0xFF) shl 24))
    }
    /**
     * The low word comes first.
     */
    private fun read64(input: DataInputStream): Long = read32(input) or (read32(input) shl 32)

    /** MD5 of a session's NOR flash image, as lowercase hex. */
    fun norMd5(file: File, supportedSizes: Set<Long>? = null): String? =
        withNor(file, supportedSizes = supportedSizes) { input, flashSize ->
            val digest = MessageDigest.getInstance("MD5")
            val buffer = ByteArray(65_536); var left = flashSize
            while (left > 0) {
                val n = input.read(buffer, 0, minOf(left, buffer.size.toLong()).toInt())
                // A stream that ends early yields null rather than the hash of a partial image.
                if (n < 0) return@withNor null; digest.update(buffer, 0, n); left -= n
            }
            // Two hex digits per byte, so 32 characters in all.
            digest.digest().joinToString("") { "%02x".format(it) }
        }

    /**
     * A session's validated firmware-parameter table. Only the header region of the NOR image is
     * read, not the whole image.
     */
    internal fun firmwareInfo(file: File, device: Device): Firmware.NorInfo? {
        // Allowed image sizes are the device's own NOR size plus each variant's.
        val compressedSizes = (device.firmwareVariants.map { it.norSize } + device.norSize).toSet()
        return withNor(file, device, compressedSizes) { input, flashSize ->
            val headerEnd = (device.firmwareVariants.map { it.headerOffset } + device.headerOffset).max() + 256L
            // The header must fit inside the image and within 1 MiB before it is buffered in
            // memory.
            if (headerEnd > flashSize || headerEnd > 1L shl 20) return@withNor null
            val header = ByteArray(headerEnd.toInt())
            DataInputStream(input).readFully(header)
            val info = Firmware.inspect(flashSize, listOf(device)) { offset, length ->
                if (offset < 0 || offset > header.size - length) null
                else header.copyOfRange(offset.toInt(), offset.toInt() + length)
            }
            // An image whose size differs from the device's own NOR size is accepted only when it
            // matched a variant.
            info.takeIf { it.validLayout && (flashSize == device.norSize || it.variant != null) }
        }
    }

    fun read(context: Context, id: String): Session? = try {
        if (id.isEmpty()) return null
        val metadata = meta(context, id)
        if (!metadata.isFile) return null
        val json = SessionMetadata.read(metadata) {
            val legacyModel = Device.byId(JSONObject(meta(context, id).readText()).optString("device"))
            Settings.legacyMachine(context, legacyModel)
        }
        val device = Device.byId(json.getString("device"))
        val currentMachine = machine(context, id)
        val sessionPath = sessionPathIn(currentMachine)
        // A known device whose session file is missing is not treated as legacy. An unreadable
        // header counts as version 0, which is legacy.
        val legacy = device == null || sessionPath.isFile &&
            (header(sessionPath)?.version ?: 0L) < FIRST_NAMED_VERSION

        Session(id, json.getString("name"), device, json.getLong("created"),
            json.optLong("used"), currentMachine, legacy,
            MachineSettings.from(json.optJSONObject("settings")))
    } catch (_: Exception) {
        null
    }

    @Throws(IOException::class)
    private fun write(context: Context, s: Session) {
        // Sessions without a known device can't be written.
        val device = s.device ?: throw IOException("old session")
        machine(context, s.id).mkdirs()
        val json = JSONObject().put("name", s.name).put("device", device.id)
            .put("created", s.created)
            .put("used", s.used).put("settings", s.settings.json())
        SessionMetadata.write(meta(context, s.id), json)
    }

    /** A name no session uses yet: [base], else "[base] 2", "[base] 3", and so on. */
    fun freeName(context: Context, base: String): String {
        // Names are compared exactly. For example, with "X" and "X 2" taken, the result is "X 3".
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
        // Wrapped sessions are refused before any folder or lock is touched.
        if (DanaSession.wrapped(s.file)) return "Android can't duplicate a session with independent cards yet."
        val device = s.device
        if (s.old || device == null) return "This session was saved by an older Frond."
        val id = UUID.randomUUID().toString()
        val destination = machine(context, id)
        val name = copyName(s.name, list(context).map { it.name }.toSet())
        // The new folder is marked as in progress until it is complete.
        activeImports.add(id)
        try {
            // A null lock means the session is running, so it is not copied.
            val lock = Cards.tryRunLock(s.folder) ?: return "Stop ${s.name} first."
            lock.use {
                duplicateMachine(folder(context), s.folder, destination, cancelled, choice)?.let { return it }
                return try {
                    write(context, Session(id, name, device, System.currentTimeMillis(),
                        System.currentTimeMillis(), destination, settings = s.settings))
                    // The ".copy.part" marker is removed only after the metadata is written. On
                    // failure dropDuplicate removes the copy.
                    File(destination, ".copy.part").delete()
                    null
                } catch (_: Exception) {
                    dropDuplicate(folder(context), destination)
                    "Couldn't duplicate the session."
                }
            }
        } finally {
            activeImports.remove(id)
        }
    }

    fun rename(context: Context, s: Session, name: String) {
        // Blank names are ignored, and other names are stored trimmed.
        SessionMetadata.update(meta(context, s.id)) { root ->
            if (name.isNotBlank()) root.put("name", name.trim())
        }
    }

    fun markUsed(context: Context, s: Session) {
        SessionMetadata.update(meta(context, s.id)) { root ->
            root.put("used", System.currentTimeMillis())
        }
    }

    /** Applies [change] to a session's stored settings. */
    fun updateSettings(context: Context, id: String, change: (MachineSettings) -> MachineSettings) {
        // Fails when the session no longer exists.
        read(context, id) ?: throw IOException("session no longer exists")
        // Settings are read, changed and written back within one update of the metadata file.
        SessionMetadata.update(meta(context, id)) { root ->
            root.put("settings", change(MachineSettings.from(root.optJSONObject("settings"))).json())
        }
    }

    /** The session file path for [path], or [path] itself when it doesn't belong to a session. */
    fun resolve(context: Context, path: String?): String? = forPath(context, path)?.file?.path ?: path

    fun forPath(context: Context, path: String?): Session? {
        // Migrates first so that legacy flat paths resolve to their new per-session folders.
        migrate(context)
        val file = File(path ?: return null)
        val root = folder(context).canonicalFile
        // Falls back to the absolute path when canonicalisation fails.
        val key = try { file.canonicalFile } catch (_: Exception) { file.absoluteFile }
        val parent = key.parentFile ?: return null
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
        // An empty id would make machine() resolve to the sessions folder itself, and every
        // session would be deleted.
        require(s.id.isNotEmpty())
        return deleteMachine(folder(context), machine(context, s.id), s.name,
            s.saved && !s.old, cancelled, progress) { work ->
            SessionMetadata.locked(meta(context, s.id)) { work() }
        }
    }

    /** Writes [s] to [to] as a packable archive; returns an error message, or null. */
    fun export(context: Context, s: Session, to: Uri): String? {
        if (DanaSession.wrapped(s.file))
            return refuseOutput(context, to, "Android can't export a session with independent cards yet. Export each card separately.")
        // The folder is passed to reconcile only when the run lock was obtained. Otherwise null is
        // passed.
        Cards.tryRunLock(s.folder).use { lock ->
            Cards.reconcile(folder(context), lock?.let { s.folder })
        }
        // If writing fails, the partly written document is deleted and deletion errors are
        // ignored.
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
        val current = forPath(context, session)
        val care = current?.device?.takeIf { it.linkedCards }
        if (care != null) {
            // Asks each storage slot for its state. A failed reply counts as null when checking
            // whether a copy is allowed.
            val replies = care.storageSlots.map { link.request("${it.commandPrefix}state") }
            val containers = replies.map { if (it.ok) it.message else null }
            DanaCardProtocol.sessionCopyError(containers, care.storageSlots.size)?.let {
                return refuseOutput(context, to, it)
            }
        }
        val staging = File(context.cacheDir, "sessions").apply { mkdirs() }
        // Clears any earlier staged copy so that stale files aren't packed.
        val stage = File(staging, "copy").apply { deleteRecursively(); mkdirs() }
        val live = try {
            val save = link.request("save", copySavePath(
                stage, forPath(context, session)?.device?.runs68k == true), 120L)
            if (!save.ok) throw IOException(save.message)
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
            // The staged copy is removed whether or not the export succeeded.
            stage.deleteRecursively()
        }
        return if (live) null else "Couldn't save the copy."
    }

    private fun refuseOutput(context: Context, to: Uri, message: String): String {
        try {
            DocumentsContract.deleteDocument(context.contentResolver, to)
        } catch (_: Exception) {
        }
        return message
    }

    fun recoveryFolder(context: Context): File = File(context.filesDir, "recovery")
    fun recoveryMachine(context: Context): File = File(recoveryFolder(context), "before-exchange")
    fun recoveryFile(context: Context): File = sessionPathIn(recoveryMachine(context))
    private fun recoveryMeta(context: Context): File = File(recoveryMachine(context), "before-exchange.json")
    private fun recoverySession(context: Context): File = recoveryFile(context)

    fun dropRecovery(context: Context) {
        // Removes the contents but keeps the recovery folder itself.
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
            // The device comes from the session file header, not from the metadata.
            val model = Device.byId(header(recovery)?.device) ?: return null
            // Unreadable metadata falls back to the device label as the name and to the legacy
            // machine settings.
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
            activeImports.add(id)
            try {
                val destination = machine(context, id).apply { mkdirs() }
                // Cards are moved first and the session file second. If either step fails, the new
                // folder is deleted.
                if (!moveRecoveryCards(recoveryMachine(context), recovery, destination) ||
                    !recovery.renameTo(data(context, id))
                ) {
                    destination.deleteRecursively(); return null
                }
                // Any existing " before exchange" suffix is stripped before it is added again, so
                // repeated recoveries don't stack it. freeName then appends " 2" and so on if
                // needed.
                val recoveredName = freeName(context, "${originalName.removeSuffix(" before exchange")} before exchange")
                try {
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
            // The recovery folder is emptied whether adoption succeeded or not.
            dropRecovery(context)
        }
    }

    /**
     * A wrapped file reports MAGIC as its magic. A plain file starts with a little-endian magic
     * and version, then a NUL-padded ASCII device name from version 6.
     */
    private fun header(file: File): Header? = try {
        if (DanaSession.wrapped(file)) {
            DanaSession.inspect(file)?.let { Header(MAGIC, it.version, it.device) }
        } else {
            DataInputStream(file.inputStream()).use { input ->
                val bytes = ByteArray(8 + DEVICE_NAME_SIZE)
                input.readFully(bytes, 0, 8)
                val version = decode32(bytes, 4)
                val name = if (version >= FIRST_NAMED_VERSION) {
                    input.readFully(bytes, 8, DEVICE_NAME_SIZE)
                    val raw = bytes.copyOfRange(8, bytes.size)
                    val length = raw.indexOf(0).takeIf { it >= 0 } ?: raw.size
                    String(raw, 0, length, Charsets.US_ASCII)
                } else null
                Header(decode32(bytes, 0), version, name)
            }
        }
    } catch (_: IOException) { null }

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
        val id = UUID.randomUUID().toString()
        activeImports.add(id)
        val destination = machine(context, id).apply { mkdirs() }
        val staging = File(destination, ".import.part").apply { mkdirs() }
        try {
            val input = context.contentResolver.openInputStream(from) ?: return "Couldn't read that file."
            val unpacked = input.use { source ->
                val buffered = if (source.markSupported()) source else BufferedInputStream(source)
                // Sniffs the first bytes without consuming them. An exported ZIP starts with "PK",
                // and reset() rewinds so the whole stream is still read.
                buffered.mark(4)
                val head = ByteArray(4)
                // A source shorter than 2 bytes is not treated as a ZIP.
                val signed = buffered.read(head) >= 2 && head[0] == 0x50.toByte() && head[1] == 0x4b.toByte()
                buffered.reset()
                if (signed) {
                    unzipPackable(buffered, staging)
                } else {
                    // Anything that isn't a ZIP is stored as the raw session file.
                    File(staging, "session.frond").outputStream().use { output -> buffered.copyTo(output, 1_048_576) }
                    true
                }
            }
            if (!unpacked) return "Couldn't read that file."
            val main = sessionFile(staging) ?: return "That isn't a Frond session."
            if (DanaSession.wrapped(main))
                return "Importing a session with independent cards requires its portable folder, which Android can't import yet."
            // An unreadable header becomes magic 0, which is reported as not a Frond session.
            val info = header(main) ?: Header(0, 0, null)
            val model = Device.byId(info.device)
            // The checks run in order: magic, then a newer version, then an older version, then
            // the device.
            val problem = when {
                info.magic != MAGIC -> "That isn't a Frond session."
                info.version > VERSION -> "That session is from a newer Frond."
                info.version < FIRST_NAMED_VERSION -> "That session is from an older Frond and can't be opened."
                model == null || model !in Device.shown -> "That session is for a device Frond can't run here yet."
                info.version >= 7 -> checkImportedSiblings(staging, main, Cards.readSlot(staging).swap)
                else -> null
            }
            if (problem != null) return problem
            if (main != File(destination, "session.frond") && !main.renameTo(File(destination, "session.frond")))
                return "Couldn't save the session."
            // Move the card and slot files that came with the session.
            listOf("sd.frondsd", "ms.frondms", "ms.frondmsp", "nand.frondnand", "slot.json").forEach { name ->
                File(staging, name).takeIf { it.isFile }?.renameTo(File(destination, name))
            }
            File(destination, "session.frond.settings.json").takeIf { it.isFile }?.delete()
            val requestedName = displayName(context, from)?.substringBeforeLast('.')
                ?.takeUnless { it.isBlank() } ?: model!!.label
            val sessionName = freeName(context, requestedName)
            Cards.adoptImportedCard(folder(context), destination, "$sessionName card")?.let { return it }
            write(context, Session(id, sessionName, model!!, System.currentTimeMillis(), 0L, destination))
            return null
        } catch (_: Exception) {
            // On any exception the whole new folder is removed.
            destination.deleteRecursively()
            return "Couldn't save the session."
        } finally {
            staging.deleteRecursively()
            // Without a session file the new folder is removed again.
            if (!data(context, id).isFile) destination.deleteRecursively()
            activeImports.remove(id)
        }
    }

    private fun displayName(context: Context, uri: Uri): String? = try {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    } catch (_: Exception) { null }
}
