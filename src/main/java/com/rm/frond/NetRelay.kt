package com.rm.frond

import android.content.Context
import android.net.ConnectivityManager
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.util.Log
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Null when the relay's state shows it on TCP port [port]; otherwise the reason it is not, from an
// "off " report or else [fallback].
fun tcpLeftReason(state: String, port: Int, fallback: String): String? = when {
    // The trailing space keeps port 80 from matching 8080.
    state.startsWith("tcp 127.0.0.1:$port ") -> null
    // A blank reason falls back too.
    state.startsWith("off ") -> state.removePrefix("off ").trim().ifEmpty { fallback }
    else -> fallback
}

/** Whether the relay's state still shows it on TCP port [port]. */
fun tcpStillOn(state: String, port: Int): Boolean = state.startsWith("tcp 127.0.0.1:$port ")

/**
 * Relays bytes between a network peer and the core's loopback socket. The peer
 * is either accepted ([BeamMode.Listen]) or dialed ([BeamMode.Connect]); the
 * core is reached on 127.0.0.1 at the port it was told to use.
 *
 * Bytes the peer sends before the core has connected are held and replayed on
 * the core's socket once it does. Every teardown bumps [generation] under
 * [lock], and the relay's threads act only for the generation they started
 * under, so a fresh peer is never hit by a teardown aimed at the one it
 * replaced.
 *
 * The chosen mode is remembered in SharedPreferences under [prefs].
 */
