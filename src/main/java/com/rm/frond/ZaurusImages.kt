/*
 * Validates and stages the disk images a Zaurus machine directory needs: the NAND image, an
 * optional CS0 boot PROM and the internal CF image. stage copies each picked content URI into the
 * directory through copy and copyImage, then checks each result with the same validators that
 * portableError runs over an existing directory. portableError returns the first problem it finds
 * as a user-facing message, or null when the directory is usable. Picks holds the chosen URIs and
 * CF creation options and round-trips them through JSON.
 */
package com.rm.frond

import android.content.ContentResolver
import android.net.Uri
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import org.json.JSONObject

object ZaurusImages {
    const val NAND = "zaurus-nand.bin"
    const val CF = "microdrive.img"
    const val CF_ID = "microdrive.id"
    const val CF_COMMIT = "microdrive.commit"
    const val EXTERNAL_CF = "cf.frondcf"
    const val CF_SLOT = "cf-slot.json"
    const val PROM = "zaurus-prom.bin"
    const val MAX_EXTERNAL_CF_BYTES = 2147483648L

    private const val MAX_CF_BYTES = 137438953472L
    private const val RAW_NAND_BYTES = 17301504L
    /**
     * A DBK is the raw image plus a 16-byte file header and a 16-byte prefix on each of the 1024
     * block records, so 16 + 1024 * 16 = 16400 extra bytes.
     */
    private const val DBK_BYTES = RAW_NAND_BYTES + 16400L
    private const val LARGE_RAW_NAND_BYTES = 138412032L
    private const val LARGE_DBK_BYTES = LARGE_RAW_NAND_BYTES + 16400L
    /**
     * 1 shl 23 is 8388608 bytes, the 8 MiB the PROM messages ask for.
     */
    private const val PROM_BYTES = 1L shl 23
    private const val CF_JOURNAL_PREFIX = "microdrive.journal-"
    private const val CF_ERROR = "Choose a raw CF image with 512-byte sectors."
    private const val C3000_NAND_ERROR =
        "Choose an SL-C3000 SYSTC300.DBK or a raw NAND image with spare bytes."
    private const val PROM_ERROR = "Choose an 8 MiB SL-C3000 CS0 boot PROM."
    private const val FONT_ERROR = "Choose an 8 MiB SL-C3000 CS0 dump."
    /**
     * Matches exactly 32 lowercase hex characters, which is the format of the CF identity, the CF
     * checkpoint and journal suffixes.
     */
    private val cfToken = Regex("[0-9a-f]{32}")
    val removableCfFiles = listOf(EXTERNAL_CF, CF_SLOT)
    /**
     * Every file name a machine directory may hold, journals excluded.
     */
    val companions = listOf(NAND, CF, PROM, CF_ID, CF_COMMIT) + removableCfFiles

    @JvmStatic private external fun nativeNandModel(path: String): String

    /**
     * Gives the largest accepted byte count for each companion name and 0 for any other name; the
     * 32-byte limit matches the token length.
     */
    fun limit(name: String): Long = when (name) {
        NAND -> LARGE_DBK_BYTES
        CF -> MAX_CF_BYTES
        PROM -> PROM_BYTES
        CF_ID, CF_COMMIT -> 32
        EXTERNAL_CF -> MAX_EXTERNAL_CF_BYTES + 1048576L
        CF_SLOT -> 1024
        else -> 0
    }

    /**
     * A journal name is the prefix followed by exactly one token, so "microdrive.journal-" alone
     * or a suffix in uppercase hex does not count.
     */
    fun journalName(name: String): Boolean =
        name.startsWith(CF_JOURNAL_PREFIX) &&
            cfToken.matches(name.removePrefix(CF_JOURNAL_PREFIX))

    /**
     * Unlike journalName, any suffix matches, and so does the dot-prefixed form.
     */
    fun ignoresJournal(name: String): Boolean =
        name.startsWith(CF_JOURNAL_PREFIX) || name.startsWith(".$CF_JOURNAL_PREFIX")

