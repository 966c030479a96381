package com.rm.frond

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.DataFormatException
import java.util.zip.Inflater

object Cards {

    // Free bytes on the volume holding a directory, or -1 when unknown.
    @Volatile
    private var freeSpace: (File) -> Long = { dir ->
        try { android.os.StatFs(dir.path).availableBytes } catch (e: Throwable) { -1L }
    }

    // The card tool; kept in a field so it can be swapped.
    @Volatile
    private var tool: (Array<String>, CardToolProgress, AtomicBoolean) -> String =
        { a, p, c -> CardTool.run(a, p, c) }

    class ToolResult(val ok: Boolean, val code: String, val message: String)

    class V6Card(val error: String?, val identity: ByteArray?)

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

}
