package com.rm.frond

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import org.json.JSONArray
import org.json.JSONObject

/**
 * The identity and connection book, on disk.
 *
 * The [Identity] holds this device's id, name, secret and port; the [Peer]s are the known
 * connections. Both files live under `files/connections`, sit behind an exclusive file lock and
 * are written readable by the owner only.
 */
class LinkStore(val folder: File, private val keys: Keys = NativeKeys) {
    lateinit var identity: Identity
        private set
    var peers: List<Peer> = emptyList()

    private var lockFile: RandomAccessFile? = null
    private var lock: FileLock? = null
    val locked: Boolean get() = this.lock != null

    /**
     * Acquire the exclusive lock on the folder and open (or create) the book. Returns null on
     * success or a message for the caller. A contender waits at most [timeoutMs].
     */
    fun open(defaultName: String, timeoutMs: Long = 3_000): String? {
        if (!folder.isDirectory && !folder.mkdirs()) return "Couldn't make ${folder.path}."
        restrictPermissions(folder, "rwx------")
        // The lock sits on its own file because the data files are replaced by rename, which would
        // leave a lock on them pointing at the old file.
        val file = RandomAccessFile(File(folder, ".lock"), "rw")
        // The deadline is in nanoseconds, so the default 3_000 ms becomes 3_000_000_000 ns;
        // nanoTime is monotonic, so wall-clock changes cannot stretch or cut the wait.
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        var acquired: FileLock? = null
        while (acquired == null) {
            // tryLock throws OverlappingFileLockException when this process already holds the lock;
            // treat it as contention, not a crash.
            acquired = try { file.channel.tryLock() } catch (e: IOException) { null }
            catch (e: OverlappingFileLockException) { null }
            if (acquired == null) {
                if (System.nanoTime() > deadline) {
                    // On timeout the lock file is closed here, since lockFile was never set and
                    // close() would not reach it.
                    file.close()
                    return "Connections are in use by another part of Frond."
                }
                // Polling every 50 ms gives about 60 attempts within the default timeout.
                Thread.sleep(50)
            }
        }
        // The lock is stored before the identity is read, so the close() on a failed save releases
        // it.
        lockFile = file
        lock = acquired
        var current = readIdentity(folder)
        if (current == null) {
            // Mint once, under the lock: keep an unreadable file aside, then create and persist.
            File(folder, "identity.json").run { if (exists() && !renameTo(File(folder, "identity.json.bad"))) delete() }
            val id = keys.randomId()
            // A blank name falls back to "Frond", and any name is cut to 64 characters.
            val name = defaultName.ifBlank { "Frond" }.take(64)
            // The default port is also what readIdentity uses when the port is missing.
            current = Identity(id, name, keys.newSecret(), LinkWire.DEFAULT_PORT)
            val claimed = saveIdentity(current)
            // Publish only what is on disk.
            if (!claimed) { close(); return "Couldn't save the identity." }
        }
        identity = current
        peers = readPeers(folder)
        return null
    }

    /** Release the lock and close the lock file. */
    fun close() {
        try { lock?.release() } catch (e: IOException) {}
        try { lockFile?.close() } catch (e: IOException) {}
        lock = null
        lockFile = null
    }

    fun setName(name: String) {
        val updated = identity.copy(name = name)
        if (saveIdentity(updated)) identity = updated
    }

    fun find(hex: String) = peers.firstOrNull { it.id == hex }
    fun update(hex: String, change: (Peer) -> Peer) { peers = peers.map { if (it.id == hex) change(it) else it } }
    /**
     * An existing peer is replaced in place, keeping the order; a new one is appended.
     */
    fun put(peer: Peer) { peers = if (find(peer.id) != null) peers.map { if (it.id == peer.id) peer else it } else peers + peer }
    fun remove(hex: String) { peers = peers.filter { it.id != hex } }

    /** `id ‖ key` for every paired peer with a valid id and a 32-byte key. */
    fun pairedTable(): ByteArray {
        // Each record is 48 bytes, a 16-byte id followed by a 32-byte key, so three paired peers
        // give 144 bytes; no paired peers give an empty array.
        val bytes = ByteArrayOutputStream()
        for (peer in peers) {
            if (!peer.paired) continue
            val id = LinkWire.unhex(peer.id, 16) ?: continue
            if (peer.key.size != 32) continue
            bytes.write(id)
            bytes.write(peer.key)
        }
        return bytes.toByteArray()
    }

    private fun saveIdentity(identity: Identity): Boolean =
        writePrivate(
            File(folder, "identity.json"),
            JSONObject()
                .put("version", 1)
                .put("id", identity.hex)
                .put("name", identity.name)
                .put("secret", LinkWire.hex(identity.secret))
                .put("port", identity.port)
                .put("discovery", identity.discovery)
        )

    fun save(): Boolean {
        val entries = JSONArray()
        for (peer in peers) {
            entries.put(
                JSONObject()
                    .put("id", peer.id)
                    .put("name", peer.name)
                    .put("peerName", peer.peerName)
                    .put("key", LinkWire.hex(peer.key))
                    // "manual" records whether an address was entered.
                    .put("address", peer.address).put("manual", peer.address.isNotEmpty())
                    .put("paired", peer.paired)
                    .put("lastSeen", peer.lastSeen).put("bluetoothRadio", peer.bluetoothRadio)
                    .put("bluetoothRadioAt", peer.bluetoothRadioAt)
                    .put("keyChanged", peer.keyChanged)
                    .put("lastHost", peer.lastHost).put("lastPort", peer.lastPort)
            )
        }
        return writePrivate(
            File(folder, "connections.json"),
            JSONObject().put("version", 1).put("entries", entries)
        )
    }