    /**
     * Checks run in a fixed order and return the first failure. When saved is false the NAND image
     * must exist and be valid; when saved is true a missing NAND is accepted, but a present one
     * must still be valid.
     */
    fun portableError(dir: File, saved: Boolean, device: Device): String? {
        val cf = File(dir, CF)
        val identity = File(dir, CF_ID)
        val commit = File(dir, CF_COMMIT)
        if (device.zaurusHasInternalCf) {
            if (!cf.isFile) return CF_ERROR
            val bytes = cf.length()
            if (bytes !in 512..MAX_CF_BYTES || cf.length() % 512 != 0L) return CF_ERROR
            // A saved directory must already hold the identity file; an unsaved one may lack it.
            if (saved && !identity.isFile) {
                return "Open and save the Zaurus once to link its internal CF image."
            }
            if ((identity.exists() && !identity.validToken()) ||
                (commit.exists() && !commit.validToken())
            ) return "The Zaurus internal CF identity or checkpoint is invalid."
        } else if (cf.exists() || identity.exists() || commit.exists()) {
            return "This Zaurus has no internal CF slot."
        }
        // Any leftover journal means a CF write is still unfinished, so the directory is refused
        // until the Zaurus is saved.
        if (dir.list()?.any(::journalName) == true) {
            return "Open the Zaurus and save it to finish the internal CF write."
        }
        val nand = File(dir, NAND)
        if ((!saved || nand.exists()) && !nand.validNand(device)) return nandError(device)
        val prom = File(dir, PROM)
        if (prom.exists() && !prom.validProm()) return PROM_ERROR
        // A slot file that ZaurusCfSlot.read cannot parse (null) is an error; a missing slot file
        // is fine.
        if (File(dir, CF_SLOT).exists() && ZaurusCfSlot.read(dir) == null) {
            return "The removable CF card state is invalid."
        }
        return null
    }

    private fun File.validToken(): Boolean =
        isFile && length() == 32L && cfToken.matches(readText())

    /**
     * readInt gives -1 only when the first four bytes are all 0xFF, so a PROM starting with that
     * pattern is refused.
     */
    private fun File.validProm(): Boolean =
        isFile && length() == PROM_BYTES &&
            DataInputStream(FileInputStream(this)).use { it.readInt() != -1 }

    /**
     * Copies the NAND first, then the optional PROM, then builds or copies the CF. Any failure
     * throws, and only the CF output is deleted on error.
     */
    fun stage(
        resolver: ContentResolver,
        device: Device,
        picks: Picks,
        dir: File,
        cancelled: () -> Boolean,
        progress: (Long, Long) -> Unit,
    ) {
        val nand = File(dir, NAND)
        val nandError = nandError(device)
        // The SL-C3000 limit is its DBK size; other models accept up to the large DBK size, and
        // validNand then checks the exact size.
        copy(resolver, Uri.parse(requireNotNull(picks.nand)), nand,
            if (device.id == "sharp-zaurus-sl-c3000") DBK_BYTES else LARGE_DBK_BYTES,
            nandError, cancelled)
        if (!nand.validNand(device)) throw IOException(nandError)
        // When creating an SL-C3000 CF image, the CS0 dump only serves as a temporary font source.
        val fontRom = device.id == "sharp-zaurus-sl-c3000" && picks.create
        var romStage: File? = null
        val prom = picks.prom
        if (prom != null) {
            val message = if (fontRom) FONT_ERROR else PROM_ERROR
            // In font mode the dump goes to the hidden ".font-rom" instead of the PROM name, so it
            // never becomes the machine's boot PROM.
            romStage = File(dir, if (fontRom) ".font-rom" else PROM)
            copy(resolver, Uri.parse(prom), romStage, PROM_BYTES, message, cancelled)
            if (!romStage.validProm()) throw IOException(message)
        }
        if (device.zaurusHasInternalCf) {
            val cf = File(dir, CF)
            if (picks.create) {
                try {
                    ZaurusCf.create(resolver, Uri.parse(requireNotNull(picks.hdd1)),
                        if (fontRom) romStage else null, picks.sizeGb, cf,
                        cancelled, progress, device.id)
                } catch (t: Throwable) {
                    // Removes a partial CF image so portableError will not later find a half-built
                    // file.
                    cf.delete()
                    throw t
                } finally {
                    // The font dump is deleted whether creation succeeds or fails.
                    if (fontRom) romStage?.delete()
                }
                if (fontRom) return
            } else {
                copy(resolver, Uri.parse(requireNotNull(picks.cf)), cf, MAX_CF_BYTES, CF_ERROR,
                    cancelled, true, progress)
                // The size is checked again after copying, because a provider may not declare one
                // and copyImage then stops only at the limit.
                if (cf.length() == 0L || cf.length() % 512 != 0L) throw IOException(CF_ERROR)
            }
        }
    }

