package com.rm.frond

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.util.Calendar
import java.util.zip.CRC32

/**
 * A FAT filesystem on a card image, read and written without the OS. Every operation
 * runs in [CardStorage]; this class only opens and closes it over a [CardFile].
 */
class FatImage private constructor(
    private val card: CardFile,
    /** Whether this filesystem owns [card] and closes it on [close]; a filesystem
     *  opened [over] a card leaves the card's lifetime to its owner. */
    private val owned: Boolean,
) : AutoCloseable {

    private var handle = 0L
    private fun live(): Long = if (handle != 0L) handle else throw IOException("The card is closed.")

    /** The cluster size in bytes. */
    val clusterBytes: Int get() = CardStorage.fatNumbers(live())[0].toInt()

    /** Free space, in bytes. */
    val freeBytes: Long get() = CardStorage.fatNumbers(live())[1]

    /** The card's capacity in bytes. */
    val totalBytes: Long get() = CardStorage.fatNumbers(live())[2]

    /** Bytes written so far. */
    val bytesWritten: Long get() = CardStorage.fatNumbers(live())[3]

    /** The committed flag reported by [CardStorage]. */
    val committed: Boolean get() = CardStorage.fatNumbers(live())[4] != 0L

    /** The FAT bit width. */
    val fatBits: Int get() = CardStorage.fatNumbers(live())[5].toInt()

    /** Lists the entries of [path]. */
    fun list(path: String): List<Entry> = entries(CardStorage.fatList(live(), path))

    /** The first entry found at [path], or null. */
    fun find(path: String): Entry? = CardStorage.fatFind(live(), path)?.let { entries(it) }?.firstOrNull()

    /** Writes [entry]'s content to [out]. */
    fun read(entry: Entry, out: OutputStream) =
        CardStorage.fatRead(live(), entry.name, entry.directory, entry.size, entry.firstCluster, out)

    /** Adds a file [name] in [path], reading [size] bytes from [input]. */
    fun add(path: String, name: String, input: InputStream, size: Long, modified: Long = 0L) =
        CardStorage.fatAdd(live(), path, name, input, size, modified)

    /** Creates a directory [name] in [path], dated [modified]. */
    fun makeFolder(path: String, name: String, modified: Long = 0L) =
        CardStorage.fatMakeFolder(live(), path, name, modified)

    /** Runs [work] as one batch of changes in [CardStorage]. */
    fun batch(work: () -> Unit) = CardStorage.fatBatch(live(), work)

    /** Removes the entry at [path]. */
    fun remove(path: String) = CardStorage.fatRemove(live(), path)

    /** Moves the entry at [from] into the directory [toFolder], optionally renamed to
     *  [newName]. */
    fun move(from: String, toFolder: String, newName: String? = null) =
        CardStorage.fatMove(live(), from, toFolder, newName ?: parts(from).last())

    /**
     * Copies the entry at [from] into the directory [toFolder], optionally renamed to
     * [newName].
     *
     * @param cancelled polled by the copy: true stops it.
     * @param bytes told the bytes copied so far.
     */
    fun copy(
        from: String,
        toFolder: String,
        newName: String? = null,
        cancelled: () -> Boolean = { false },
        bytes: (Long) -> Unit = {},
    ) {
        // Named apart from the callback members so the object below calls these.
        val stop = cancelled
        val told = bytes
        CardStorage.fatCopy(
            live(), from, toFolder, newName ?: parts(from).last(),
            object : CopySteps {
                override fun cancelled(): Boolean = stop()
                override fun copied(done: Long) = told(done)
            },
        )
    }

    /** Replaces the file at [victim] with the content a [work] block adds. */
    fun replace(victim: String, work: () -> Unit) = CardStorage.fatReplace(live(), victim, work)

    fun sizeOf(path: String): Long = CardStorage.fatSizeOf(live(), path)

    /** Whether the two FAT copies are identical. */
    internal fun fatCopiesMatch(): Boolean = CardStorage.fatCopiesMatch(live())

    /** The structure problems found by the checker; empty means sound. */
    internal fun check(): List<String> = CardStorage.fatCheck(live()).toList()

    /** Pushes written bytes to stable storage. */
    fun sync() = card.sync()

    /** Closes the filesystem and, when [owned], the card. */
    override fun close() {
        if (handle != 0L) CardStorage.fatClose(handle)
        handle = 0L
        if (owned) card.close()
    }

    /**
     * One directory entry. [firstCluster] is where its content starts. [modified] is
     * the entry's DOS timestamp decoded to ms epoch in the local time zone; 0 = unknown.
     */
    data class Entry(
        val name: String,
        val shortName: String,
        val directory: Boolean,
        val size: Long,
        val firstCluster: Int,
        val modified: Long = 0L,
    )

    companion object {
        /** Opens the filesystem in [image], writable when [writable]; the filesystem
         *  owns the card it opens. */
        fun open(image: File, writable: Boolean) = on(CardFile.raw(image, writable), true)

        /** Opens a filesystem over an already-open [card] without taking ownership of
         *  it — the card's owner stays responsible for [CardFile.close]. */
        fun over(card: CardFile) = on(card, false)

        private fun on(card: CardFile, owned: Boolean): FatImage {
            val image = FatImage(card, owned)
            try {
                image.handle = CardStorage.fatOpen(card.handle)
                return image
            } catch (e: Exception) {
                if (owned) card.close()
                throw e
            }
        }

        /** Validates a file name through [CardStorage]. */
        fun checkName(name: String) = CardStorage.checkName(name)

        /** Splits a path into its non-empty component names. */
        fun parts(path: String): List<String> = path.split(*charArrayOf('/')).filter { it.isNotEmpty() }

        /** True if [inner] is [outer] or somewhere inside it, ignoring case. */
        fun within(outer: String, inner: String): Boolean {
            val o = parts(outer).map { it.lowercase() }
            val i = parts(inner).map { it.lowercase() }
            return i.size >= o.size && i.take(o.size) == o
        }

        /** Decodes [CardStorage]'s flat result: `raw[0]` holds five numbers per entry
         *  (directory flag, size, first cluster, DOS date, DOS time), followed by each
         *  entry's name and short name. */
        private fun entries(raw: Array<Any?>): List<Entry> {
            val statuses = raw[0] as LongArray
            val out = ArrayList<Entry>()
            for (i in 0 until (raw.size - 1) / 2) {
                out += Entry(
                    raw[1 + 2 * i] as String, raw[2 + 2 * i] as String,
                    statuses[5 * i] != 0L, statuses[5 * i + 1], statuses[5 * i + 2].toInt(),
                    dosMillis(statuses[5 * i + 3].toInt(), statuses[5 * i + 4].toInt()),
                )
            }
            return out
        }

        /** DOS date/time → ms epoch in the local time zone (0 when unset). */
        private fun dosMillis(date: Int, time: Int): Long {
            if (date == 0) return 0L
            return Calendar.getInstance().apply {
                clear()
                set(
                    (date shr 9) + 1980, ((date shr 5) and 0xf) - 1, date and 0x1f,
                    time shr 11, (time shr 5) and 0x3f, (time and 0x1f) * 2,
                )
            }.timeInMillis
        }

        // --- Save-write journal ------------------------------------------------------
        //
        // A journal holds the magic, the record count and the image length, then per
        // record an offset and the sector to write back there, then an end marker and
        // a CRC-32 over everything before it. [recover] writes a valid journal's
        // records into the image and then deletes the journal; an invalid one is
        // deleted without touching the image.
        //
        // A journal larger than [JOURNAL_MAX_BYTES] is deleted unreplayed rather than
        // read.

        /** The header: magic, record count and image length. */
        private const val JOURNAL_HEADER = 20

        /** One record: its offset plus the 512 bytes to write back there. */
        private const val JOURNAL_RECORD = 8 + 512

        private const val SECTOR = 512

        private val JOURNAL_MAGIC = "FRONDFJ1".toByteArray(Charsets.US_ASCII)

        /** The end marker, followed by a CRC-32 over everything before it. */
        private val JOURNAL_END = "FRONDEND".toByteArray(Charsets.US_ASCII)

        private const val JOURNAL_TRAILER = 12

        private const val JOURNAL_MAX_BYTES = 16L * 1024 * 1024

        /** The journal file next to [image]. */
        fun journalOf(image: File) = File("${image.path}.journal")

        /**
         * Writes the records of [image]'s journal back into [image] when the journal
         * is valid, then removes it. A torn, size-mismatched or over-size journal is
         * deleted without touching the image.
         */
        @Throws(IOException::class)
        fun recover(image: File) {
            val file = journalOf(image)
            if (!file.exists()) return
            val records = if (file.length() <= JOURNAL_MAX_BYTES)
                decodeJournal(file.readBytes(), image.length()) else null
            if (records != null) RandomAccessFile(image, "rw").use {
                for ((offset, pre) in records) {
                    it.seek(offset)
                    it.write(pre)
                }
                it.fd.sync()
            }
            if (!file.delete() && file.exists())
                throw FatException("Couldn't finish the last change to the card.")
            val parent = file.absoluteFile.parentFile
            if (parent != null) try {
                FileChannel.open(
                    parent.toPath(),
                    StandardOpenOption.READ,
                ).use { it.force(true) }
            } catch (e: Exception) {
                // Syncing the directory is best effort.
            }
        }

        /** Builds a journal holding [records] for an image of [imageLength] bytes. */
        @Throws(IOException::class)
        internal fun encodeJournal(records: List<Pair<Long, ByteArray>>, imageLength: Long): ByteArray {
            val bytes = ByteArrayOutputStream(records.size * JOURNAL_RECORD + JOURNAL_HEADER + JOURNAL_TRAILER)
            val out = DataOutputStream(bytes)
            out.write(JOURNAL_MAGIC)
            out.writeInt(records.size)
            out.writeLong(imageLength)
            for ((offset, pre) in records) {
                out.writeLong(offset)
                out.write(pre, 0, SECTOR)
            }
            out.write(JOURNAL_END)
            val crc = CRC32()
            crc.update(bytes.toByteArray())
            out.writeInt(crc.value.toInt())
            out.flush()
            return bytes.toByteArray()
        }

        /** The records journal [b] holds, or null when it is not a valid journal for an
         *  image of [imageLength] bytes. */
        internal fun decodeJournal(b: ByteArray, imageLength: Long): List<Pair<Long, ByteArray>>? {
            if (b.size < JOURNAL_HEADER + JOURNAL_TRAILER) return null
            val buf = ByteBuffer.wrap(b)
            if (!b.copyOfRange(0, JOURNAL_MAGIC.size).contentEquals(JOURNAL_MAGIC)) return null
            val count = buf.getInt(JOURNAL_MAGIC.size)
            if (count < 0 || b.size.toLong() != JOURNAL_HEADER +
                JOURNAL_RECORD.toLong() * count + JOURNAL_TRAILER
            ) return null
            if (buf.getLong(12) != imageLength) return null
            val mark = b.size - JOURNAL_TRAILER
            val sum = b.size - 4
            if (!b.copyOfRange(mark, sum).contentEquals(JOURNAL_END))
                return null
            val crc = CRC32().run { update(b, 0, sum); value }
            if (crc.toInt() != buf.getInt(sum)) return null
            val records = ArrayList<Pair<Long, ByteArray>>(count)
            for (i in 0 until count) {
                val at = JOURNAL_HEADER + i * JOURNAL_RECORD
                val offset = buf.getLong(at)
                if (offset < 0 || offset % 512L != 0L || offset + 512 > imageLength) return null
                records += offset to b.copyOfRange(at + 8, at + JOURNAL_RECORD)
            }
            return records
        }
    }

    class FatException(message: String) : IOException(message)

    /** Signals a cancelled copy. */
    class Cancelled : IOException("Cancelled")
}
