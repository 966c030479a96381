package com.rm.frond

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

object Cards {
    private val libraryThreads = ReentrantLock()
    private var libraryChannel: FileChannel? = null
    private var libraryFileLock: FileLock? = null

    data class Card(
        val id: String,
        val name: String,
        val kind: String,
        val created: String,
        val machine: String?,
        val bytes: Long,
        val identity: ByteArray,
        val writeProtected: Boolean,
        val type: String = "sd",
        val key: String? = null,
    ) {
        /**
         * identity is compared by content; the generated data-class equality would compare the
         * array reference.
         */
        override fun equals(other: Any?) = other is Card && id == other.id && name == other.name &&
            kind == other.kind && created == other.created && machine == other.machine &&
            bytes == other.bytes && identity.contentEquals(other.identity) &&
            writeProtected == other.writeProtected && type == other.type && key == other.key

        /**
         * Hashing only id stays consistent with equals, since equal cards always have equal ids.
         */
        override fun hashCode() = id.hashCode()
    }

    class Descriptor(
        val kind: Long,
        val inserted: Boolean,
        val writeProtected: Boolean,
        val identity: ByteArray,
        val logical: Long,
        val physical: Long,
        val generation: Long,
    )

    class Entry(val card: Card, val dir: File, val inDrawer: Boolean)

    private class Held(val dir: File, val lock: RunLock?)

    class Start(
        val arguments: List<String>,
        val heldBy: String?,
        val heldBy2: String? = null,
        val error: String? = null,
    )

    class ToolResult(val ok: Boolean, val code: String, val message: String)

    data class SlotRef(val dir: File, val n: Int = 0) {
        /** The canonical directory paired with the slot index; refs to the same slot share this key. */
        val key: Pair<File, Int> get() = dir.canonicalFile to n
    }

    /** A temporary ".new-<id>" directory in the library, guarded by its own lock file. */
    class NewCopy(library: File) : Closeable {
        private var kept = false
        val id = newId()
        val dir = File(library, ".new-$id")
        private val lockFile = File(library, ".new-$id.lock")
        private var lock: FileLocks.Held? = null
        /** Whether the lock file was locked and the directory was created. */
        val ok: Boolean = try {
            library.mkdirs()
            lock = FileLocks.tryLock(lockFile)
            // mkdirs runs only if the lock was got, so a failed lock leaves no directory.
            lock != null && dir.mkdirs()
        } catch (_: Exception) { false }

        /** Marks the directory as kept, so [close] does not delete it. */
        fun taken() { kept = true }

        /** Deletes the directory unless it was kept, then releases and removes the lock file. */
        override fun close() {
            // The directory is removed while the lock is still held; the lock file goes last.
            if (!kept) dir.deleteRecursively()
            lock?.close()
            lockFile.delete()
        }
    }

    /**
     * Locks the library against other threads and other processes. The thread lock is reentrant;
     * only the outermost holder takes the ".lock" file lock.
     */
    class LibraryLock(library: File, timeoutMs: Long = 10_000) : Closeable {
        /** Whether the lock was got within the timeout. */
        val ok: Boolean = run {
            library.mkdirs()
            val deadline = System.currentTimeMillis() + timeoutMs
            var got = libraryThreads.tryLock(timeoutMs, TimeUnit.MILLISECONDS)
            // Only the outermost hold on this thread takes the file lock; nested holds reuse it.
            // The file wait shares one deadline with the thread wait, so the total wait stays near
            // timeoutMs.
            if (got && libraryThreads.holdCount == 1) {
                got = false
                try {
                    val channel = RandomAccessFile(File(library, ".lock"), "rw").channel
                    while (true) {
                        val lock = try {
                            channel.tryLock()
                        } catch (_: OverlappingFileLockException) {
                            null
                        }
                        if (lock != null) {
                            libraryChannel = channel
                            libraryFileLock = lock
                            got = true
                            break
                        }
                        if (System.currentTimeMillis() > deadline) break
                        Thread.sleep(50)
                    }
                    if (!got) channel.close()
                } catch (_: IOException) { got = false }
                // On failure the thread hold is dropped again, so a false ok leaves holdCount
                // unchanged and close does nothing.
                if (!got) libraryThreads.unlock()
            }
            got
        }

        override fun close() {
            if (!ok) return
            // Only the outermost close releases the file lock and clears the shared fields, and it
            // does so while the thread lock is still held.
            if (libraryThreads.holdCount == 1) {
                try { libraryFileLock?.release() } catch (_: IOException) {}
                try { libraryChannel?.close() } catch (_: IOException) {}
                libraryFileLock = null
                libraryChannel = null
            }
            libraryThreads.unlock()
        }
    }

    class LinkedRow(
        val n: Int,
        val stick: Boolean,
        val path: String,
        val key: String,
        val writeProtected: Boolean,
        val protocol: String,
        val inserted: Boolean = true,
    )

    class RunLock(private val held: FileLocks.Held) : Closeable {
        override fun close() {
            held.close()
        }
    }

    data class Slot(
        val present: Boolean = false,
        val card: String? = null,
        val link: String? = null,
        val name: String? = null,
        val swap: Boolean = false,
    )

    class Source(
        val path: File,
        val card: Card,
        val holder: File?,
        val lock: RunLock?,
        val slot: Int = 0,
    ) : Closeable {
        override fun close() {
            lock?.close()
        }
    }

    class V6Card(val error: String?, val identity: ByteArray?)
}
