package com.rm.frond

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong

/**
 * The request/reply link between the app and the emulator core that runs in this process. The link
 * listens on a loopback port and hands the core its address and a one-time token on the launch line
 * ([launchArgument]); the core connects back and says `hello <token>`.
 *
 * Wire form, one line each way, fields split by single spaces, payloads escaped with [encode]:
 *  - request: `<id> <command>[ <argument>]` (no field when the argument is null);
 *  - reply: `<id> ok|fail <code> <message>`;
 *  - pushed by the core: `* <event> <data>`, handed to [events] (and `sd-progress <done> <total>`).
 * [request] blocks and is safe from any thread; its timeout is in seconds.
 */
class ControlLink {
    /** A reply: [code] is a word (`closed`, `timeout`, `cancelled`, … on failure). */
    class Reply(val ok: Boolean, val code: String, val message: String)

    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    private val token = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private val ids = AtomicLong()
    private val lock = Object()
    private val waiting = HashMap<Long, Reply?>()
    private var output: OutputStream? = null
    private var socket: Socket? = null
    private var ended = false
    private val connectedBlocks = ArrayList<() -> Unit>()
    @Volatile private var sdProgress: ((Long, Long) -> Unit)? = null

    /** Pushed events from the core: (name, data). */
    @Volatile var events: ((String, String) -> Unit)? = null

    /** True once the core has connected. */
    @Volatile var connectedOnce = false
        private set

    /** Held while the headphone jack is changed, so two changes don't interleave. */
    val audioJackLock = Any()

    /** What the core is told on its launch line: `127.0.0.1:<port>:<token>`. */
    val launchArgument: String get() = "${server.inetAddress.hostAddress}:${server.localPort}:$token"

    init {
        Thread({ accept() }, "FrondControl").apply { isDaemon = true }.start()
    }

    private fun accept() {
        try {
            while (true) {
                val s = server.accept()
                val reader = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8))
                if (reader.readLine() != "hello $token") { s.close(); continue }
                server.close()
                synchronized(lock) {
                    socket = s
                    output = s.getOutputStream()
                    connectedOnce = true
                    lock.notifyAll()
                }
                connected()
                read(reader)
                return
            }
        } catch (e: Exception) {
            Log.i(TAG, "control link: ${e.message}")
        } finally {
            end()
        }
    }

    private fun read(reader: BufferedReader) {
        while (true) {
            val line = reader.readLine() ?: return
            val parts = line.split(' ', limit = 4)
            if (parts[0] == "*") {
                val data = decode(parts.getOrElse(2) { "" })
                if (parts.getOrNull(1) == "sd-progress") {
                    val n = data.split(' ')
                    sdProgress?.invoke(n[0].toLong(), n.getOrElse(1) { "1" }.toLong())
                } else events?.invoke(parts.getOrElse(1) { "" }, data)
                continue
            }
            val id = parts[0].toLongOrNull() ?: continue
            val reply = Reply(parts.getOrNull(1) == "ok", parts.getOrElse(2) { "" }, decode(parts.getOrElse(3) { "" }))
            synchronized(lock) {
                if (waiting.containsKey(id)) { waiting[id] = reply; lock.notifyAll() }
            }
        }
    }

    private fun connected() {
        val blocks = synchronized(lock) { connectedBlocks.toList().also { connectedBlocks.clear() } }
        blocks.forEach { it() }
    }

    private fun end() {
        synchronized(lock) {
            ended = true
            runCatching { socket?.close() }
            runCatching { server.close() }
            lock.notifyAll()
        }
        connected()
    }

    /** Runs [block] once the core has connected, or the link has ended without it; at once if so already. */
    fun whenConnected(block: () -> Unit) {
        val now = synchronized(lock) { (output != null || ended).also { if (!it) connectedBlocks.add(block) } }
        if (now) block()
    }

    /** Sends [command] and waits up to [timeout] seconds for its reply; [cancelled] is polled while waiting. */
    fun request(command: String, argument: String? = null, timeout: Long = 30, cancelled: (() -> Boolean)? = null): Reply {
        val id = ids.incrementAndGet()
        val deadline = System.currentTimeMillis() + timeout * 1000
        var cancelSent = false
        synchronized(lock) {
            while (output == null && !ended) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) return Reply(false, "timeout", "The emulator didn't answer.")
                lock.wait(minOf(left, 200))
            }
            val out = output
            if (ended || out == null) return Reply(false, "closed", "The emulator has stopped.")
            waiting[id] = null
            try {
                val line = if (argument == null) "$id $command\n" else "$id $command ${encode(argument)}\n"
                out.write(line.toByteArray(Charsets.UTF_8))
                out.flush()
            } catch (e: Exception) {
                waiting.remove(id)
                return Reply(false, "closed", "The emulator has stopped.")
            }
            try {
                while (true) {
                    waiting[id]?.let { return it }
                    if (ended) return Reply(false, "closed", "The emulator has stopped.")
                    val left = deadline - System.currentTimeMillis()
                    if (left <= 0) return Reply(false, "timeout", "The emulator didn't answer.")
                    if (!cancelSent && cancelled?.invoke() == true) {
                        cancelSent = true
                        send("0 cancel-files\n")
                    }
                    lock.wait(minOf(left, 200))
                }
            } finally {
                waiting.remove(id)
            }
        }
    }

    private fun send(line: String) {
        runCatching { output?.apply { write(line.toByteArray(Charsets.UTF_8)); flush() } }
    }

    /** Asks the core to stop the file operation it is running; that request then fails as `cancelled`. */
    fun cancelFiles() {
        synchronized(lock) { send("0 cancel-files\n") }
    }

    /** The Bluetooth radio's state. */
    fun readBluetoothState(): Reply = request("bluetooth", "radio", 30)

    /** Receives the core's progress on card transfers, or stops when null. */
    fun setSdProgress(progress: ((Long, Long) -> Unit)?) {
        sdProgress = progress
    }

    /** Ends the link; waiting requests fail as `closed`. */
    fun close() = end()

    companion object {
        private const val TAG = "ControlLink"

        /** The Psion file-service commands that move files and may run for an hour. */
        val FILE_COMMANDS = setOf("psion-put", "psion-get", "psion-backup", "psion-restore", "install")

        /** Escapes a field so that it holds no space, newline or control character. */
        fun encode(text: String): String {
            val out = StringBuilder()
            for (b in text.toByteArray(Charsets.UTF_8)) {
                val c = b.toInt() and 0xff
                if (c <= 0x20 || c == '%'.code || c == 0x7f) out.append('%').append("%02X".format(c))
                else out.append(c.toChar())
            }
            return String(out.toString().toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        }

        /** Undoes [encode]. */
        fun decode(text: String): String {
            val bytes = text.toByteArray(Charsets.UTF_8)
            val out = java.io.ByteArrayOutputStream()
            var i = 0
            while (i < bytes.size) {
                if (bytes[i] == '%'.code.toByte() && i + 2 < bytes.size) {
                    out.write(String(bytes, i + 1, 2, Charsets.US_ASCII).toInt(16)); i += 3
                } else { out.write(bytes[i].toInt()); i++ }
            }
            return String(out.toByteArray(), Charsets.UTF_8)
        }
    }
}
