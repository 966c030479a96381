package com.rm.frond

import android.content.Context
import android.net.LocalSocket
import android.net.LocalSocketAddress
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.OutputStream

/**
 * One runtime's connection to the shared link: either to the engine this
 * process hosts, or to another runtime's host over a local socket.
 */
internal class LinkConnection(
    private val context: Context,
    /**
     * This runtime prefers to host the shared engine itself.
     */
    private val preferHost: Boolean,
    /**
     * Takes an event from the engine. Called on a connection thread.
     */
    private val onEvent: (JSONObject) -> Unit,
) {
    /**
     * Guards the attachment fields, sticky, closed and holdUntil. It is also the monitor the
     * manager thread waits on.
     */
    private val lock = Object()

    // The host's engine locally, or the other runtime's host remotely. At most
    // one side exists at a time, and the Client only ever pushes onEvent.
    private var engine: LinkEngine? = null
    private var client: LinkEngine.Client? = null
    private var remote: LocalSocket? = null
    private var remoteOut: OutputStream? = null

    // Ops replayed to every new attachment, by key.
    private val sticky = LinkedHashMap<String, JSONObject>()
    private var closed = false
    private var lost = false

    // After the hosted engine is lost, a runtime that doesn't prefer hosting
    // holds off hosting until this time.
    private var holdUntil = 0L

    /**
     * True while attached either locally or remotely.
     */
    val connected: Boolean
        get() = synchronized(lock) { engine != null || remote != null }

    /**
     * Starts the thread that keeps the connection attached.
     */
    internal fun begin() {
        // Daemon, so it never keeps the process alive. It exits once close() sets closed.
        Thread(::manage, "FrondLinkClient").apply { isDaemon = true }.start()
    }

    /**
     * Sends an op to the engine or the remote host; dropped while detached.
     */
    fun send(op: JSONObject) {
        // Runs under the lock, so ops from different threads reach the engine or socket one at a
        // time.
        synchronized(lock) {
            val e = engine
            if (e != null) {
                val c = client ?: return
                e.handle(c, op)
            } else {
                val output = remoteOut ?: return
                // A broken pipe is a lost link whose reader is already cleaning
                // up; the op has nowhere else to go.
                try {
                    // One JSON op per line. The remote reader splits on newlines.
                    output.write((op.toString() + '\n').toByteArray())
                } catch (_: IOException) {
                }
            }
        }
    }

    /**
     * Remembers an op under key, replayed on every attach, and sends it. An
     * attach key that was already set is detached first; a null op forgets the
     * key.
     */
    fun setSticky(key: String, op: JSONObject?) {
        synchronized(lock) {
            // Replacing or clearing an attach key first sends "<key>-detach", e.g. "bt-detach".
            // Calling send here is fine because the monitor is reentrant.
            if (key in ATTACHES && sticky.containsKey(key)) {
                send(JSONObject().put("op", "$key-detach"))
            }
            if (op == null) sticky.remove(key) else sticky[key] = op
        }
        // Sent after sticky is updated. If this is dropped while detached, the next attach still
        // replays it.
        if (op != null) send(op)
    }

    /**
     * Closes the connection and releases the engine or the socket.
     */
    fun close() {
        val dropping: LinkEngine?
        val dc: LinkEngine.Client?
        synchronized(lock) {
            // Idempotent. Only the first call releases anything.
            if (closed) return
            closed = true
            dropping = engine
            dc = client
            engine = null
            client = null
            try {
                remote?.close()
            } catch (_: IOException) {
            }
            remote = null
            remoteOut = null
            // Wakes the manager so it sees closed and returns.
            lock.notifyAll()
        }
        // The engine is disconnected and unregistered outside the lock.
        if (dropping != null && dc != null) {
            dropping.disconnect(dc)
            Links.dropLocal(this, dropping)
        }
    }

    /**
     * The engine this runtime was attached to locally went away. A remote host's
     * loss shows up instead as EOF on the reader.
     */
    internal fun engineGone(e: LinkEngine) {
        synchronized(lock) {
            // Ignores a late notice about an engine this connection has already replaced.
            if (engine !== e) return
            engine = null
            client = null
            lost = true
            // For example, a loss at t keeps this runtime from hosting until t+4000 ms, unless a
            // host answers first.
            if (!preferHost) holdUntil = System.currentTimeMillis() + 4_000
            lock.notifyAll()
        }
    }

    private fun manage() {
        while (true) {
            synchronized(lock) {
                // Sleep while attached; wake to reattach once the link is lost.
                while (!closed && (engine != null || remote != null)) lock.wait()
                if (closed) return
            }
            // The "lost" event is emitted on the manager thread before the reattach attempt.
            if (lost) {
                lost = false
                onEvent(JSONObject().put("type", "lost"))
            }
            // A WAIT step or a failed host attempt pauses 300 ms before the next attach.
            if (!attach()) Thread.sleep(300)
        }
    }

    /**
     * Attaches as host or client and returns true once it has. The socket's peer
     * credentials tell whether the listener on the name is this process.
     */
    private fun attach(): Boolean {
        // A runtime that already hosts attaches to its own engine directly.
        if (Links.hosted() != null) return hostHere()
        val socket = LocalSocket()
        val reached = try {
            socket.connect(
                LocalSocketAddress(Links.socketName(context), LocalSocketAddress.Namespace.ABSTRACT),
            )
            true
        } catch (_: IOException) {
            try {
                socket.close()
            } catch (_: IOException) {
            }
            false
        }
        // Only meaningful when connected. A failed credential read counts as another process.
        val reachedOurs = reached && try {
            socket.peerCredentials.pid == android.os.Process.myPid()
        } catch (_: IOException) {
            false
        }
        val step = LinkAttach.choose(
            hostedHere = Links.hosted() != null,
            reached = reached,
            reachedOurs = reachedOurs,
            preferHost = preferHost,
            holding = System.currentTimeMillis() < holdUntil,
        )
        // The socket stays open only for JOIN_REMOTE, which hands it over, and YIELD_THEN_HOST,
        // which sends the yield on it.
        if (step != LinkAttach.Step.JOIN_REMOTE &&
            step != LinkAttach.Step.YIELD_THEN_HOST && reached
        ) {
            try {
                socket.close()
            } catch (_: IOException) {
            }
        }
        return when (step) {
            LinkAttach.Step.HOST_HERE -> hostHere()
            LinkAttach.Step.JOIN_REMOTE -> remote(socket)
            LinkAttach.Step.YIELD_THEN_HOST -> {
                // Ask the current host to yield, then wait up to the read
                // timeout for it to close the socket.
                try {
                    socket.outputStream.write("{\"op\":\"yield\"}\n".toByteArray())
                    // Reads drain until EOF, meaning the host closed the socket. A 3 s timeout
                    // throws and ends the wait. Hosting is tried either way.
                    socket.soTimeout = 3_000
                    while (socket.inputStream.read(ByteArray(4096)) >= 0) {
                    }
                } catch (_: IOException) {
                }
                try {
                    socket.close()
                } catch (_: IOException) {
                }
                hostHere()
            }
            LinkAttach.Step.WAIT -> false
        }
    }

    private fun hostHere(): Boolean {
        // A runtime that prefers to host retries briefly while no engine is
        // available; any other gives up at once.
        var e: LinkEngine? = null
        // Up to 20 tries 150 ms apart, about 2.85 s of sleeping. A runtime that doesn't prefer
        // hosting tries once.
        for (i in 0 until 20) {
            e = Links.host(context)
            if (e != null || !preferHost) break
            Thread.sleep(150)
        }
        if (e == null) return false
        val c = object : LinkEngine.Client {
            override fun send(event: JSONObject) = onEvent(event)
        }
        val replay: List<JSONObject>
        synchronized(lock) {
            // Returning true skips the retry sleep, so the manager sees closed and exits. The
            // fetched engine is left unconnected.
            if (closed) return true
            engine = e
            client = c
            replay = sticky.values.toList()
        }
        // Order: register, connect the client, then replay sticky ops so the engine sees them
        // after connect.
        Links.addLocal(this)
        e.connect(c)
        // A close() that ran since the lock was released may have disconnected before connect;
        // undo the registration and connection so nothing stays attached.
        if (synchronized(lock) { closed }) {
            e.disconnect(c)
            Links.dropLocal(this, e)
            return true
        }
        replay.forEach { e.handle(c, it) }
        return true
    }

    private fun remote(s: LocalSocket): Boolean {
        val replay: List<JSONObject>
        synchronized(lock) {
            if (closed) {
                try {
                    s.close()
                } catch (_: IOException) {
                }
                // true so the manager skips the sleep and exits on closed.
                return true
            }
            remote = s
            remoteOut = s.outputStream
            replay = sticky.values.toList()
        }
        // Replayed through send, which writes to the remoteOut set above.
        replay.forEach { send(it) }
        Thread({
            try {
                // One JSON event per line. Unparseable lines are skipped, not fatal.
                val reader = BufferedReader(s.inputStream.reader(), 8192)
                while (true) {
                    val line = reader.readLine() ?: break
                    val ev = try {
                        JSONObject(line)
                    } catch (_: Exception) {
                        continue
                    }
                    onEvent(ev)
                }
            } catch (_: IOException) {
            }
            // EOF: the host is gone; mark the link lost so the manager
            // reattaches.
            synchronized(lock) {
                // Clears state only if this socket is still current, so a newer attachment is
                // untouched.
                if (remote === s) {
                    remote = null
                    remoteOut = null
                    this.lost = true
                    lock.notifyAll()
                }
            }
            // Closed whether EOF or an IOException ended the loop.
            try {
                s.close()
            } catch (_: IOException) {
            }
        }, "FrondLinkRemote").apply { isDaemon = true }.start()
        return true
    }

    private companion object {
        /**
         * Keys whose sticky ops attach something and are followed by "<key>-detach" when replaced
         * or cleared.
         */
        val ATTACHES = setOf("ir", "serial", "bt")
    }
}
