package com.rm.frond

/** A byte buffer holding at most [max] bytes and reusing its allocation. */
class HeldBytes(private val max: Int) {

    /** Bytes currently held. */
    var length: Int = 0
        private set

    private var data = ByteArray(0)

    /** Appends the first [n] bytes of [bytes] if they still fit, returning whether they did. */
    fun offer(bytes: ByteArray, n: Int): Boolean {
        if (length + n > max) return false
        if (length + n > data.size) {
            // Grows to twice the current size plus 1024, capped at max but never below what is
            // needed: from empty with max 4096, a 100-byte offer allocates 1024.
            val grown = maxOf(length + n, minOf(max, data.size * 2 + 1024))
            data = data.copyOf(grown)
        }
        bytes.copyInto(data, length, 0, n)
        length += n
        return true
    }

    /** Empties the buffer. */
    fun clear() {
        // Keeps the array, so later offers reuse the allocation.
        length = 0
    }

    /** Returns the held bytes as an array and empties the buffer. */
    fun drain(): ByteArray {
        val held = data.copyOf(length)
        length = 0
        return held
    }
}
