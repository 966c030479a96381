package com.rm.frond

import java.io.File
import java.io.IOException
import java.io.OutputStream

/**
 * A card file opened through the native library. Every call passes the live
 * handle to [CardStorage].
 */
class CardFile private constructor(val file: File, val writable: Boolean) : AutoCloseable {
    companion object {
        const val IN_USE = "The card is open somewhere else. Close it there first."

        /** Open a card. */
        fun open(card: File, writable: Boolean): CardFile {
            // The object exists before the library opens the card so it can be passed as owner.
            // Its handle stays 0 until openCard returns.
            val handle = CardFile(card, writable)
            handle.handle = CardStorage.openCard(card.path, writable, handle)
            return handle
        }

        /** Open an image as a raw card. */
        internal fun raw(image: File, writable: Boolean): CardFile {
            val handle = CardFile(image, writable)
            // Raw images are opened with no owner object.
            handle.handle = CardStorage.openRaw(image.path, writable)
            return handle
        }

        /** Whether the card is open somewhere. */
        fun inUse(card: File): Boolean = CardStorage.inUse(card.path)

        /** Whether the card has a journal still to settle. */
        fun unsettled(card: File): Boolean = CardStorage.unsettled(card.path)

        /** Settle the card. Returns true when the library reports success. */
        fun settle(card: File): Boolean = CardStorage.failure(CardStorage.settle(card.path)) == null

        /** Why the card is not ready, or null when it is. */
        fun notReady(card: File): String? = CardStorage.failure(CardStorage.readiness(card.path))?.let { (kind, detail) ->
            if (kind == "busy") "The card is open in Files. Close it first." else detail
        }

        /**
         * Discard the card's mismatched state. Returns null on success, else a message, with busy
         * mapped as in notReady.
         */
        fun discardMismatched(card: File): String? = CardStorage.failure(CardStorage.discard(card.path))?.let { (kind, detail) ->
            if (kind == "busy") "The card is open in Files. Close it first." else detail
        }

        /** The verified payload size, or null when verification fails. */
        fun verify(card: File): Long? = CardStorage.verify(card.path).takeIf { it >= 0 }

        /** The card's header bytes. */
        fun header(card: File): ByteArray = CardStorage.header(card.path)

        /** The numbers in the card's header, or null when the library has none. */
        fun info(card: File, checked: Boolean = false): Info? = CardStorage.cardInfo(card.path, checked)
            ?.let { Info(it[0], it[1], it[2], it[3], it[4].toInt()) }

        /** Write a settled copy of the card and its journal to [out]. */
        fun settledCopy(card: File, journal: File, out: OutputStream) = CardStorage.settledCopy(card.path, journal.path, out)

        /** Encode one side image; throws when the payload is not a card's size. */
        internal fun encodeV2(payload: ByteArray, generation: Long): ByteArray =
            CardStorage.encodeV2(payload, generation) ?: throw IOException("Not a card's size.")

    }

    /** The numbers a card's header holds. */
    data class Info(
        val version: Long,
        val payload: Long,
        val side: Long,
        val generation: Long,
        val kind: Int,
    ) {
        /** Kind 1 is classic, kind 2 is nand. */
        val classic get() = kind == 1
        /**
         * Any kind other than 1 or 2 is neither classic nor nand.
         */
        val nand get() = kind == 2
    }

    /** Setting a hook tells the library whether one is installed; null clears it. */
    var beforeFirstWrite: (() -> Unit)? = null
        set(value) { field = value; hooks() }
    /**
     * Like beforeFirstWrite, setting this calls live(), so it throws once the card is closed.
     */
    internal var crashHook: ((String) -> Unit)? = null
        set(value) { field = value; hooks() }

    /** Setting true kills the card in the library. */
    internal var dead = false
        set(value) {
            field = value
            // Setting false only clears the flag; the library is not told.
            if (value) CardStorage.kill(live())
        }

    private fun hooks() = CardStorage.hooks(live(), beforeFirstWrite != null, crashHook != null)

    /**
     * Each read asks the library afresh, so nothing is cached and reads throw after close.
     */
    val payloadBytes: Long get() = numbers()[0]
    val generation: Long get() = numbers()[1]

    /** The library's handle for this card. */
    internal var handle = 0L
        /**
         * Only open and raw assign the handle.
         */
        private set

    private fun live(): Long {
        // Every library call on this card goes through here, so a closed card fails with
        // IOException instead of passing a stale handle.
        if (closed) throw IOException("The card file is closed.")
        return handle
    }
    private var closed = false
    override fun close() {
        if (closed) return
        // closed is set before the call, so close passes handle directly; live() would throw here.
        // A second close never reaches the library.
        closed = true
        CardStorage.close(handle)
    }

    /** Payload, generation, card bytes written, journal bytes written. */
    private fun numbers() = CardStorage.numbers(live())

    /**
     * Indexes 2 and 3 of the same array as payloadBytes and generation.
     */
    val cardBytesWritten: Long get() = numbers()[2]
    val journalBytesWritten: Long get() = numbers()[3]

    /** The card writes the library recorded: (offset, byte count). */
    internal val writes: List<Pair<Long, Int>>
        get() = CardStorage.writes(live()).let { flat ->
            (flat.indices step 2).map { flat[it] to flat[it + 1].toInt() }
        }

    /** Run the crash hook at [step], if one is set. */
    fun crashAt(step: String) {
        // Does nothing when no hook is set.
        crashHook?.invoke(step)
    }
    fun firstWrite() {
        beforeFirstWrite?.invoke()
    }

    /** Format the card. */
    fun format() = CardStorage.format(live(), null)

    /** Sync the card. */
    internal fun sync() = CardStorage.sync(live())
}
