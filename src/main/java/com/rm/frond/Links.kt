package com.rm.frond

import android.content.Context
import android.content.pm.PackageManager
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Process
import android.system.Os
import android.system.OsConstants
import android.util.Log
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Process-wide owner of the link engine: hosts it, serves its control socket,
 * and stops it once no editor and no control client uses it any more.
 */
object Links {
    private const val TAG = "Frond"

    const val LOCAL_NETWORK = "android.permission.ACCESS_LOCAL_NETWORK"

    @Volatile private var app: Context? = null
    private var engine: LinkEngine? = null
    private var multicast: WifiManager.MulticastLock? = null

    /** Control sockets, one per hosted engine. */
    private val servers = HashMap<LinkEngine, LocalServerSocket>()

    /** Scriptable clients on each engine's control socket. */
    private val remotes = HashMap<LinkEngine, MutableSet<RemoteClient>>()

    /** Editors riding the hosted engine. */
    private val local = mutableSetOf<LinkConnection>()

    /** Name of the abstract-namespace socket the hosted engine listens on. */
    fun socketName(context: Context): String = "${context.packageName}.link"

    /**
     * Below API level 37 this is always false and the permission is not checked.
     */
    fun needsPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT >= 37 &&
            context.checkSelfPermission(LOCAL_NETWORK) != PackageManager.PERMISSION_GRANTED

    internal fun open(context: Context, preferHost: Boolean, onEvent: (JSONObject) -> Unit): LinkConnection {
        app = context.applicationContext
        val connection = LinkConnection(context.applicationContext, preferHost, onEvent)
        connection.begin()
        return connection
    }

    /** The engine hosted in this process, if any. */
    @Synchronized
    internal fun hosted(): LinkEngine? = engine

    /**
     * Returns the hosted engine, starting it first if needed; null if the
     * control socket, the store or the engine could not be opened.
     */
    @Synchronized
    internal fun host(context: Context): LinkEngine? {
        engine?.let { return it }
        // Binding fails if the name is already bound, and host() then returns null.
        val socket = try { LocalServerSocket(socketName(context)) } catch (e: IOException) { return null }
        val store = LinkStore(LinkStore.folder(context.filesDir))
        // A non-null result is an error message; the socket is closed so its name is released.
        store.open(Build.MODEL ?: "Android")?.let {
            Log.w(TAG, "link: $it")
            try { socket.close() } catch (_: IOException) {}
            return null
        }
        // The Host callbacks must name the engine being built, and stopped() may fire once start()
        // runs.
        lateinit var created: LinkEngine
        created = LinkEngine(store, object : LinkEngine.Host {
            override val discoveryPort = 5035
            override fun discovery(on: Boolean) = multicast(context, on)
            override fun networkAllowed() = !needsPermission(context)
            override fun stopped() = engineStopped(created)
            override fun radioAvailable() = BtLink.available(context)
            override fun startRadio() = BtLink.start(context)
            override fun radioRunning() = BtLink.running()
            override fun stopRadio() = BtLink.stop()
        })
        // A non-null result is an error; store and socket are both released before giving up.
        created.start()?.let {
            Log.w(TAG, "link: $it")
            store.close()
            try { socket.close() } catch (_: IOException) {}
            return null
        }
        // Registered only after a successful start, so a failed start leaves no entry behind.
        engine = created
        servers[created] = socket
        remotes[created] = mutableSetOf()
        Thread({ serve(context, socket, created) }, "FrondLinkServer").apply {
            isDaemon = true
            start()
        }
        return created
    }

    /** The engine stopped for whatever reason; let go of everything that rode it. */
    @Synchronized
    private fun engineStopped(e: LinkEngine) {
        // Identity check: stopIfIdle clears engine before stop runs, so a newer engine may already
        // be hosted.
        if (engine === e) engine = null
        servers.remove(e)?.let { socket ->
            // Shut the descriptor down first so a blocked accept() returns.
            try { Os.shutdown(socket.fileDescriptor, OsConstants.SHUT_RDWR) } catch (_: Exception) {}
            try { socket.close() } catch (_: IOException) {}
        }
        // Iterates over copies, since closing clients or notifying editors may reenter these
        // collections.
        remotes.remove(e)?.toList()?.forEach { it.close() }
        // Editors are only let go when no newer engine is hosted; otherwise they ride the new one.
        if (engine == null) {
            local.toList().forEach { it.engineGone(e) }
            local.clear()
        }
    }