    private fun nandError(device: Device): String =
        if (device.id == "sharp-zaurus-sl-c3000") C3000_NAND_ERROR else
            "Choose a NAND backup or a raw NAND image with spare bytes for the " +
                device.label.removePrefix("Sharp Zaurus ") + "."

    /**
     * A valid file must have the exact raw size, or the exact DBK size with well-formed records.
     * Non-C3000 models also need the native reader to report a model string equal to device.id.
     */
    private fun File.validNand(device: Device): Boolean {
    if (!isFile) return false
    val sl = device.id == "sharp-zaurus-sl-c3000"
    val raw = if (sl) RAW_NAND_BYTES else LARGE_RAW_NAND_BYTES
    val dbk = if (sl) DBK_BYTES else LARGE_DBK_BYTES
    val block = if (sl) 16384 else 131072
    val top = if (sl) 0x6a0000 else 0x680000
    val size = length()
    if (size != raw && (size != dbk || !validDbkRecords(block, top))) return false
    if (sl) return true
    System.loadLibrary("frondcard")
    return nativeNandModel(path) == device.id
}

    // A DBK backup starts with a JFFS2TOP header followed by 1024 block records,
    // each tagged with its little-endian offset and an erase/good marker.
    private fun File.validDbkRecords(block: Int, top: Int): Boolean {
        // Each block stores block + block / 32 data bytes: 16384 + 512 = 16896 for the SL-C3000
        // and 131072 + 4096 = 135168 otherwise. With the 16-byte prefix, 16 + 1024 * (16896 + 16)
        // = 17317904, which is DBK_BYTES.
        val data = block + block / 32
        val header = ByteArray(16)
        return RandomAccessFile(this, "r").use { input ->
            input.readFully(header, 0, 12)
            // The header is 12 ASCII bytes followed by a little-endian top value that must equal
            // the model's top.
            if (!header.copyOf(12).contentEquals("[I]JFFS2TOP:".toByteArray(Charsets.US_ASCII)) ||
                input.read32() != top
            ) return@use false
            repeat(1024) { index ->
                input.seek(index * (data + 16L) + 16)
                if (input.read32() != index * block) return@use false
                input.readFully(header, 0, 4)
                val marker = String(header, 0, 4, Charsets.US_ASCII)
                if (marker != "[E] " && marker != "[GL]" && marker != "[GP]") return@use false
            }
            true
        }
    }

    /**
     * readInt reads big-endian, and swapping the bytes yields the little-endian value the DBK
     * stores.
     */
    private fun RandomAccessFile.read32(): Int = java.lang.Integer.reverseBytes(readInt())

    private fun copy(
        resolver: ContentResolver,
        uri: Uri,
        target: File,
        limit: Long,
        error: String,
        cancelled: () -> Boolean,
        sparse: Boolean = false,
        progress: (Long, Long) -> Unit = { _, _ -> },
    ) {
        if (cancelled()) throw CancellationException()
        // A negative declared size is treated as unknown; a known size above the limit fails
        // before any byte is read.
        val declared = HostFiles.size(resolver, uri)?.takeIf { it >= 0 }
        if (declared != null && declared > limit) throw IOException(error)
        resolver.openInputStream(uri)?.use {
            copyImage(it, target, limit, declared, sparse, error, cancelled, progress)
        } ?: throw IOException("Couldn't read the selected file.")
    }

