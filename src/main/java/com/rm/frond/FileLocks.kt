package com.rm.frond

import java.io.Closeable
import java.io.IOException

/**
 * Process-wide registry of local files this process holds an exclusive lock on, keyed by
 * canonical path (absolute path when that can't be resolved).
 */
internal object FileLocks {
    private val held = HashMap<String, Held>()
    private fun keyOf(file: java.io.File): String =
        try { file.canonicalPath } catch (e: java.io.IOException) { file.absolutePath }

    /** Non-blocking check: is there a held lock for this local file? */
    fun isHeld(file: java.io.File): Boolean = synchronized(this) {
        held.containsKey(keyOf(file))
    }

    /**
     * Try to exclusively lock a local file. Returns a held lock that must be released via
     * [Held.close]; returns null if this process already holds it or the lock can't be taken.
     */
    @Throws(IOException::class)
    fun tryLock(file: java.io.File): Held? = synchronized(this) {
        val key = keyOf(file)
        // Already held by this process. Checked before opening the file so no second descriptor is
        // created.
        if (held.containsKey(key)) return null
        // Mode "rw" creates the file if it is absent. An exclusive lock needs a writable channel.
        val raf = java.io.RandomAccessFile(file, "rw")
        val lock: java.nio.channels.FileLock? = try {
            raf.channel.tryLock()
        } catch (e: java.nio.channels.OverlappingFileLockException) {
            null
        } catch (e: java.io.IOException) {
            // Close before rethrowing so a failed lock attempt leaks no open file.
            raf.close(); throw e
        }
        if (lock == null) {
            raf.close()
            return null
        }
        Held(key, raf, lock).also { held[key] = it }
    }

    class Held internal constructor(
        private val key: String,
        val raf: java.io.RandomAccessFile,
        private val lock: java.nio.channels.FileLock,
    ) : Closeable {
        private var closed = false
        override fun close() {
            // Same monitor as tryLock, so removal cannot interleave with a new lock on this key.
            synchronized(FileLocks) {
                // A repeated close must not remove a later holder's entry under the same key.
                if (closed) return
                closed = true
                try { lock.release() } catch (e: java.io.IOException) {}
                try { raf.close() } catch (e: java.io.IOException) {}
                held.remove(key)
            }
        }
    }
}