    @Synchronized
    internal fun addLocal(c: LinkConnection) {
        local += c
    }

    /** The last user closing takes the engine with it. */
    @Synchronized
    internal fun dropLocal(c: LinkConnection, e: LinkEngine) {
        local -= c
        stopIfIdle(e)
    }

    @Synchronized
    private fun stopIfIdle(e: LinkEngine) {
        if (engine !== e) return
        if (local.isNotEmpty()) return
        // Scriptable clients keep the engine alive just as editors do.
        if (!remotes[e].isNullOrEmpty()) return
        // Cleared now so host() starts a fresh engine rather than returning one that is stopping.
        engine = null
        // Stopped on its own thread, not the caller's.
        Thread({ e.stop() }, "FrondLinkStop").start()
    }

    /** Holds a Wi-Fi multicast lock while discovery is on. */
    private fun multicast(context: Context, on: Boolean) {
        try {
            if (on) {
                if (multicast != null) return
                val wifi = context.getSystemService(WifiManager::class.java) ?: return
                val lock = wifi.createMulticastLock("frond-link")
                // Not reference counted, so one release undoes the acquire; the null check above
                // keeps to a single lock.
                lock.setReferenceCounted(false)
                lock.acquire()
                multicast = lock
            } else {
                multicast?.release()
                multicast = null
            }
        } catch (e: Exception) {
            Log.w(TAG, "link: multicast lock: $e")
        }
    }

    /** Accepts control clients running under this app's own uid. */
    private fun serve(context: Context, socket: LocalServerSocket, e: LinkEngine) {
        while (true) {
            val raw = try { socket.accept() } catch (_: IOException) { return }
            // Only our own uid may drive the engine.
            val uid = try { raw.peerCredentials.uid } catch (_: IOException) { -1 }
            if (uid != Process.myUid()) {
                try { raw.close() } catch (_: IOException) {}
                continue
            }
            val c = RemoteClient(raw, e)
            // Checked again under the lock: the engine may have stopped while accept() returned,
            // which also ends this loop.
            synchronized(this) {
                if (engine !== e) {
                    try { raw.close() } catch (_: IOException) {}
                    return
                }
                remotes[e]?.add(c)
            }
            c.start()
        }
    }

    /** Newline-delimited JSON, both directions, one engine client behind it. */
    private class RemoteClient(val socket: LocalSocket, val engine: LinkEngine) : LinkEngine.Client {
        // Bounded: a client that stops reading gets closed.
        private val queue = LinkedBlockingQueue<String>(256)
        @Volatile private var open = true

        override fun send(event: JSONObject) {
            if (!open) return
            // offer() never blocks; once 256 lines wait unsent, the client is dropped rather than
            // stalling the engine.
            if (!queue.offer(event.toString() + "\n")) close()
        }

        fun start() {
            // Connected before the threads start, so early events are queued for the writer.
            engine.connect(this)
            Thread({ write() }, "FrondLinkOut").apply { isDaemon = true; start() }
            Thread({ read() }, "FrondLinkIn").apply { isDaemon = true; start() }
        }

        private fun write() {
            try {
                val out = socket.outputStream
                while (open) {
                    // The timeout lets the loop notice close() even when nothing is queued.
                    val line = queue.poll(500, TimeUnit.MILLISECONDS) ?: continue
                    out.write(line.toByteArray(Charsets.UTF_8))
                }
            } catch (_: Exception) {}
            close()
        }

        private fun read() {
            try {
                val input = socket.inputStream.bufferedReader()
                while (open) {
                    val line = input.readLine() ?: break
                    // A line over 65536 characters ends the session.
                    if (line.length > 65536) break
                    // Unparseable lines are skipped and the session stays open.
                    val command = try { JSONObject(line) } catch (_: Exception) { continue }
                    engine.handle(this, command)
                }
            } catch (_: IOException) {}
            close()
        }

        fun close() {
            // Reader, writer, send() and engineStopped can all reach this; later calls return once
            // open is false.
            if (!open) return
            open = false
            try { socket.close() } catch (_: IOException) {}
            engine.disconnect(this)
            // remotes is guarded by the Links monitor; the last client leaving can stop the
            // engine.
            synchronized(Links) { remotes[engine]?.remove(this); stopIfIdle(engine) }
        }
    }
}
