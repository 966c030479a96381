package com.rm.frond

import java.io.InputStream
import java.io.OutputStream

/** JNI bindings to the frondcard library. */
object CardStorage {
    init {
        // CardTool loads the same library. Whichever object initialises first loads it, and a
        // repeat load in the same class loader is ignored.
        System.loadLibrary("frondcard")
    }

    /**
     * One call's outcome: null when [reply] is "ok", else its kind and message,
     * the second and third space-separated parts. A missing kind reads as
     * "error", a missing message as the whole reply.
     */
    fun failure(reply: String): Pair<String, String>? {
        if (reply == "ok") return null
        // The first part is never read. "fail busy Close it" gives ("busy", "Close it"), and
        // "oops" gives ("error", "oops").
        val parts = reply.split(' ', limit = 3)
        return parts.getOrElse(1) { "error" } to parts.getOrElse(2) { reply }
    }

    /** Open a card owned by [owner]. */
    @JvmStatic external fun openCard(path: String, writable: Boolean, owner: CardFile): Long

    /**
     * Unlike openCard, this takes no owner.
     */
    @JvmStatic external fun openRaw(path: String, writable: Boolean): Long
    @JvmStatic external fun close(card: Long)
    @JvmStatic external fun kill(card: Long)

    /** Tell the library which callbacks are installed. */
    @JvmStatic external fun hooks(card: Long, firstWrite: Boolean, crash: Boolean)

    /** Payload size, generation, card bytes written, journal bytes written. */
    @JvmStatic external fun numbers(card: Long): LongArray

    @JvmStatic external fun sync(card: Long)

    /** Whether the card is open somewhere. */
    @JvmStatic external fun inUse(path: String): Boolean

    /** Whether the card has a journal still to settle. */
    @JvmStatic external fun unsettled(path: String): Boolean
    /**
     * Returns a reply for failure: "ok" or a kind and message.
     */
    @JvmStatic external fun settle(path: String): String

    /**
     * Replies read the same way as settle's. CardFile maps kind "busy" to its own message.
     */
    @JvmStatic external fun readiness(path: String): String
    @JvmStatic external fun discard(path: String): String
    @JvmStatic external fun settledCopy(card: String, journal: String, out: OutputStream)
    /**
     * Null when the payload is not a card's size. CardFile.encodeV2 turns that into an
     * IOException.
     */
    @JvmStatic external fun encodeV2(payload: ByteArray, generation: Long): ByteArray?

    /** The verified payload size, or a negative number. */
    @JvmStatic external fun verify(path: String): Long

    @JvmStatic external fun header(path: String): ByteArray

    /** Header numbers: version, payload, side, generation, kind. */
    @JvmStatic external fun cardInfo(path: String, checked: Boolean): LongArray?

    @JvmStatic external fun checkName(name: String)

    /** Recorded card writes as flat (offset, byte count) pairs. */
    @JvmStatic external fun writes(card: Long): LongArray

    /** The FAT volume on the card. */
    @JvmStatic external fun fatOpen(card: Long): Long

    @JvmStatic external fun fatClose(fat: Long)

    /** Whether both FAT copies match. */
    @JvmStatic external fun fatCopiesMatch(fat: Long): Boolean

    @JvmStatic external fun fatNumbers(fat: Long): LongArray

    @JvmStatic external fun fatBatch(fat: Long, work: Runnable)

    @JvmStatic external fun fatCheck(fat: Long): Array<String>

    @JvmStatic external fun fatAdd(fat: Long, path: String, name: String, input: InputStream, size: Long, modified: Long)

    @JvmStatic external fun fatCopy(fat: Long, from: String, toFolder: String, newName: String, steps: CopySteps)

    /**
     * Move one entry to a folder under a new name.
     */
    @JvmStatic external fun fatMove(fat: Long, from: String, toFolder: String, newName: String)

    @JvmStatic external fun fatRemove(fat: Long, path: String)

    @JvmStatic external fun fatMakeFolder(fat: Long, path: String, name: String, modified: Long)

    /** A file's byte length. */
    @JvmStatic external fun fatSizeOf(fat: Long, path: String): Long

    /** Stream one entry to [out]. */
    @JvmStatic external fun fatRead(fat: Long, name: String, directory: Boolean, size: Long, firstCluster: Int, out: OutputStream)

    @JvmStatic external fun fatList(fat: Long, path: String): Array<Any?>

    /**
     * May return null, unlike fatList.
     */
    @JvmStatic external fun fatFind(fat: Long, path: String): Array<Any?>?
    @JvmStatic external fun fatReplace(fat: Long, victim: String, work: Runnable)

    @JvmStatic external fun format(card: Long, label: String?)
}