    /**
     * This device's id, name, secret and port. [discovery], when set, is the one address every
     * discovery beacon goes to instead of the broadcast addresses (e.g. 127.255.255.255 keeps Fronds
     * on one machine to its loopback).
     */
    data class Identity(val id: ByteArray, val name: String, val secret: ByteArray, val port: Int, val discovery: String = "") {
        val hex: String get() = LinkWire.hex(id)
    }

    interface Keys {
        fun newSecret(): ByteArray
        fun randomId(): ByteArray
    }

    /** A known connection. */
    data class Peer(val id: String, val name: String, val peerName: String, val key: ByteArray, val address: String = "",
                    val lastHost: String = "", val lastPort: Int = 0, val paired: Boolean = true,
                    val lastSeen: Long = 0L, val bluetoothRadio: String = "here", val bluetoothRadioAt: Long = 0L,
                    /** Whether the peer's key changed. */
                    val keyChanged: Boolean = false) {
        // Equality compares every field; the hash uses only the id.
        override fun equals(other: Any?) = other is Peer && id == other.id &&
            name == other.name && peerName == other.peerName && key.contentEquals(other.key) &&
            address == other.address && lastHost == other.lastHost && lastPort == other.lastPort &&
            paired == other.paired && lastSeen == other.lastSeen &&
            bluetoothRadio == other.bluetoothRadio && bluetoothRadioAt == other.bluetoothRadioAt &&
            keyChanged == other.keyChanged
        /**
         * Hashing only the id stays consistent with equals, because equal peers always share an
         * id.
         */
        override fun hashCode() = id.hashCode()
    }

    companion object {
        fun folder(filesDir: File): File = File(filesDir, "connections")

        private fun restrictPermissions(file: File, mode: String) {
            // Where POSIX permissions are unsupported, the mode is left unchanged.
            try { Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString(mode)) } catch (e: Exception) {}
        }
        /** Written beside a temporary file readable by the owner only, synced, then renamed. */
        fun writePrivate(file: File, json: org.json.JSONObject): Boolean {
            val temp = File("${file.path}.tmp")
            return try {
                // A stale temporary file is removed first, so createNewFile makes a fresh file
                // that gets the owner-only mode before any secret is written.
                temp.delete()
                temp.createNewFile()
                restrictPermissions(temp, "rw-------")
                temp.outputStream().use {
                    it.write(json.toString(2).toByteArray())
                    // The bytes are synced before the rename, so the name never points at a file
                    // whose contents are not yet on disk.
                    it.fd.sync()
                }
                // After a successful rename the temporary file no longer exists and the delete in
                // finally does nothing; after a failure it removes the leftover.
                temp.renameTo(file)
            } catch (e: IOException) { false } finally { temp.delete() }
        }
        fun readIdentity(folder: File): Identity? = try {
            val json = JSONObject(File(folder, "identity.json").readText())
            val id = LinkWire.unhex(json.optString("id"), 16)
            val secret = LinkWire.unhex(json.optString("secret"), 32)
            // Only version 1 with a 16-byte id and a 32-byte secret is accepted.
            if (json.optInt("version") != 1 || id == null || secret == null) {
                null
            } else {
                Identity(id, json.optString("name"), secret, json.optInt("port", LinkWire.DEFAULT_PORT), json.optString("discovery"))
            }
        } catch (e: Exception) {
            // Any defect in the file counts as no identity.
            null
        }
        fun readPeers(folder: File): List<Peer> {
            val entries = try {
                JSONObject(File(folder, "connections.json").readText()).optJSONArray("entries")
            } catch (e: Exception) {
                null
            } ?: return emptyList()
            return buildList {
                for (index in 0 until entries.length()) {
                    val o = entries.optJSONObject(index) ?: continue
                    val id = o.optString("id")
                    val key = LinkWire.unhex(o.optString("key"), 32)
                    if (LinkWire.unhex(id, 16) == null || key == null) continue // entries with a bad id or key are skipped
                    val peerName = o.optString("peerName")
                    add(Peer(
                        id = id, name = o.optString("name").ifEmpty { peerName }, peerName = peerName, key = key,
                        address = o.optString("address"), lastHost = o.optString("lastHost"), lastPort = o.optInt("lastPort"),
                        paired = o.optBoolean("paired", true), lastSeen = o.optLong("lastSeen"),
                        bluetoothRadio = o.optString("bluetoothRadio", "here").let { if (it == "there") "there" else "here" },
                        bluetoothRadioAt = o.optDouble("bluetoothRadioAt", 0.0).let { time -> if (time.isNaN()) 0L else time.toLong() },
                        keyChanged = o.optBoolean("keyChanged", false)
                    ))
                }
            }
        }

        /** The paired connections, as (id, name) pairs. */
        fun choices(folder: File): List<Pair<String, String>> =
            readPeers(folder).filter { it.paired }.map { it.id to it.name }
    }

    object NativeKeys : Keys {
        override fun newSecret() = LinkNative.newSecret()
        override fun randomId() = LinkNative.randomBytes(16)
    }
}