    fun copyImage(
        input: InputStream,
        target: File,
        maximum: Long,
        length: Long? = null,
        sparse: Boolean = true,
        message: String = "The Zaurus image is too large.",
        cancelled: () -> Boolean = { false },
        progress: (Long, Long) -> Unit = { _, _ -> },
    ) {
        // Reads in 1 MiB chunks; the zero buffer exists only in sparse mode and serves for
        // comparison.
        val buffer = ByteArray(1 shl 20)
        val zeroes = if (sparse) ByteArray(buffer.size) else null
        val output = RandomAccessFile(target, "rw")
        var total = 0L
        var shown = -1L
        output.use {
            it.setLength(0)
            while (true) {
                if (cancelled()) throw CancellationException()
                var size = 0
                // Fills the whole chunk unless the stream ends, so chunk boundaries and zero
                // detection do not depend on how the stream splits its reads.
                while (size < buffer.size) {
                    val read = input.read(buffer, size, buffer.size - size)
                    if (read < 0) break
                    if (read > 0) {
                        size += read
                    } else {
                        // A read that returns 0 falls back to a single-byte read, which blocks or
                        // reports the end, so the loop cannot spin.
                        val value = input.read()
                        if (value < 0) break
                        buffer[size++] = value.toByte()
                    }
                }
                if (size == 0) break
                total += size
                // Checked before the chunk is written, so an oversized or longer-than-declared
                // input fails without writing past the limit.
                if (total > maximum || length != null && total > length) throw IOException(message)
                // All-zero chunks are skipped to leave holes in the sparse output.
                if (zeroes != null &&
                    if (size == buffer.size) buffer.contentEquals(zeroes)
                    else buffer.take(size).all { b -> b == 0.toByte() }
                ) it.seek(total) else it.write(buffer, 0, size)
                // The callback fires only when the whole percentage changes: for a 200 MiB file
                // read in 1 MiB chunks, 1 MiB gives 0%, 2 MiB gives 1% and a call, 3 MiB gives 1%
                // and no call.
                if (length != null && length > 0) {
                    val percent = total * 100 / length
                    if (percent != shown) {
                        shown = percent
                        progress(total, length)
                    }
                }
            }
            // A stream shorter than its declared size is an error even when every chunk was valid.
            if (length != null && total != length) {
                throw IOException("The selected file ended early.")
            }
            // Setting the length explicitly keeps a trailing hole that was skipped with seek, then
            // the sync flushes the data to storage.
            it.setLength(total)
            it.fd.sync()
        }
    }

    data class Picks(
        val nand: String? = null,
        val cf: String? = null,
        val prom: String? = null,
        val create: Boolean = false,
        val hdd1: String? = null,
        val sizeGb: Int = 4,
    ) {
        /**
         * The NAND is always required; for a model with an internal CF, create mode needs hdd1 and
         * copy mode needs cf.
         */
        fun ready(device: Device): Boolean =
            nand != null && (!device.zaurusHasInternalCf ||
                if (create) hdd1 != null else cf != null)

        /**
         * With org.json, putting a null value removes the key, so unset picks are left out of the
         * JSON rather than stored as null.
         */
        fun putInto(json: JSONObject): JSONObject = json.put("zaurusNand", nand)
            .put("zaurusCf", cf)
            .put("zaurusProm", prom)
            .put("zaurusCreate", create)
            .put("zaurusHdd1", hdd1)
            .put("zaurusSizeGb", sizeGb)

        companion object {
            fun from(json: JSONObject, deviceId: String = "sharp-zaurus-sl-c3000"): Picks {
                // A stored size that is not in the device's size list falls back to the device
                // default.
                val requested = json.optInt("zaurusSizeGb", ZaurusCf.defaultSizeGb(deviceId))
                val sizes = ZaurusCf.sizes(deviceId)
                return Picks(json.uri("zaurusNand"), json.uri("zaurusCf"),
                    json.uri("zaurusProm"), json.optBoolean("zaurusCreate"),
                    json.uri("zaurusHdd1"), requested.takeIf { it in sizes }
                        ?: ZaurusCf.defaultSizeGb(deviceId))
            }

            // optString returns an empty string for a missing key, which is mapped to null here.
            private fun JSONObject.uri(key: String): String? =
                optString(key).takeIf { it.isNotEmpty() }
        }
    }
}