abstract class NetRelay(
    val defaultPort: Int,
    private val modeCommand: String,
    private val stateCommand: String,
    private val prefs: String,
    private val what: String
) {
    /** Where [status] sits in the life of a link. */
    enum class Phase { OFF, WAITING, CONNECTING, CONNECTED, DISCONNECTED }

    /** A snapshot of the relay, everything the settings sheet renders. */
    data class Status(
        val mode: BeamMode = BeamMode.Off,
        val phase: Phase = Phase.OFF,
        val peer: String? = null,
        /** Why the relay stopped or disconnected, if it did. */
        val error: String? = null
    )

    private val state = MutableStateFlow(Status())
    val status: StateFlow<Status> = state

    /** [host, port] for "host:port", where the port part is optional. */
    fun address(text: String): Pair<String, Int>? = Companion.address(text, defaultPort)

    /** The mode the user last chose, if any. */
    fun last(context: Context): BeamMode? =
        BeamMode.decode(context.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("mode", null))

    private fun remember(context: Context, mode: BeamMode) =
        context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("mode", mode.encode()).apply()

    /**
     * Read without the lock by the relay threads between blocking calls.
     */
    @Volatile
    private var generation = 0
    private var server: ServerSocket? = null
    private var session: Session? = null

    @Volatile
    private var link: ControlLink? = null
    private var corePort = 0
    private val lock = Any()
    /**
     * Serializes set(), relay() and fail(); always taken before lock, never inside it.
     */
    private val changing = Any()

    /**
     * Apply a new mode from the UI: talk to the core first, then relay (or not).
     * Failing to reach the core fails the whole thing, and a relay that can't
     * start takes the core back to off.
     */
    fun set(context: Context, link: ControlLink, mode: BeamMode): String? {
        synchronized(changing) {
            stop()
            this.link = link
            if (mode is BeamMode.Off) {
                val r = link.request(modeCommand, "off", timeout = 30)
                return if (r.ok) null else r.message
            }
            val port = try {
                // Binds an ephemeral loopback port only to learn a free number, then closes it so
                // the core can bind that port itself.
                ServerSocket(0, 1, LOOPBACK).use { it.localPort }
            } catch (e: IOException) {
                return "Couldn't find a free port."
            }
            val r = link.request(modeCommand, coreMode(port), timeout = 30)
            if (!r.ok) return r.message
            remember(context, mode)
            // A relay that can't start still returns its error, after the core has been told to go
            // back to off.
            return startRelay(mode, port)?.also { link.request(modeCommand, "off", timeout = 30) }
        }
    }

    /**
     * Relay to a core already on [corePort], without telling the core anything.
     * Returns null once the relay is running, or the error, which [status] then
     * shows too.
     */
    fun relay(mode: BeamMode, corePort: Int): String? {
        synchronized(changing) {
            stop()
            // stop() clears link and this path sets none, so coreGone has no link to ask.
            val error = startRelay(mode, corePort)
            // startRelay leaves status untouched on failure, so the error is shown here; set()
            // returns it to its caller instead.
            if (error != null) state.value = Status(error = error)
            return error
        }
    }

    private fun startRelay(mode: BeamMode, corePort: Int): String? {
        synchronized(lock) {
            // Every start gets its own generation, which its threads compare against to learn they
            // have been replaced.
            val gen = ++generation
            this.corePort = corePort
            when (mode) {
                is BeamMode.Off -> {}
                is BeamMode.Listen -> {
                    // The listener stays open, so a dropped peer sends the relay
                    // back to waiting for the next one.
                    val s = try {
                        ServerSocket().apply {
                            reuseAddress = true
                            // reuseAddress has to be set before bind, so a port just released by
                            // stop() can be listened on again.
                            bind(InetSocketAddress(mode.port), 4)
                        }
                    } catch (e: IOException) {
                        // Leaves no generation equal to gen once this start has failed, though no
                        // thread was started with it.
                        generation++
                        return "Couldn't wait on port ${mode.port}. Another app may be using it."
                    }
                    server = s
                    state.value = Status(mode, Phase.WAITING)
                    Thread({ accept(gen, mode, s) }, "FrondRelayWait-$what").apply { isDaemon = true }.start()
                }
                is BeamMode.Connect -> connectLater(gen, mode)
            }
            Log.i("Frond", "$what: ${mode.encode()}, core on 127.0.0.1:$corePort")
            return null
        }
    }

    /** Dial the peer again, while connecting mode sits disconnected. */
    fun retry() {
        synchronized(lock) {
            // retry only applies to a Connect relay that has dropped; waiting or connected relays
            // are left alone.
            val mode = state.value.mode as? BeamMode.Connect ?: return
            if (state.value.phase != Phase.DISCONNECTED) return
            connectLater(++generation, mode)
        }
    }

    /** Tear the relay down, without telling the core. Safe to call anywhere. */
    fun stop() {
        synchronized(lock) {
            // Bumped before closing anything, so threads woken by the closes already see
            // themselves as stale.
            ++generation
            try {
                server?.close()
            } catch (_: IOException) {
            }
            server = null
            session?.close()
            session = null
            link = null
            state.value = Status()
        }
    }

    private fun connectLater(gen: Int, mode: BeamMode.Connect) {
        state.value = Status(mode, Phase.CONNECTING)
        Thread({
            val socket = Socket()
            val error = try {
                socket.connect(InetSocketAddress(mode.host, mode.port), 10_000)
                null
            } catch (e: Exception) {
                try {
                    socket.close()
                } catch (_: IOException) {
                }
                "Couldn't connect to ${hostPort(mode.host, mode.port)}."
            }
            // The dial ran without the lock; a stop() or retry() during those 10 s leaves this
            // socket stale, so it is closed unused.
            synchronized(lock) {
                if (gen != generation) {
                    try {
                        socket.close()
                    } catch (_: IOException) {
                    }
                    return@Thread
                }
                if (error != null) {
                    state.value = Status(mode, Phase.DISCONNECTED, error = error)
                    return@Thread
                }
                begin(gen, mode, socket)
            }
        }, "FrondRelayConnect-$what").apply { isDaemon = true }.start()
    }

    private fun accept(gen: Int, mode: BeamMode.Listen, server: ServerSocket) {
        var failures = 0
        while (true) {
            if (gen != generation) return
            val peer = try {
                server.accept()
            } catch (e: IOException) {
                // stop() and fail() close the server to end this loop; checking the generation
                // first keeps that teardown from being reported as a failure.
                if (gen != generation) return
                if (acceptFailed(e, ++failures)) {
                    Log.w("Frond", "$what: stopped waiting for peers: $e")
                    fail(gen, stoppedMessage)
                    return
                }
                continue
            }
            // Only consecutive failures count towards the limit of 50.
            failures = 0
            synchronized(lock) {
                if (gen != generation) {
                    try {
                        peer.close()
                    } catch (_: IOException) {
                    }
                    return@synchronized
                }
                // A new peer replaces the current one; close() ends the old legs without
                // reporting, so status goes straight to the new peer.
                session?.let {
                    Log.i("Frond", "$what: a new peer replaces ${it.peer.inetAddress?.hostAddress}")
                    it.close()
                }
                session = null
                begin(gen, mode, peer)
            }
        }
    }

    /**
     * Stop the relay and take the core back to off, leaving the remembered mode
     * alone. Serialized against [set] through [changing].
     */
    private fun fail(gen: Int, reason: String) {
        // The core request can block for 30 s, so it runs under changing but outside lock, and the
        // generation is checked again once lock is held.
        synchronized(changing) {
            if (gen != generation) return
            try {
                link?.request(modeCommand, "off", timeout = 30)
            } catch (_: Exception) {
            }
            // The generation may have moved on during the request, for example a set() that ran
            // first, so this teardown must not hit the newer relay.
            synchronized(lock) {
                if (gen != generation) return
                ++generation
                try {
                    server?.close()
                } catch (_: IOException) {
                }
                server = null
                session?.close()
                session = null
                link = null
                state.value = Status(error = reason)
            }
        }
    }

    /**
     * Both callers hold lock, which guards session and status here.
     */
    private fun begin(gen: Int, mode: BeamMode, peer: Socket) {
        // The session keeps the port it started with; a later start sets its own.
        val s = Session(gen, mode, peer, corePort)
        session = s
        state.value = Status(mode, Phase.CONNECTED, peer.inetAddress?.hostAddress)
        Log.i("Frond", "$what: peer ${peer.inetAddress?.hostAddress} connected");
        s.start()
    }

    /** A session ended on its own. Only the current session, in the current generation, changes [status]. */
    private fun ended(s: Session, reason: String?) {
        synchronized(lock) {
            // Only the current session may clear session; a replaced one returns without touching
            // it.
            if (session !== s) return
            session = null
            // A session from an older generation leaves status to whatever replaced it.
            if (s.generation != generation) return
            Log.i("Frond", "$what: peer ended (${reason ?: "closed"})")
            state.value = when (val mode = s.mode) {
                is BeamMode.Listen -> Status(mode, Phase.WAITING)
                is BeamMode.Connect -> Status(mode, Phase.DISCONNECTED, error = reason)
                is BeamMode.Off -> Status()
            }
        }
    }

    /**
     * The core left the mode on its own: stop relaying and show [reason]. Acts
     * only for the current session in the current generation.
     */
    private fun coreLeft(s: Session, reason: String) {
        synchronized(lock) {
            if (session !== s) return
            session = null
            if (s.generation != generation) return
            // Unlike ended(), this tears down the listener too, so a Listen relay stops waiting
            // for new peers.
            ++generation
            try {
                server?.close()
            } catch (_: IOException) {
            }
            server = null
            Log.i("Frond", "$what: off, $reason")
            state.value = Status(error = reason)
        }
    }

    /** Why the core's socket stays gone, asked of the emulator; null while that isn't known. */
    private fun coreGone(port: Int): String? {
        // With no state command the core is never asked, so fromCore keeps retrying until the
        // session is closed.
        if (stateCommand.isEmpty()) return null
        // With no link there is nobody to ask, so the core is taken as gone.
        val link = link ?: return "The emulator stopped."
        val r = link.request(stateCommand, timeout = 10)
        if (r.ok) return coreLeftReason(r.message, port)
        return when (r.code) {
            // No answer says nothing either way; keep trying the core.
            "timeout" -> null
            else -> r.message
        }
    }

    /**
     * One peer's connection and its two relay legs. A new peer gets a new
     * Session; [close] ends both legs without reporting, [finish] reports.
     */
    private inner class Session(
        /** The generation that accepted this peer. */
        val generation: Int,
        val mode: BeamMode,
        val peer: Socket,
        /** The loopback port recorded when this session's beam started. */
        val corePort: Int
    ) {
        @Volatile
        private var closed = false

        @Volatile
        private var core: Socket? = null

        // held and core change together under heldLock: the outbound leg drains
        // the queue onto the core atomically, so no inbound byte is sent twice
        // or lost.
        private var held: HeldBytes? = HeldBytes(HELD_MAX)
        private val heldLock = Any()

        fun start() {
            try {
                peer.tcpNoDelay = true
            } catch (_: IOException) {
            }
            // A vanished peer sends no FIN; keepalive lets the read fail.
            keepAlive(peer)
            Thread(::fromPeer, "FrondRelayIn-$what").apply { isDaemon = true }.start()
            Thread(::fromCore, "FrondRelayOut-$what").apply { isDaemon = true }.start()
        }

        fun close() {
            closed = true
            try {
                peer.close()
            } catch (_: IOException) {
            }
            try {
                core?.close()
            } catch (_: IOException) {
            }
        }

        /** This leg's socket ended for its own reason. */
        private fun finish(reason: String) {
            // A session already closed by stop(), a newer peer or the other leg ends silently;
            // only the first leg to notice reports.
            if (closed) return
            close()
            ended(this, reason)
        }

        /** Hub/peer to held queue, then live to core socket. */
        private fun fromPeer() {
            val buf = ByteArray(CHUNK)
            try {
                val input = peer.getInputStream()
                while (!closed) {
                    val n = input.read(buf)
                    if (n < 0) break
                    // Queue held bytes and read the live socket under one lock,
                    // so the packet that opens the core connection is neither
                    // queued (and replayed) nor sent (and doubled).
                    var overflow = false
                    var liveCore: Socket? = null
                    // held is non-null only until fromCore first connects, so this decides whether
                    // the chunk is queued for replay or written live.
                    synchronized(heldLock) {
                        val q = held
                        if (q != null && !q.offer(buf, n)) {
                            // Full before the core connected: either the peer is
                            // dropped, or the held bytes start over.
                            overflow = dropPeerOnEarlyOverflow
                            // Keep the newest bytes.
                            q.clear()
                            // The queue was just cleared, so the current chunk (at most CHUNK, 4
                            // KiB, against HELD_MAX of 64 KiB) starts the new backlog.
                            q.offer(buf, n)
                        }
                        liveCore = core
                    }
                    if (overflow) {
                        Log.w("Frond", "$what: peer sent over $HELD_MAX bytes before the core connected")
                        finish("The emulator wasn't ready for that much data.")
                        return
                    }
                    try {
                        // A failed write to the core is ignored here; fromCore sees the broken
                        // socket and reconnects or ends the session.
                        liveCore?.getOutputStream()?.write(buf, 0, n)
                    } catch (_: IOException) {
                    }
                }
                finish(closedMessage)
            } catch (e: IOException) {
                finish("The connection was lost.")
            }
        }

        /** Find the core's socket, replay what was held, then live to the peer. Reconnects when the core relaunches. */
        private fun fromCore() {
            val buf = ByteArray(CHUNK)
            var tries = 0
            while (!closed) {
                val socket = try {
                    Socket().apply {
                        // The 2 s timeout bounds each attempt should the loopback connect hang.
                        connect(InetSocketAddress(LOOPBACK, corePort), 2_000)
                        tcpNoDelay = true
                    }
                } catch (e: IOException) {
                    // Every tenth failed attempt, ask whether the core has left
                    // the mode for good.
                    if (++tries % 10 == 0) {
                        val reason = coreGone(corePort)
                        if (reason != null) {
                            Log.w("Frond", "$what: core left 127.0.0.1:$corePort: $reason")
                            if (!closed) {
                                close()
                                coreLeft(this, reason)
                            }
                            return
                        }
                    }
                    // The core's socket may not be up yet, or be mid-restart.
                    Thread.sleep(300)
                    continue
                }
                // Only consecutive failed connects count towards asking the emulator.
                tries = 0
                // Draining held and publishing core under one heldLock means a chunk read by
                // fromPeer is either in the replay or written live, never both. After this, held
                // stays null, so only the first core connection replays anything.
                synchronized(heldLock) {
                    try {
                        // Replay what the peer sent before the core connected.
                        held?.let { socket.getOutputStream().write(it.drain()) }
                    } catch (_: IOException) {
                    }
                    held = null
                    core = socket
                }
                // close() may have run before core was set and so missed this socket; checking
                // closed after publishing it closes the socket here instead.
                if (closed) {
                    try {
                        socket.close()
                    } catch (_: IOException) {
                    }
                    return
                }
                try {
                    val fromCore = socket.getInputStream()
                    val toPeer = peer.getOutputStream()
                    while (true) {
                        val n = try {
                            fromCore.read(buf)
                        } catch (_: IOException) {
                            // A failed read from the core counts as the core going away, not the
                            // peer, so it leads to a reconnect rather than ending the session.
                            break
                        }
                        if (n < 0) break
                        toPeer.write(buf, 0, n)
                    }
                } catch (_: IOException) {
                    // Writing to the peer failed: the session is over.
                    finish("The connection was lost.")
                    return
                } finally {
                    // Cleared first so fromPeer stops writing to a socket that is being closed.
                    core = null
                    try {
                        socket.close()
                    } catch (_: IOException) {
                    }
                }
                // The core closed its socket: reconnect to it, unless a close
                // there ends the peer's session too.
                if (coreCloseEndsPeer) {
                    finish(coreClosedMessage)
                    return
                }
                // A short pause before reconnecting, so a core mid-restart isn't dialed in a tight
                // loop.
                if (!closed) Thread.sleep(200)
            }
        }
    }

    protected open val closedMessage = "The other side closed the connection."

    protected open val stoppedMessage = "Stopped waiting for connections."

    protected open val coreClosedMessage = "The emulator closed the connection."

    /**
     * Whether a peer that sends more than the held bytes fit before the core
     * connects is dropped; otherwise the held bytes start over from the newest.
     */
    protected open val dropPeerOnEarlyOverflow = true

    /**
     * Whether a clean close on the core's socket ends the peer's session
     * instead of reconnecting to the core.
     */
    protected open val coreCloseEndsPeer = false

    /** Why the core left relaying, given its answer to the state command; null if it hasn't. */
    abstract fun coreLeftReason(state: String, port: Int): String?

    companion object {
        /** Read size for each leg. */
        private const val CHUNK = 4 * 1024

        /** Bytes a session holds for the core until it connects. */
        const val HELD_MAX = 64 * 1024

        private const val TAG = "Frond"

        /** 127.0.0.1, as bytes. */
        val LOOPBACK: InetAddress =
            InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))

        /** The port in [text], or null unless it's within 1..65535. */
        fun port(text: String): Int? = text.trim().toIntOrNull()?.takeIf { it in 1..65535 }

        /** [host, port] for "host:port", where the port part is optional. */
        fun address(text: String, defaultPort: Int): Pair<String, Int>? {
            val s = text.trim()
            if (s.isEmpty() || s.any { it.isWhitespace() }) return null
            // Bracketed IPv6: [::1] or [::1]:29100.
            if (s.startsWith("[")) {
                val close = s.indexOf(']')
                // close < 2 rejects a missing bracket (-1) and an empty "[]"; "[::1]:29100" gives
                // host "::1" and port 29100.
                if (close < 2) return null
                val host = s.substring(1, close)
                val rest = s.substring(close + 1)
                // Anything after the bracket other than ":port" is rejected, as is a port outside
                // 1..65535.
                return if (rest.isEmpty()) host to defaultPort
                else if (!rest.startsWith(":")) null else port(rest.substring(1))?.let { host to it }
            }
            // "fe80::1" has several colons and so gets the default port; it can't carry a port
            // without brackets.
            return when (s.count { it == ':' }) {
                0 -> s to defaultPort
                // One colon can't be a bare IPv6 address, so it's host:port.
                1 -> {
                    val host = s.substringBefore(':')
                    // "host:" and ":80" both give null: the port part must parse and the host must
                    // not be empty.
                    if (host.isEmpty()) null else port(s.substringAfter(':'))?.let { host to it }
                }
                // Several colons unbracketed: a bare IPv6 host with the default port.
                else -> s to defaultPort
            }
        }

        /** "host:port" with IPv6 hosts bracketed; for use in messages. */
        fun hostPort(host: String, port: Int): String =
            if (host.contains(':')) "[$host]:$port" else "$host:$port"

        /** The core's mode string for a loopback port, or off. */
        fun coreMode(port: Int?) = if (port == null) "off" else "tcp:$port"

        /**
         * Whether a failed accept means waiting is over: a closed-socket errno
         * or message, too many failures, or an interrupted back-off.
         */
        fun acceptFailed(e: IOException, failures: Int): Boolean {
            // The errno can sit anywhere in the cause chain, so the whole chain is searched.
            val errno = generateSequence(e as Throwable?) { it.cause }
                .firstNotNullOfOrNull { (it as? ErrnoException)?.errno }
            when (errno) {
                OsConstants.EBADF, OsConstants.EINVAL, OsConstants.ENOTSOCK -> return true
            }
            val text = e.message.orEmpty()
            if (listOf("closed", "EBADF", "Bad file descriptor").any { text.contains(it, ignoreCase = true) }) {
                return true
            }
            // With a 200 ms back-off per failure, 50 in a row is about 10 s of failed accepts.
            if (failures >= 50) return true
            return try {
                Thread.sleep(200)
                false
            } catch (_: InterruptedException) {
                true
            }
        }

        /**
         * Enable TCP keepalive, and where the platform allows, probe after 60 s
         * idle, every 15 s, up to 4 times.
         */
        fun keepAlive(socket: Socket) {
            try {
                socket.keepAlive = true
            } catch (_: IOException) {
            }
            try {
                // With these settings, a peer that goes silent is detected after about 60 + 4 × 15
                // = 120 s.
                ParcelFileDescriptor.fromSocket(socket).use { pfd ->
                    val fd = pfd.fileDescriptor
                    // 4, 5 and 6 are TCP_KEEPIDLE, TCP_KEEPINTVL and TCP_KEEPCNT.
                    Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, 4, 60)
                    Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, 5, 15)
                    Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, 6, 4)
                }
            } catch (e: Exception) {
                Log.w(TAG, "keepalive times not set: $e")
            }
        }

        /** This device's IPv4 addresses: the active network's, or else every up, non-loopback interface's. */
        fun addresses(context: Context): List<String> {
            val found = mutableListOf<String>()
            // The preferred network, when there is one. Finding nothing there
            // leaves the fallback below.
            try {
                val cm = context.getSystemService(ConnectivityManager::class.java)
                cm?.activeNetwork?.let { network ->
                    cm.getLinkProperties(network)?.linkAddresses.orEmpty().forEach { la ->
                        val addr = la.address
                        if (addr is Inet4Address && !addr.isLoopbackAddress) {
                            addr.hostAddress?.let { found.add(it) }
                        }
                    }
                }
            } catch (_: RuntimeException) {
                // Fall through to NetworkInterface.
            }
            // NetworkInterface is scanned only when the active network gave no IPv4 address.
            if (found.isEmpty()) {
                try {
                    NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                        .filter { it.isUp && !it.isLoopback }
                        .flatMap { it.inetAddresses.toList() }
                        .filterIsInstance<Inet4Address>()
                        .forEach { found.add(it.hostAddress ?: "") }
                } catch (_: Exception) {
                }
            }
            // A null hostAddress was added as "" and is dropped here; distinct removes addresses
            // seen on more than one interface.
            return found.filter { it.isNotEmpty() }.distinct()
        }
    }
}
