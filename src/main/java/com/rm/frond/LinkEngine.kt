package com.rm.frond

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.system.Os
import android.system.OsConstants
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.StandardProtocolFamily
import java.net.StandardSocketOptions
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.ArrayDeque
import java.util.Collections
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import org.json.JSONArray
import org.json.JSONObject

/**
 * The link engine: one background thread owns every peer connection, every
 * pairing and every local channel socket, and all of its state is touched
 * only on that thread. Other threads hand it work through [post].
 */
class LinkEngine(private val store: LinkStore, private val host: Host) {
    interface Host {
        /** The UDP port for discovery beacons; 0 turns discovery off. */
        val discoveryPort: Int

        /**
         * When false, the tick dials no peer and attach status reads "nonetwork".
         */
        fun networkAllowed(): Boolean = true

        /** True when this device can run Bluetooth driving at all. */
        fun radioAvailable(): Boolean = false

        /** Told whenever discovery becomes active or inactive. */
        fun discovery(on: Boolean) {}

        /** Ask for this device's Bluetooth: null if it can't be had now, else its socket path. */
        fun startRadio(): String? = null

        /**
         * startRadio checks this before trusting radioOn, and a failed radio connect checks it
         * during the start grace.
         */
        fun radioRunning(): Boolean = false

        fun stopRadio() {}

        /** Called on the engine thread once it has stopped. */
        fun stopped() {}
    }

    interface Client {
        /**
         * Called only on the engine thread.
         */
        fun send(event: JSONObject)
    }

    /**
     * UNKNOWN until the first frame shows a link or a pairing. PAIR_IN answers a request; PAIR_OUT
     * dials one.
     */
    private enum class Kind { UNKNOWN, LINK, PAIR_IN, PAIR_OUT }

    /**
     * One TCP socket, accepted or dialed, that becomes a link or a pairing after its first frame.
     */
    private inner class Conn(val channel: SocketChannel, val outgoing: Boolean) {
        var kind = Kind.UNKNOWN
        var key: SelectionKey? = null
        /**
         * First-frame bytes collected until the kind is known, or until a pairing answer is
         * complete.
         */
        var pre = ByteArray(0)
        var link = 0L
        var pairing = 0L
        var peer = ""
        val out = ArrayDeque<ByteBuffer>()
        /**
         * Accepted sockets are connected from the start; dialed ones become connected once connect
         * or finishConnect succeeds.
         */
        var connected = !outgoing
        var gotAnswer = false
        var remote: InetSocketAddress? = null
        var created = now()
        var resolving = false
        var up = false
        var closing = false
        var closingAt = 0L

        /**
         * Bytes queued on the socket; pump keeps this under WRITE_AHEAD.
         */
        val toWrite: Int get() = out.sumOf { it.remaining() }
    }

    /**
     * IDLE and BUSY may open again; OPENING and WAITING have a request out; JOINED holds a
     * channel.
     */
    private enum class St { IDLE, OPENING, WAITING, JOINED, BUSY }

    private inner class Attach(
        val client: ClientState,
        val machine: String,
        val device: String,
        val link: String,
        val socketPath: String,
        /** What the channel carries: 1 infrared, 2 serial, 3 Bluetooth. */
        val kind: Int = 1,
    ) {
        var st = St.IDLE
        var ch = 0
        var chLink: Conn? = null
        var farMachine = ""
        var farDevice = ""
        var busyBy = ""
        var retryAt = 0L
        var lastStatus: JSONObject? = null

        var core: LocalSocket? = null
        var coreUp = false

        var nextCoreTry = 0L
        /**
         * Bumped by closeCore; app-socket threads and posts from an older generation are ignored.
         */
        var coreGeneration = 0
        var coreConnecting = false
        var paused = false
        var farState = LinkWire.PeerState.RUNNING
        /**
         * Bytes passed to the writer thread that the app hasn't taken yet; they are credited to
         * the far end as they are written.
         */
        var unacked = 0
        val pendingIn = ByteArrayOutputStream()
        var writer: LinkedBlockingQueue<ByteArray>? = null
        var btServer: LocalServerSocket? = null
        var btBound: LocalSocket? = null
        /**
         * A chunk read from the app, held until the channel takes all of it; outAt is how far it
         * got.
         */
        var outHeld: ByteArray? = null
        var outAt = 0
        /**
         * Serial only: one permit, so the reader holds at most one chunk in flight.
         */
        var gate: Semaphore? = null
        val serial get() = kind == 2

        /** It owns a socket and accepts controllers, it holds no channel. */
        val bt get() = kind == 3
    }

    private class ClientState(val client: Client) {
        var watch = false
    }

    /**
     * A Bluetooth controller: either one the local app connected, or a peer's
     * request for this device's radio.
     */
    private inner class Controller {
        /** The attach whose socket the app connected on; null for a peer's request. */
        var owner: Attach? = null

        /** The requesting peer's id. Empty for a controller the app connected. */
        var peer = ""
        var machine = ""
        var chLink: Conn? = null
        var ch = 0
        var open = false

        /** The radio's socket, while connected to it. */
        var radioSock: LocalSocket? = null
        var radioUp = false
        var radioTry = 0L
        var wantsRadio = false

        /** The app's end of the bridged socket. */
        var core: LocalSocket? = null
        val pending = ByteArrayOutputStream()
        var unacked = 0
        var outHeld: ByteArray? = null
        var outAt = 0
        var gate: Semaphore? = null
        var writer: LinkedBlockingQueue<ByteArray>? = null
        /**
         * Plays the role of coreGeneration for this controller's relay threads.
         */
        var nearGeneration = 0
    }

    private class PeerRun {
        var link: Conn? = null
        var dialing: Conn? = null
        var nextTry = 0L
        /**
         * Failed rounds in a row; passed to LinkWire.backoff and reset when the link comes up.
         */
        var backoff = 0
        /**
         * Index of the next endpoint to dial, taken modulo the endpoint count.
         */
        var target = 0
        var failed = false
        var forgotten = false
        var keyMismatch = false

        /** Where discovery last heard this peer, and when it was heard. */
        var seen: InetAddress? = null
        var seenPort = 0
        var seenAt = 0L

        /** Channel requests from the peer that no attach has answered yet. */
        val held = ArrayList<Held>()
        /**
         * Last time anything used the link; the tick closes it LINK_IDLE_MS later if nothing wants
         * it.
         */
        var idleSince = 0L
        /**
         * Far enough in the past that the first beacon heard may trigger a dial.
         */
        var beaconDialAt = -100_000L
    }

    private class Held(val ch: Int, val kind: Int, val machine: String, val device: String)

    private class Nearby(val name: String, val address: InetAddress, val port: Int, val at: Long)

    private class PairOut {
        var client: ClientState? = null
        var peerName = ""
        var typedAddress = ""
        var host = ""
        var port = 0
        var code = ""

        /** Set when the peer answers. */
        var peerId = ByteArray(0)
        var conn: Any? = null
    }

    @Volatile
    private var running = false
    private var thread: Thread? = null
    private var selector: Selector? = null
    private var listener: ServerSocketChannel? = null
    private var listenPort = 0
    private var udp: DatagramChannel? = null

    /** The identity's discovery address, a literal one only; null broadcasts. */
    private var discoveryTo: InetAddress? = null
    private val clock0 = System.nanoTime()
    private val tasks = ConcurrentLinkedQueue<() -> Unit>()

    /** Local app-socket connects block, so they run here and not on the engine thread. */
    private val coreConnector = Executors.newSingleThreadExecutor { Thread(it, "FrondLinkCoreConnect").apply { isDaemon = true } }
    private val clients = ArrayList<ClientState>()

    private val conns = ArrayList<Conn>()
    private val attaches = ArrayList<Attach>()

    /** Bluetooth controllers, connected by the app or asked for by a peer. */
    private val controllers = ArrayList<Controller>()

    /** The radio's socket path while it is on. */
    private var radioPath = ""
    private val runs = HashMap<String, PeerRun>()
    private val nearby = HashMap<String, Nearby>()
    private val recent = HashMap<String, ArrayList<Long>>()
    private var wasActive = false
    private var lastBeacon = -100_000L

    // Engine clock in milliseconds; it starts well above zero.
    private var lastTick = 0L
    /**
     * Offset by 1_000_000 so that a deadline left at 0 (nextTry, retryAt, nextCoreTry) is already
     * due, and the -100_000 starting values of lastBeacon and beaconDialAt lie over a million ms
     * in the past. At start now() is 1_000_000, so t - lastBeacon is 1_100_000, well past
     * BEACON_MS.
     */
    private fun now(): Long = (System.nanoTime() - clock0) / 1_000_000L + 1_000_000L
    private fun wall(): Long = System.currentTimeMillis()
    private var lastSnapshot: JSONObject? = null

    private var code = 0L
    private var codeAt = 0L
    private var requester = ByteArray(0)
    private var requesterName = ""
    private var pairCooldown = 0L
    private var pairOut = PairOut()

    /**
     * One read buffer serves every connection; handlers get a copy.
     */
    private val readBuffer = ByteBuffer.allocate(65536)
    /**
     * A datagram longer than 512 bytes is cut to fit; receive discards the rest.
     */
    private val udpBuffer = ByteBuffer.allocate(512)

    val port: Int get() = listenPort

    @Throws(IOException::class)
    fun start(): String? {
        val sel = Selector.open()
        selector = sel

        // Prefer the identity's port so paired devices find us again; fall
        // back to any free port if it's taken.
        val channel = ServerSocketChannel.open()
        try {
            // Set before bind, so the preferred port can be bound while old connections on it
            // linger.
            channel.setOption(StandardSocketOptions.SO_REUSEADDR, true)
            try {
                channel.bind(InetSocketAddress(store.identity.port), 16)
            } catch (_: IOException) {
                channel.bind(InetSocketAddress(0), 16)
            }
        } catch (_: IOException) {
            channel.close()
            sel.close()
            return "Couldn't take connections from the network."
        }

        channel.configureBlocking(false)
        channel.register(sel, SelectionKey.OP_ACCEPT)
        listener = channel
        listenPort = channel.socket().localPort

        // Discovery is optional: without its UDP port the engine still runs.
        if (host.discoveryPort != 0) {
            var opened: DatagramChannel? = null
            try {
                discoveryTo = store.identity.discovery.takeIf(LinkWire::numericHost)?.let { InetAddress.getByName(it) }
                // An IPv4 discovery address takes an IPv4 socket: a dual-stack one can't broadcast to it.
                val d = (if (discoveryTo is Inet4Address) DatagramChannel.open(StandardProtocolFamily.INET) else DatagramChannel.open()).also { opened = it }
                d.setOption(StandardSocketOptions.SO_REUSEADDR, true)
                d.setOption(StandardSocketOptions.SO_BROADCAST, true)
                d.bind(InetSocketAddress(host.discoveryPort))
                d.configureBlocking(false)
                d.register(sel, SelectionKey.OP_READ)
                udp = d
            } catch (e: IOException) {
                try { opened?.close() } catch (_: IOException) {}
                Log.w(TAG, "link: no discovery: $e")
            }
        }

        running = true
        thread = Thread(::loop, "FrondLink").apply { isDaemon = true; start() }
        Log.i(TAG, "link: engine on port $listenPort as ${store.identity.name}")
        return null
    }

    fun stop() {
        val t = thread ?: return
        post { shutdown() }
        // On the engine thread itself, joining would wait on its own shutdown, so it only posts
        // there. Any other caller waits at most 2 s.
        if (Thread.currentThread() != t) t.join(2000)
    }

    /** The only way into the engine from another thread. */
    fun post(task: () -> Unit) {
        tasks.add(task)
        // Wakes a select that may be sleeping up to 100 ms, so the task runs at once.
        selector?.wakeup()
    }

    /** Register a client. Everything it needs to know arrives by event. */
    fun connect(client: Client) {
        post {
            val c = ClientState(client)
            clients.add(c)
            client.send(JSONObject()
                .put("type", "hello")
                .put("id", store.identity.hex)
                .put("name", store.identity.name)
                .put("port", listenPort))
        }
    }

    fun disconnect(client: Client) {
        post { clients.firstOrNull { it.client === client }?.let(::dropClient) }
    }

    fun handle(client: Client, op: JSONObject) {
        post { clients.firstOrNull { it.client === client }?.let { handleOp(it, op) } }
    }

    // MARK: - loop

    private fun loop() {
        try {
            while (running) {
                val sel = selector ?: break
                // Sleep only until the next 100 ms tick is due: 30 ms after a tick it waits 70.
                // The floor of 1 matters because select(0) would block with no timeout.
                val wait = (100 - (now() - lastTick)).coerceIn(1, 100)
                sel.select(wait)
                if (!running) break

                val keys = sel.selectedKeys()
                // The selected set is walked over a copy and each key removed by hand. The
                // selector never clears it itself, and handlers may close connections and cancel
                // keys.
                for (k in ArrayList(keys)) {
                    sel.selectedKeys().remove(k)
                    if (!k.isValid) continue
                    val att = k.attachment()
                    if (att is Conn) {
                        connReady(att, k)
                    } else if (k.channel() === listener) {
                        incoming()
                    } else if (k.channel() === udp) {
                        datagrams()
                    }
                }

                // Tasks run until the queue is empty or one of them stops the engine; anything
                // queued after a shutdown is left unrun.
                do {
                    val task = tasks.poll() ?: break
                    task()
                } while (running)

                if (running && now() - lastTick >= 100) {
                    lastTick = now()
                    tick()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "link: engine failed", e)
        }
        // A no-op when a "yield" or stop task already shut down. It is also reached when the loop
        // throws.
        shutdown()
        coreConnector.shutdownNow()
        host.stopped()
    }

    private fun shutdown() {
        if (!running) return
        running = false
        for (c in ArrayList(conns)) {
            if (c.link != 0L && c.connected) {
                LinkNative.linkClose(c.link, 0)
                LinkNative.linkTakeOutput(c.link, 0)?.let {
                    try { c.channel.write(ByteBuffer.wrap(it)) } catch (_: IOException) {}
                }
            }
            removeConn(c)
        }
        // Dropping a controller shuts down its sockets, which frees the
        // threads blocked reading them.
        for (b in ArrayList(controllers)) dropController(b, closeChannel = false)
        for (a in attaches) {
            closeCore(a)
            closeBtServer(a)
        }
        attaches.clear()
        // Give the radio back.
        if (radioOn) {
            host.stopRadio()
            radioOn = false
        }
        endPairRequest("cancelled")
        try { listener?.close() } catch (_: IOException) {}
        try { udp?.close() } catch (_: IOException) {}
        try { selector?.close() } catch (_: IOException) {}
        if (wasActive) host.discovery(false)
        wasActive = false
        store.close()
        Log.i(TAG, "link: engine stopped")
    }

    private fun sendTo(c: ClientState?, v: JSONObject) {
        // Events go only to clients still registered.
        if (c != null && c in clients) c.client.send(v)
    }

    private fun broadcastWatchers(v: JSONObject) = clients.forEach { if (it.watch) it.client.send(v) }
    private fun watchers() = clients.count { it.watch }

    /** Everything a client attached or started goes with it. */
    private fun dropClient(c: ClientState) {
        // A client already dropped is ignored.
        if (!clients.remove(c)) return
        for (a in ArrayList(attaches)) {
            if (a.client === c) removeAttach(a)
        }
        if (pairOut.client === c) {
            pairConn?.let { closeConn(it, flush = false) }
            pairOut = PairOut()
        }
        // A watcher that goes away takes the pairing window with it: nobody
        // is left to see the request.
        if (c.watch && watchers() == 0 && code != 0L) endPairRequest("cancelled")
    }

    // MARK: - requests from the app

    private fun handleOp(c: ClientState, op: JSONObject) {
        when (op.optString("op")) {
            "state" -> sendTo(c, snapshot())
            "watch" -> {
                // A "watch" without "on" turns watching on.
                c.watch = op.optBoolean("on", true)
                when {
                    c.watch -> sendTo(c, snapshot())
                    watchers() == 0 && code != 0L -> endPairRequest("cancelled")
                }
            }

            "yield" -> shutdown()

            "serial-attach" -> attachKind(c, op)
            "serial-detach" -> detachKind(c, op)
            "serial-state" -> stateKind(c, op)

            "ir-attach" -> attachKind(c, op)
            "ir-detach" -> detachKind(c, op)
            "ir-state" -> stateKind(c, op)

            "bt-attach" -> btAttach(c, op)
            "bt-detach" -> attaches.filter { it.client === c && it.bt }.forEach { removeAttach(it) }

            // Stamped with the wall clock and never older than the stored
            // choice, so the newest choice wins on both machines.
            "peer-radio" -> {
                val peer = store.find(op.optString("id")) ?: return
                val here = op.optString("radio") != "there"
                // The stamp is never older than the stored one: a wall clock of 1000 with 1500
                // stored gives 1501, so this choice still counts as newest.
                val stamp = maxOf(wall(), peer.bluetoothRadioAt + 1)
                setRadio(peer.id, here, stamp)
                runs[peer.id]?.link?.takeIf { it.up && it.link != 0L }?.let {
                    LinkNative.linkSendRadio(it.link, here, stamp)
                    pump(it)
                }
            }

            "peer-address", "forget", "peer-rename" -> {
                val id = op.optString("id")
                if (store.find(id) == null) return
                when (op.optString("op")) {
                    "peer-rename" -> op.optString("name").trim().take(64)
                        .takeIf { it.isNotEmpty() }?.let { name -> store.update(id) { it.copy(name = name) } }
                    "peer-address" -> {
                        store.update(id) { it.copy(address = op.optString("address").trim()) }
                        // A changed address is tried now, as a fresh start.
                        run(id).apply { nextTry = now(); backoff = 0; failed = false }
                    }

                    else -> {
                        // Forgetting closes both an up link and a dial in progress before the
                        // peer's records go.
                        run(id).let { r -> r.link?.let { closeConn(it) }; r.dialing?.let { closeConn(it) } }
                        runs.remove(id)
                        store.remove(id)
                    }
                }
                store.save()
            }

            "pair" -> {
                pairConn?.let { closeConn(it, flush = false) }
                // Any previous outgoing pairing is replaced.
                pairOut = PairOut().also { it.client = c }
                if (op.has("id")) {
                    val nb = nearby[op.optString("id")] ?: run {
                        sendTo(c, JSONObject().put("type", "pair-result").put("result", "unreachable"))
                        pairOut = PairOut(); return
                    }
                    pairOut.host = nb.address.hostAddress.orEmpty()
                    pairOut.port = nb.port
                    pairOut.peerName = nb.name
                } else {
                    val addr = op.optString("address").trim()
                    pairOut.typedAddress = addr
                    val hp = LinkWire.hostPort(addr) ?: run {
                        sendTo(c, JSONObject().put("type", "pair-result").put("result", "unreachable").put("name", addr))
                        pairOut = PairOut(); return
                    }
                    pairOut.host = hp.first
                    pairOut.port = hp.second
                    pairOut.peerName = addr
                }
                pairOutStart()
            }

            "pair-code" -> {
                if (pairOut.client !== c) return
                pairOut.code = op.optString("code")
                val conn = pairConn
                // If the peer has already answered and no pairing is running, it starts now. With
                // no connection at all, a new one starts. A connection still waiting for its
                // answer picks the code up in pairInput.
                if (conn != null && conn.gotAnswer && conn.pairing == 0L) {
                    conn.pairing = newPairing(pairOut.code)
                    pump(conn)
                    pairDone(conn)   // the peer may have refused before this arrived
                } else if (conn == null) {
                    pairOutStart()
                }
            }

            "pair-cancel" -> {
                if (pairOut.client !== c) return
                pairConn?.let { closeConn(it, flush = false) }
                pairOut = PairOut()
            }

            "pair-dismiss" -> { if (code != 0L) endPairRequest("cancelled") }

            "rename" -> {
                // Names are trimmed and cut to 64 characters; an empty one is ignored.
                op.optString("name").trim().take(64).takeIf { it.isNotEmpty() }?.let(store::setName)
            }
        }
    }

    private fun run(id: String) = runs.getOrPut(id) { PeerRun() }
    private fun wanted(id: String) = attaches.any { it.link == id }
    private fun attachOn(c: Conn, ch: Int) = attaches.find { it.chLink === c && it.ch == ch }

    // MARK: - transport

    private fun register(c: Conn, ops: Int) {
        val sel = selector ?: return
        // A channel that can't register is removed.
        try { c.key = c.channel.register(sel, ops, c) } catch (_: IOException) { removeConn(c) }
    }

    private fun interest(c: Conn) {
        val k = c.key ?: return
        if (!k.isValid) return
        var ops = 0
        // Before the connect completes only OP_CONNECT is set. After it, reads are always wanted
        // and writes only while output waits.
        if (!c.connected) ops = ops or SelectionKey.OP_CONNECT
        else {
            ops = ops or SelectionKey.OP_READ
            if (c.out.isNotEmpty()) ops = ops or SelectionKey.OP_WRITE
        }
        k.interestOps(ops)
    }

    private fun setOptions(ch: SocketChannel) {
        try {
            ch.setOption(StandardSocketOptions.TCP_NODELAY, true)
            ch.setOption(StandardSocketOptions.SO_SNDBUF, SEND_BUFFER)
        } catch (_: IOException) {}
    }

    // MARK: - sockets

    @Throws(IOException::class)
    private fun incoming() {
        while (true) {
            val ch = try { listener?.accept() } catch (_: IOException) { null } ?: return
            val addr = (ch.remoteAddress as? InetSocketAddress)?.address
            // Addresses LinkWire.allowedPeer rejects are closed before any state is kept.
            if (addr == null || !LinkWire.allowedPeer(addr)) { ch.close(); continue }
            val t = now()
            val recent = this.recent.getOrPut(addr.hostAddress.orEmpty()) { ArrayList() }
            // Entries older than NEARBY_MS fall away, so PER_ADDRESS = 10 allows ten accepted
            // connections per address in any 10 s, and the 11th is closed.
            recent.removeAll { t - it > NEARBY_MS }
            // Cap connections per address, and half-finished handshakes overall.
            val pending = conns.count { !it.outgoing && !it.up && it.kind != Kind.PAIR_IN }
            // Refused sockets are not added to recent, and incoming pairings don't count as
            // pending.
            if (recent.size >= PER_ADDRESS || pending >= MAX_PENDING) { ch.close(); continue }
            recent.add(t)
            ch.configureBlocking(false)
            setOptions(ch)
            val c = Conn(ch, false)
            c.remote = ch.remoteAddress as? InetSocketAddress
            conns.add(c)
            register(c, SelectionKey.OP_READ)
        }
    }

    private fun connReady(c: Conn, key: SelectionKey) {
        if (c !in conns) return
        try {
            // A connect event is handled alone; reads and writes wait for the next select with the
            // new interest set.
            if (key.isConnectable) {
                if (c.channel.finishConnect()) {
                    c.connected = true
                    c.remote = c.channel.remoteAddress as? InetSocketAddress
                    setOptions(c.channel)
                    if (c.kind == Kind.PAIR_OUT) {
                        // A pairing dial that connects only now sends its request here; one that
                        // connected at once sent it from startConnect.
                        queue(c, LinkWire.pairRequest(store.identity.id, store.identity.name))
                    }
                    pump(c)
                    interest(c)
                }
                return
            }
            if (key.isWritable) {
                flush(c)
                // flush removes the connection on a write error.
                if (c !in conns) return
                pump(c)
            }
            if (key.isReadable) {
                readBuffer.clear()
                val n = c.channel.read(readBuffer)
                if (n < 0) { removeConn(c); return }
                // A copy, because readBuffer is shared by every connection.
                if (n > 0) connInput(c, readBuffer.array().copyOf(n))
            }
        } catch (_: IOException) {
            removeConn(c)
        }
    }

    private fun queue(c: Conn, bytes: ByteArray?) {
        // Empty output adds no buffer.
        if (bytes == null || bytes.isEmpty()) return
        c.out.add(ByteBuffer.wrap(bytes))
        flush(c)
    }

    private fun flush(c: Conn) {
        if (!c.connected || c !in conns) return
        try {
            while (c.out.isNotEmpty()) {
                val b = c.out.peek()
                c.channel.write(b)
                // A partial write leaves the rest for OP_WRITE, which interest turns on while out
                // isn't empty.
                if (b.hasRemaining()) break
                c.out.poll()
            }
        } catch (_: IOException) {
            removeConn(c); return
        }
        // A closing connection goes only once everything queued for it has
        // left, so the peer gets the last frames instead of a reset.
        if (c.closing && c.out.isEmpty() && (c.link == 0L || !LinkNative.linkHasOutput(c.link))) {
            removeConn(c)
            return
        }
        interest(c)
    }

    private fun connInput(c: Conn, data: ByteArray) {
        if (c.closing) return   // a goodbye is being delivered, nothing may open
        when (c.kind) {
            Kind.UNKNOWN -> {
                c.pre += data
                // peekFirstFrame returns an ordinal into FirstFrame, so the enum's order must
                // match the native numbering. The same holds for LinkState, LinkError and
                // PairResult.
                when (LinkWire.FirstFrame.entries[LinkNative.peekFirstFrame(c.pre)]) {
                    // pre grows across reads until one whole first frame is in. Past 4096 bytes
                    // without one, the socket is dropped with no reply.
                    LinkWire.FirstFrame.NEED_MORE -> {
                        // Too much without a complete first frame.
                        if (c.pre.size > 4096) closeConn(c, flush = false)
                    }
                    LinkWire.FirstFrame.BAD_VERSION -> {
                        queue(c, LinkNative.refuseFrame(1)); closeConn(c)
                    }
                    LinkWire.FirstFrame.GARBAGE -> closeConn(c, flush = false)
                    LinkWire.FirstFrame.PAIR -> {
                        // If the frame isn't complete yet, the return keeps pre intact for the
                        // next read. Bytes after the frame belong to the pairing exchange and are
                        // passed on.
                        val (first, off) = LinkWire.frameAt(c.pre, c.pre.size) ?: return
                        val rest = c.pre.copyOfRange(off, c.pre.size)
                        c.pre = ByteArray(0)
                        pairFirst(c, first, rest)
                    }
                    LinkWire.FirstFrame.NOISE -> {
                        c.kind = Kind.LINK
                        // The answering side gets the whole paired table, since it doesn't know
                        // who is dialing until the handshake names them. The bytes already read,
                        // frame included, go in first.
                        c.link = LinkNative.linkAnswer(
                            store.identity.secret, store.identity.id, store.identity.name,
                            store.pairedTable(), now()
                        )
                        val early = c.pre
                        c.pre = ByteArray(0)
                        LinkNative.linkReceive(c.link, early, early.size, now())
                        afterLink(c)
                    }
                }
            }
            Kind.LINK -> {
                LinkNative.linkReceive(c.link, data, data.size, now())
                afterLink(c)
            }
            Kind.PAIR_IN, Kind.PAIR_OUT -> pairInput(c, data)
        }
    }

    private fun linkState(c: Conn) = LinkWire.LinkState.entries[LinkNative.linkState(c.link)]

    private fun afterLink(c: Conn) {
        if (c !in conns || c.link == 0L) return
        val st = linkState(c)

        // A responder has no id until the handshake runs.
        if (c.peer.isEmpty() && st != LinkWire.LinkState.HANDSHAKE) {
            c.peer = LinkWire.hex(LinkNative.linkPeerId(c.link))
        }

        if (st == LinkWire.LinkState.UP && !c.up) {
            c.up = true
            linkUp(c)
            if (c !in conns) return
        }
        if (c.up) muxEvents(c)
        if (c !in conns) return

        if (c.up) btRadioChoices(c)
        pump(c)
        if (c !in conns) return

        if (linkState(c) == LinkWire.LinkState.DOWN && !c.closing) {
            val id = c.peer.ifEmpty { LinkWire.hex(LinkNative.linkPeerId(c.link)) }
            val peer = store.find(id)
            val err = LinkWire.LinkError.entries[LinkNative.linkError(c.link)]
            if (err == LinkWire.LinkError.KEY_CHANGED && peer != null) {
                // A failed second connection doesn't flag a link that is up.
                run(id).let { if (it.link != null && it.link !== c) { if (!it.link!!.up) it.keyMismatch = true } else it.keyMismatch = true }
            }
            if (err == LinkWire.LinkError.UNKNOWN_PEER && peer != null && c.outgoing) {
                run(id).forgotten = true
            }
            closeConn(c)
        }
    }

    private fun linkUp(c: Conn) {
        val peer = store.find(c.peer) ?: run { closeConn(c); return }
        val r = run(c.peer)

        // Both ends must keep the same one of two crossing links: the one
        // dialed by the lower id wins. A link from the same dialer replaces
        // the old one.
        r.link?.takeIf { it !== c }?.let { old ->
            val newKeep = if (c.outgoing) store.identity.hex else peer.id
            val oldKeep = if (old.outgoing) store.identity.hex else peer.id
            // Each side names a link by the hex id of whoever dialed it, compared as strings. With
            // the same dialer, the new link replaces the old one. With different dialers, the link
            // whose dialer id sorts lower stays. If the ids are "3a…" and "7f…", both ends keep
            // the link "3a…" dialed and close the other.
            if (newKeep != oldKeep && newKeep >= oldKeep) { closeConn(c); return }
            r.link = null
            linkDown(old)
            closeConn(old)
        }
        if (r.dialing === c) r.dialing = null

        r.link = c
        r.backoff = 0
        r.failed = false
        r.forgotten = false
        r.keyMismatch = false
        r.idleSince = now()

        // A link that came up clears any key warning.
        val name = LinkNative.linkPeerName(c.link)
        store.update(c.peer) {
            it.copy(
                peerName = name, lastSeen = wall(), keyChanged = false,
                // Only where we dialed is the address certain. An accepted
                // connection arrives from whatever source port the peer
                // happened to use, and keeping it would teach every later
                // dial the wrong one.
                lastHost = if (c.outgoing && c.remote != null) c.remote!!.address.hostAddress.orEmpty() else it.lastHost,
                lastPort = if (c.outgoing && c.remote != null) c.remote!!.port else it.lastPort
            )
        }
        store.save()
        matchPeer(c.peer)
        btLinkUp(c)
    }

    private fun linkDown(c: Conn) {
        attaches.forEach { if (it.chLink === c) clearChannel(it) }
        btLinkDown(c)
        if (c.peer.isNotEmpty()) {
            runs[c.peer]?.let { r ->
                if (r.link === c) {
                    r.link = null
                    r.held.clear()
                    // A dropped link is not a failed attempt: retry after the shortest wait.
                    r.nextTry = now() + LinkWire.backoff(0)
                }
                if (r.dialing === c) r.dialing = null
            }
        }
        syncCores()
    }

    private fun pump(c: Conn) {
        if (c !in conns || !c.connected) return
        // Stop buffering what the socket won't take.
        for (round in 0..1) {
            // The check comes before each take, so the queue can pass WRITE_AHEAD by one chunk:
            // with 3000 bytes queued, one more take is still made.
            while (c.toWrite < WRITE_AHEAD) {
                val bytes = when {
                    c.link != 0L && LinkNative.linkHasOutput(c.link) -> LinkNative.linkTakeOutput(c.link, WRITE_AHEAD)
                    c.pairing != 0L -> LinkNative.pairTakeOutput(c.pairing)
                    else -> null
                }
                if (bytes == null || bytes.isEmpty()) break
                c.out.add(ByteBuffer.wrap(bytes))
                flush(c)
                if (c !in conns) return
            }
            // Round 0 drains link output, then lets serial and Bluetooth data into the mux. Only
            // if either moved bytes does round 1 drain again. A closing connection takes no new
            // channel data.
            if (round == 1 || c.closing) break
            // Let held serial and Bluetooth data onto the link, then drain once more.
            val serial = pullSerial(c)
            // pullSerial is taken into its own value first, so the short-circuit of && can't skip
            // it when Bluetooth moved bytes.
            if (!pullBluetooth(c) && !serial) break
        }
        flush(c)
    }

    private fun closeConn(c: Conn, flush: Boolean = true) {
        if (c !in conns) return
        if (c.up) {
            c.up = false
            linkDown(c)
            if (c.peer.isNotEmpty()) matchPeer(c.peer)
        }
        if (c.link != 0L && linkState(c) != LinkWire.LinkState.DOWN) LinkNative.linkClose(c.link, 0)
        if (pairConn === c) pairOut.conn = null
        // Only the first close is recorded, so repeated closes don't extend the CLOSING_MS window.
        if (!c.closing) c.closingAt = now()
        c.closing = true
        // With flush, pump sends what the link still holds and flush removes the connection once
        // it's all gone. Otherwise the tick removes it after CLOSING_MS.
        if (flush && c.connected) pump(c) else removeConn(c)
    }

    private fun removeConn(c: Conn) {
        // A second call finds nothing to do.
        if (!conns.remove(c)) return
        if (c.up) { c.up = false; linkDown(c) }   // covers an inbound link that left without a close
        // A dial that ends before its link came up counts as a failed attempt.
        if (c.peer.isNotEmpty()) runs[c.peer]?.let { r ->
            if (r.dialing === c) { r.dialing = null; dialFailed(c) }
            if (r.link === c) r.link = null
            matchPeer(c.peer)
        }
        if (pairConn === c) {
            pairOut.conn = null
            if (c.kind == Kind.PAIR_OUT && !c.gotAnswer && c.pairing == 0L) {
                sendTo(pairOut.client, JSONObject().put("type", "pair-result").put("result", "unreachable").put("name", pairOut.peerName))
            }
        }
        try { c.key?.cancel() } catch (_: Exception) {}
        try { c.channel.close() } catch (_: IOException) {}
        // Handles are zeroed so later c.link and c.pairing checks see a freed connection.
        if (c.link != 0L) { LinkNative.linkFree(c.link); c.link = 0 }
        if (c.pairing != 0L) { LinkNative.pairFree(c.pairing); c.pairing = 0 }
    }

    // MARK: - outgoing links

    private fun dialTargets(id: String): List<Pair<String, Int>> {
        val peer = store.find(id) ?: return emptyList()
        val out = ArrayList<Pair<String, Int>>()
        // Entries with no host or with port 0 are skipped, and a repeated host and port is kept
        // once.
        fun add(host: String, port: Int) { if (host.isNotEmpty() && port != 0 && (host to port) !in out) out.add(host to port) }

        // Where discovery last heard the peer comes first.
        runs[id]?.seen?.let { add(it.hostAddress.orEmpty(), runs[id]!!.seenPort) }
        // The order is where discovery heard the peer, then where the last dial succeeded, then
        // the address typed for it.
        add(peer.lastHost, peer.lastPort)
        if (peer.address.isNotEmpty()) LinkWire.hostPort(peer.address)?.let { add(it.first, it.second) }
        return out
    }

    @Throws(IOException::class)
    private fun dial(peerId: String) {
        val peer = store.find(peerId) ?: return
        val r = run(peerId)
        val targets = dialTargets(peerId)
        // Having no address at all counts as a failure straight away, with the backoff growing
        // each time.
        if (targets.isEmpty()) { r.failed = true; r.nextTry = now() + LinkWire.backoff(r.backoff++); return }
        // target keeps counting past the end of the list, and the modulo picks the endpoint: with
        // 3 targets, target 4 dials the second.
        val (host, port) = targets[r.target % targets.size]
        val peerId16 = LinkWire.unhex(peer.id, 16) ?: return

        // The lookup and the connect happen in startConnect; nothing here blocks.
        val ch = SocketChannel.open()
        ch.configureBlocking(false)
        val c = Conn(ch, true)
        c.kind = Kind.LINK
        c.peer = peerId
        conns.add(c)
        r.dialing = c
        c.link = LinkNative.linkDial(
            store.identity.secret, store.identity.id, store.identity.name,
            peerId16, peer.key, now()
        )
        startConnect(c, host, port) { pump(c) }
    }

    /**
     * Connect a conn to a host once its name resolves. A conn dropped while
     * the lookup was out is left alone.
     */
    private fun startConnect(c: Conn, host: String, port: Int, then: () -> Unit) {
        c.resolving = true
        resolve(host) { address ->
            if (c !in conns) return@resolve
            c.resolving = false
            c.created = now()   // the timeout measures the connect, not the lookup
            try {
                if (address == null) throw IOException("unknown host")
                setOptions(c.channel)
                // A connect can finish at once; the conn then reads straight away and runs then
                // here, not from connReady.
                if (c.channel.connect(InetSocketAddress(address, port))) {
                    c.connected = true
                    c.remote = c.channel.remoteAddress as? InetSocketAddress
                    register(c, SelectionKey.OP_READ)
                    then()
                } else {
                    register(c, SelectionKey.OP_CONNECT)
                }
            } catch (_: Exception) {
                removeConn(c)
            }
        }
    }

    private fun resolve(host: String, then: (InetAddress?) -> Unit) {
        // A numeric address needs no lookup thread.
        if (LinkWire.numericHost(host)) {
            // getByName parses a numeric address without a lookup, so it resolves inline.
            then(runCatching { InetAddress.getByName(host) }.getOrNull())
            return
        }
        Thread({
            val address = runCatching { InetAddress.getByName(host) }.getOrNull()
            // Each lookup gets its own thread, and the result always comes back through post.
            post { then(address) }   // the engine's own thread, never the resolver's
        }, "FrondLinkResolve").apply { isDaemon = true }.start()
    }

    /**
     * Try the next known endpoint at once; back off only after a whole round
     * of them has failed.
     */
    private fun dialFailed(c: Conn) {
        val r = run(c.peer)
        val count = dialTargets(c.peer).size
        // With 3 targets, the first two failures dial the next endpoint at once, and the third
        // (target 3) ends the round and backs off. With one target, every failure backs off.
        // backoff++ passes the old value: backoff(0) first, then backoff(1).
        r.target++
        if (count > 1 && r.target % count != 0) {
            r.nextTry = now()   // the next endpoint goes out now
            return
        }
        r.failed = true
        r.nextTry = now() + LinkWire.backoff(r.backoff++)
    }

    // MARK: - pairing

    private val pairConn: Conn? get() = pairOut.conn as Conn?

    private fun newPairing(typed: String) =
        LinkNative.pairDial(store.identity.secret, store.identity.id, store.identity.name, typed, now())

    /**
     * An incoming pairing request. It opens a code window only while someone
     * watches, and is refused otherwise.
     */
    private fun pairFirst(c: Conn, first: ByteArray, rest: ByteArray) {
        val req = LinkWire.parsePairFrame(first) as? LinkWire.PairFrame.Request
        // A window already open belongs to its requester; only its own retry gets through.
        val mine = code != 0L && req != null && req.id.contentEquals(requester)
        // Refused: a frame that isn't a request, nobody watching, the cooldown after a lockout or
        // expiry, another device's open window, or our own id.
        if (req == null || watchers() == 0 || now() < pairCooldown || (code != 0L && !mine) || req.id.contentEquals(store.identity.id)) {
            // Reason 7 is what the dialing side reports as "notpairing".
            queue(c, LinkNative.refuseFrame(7))
            closeConn(c)
            return
        }

        // A retry from the same requester reuses the open code.
        if (code == 0L) {
            code = LinkNative.codeNew(now())
            codeAt = now()
            requester = req.id
            requesterName = req.name.ifEmpty { "Frond" }
            broadcastWatchers(
                JSONObject().put("type", "pair-request")
                    .put("name", requesterName)
                    .put("code", LinkWire.showCode(LinkNative.codeText(code)))
            )
        }

        c.kind = Kind.PAIR_IN
        // Our own request frame goes back first, because the dialer waits for it in pairInput to
        // learn our id and name.
        queue(c, LinkWire.pairRequest(store.identity.id, store.identity.name))
        c.pairing = LinkNative.pairAnswer(
            store.identity.secret, store.identity.id, store.identity.name, code, now()
        )
        if (rest.isNotEmpty()) pairInput(c, rest)
    }

    private fun pairInput(c: Conn, data: ByteArray) {
        if (c.kind == Kind.PAIR_OUT && !c.gotAnswer) {
            c.pre += data
            val (first, off) = LinkWire.frameAt(c.pre, c.pre.size) ?: return
            val rest = c.pre.copyOfRange(off, c.pre.size)
            c.pre = ByteArray(0)
            val frame = LinkWire.parsePairFrame(first)
            val req = frame as? LinkWire.PairFrame.Request ?: run {
                // A frame that is neither a request nor a refusal counts as reason 8, shown as
                // "failed"; reason 1 is "version".
                val reason = (frame as? LinkWire.PairFrame.Refused)?.reason ?: 8
                sendTo(pairOut.client, JSONObject().put("type", "pair-result")
                    .put("name", pairOut.peerName)
                    .put("result", when (reason) { 7 -> "notpairing"; 1 -> "version"; else -> "failed" }))
                c.gotAnswer = true
                closeConn(c, flush = false)
                return
            }
            pairOut.peerId = req.id
            if (req.name.isNotEmpty()) pairOut.peerName = req.name
            c.gotAnswer = true
            sendTo(pairOut.client, JSONObject().put("type", "pair-peer").put("name", pairOut.peerName))
            // With no code typed yet, pairing starts later from "pair-code".
            if (pairOut.code.isNotEmpty()) c.pairing = newPairing(pairOut.code)
            if (rest.isNotEmpty() && c.pairing != 0L) LinkNative.pairReceive(c.pairing, rest, rest.size, now())
            pump(c)
            if (c.pairing != 0L) pairDone(c)
        } else if (c.pairing != 0L) {
            LinkNative.pairReceive(c.pairing, data, data.size, now())
            pump(c)
            pairDone(c)
        }
    }

    @Throws(IOException::class)
    private fun pairOutStart() {
        val ch = SocketChannel.open()
        ch.configureBlocking(false)
        val c = Conn(ch, true)
        c.kind = Kind.PAIR_OUT
        conns.add(c)
        pairOut.conn = c
        startConnect(c, pairOut.host, pairOut.port) {
            queue(c, LinkWire.pairRequest(store.identity.id, store.identity.name))
        }
    }

    private fun pairDone(c: Conn) {
        if (c.pairing == 0L) return
        // Pending results wait for more input or the next pairTick.
        val result = LinkWire.PairResult.entries[LinkNative.pairResult(c.pairing)]
        if (result == LinkWire.PairResult.PENDING) return

        var id = ""
        if (result == LinkWire.PairResult.PAIRED) {
            val peer = LinkText.peer(LinkNative.pairPeer(c.pairing)) ?: run { closeConn(c); return }
            id = LinkWire.hex(peer.id)
            val existing = store.find(id) ?: LinkStore.Peer(id = id, name = peer.name, peerName = peer.name, key = peer.key)
            var updated = existing.copy(peerName = peer.name, key = peer.key, paired = true, lastSeen = wall(), keyChanged = false)
            if (updated.name.isEmpty()) updated = updated.copy(name = peer.name)
            // The address that actually paired is the best address there is,
            // and only the side that dialed knows what it dialed.
            if (c.kind == Kind.PAIR_OUT) {
                if (pairOut.typedAddress.isNotEmpty()) updated = updated.copy(address = pairOut.typedAddress)
                c.remote?.let { updated = updated.copy(lastHost = it.address.hostAddress.orEmpty(), lastPort = pairOut.port) }
            }
            store.put(updated)
            run(id).apply { forgotten = false; failed = false; keyMismatch = false }
            nearby.remove(id)
            store.save()
        }

        if (c.kind == Kind.PAIR_OUT) {
            sendTo(pairOut.client, JSONObject().put("type", "pair-result")
                .put("result", LinkWire.pairResultName(result)).put("name", pairOut.peerName).put("id", id))
            // On success the client is let go, so pairOut no longer keeps discovery active. Other
            // results keep the client and code, so a new "pair-code" can start again.
            if (result == LinkWire.PairResult.PAIRED) { pairOut.client = null; pairOut.code = "" }
        } else if (code != 0L) {
            // An incoming pairing ends the window on success, lockout, no tries left or expiry.
            // Any other result reports the tries still left to watchers.
            if (result == LinkWire.PairResult.PAIRED) { LinkNative.codeSucceeded(code); endPairRequest("paired") }
            else if (result == LinkWire.PairResult.LOCKED_OUT || LinkNative.codeTriesLeft(code) <= 0) endPairRequest("lockedout")
            else if (result == LinkWire.PairResult.EXPIRED) endPairRequest("expired")
            else broadcastWatchers(JSONObject().put("type", "pair-request-update")
                .put("result", LinkWire.pairResultName(result))
                .put("tries", LinkNative.codeTriesLeft(code)))
        }
        closeConn(c)
    }

    private fun endPairRequest(result: String) {
        if (code == 0L) return
        // Only a lockout or an expiry starts PAIR_COOLDOWN_MS, during which pairFirst refuses
        // every request.
        if (result == "lockedout" || result == "expired") pairCooldown = now() + PAIR_COOLDOWN_MS
        broadcastWatchers(JSONObject().put("type", "pair-request-end").put("result", result).put("name", requesterName))
        // Pairings still pending on this code end with it.
        for (c in ArrayList(conns)) {
            // Finished pairings are left to close by themselves.
            if (c.kind == Kind.PAIR_IN && c.pairing != 0L && LinkNative.pairResult(c.pairing) == LinkWire.PairResult.PENDING.ordinal) closeConn(c, flush = false)
        }
        LinkNative.codeFree(code)
        code = 0L
        requester = ByteArray(0)
        requesterName = ""
    }

    // MARK: - serial channels

    private fun joined(a: Attach, c: Conn, ch: Int, machine: String, device: String) {
        a.st = St.JOINED
        a.ch = ch
        a.chLink = c
        a.farMachine = machine
        a.farDevice = device
        a.farState = LinkWire.PeerState.RUNNING
        // The far end assumes running; tell it only when that's not so.
        val state = if (a.serial && !a.paused) LinkWire.PeerState.RUNNING else ownState(a)
        // A serial attach's app socket is connected only by syncCores once joined, so it isn't up
        // when a channel is first joined and ownState would say ASLEEP. An unpaused serial attach
        // is reported running instead.
        if (state != LinkWire.PeerState.RUNNING) LinkNative.muxSendState(c.link, ch, state.wire)
    }

    private fun muxEvents(c: Conn) {
        events@ while (c in conns && c.link != 0L) {
            val bytes = LinkNative.muxNextEvent(c.link) ?: break
            val e = LinkWire.ChannelEvent.decode(bytes) ?: continue
            val r = run(c.peer)
            r.idleSince = now()
            // Every event except an open request goes first to a Bluetooth controller on the same
            // channel number, if there is one. Attaches see only the rest.
            if (e.kind != LinkWire.EventKind.OPEN_REQUEST) {
                val k = controllerOn(c, e.channel)
                if (k != null) { btChannelEvent(k, e); continue@events }
            }
            val a = attachOn(c, e.channel)
            when (e.kind) {
                LinkWire.EventKind.OPEN_REQUEST -> when (e.channelKind) {
                    1, 2 -> channelRequest(c, e)
                    3 -> btRequest(c, e)
                    else -> LinkNative.muxClose(c.link, e.channel, 4)
                }
                LinkWire.EventKind.ACCEPTED -> a?.let { joined(it, c, it.ch, e.machine, e.device) }
                LinkWire.EventKind.WAITING -> a?.st = St.WAITING
                LinkWire.EventKind.BUSY -> a?.let {
                    it.st = St.BUSY
                    it.ch = 0
                    it.chLink = null
                    it.busyBy = e.machine
                    it.retryAt = now() + BUSY_RETRY_MS
                }
                LinkWire.EventKind.DATA -> {
                    // Serial data is credited only once the app has taken it.
                    if (a != null && a.serial && a.st == St.JOINED) {
                        serialIn(a, e.data)
                    } else {
                        // Non-serial data is credited at once, even when it can't be delivered and
                        // is dropped. Only serial waits for the app to take it (serialWritten).
                        if (a != null && a.st == St.JOINED && a.coreUp) writeCore(a, e.data)
                        LinkNative.muxConsumed(c.link, e.channel, e.data.size)
                    }
                }
                LinkWire.EventKind.CLOSED -> {
                    if (a != null) {
                        clearChannel(a)
                        // Half a second passes before matchPeer opens a channel for this attach
                        // again.
                        a.retryAt = now() + 500
                    }
                    // A request the peer has closed must not be answered later.
                    r.held.removeAll { it.ch == e.channel }
                }
                LinkWire.EventKind.STATE -> a?.farState = LinkWire.PeerState.of(e.code)
            }
        }
        if (c in conns) matchPeer(c.peer)
        syncCores()
    }

    /** The peer asks to open an infrared or serial channel. */
    private fun channelRequest(c: Conn, e: LinkWire.ChannelEvent) {
        val r = run(c.peer)
        var taken: Attach? = null
        var free: Attach? = null
        var asking: Attach? = null
        for (a in attaches) {
            if (a.link != c.peer || a.kind != e.channelKind) continue
            when (a.st) {
                St.IDLE, St.BUSY -> if (free == null) free = a
                St.OPENING, St.WAITING -> if (asking == null) asking = a
                St.JOINED -> if (taken == null) taken = a
            }
        }
        // Order of preference: an idle or busy attach of this kind takes the channel. Failing
        // that, one whose own open is out. Failing that, a joined one makes the request busy.
        // Otherwise the request waits in held.
        free?.let {
            LinkNative.muxAccept(c.link, e.channel, it.machine, it.device)
            joined(it, c, e.channel, e.machine, e.device)
            return
        }
        // Both ends asked at once: the side that dialed the link keeps its
        // own open, the other drops it and takes the peer's.
        asking?.let {
            // This handles crossing opens. On the side that dialed the link, the peer's request
            // waits. The other side closes its own open and joins the peer's.
            if (c.outgoing) {
                LinkNative.muxWaiting(c.link, e.channel)
                r.held.add(Held(e.channel, e.channelKind, e.machine, e.device))
                return
            }
            LinkNative.muxClose(c.link, it.ch, 0)
            LinkNative.muxAccept(c.link, e.channel, it.machine, it.device)
            joined(it, c, e.channel, e.machine, e.device)
            return
        }
        taken?.let {
            LinkNative.muxBusy(c.link, e.channel, it.farMachine, it.farDevice)
            return
        }
        LinkNative.muxWaiting(c.link, e.channel)
        r.held.add(Held(e.channel, e.channelKind, e.machine, e.device))
    }

    /** Put this peer's idle attaches on channels over its link, if it is up. */
    private fun matchPeer(id: String) {
        if (id.isEmpty()) return
        val r = runs[id] ?: return
        val conn = r.link ?: return
        if (!conn.up || conn.link == 0L || linkState(conn) != LinkWire.LinkState.UP) return

        for (a in attaches) {
            if (a.bt || a.link != id || (a.st != St.IDLE && a.st != St.BUSY) || a.retryAt > now()) continue
            // A request the peer already sent for this kind is answered
            // instead of opening another one.
            run {
                val i = r.held.indexOfFirst { it.kind == a.kind }
                if (i >= 0) {
                    val h = r.held.removeAt(i)
                    // A held request the mux won't accept falls through to a fresh open; it has
                    // already been taken off held.
                    if (LinkNative.muxAccept(conn.link, h.ch, a.machine, a.device)) {
                        joined(a, conn, h.ch, h.machine, h.device); return@run
                    }
                }
                // An open that returns channel 0 leaves the attach IDLE, and it is tried again on
                // a later tick.
                LinkNative.muxOpen(conn.link, a.kind, a.machine, a.device)
                    .takeIf { it != 0 }?.let { ch -> a.st = St.OPENING; a.ch = ch; a.chLink = conn }
            }
        }

        // Held requests for a kind that is already joined are refused as
        // busy, unless another attach of that kind still wants a channel.
        for (kind in listOf(1, 2)) {
            val winner = attaches.find { it.link == id && it.kind == kind && it.st == St.JOINED } ?: continue
            // While another attach of this kind still wants a channel, held requests stay for it.
            if (attaches.any { it.link == id && it.kind == kind && it.st != St.JOINED }) continue
            val losers = r.held.filter { it.kind == kind }
            losers.forEach { LinkNative.muxBusy(conn.link, it.ch, winner.farMachine, winner.farDevice) }
            r.held.removeAll(losers.toSet())
        }
        pump(conn)
    }

    private fun removeAttach(a: Attach) {
        if (a.bt) dropAttachBt(a)
        unjoin(a, closeChannel = true)
        attaches.remove(a)
        dropCore(a)
        // The attach leaves the list before matchPeer, so the channel it gave up is offered only
        // to others.
        matchPeer(a.link)
    }

    private fun unjoin(a: Attach, closeChannel: Boolean) {
        a.chLink?.let { c ->
            if (a.ch != 0 && c in conns && c.link != 0L && closeChannel) {
                LinkNative.muxClose(c.link, a.ch, 4)
                pump(c)
            }
        }
        a.st = St.IDLE; a.ch = 0; a.chLink = null; a.unacked = 0; a.pendingIn.reset(); a.outHeld = null
    }

    private fun clearChannel(a: Attach) {
        a.st = St.IDLE; a.ch = 0; a.chLink = null
        a.farMachine = ""; a.farDevice = ""; a.farState = LinkWire.PeerState.RUNNING
        a.unacked = 0
        a.pendingIn.reset()
    }

    private fun closeCore(a: Attach) {
        // Every thread and pending post for this socket checks the generation it started with, so
        // bumping it makes them all stale at once.
        a.coreGeneration++
        a.coreConnecting = false
        try { a.core?.close() } catch (_: IOException) {}
        a.core = null
        a.gate?.release()          // the reader may be parked on it
        a.gate = null
        a.writer?.offer(ByteArray(0))   // an empty chunk ends the writer
        a.writer = null
        a.outHeld = null
    }

    private fun dropCore(a: Attach) {
        closeCore(a)
        a.coreUp = false
        a.unacked = 0
        a.pendingIn.reset()
    }

    private fun attachKind(c: ClientState, op: JSONObject) {
        val kind = if (op.optString("op") == "ir-attach") 1 else 2
        if (attaches.any { it.client === c && it.kind == kind }) return
        val machine = op.optString("machine")
        val device = op.optString("device")
        val link = op.optString("link")

        val a = Attach(c, machine, device, link, op.optString("socket"), kind)
        a.paused = op.optBoolean("paused", false)
        attaches.add(a)

        // Infrared connects its app socket right away; serial waits until
        // its channel is joined (see syncCores).
        if (!a.serial) coreConnect(a)

        val r = run(link)
        if (r.link == null && r.dialing == null) { r.nextTry = now(); r.backoff = 0 }
        matchPeer(link)
        syncCores()
    }

    private fun detachKind(c: ClientState, op: JSONObject) {
        val kind = if (op.optString("op") == "ir-detach") 1 else 2
        for (a in ArrayList(attaches).filter { it.client === c && it.kind == kind }) removeAttach(a)
    }

    private fun stateKind(c: ClientState, op: JSONObject) {
        val kind = if (op.optString("op") == "ir-state") 1 else 2
        for (a in attaches.filter { it.client === c && it.kind == kind }) {
            a.paused = op.optString("state") == "paused"
            coreState(a, ownState(a))
        }
    }

    /** A serial attach holds its app socket only while its channel is joined. */
    private fun syncCores() {
        for (a in ArrayList(attaches)) {
            if (!a.serial) continue
            val needed = a.st == St.JOINED
            if (!needed) {
                if (a.core != null || a.coreUp || a.coreConnecting) dropCore(a)
                continue
            }
            if (a.core == null && !a.coreUp && !a.coreConnecting && now() >= a.nextCoreTry) coreConnect(a)
        }
    }

    /**
     * Connect the attach's app socket. A miss is not retried from here;
     * the tick and syncCores ask again after CORE_RETRY_MS.
     */
    private fun coreConnect(a: Attach) {
        closeCore(a)
        a.nextCoreTry = now() + CORE_RETRY_MS
        if (a.socketPath.isEmpty()) return
        // Captured so the result can be recognised as stale if closeCore or another coreConnect
        // ran meanwhile.
        val generation = a.coreGeneration
        val path = a.socketPath
        a.coreConnecting = true
        // A local socket connect can stall indefinitely. Keep that block on a
        // bounded worker rather than in the link engine.
        coreConnector.execute {
            val socket = LocalSocket()
            val connected = try {
                socket.connect(LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM))
                true
            } catch (_: IOException) {
                try { socket.close() } catch (_: IOException) {}
                false
            }
            post {
                val current = a in attaches && a.coreGeneration == generation
                if (current) a.coreConnecting = false
                // A stale result, or one that lost to a socket already in place, is closed unused.
                if (connected && (!current || a.core != null)) {
                    try { socket.close() } catch (_: IOException) {}
                } else if (connected) {
                    coreOpened(a, socket)
                }
            }
        }
    }

    private fun coreOpened(a: Attach, s: LocalSocket) {
        a.core = s
        a.coreUp = true
        val g = a.coreGeneration
        coreState(a, ownState(a))
        // Serial reads wait on a gate until the previous chunk has gone out
        // on the channel, so a slow link holds the app back instead of
        // piling up here. Writes toward the app go through their own thread.
        val gate = if (a.serial) Semaphore(1) else null
        if (a.serial) {
            try {
                // Serial buffers are capped at WRITE_AHEAD, which keeps little in flight between
                // the app and this relay.
                s.sendBufferSize = WRITE_AHEAD
                s.receiveBufferSize = WRITE_AHEAD
            } catch (_: IOException) {}
            a.gate = gate
            val queue = LinkedBlockingQueue<ByteArray>()
            a.writer = queue
            Thread {
                try {
                    val out = s.outputStream
                    while (true) {
                        val chunk = queue.take()
                        if (chunk.isEmpty()) return@Thread
                        out.write(chunk)
                        // Credit for the far end is counted once the bytes are written to the app
                        // socket, not when they arrive.
                        post { if (a in attaches && a.coreGeneration == g) serialWritten(a, chunk.size) }
                    }
                } catch (_: IOException) {
                } catch (_: InterruptedException) {}
            }.apply { name = "FrondLinkSerialOut"; isDaemon = true; start() }
            // Data that came while the socket was connecting goes out first, counted as unacked
            // like any other.
            if (a.pendingIn.size() > 0) {
                val early = a.pendingIn.toByteArray()
                a.pendingIn.reset()
                a.unacked += early.size
                queue.offer(early)
            }
        }
        Thread {
            val buf = ByteArray(WRITE_AHEAD)
            try {
                val input = s.inputStream
                while (true) {
                    // The gate starts with one permit, so the first read goes through. Each later
                    // read waits until serialPull has sent the whole previous chunk. Infrared has
                    // no gate and reads freely.
                    gate?.acquire()
                    // closeCore releases the gate to wake this thread, and this check makes a
                    // woken reader exit without reading.
                    if (a.coreGeneration != g) break
                    val n = input.read(buf)
                    if (n < 0) break
                    val bytes = buf.copyOf(n)
                    post { if (a in attaches && a.coreGeneration == g) coreBytes(a, bytes) }
                }
            } catch (_: IOException) {
            } catch (_: InterruptedException) {}
            post { if (a in attaches && a.coreGeneration == g) coreClosed(a) }
        }.apply { name = "FrondLinkCore"; isDaemon = true; start() }
    }

    private fun coreClosed(a: Attach) {
        // Bytes queued for the closed socket will never be read: give their
        // credit back to the far end now.
        if (a.unacked > 0) serialWritten(a, a.unacked)
        closeCore(a)
        val wasUp = a.coreUp
        a.coreUp = false
        if (wasUp) coreState(a, ownState(a))
        // The tick retries an infrared socket after CORE_RETRY_MS; syncCores does the same for a
        // joined serial one.
        a.nextCoreTry = now() + CORE_RETRY_MS
    }

    private fun writeCore(a: Attach, data: ByteArray) {
        // Infrared writes happen on the engine thread, and a failed write is treated as the socket
        // closing.
        try { a.core?.outputStream?.write(data) } catch (_: IOException) { coreClosed(a) }
    }

    /** Infrared bytes go out in chunks as they come; serial goes through serialOut. */
    private fun coreBytes(a: Attach, data: ByteArray) {
        if (a.serial) return serialOut(a, data)
        if (a.st != St.JOINED) return
        val c = a.chLink ?: return
        if (c !in conns || c.link == 0L) return
        var offset = 0
        while (offset < data.size) {
            // 5000 bytes go out as 2048, 2048 and 904.
            val n = minOf(2048, data.size - offset)
            LinkNative.muxSend(c.link, a.ch, data, offset, n)
            offset += n
        }
        pump(c)
    }

    private fun coreState(a: Attach, state: LinkWire.PeerState) {
        val c = a.chLink ?: return
        if (a.st != St.JOINED || c !in conns || c.link == 0L) return
        LinkNative.muxSendState(c.link, a.ch, state.wire)
        pump(c)
    }

    private fun serialIn(a: Attach, data: ByteArray) {
        // Bytes that arrive before the app socket is up wait in pendingIn.
        val w = a.writer
        if (a.coreUp && w != null) {
            // unacked counts bytes handed to the writer but not yet written; serialWritten turns
            // them into credit. 1000 bytes in make unacked 1000, and muxConsumed(1000) follows
            // once they are written.
            a.unacked += data.size
            w.offer(data)
        } else {
            // These bytes are held until coreOpened queues them, and nothing is credited for them
            // until then.
            a.pendingIn.write(data)
        }
    }

    /** The app read this many bytes: only now does the far end get the credit. */
    private fun serialWritten(a: Attach, written: Int) {
        val c = a.chLink ?: return
        if (c !in conns || c.link == 0L) return
        // Never credit more than is outstanding: after dropCore resets unacked to 0, a late write
        // report credits nothing.
        val credit = minOf(written, a.unacked)
        a.unacked -= credit
        if (credit > 0) { LinkNative.muxConsumed(c.link, a.ch, credit); pump(c) }
    }

    /** Hold a chunk read from the app until the channel has taken all of it. */
    private fun serialOut(a: Attach, data: ByteArray) {
        a.outHeld = data
        a.outAt = 0
        serialPull(a)
        a.chLink?.let(::pump)
    }

    /**
     * Send as much of the held chunk as the channel takes now; once it is
     * all gone the gate lets the reader go on.
     */
    private fun serialPull(a: Attach): Boolean {
        val held = a.outHeld ?: return false
        val c = a.chLink ?: return false
        if (a.st != St.JOINED || c !in conns || c.link == 0L) return false
        // muxSend returns how many bytes the channel took. Holding 3000 and taking 1000 leaves
        // outAt at 1000, and the rest goes out on later pumps.
        val n = LinkNative.muxSend(c.link, a.ch, held, a.outAt, held.size - a.outAt)
        a.outAt += n
        if (a.outAt >= held.size) { a.outHeld = null; a.gate?.release() }
        // True only when bytes moved, so pump knows a second drain is worth it.
        return n > 0
    }

    /** True if any serial attach on this link moved bytes. */
    private fun pullSerial(c: Conn): Boolean {
        var any = false
        for (a in attaches) {
            if (a.serial && a.chLink === c && serialPull(a)) any = true
        }
        return any
    }

    // MARK: - bluetooth

    private fun radioHere(id: String): Boolean {
        val peer = store.find(id) ?: return true
        return LinkWire.radioHere(store.identity.hex, id, peer.bluetoothRadio, peer.bluetoothRadioAt)
    }

    private fun controllerOn(c: Conn, ch: Int) = controllers.find { it.chLink === c && it.ch == ch }

    private fun btStatus(a: Attach): JSONObject = JSONObject()
        .put("type", "bt")
        .put("listening", a.btServer != null)
        .put("controllers", controllers.count { it.owner === a })

    private fun btAttach(c: ClientState, op: JSONObject) {
        if (attaches.any { it.client === c && it.bt }) return
        val machine = op.optString("machine")
        val device = op.optString("device")
        val link = op.optString("link")
        val a = Attach(c, machine, device, link, op.optString("socket"), 3)
        attaches.add(a)
        if (a.socketPath.isNotEmpty()) btListen(a)

        // This device's own radio is something it asked for: bring it up now,
        // not whenever a peer happens along.
        if (link == "radio") { startRadio(); return }

        val r = run(link)
        if (r.link == null && r.dialing == null) { r.nextTry = now(); r.backoff = 0 }
    }

    /** Listen on the attach's socket path for the app's Bluetooth controllers. */
    private fun btListen(a: Attach) {
        val path = File(a.socketPath)
        path.delete()
        val bound = LocalSocket(LocalSocket.SOCKET_STREAM)
        val server = try {
            bound.bind(LocalSocketAddress(path.path, LocalSocketAddress.Namespace.FILESYSTEM))
            LocalServerSocket(bound.fileDescriptor)
        } catch (e: IOException) {
            Log.w(TAG, "bluetooth: controller socket: $e")
            shut(bound)
            return
        }
        a.btServer = server
        a.btBound = bound
        Thread {
            while (true) {
                val s = try { server.accept() } catch (_: IOException) { return@Thread }
                post {
                    if (a in attaches && a.btServer === server) btAccept(a, s) else shut(s)
                }
            }
        }.apply { name = "FrondLinkBtWait"; isDaemon = true; start() }
    }

    /**
     * Stop listening: shutting the server socket down frees the accept
     * thread, and the socket file is removed.
     */
    private fun closeBtServer(a: Attach) {
        val s = a.btServer ?: return
        try { Os.shutdown(s.fileDescriptor, OsConstants.SHUT_RDWR) } catch (_: Exception) {}
        try { s.close() } catch (_: IOException) {}
        a.btBound?.let(::shut)
        a.btServer = null
        a.btBound = null
        File(a.socketPath).delete()
    }

    /** A Bluetooth attach takes its controllers and its listening socket with it. */
    private fun dropAttachBt(a: Attach) {
        controllers.filter { it.owner === a }.forEach { dropController(it) }
        closeBtServer(a)
    }

    private fun btAccept(a: Attach, s: LocalSocket) {
        val k = Controller().apply { owner = a; core = s }
        controllers.add(k)
        btRoute(k)
    }

    private fun btRoute(k: Controller) {
        val a = k.owner ?: return
        if (k.wantsRadio || k.chLink != null) return
        // The local radio serves the app when the attach names "radio", or when a known peer's
        // choice puts the radio here. Otherwise the controller needs a kind 3 channel on that
        // peer's link. With no link up, it waits for btLinkUp.
        if (a.link == "radio" || (store.find(a.link) != null && radioHere(a.link))) {
            k.wantsRadio = true
            btRadioConnect(k)
            return
        }
        val run = runs[a.link] ?: return
        val conn = run.link
        if (conn == null || !conn.up || conn.link == 0L || linkState(conn) != LinkWire.LinkState.UP) return
        val ch = LinkNative.muxOpen(conn.link, 3, a.machine, a.device)
        // Channel 0 means the open failed; the controller and its app socket go.
        if (ch == 0) return dropController(k)
        k.chLink = conn
        k.ch = ch
        k.open = false
        // The app's socket relays onto the new channel.
        k.core?.let { startNear(k, it) }
        pump(conn)
    }

    /** A request from the far end: a peer is asking for OUR radio. */
    private fun btRequest(c: Conn, e: LinkWire.ChannelEvent) {
        // Refused with reason 4 unless the choice puts the radio here and the radio can start.
        if (!radioHere(c.peer) || startRadio() == null) {
            LinkNative.muxClose(c.link, e.channel, 4)
            return
        }
        // open is true at once because the channel is the peer's, and it is accepted just below.
        val k = Controller().apply { peer = c.peer; machine = e.machine; chLink = c; ch = e.channel; open = true; wantsRadio = true }
        controllers.add(k)
        LinkNative.muxAccept(c.link, e.channel, store.identity.name, "")
        btRadioConnect(k)
    }

    private fun btChannelEvent(k: Controller, e: LinkWire.ChannelEvent) {
        when (e.kind) {
            LinkWire.EventKind.ACCEPTED -> { k.open = true; btPull(k) }
            LinkWire.EventKind.DATA -> {
                val w = k.writer
                if (w != null) {
                    k.unacked += e.data.size
                    w.offer(e.data)
                } else {
                    k.pending.write(e.data)
                }
            }
            LinkWire.EventKind.WAITING -> {}
            // The channel is already gone, so no close goes back.
            LinkWire.EventKind.BUSY, LinkWire.EventKind.CLOSED -> dropController(k, closeChannel = false)
            else -> {}
        }
    }

    private fun btRadioConnect(k: Controller) {
        // Set before anything else, so radioTick retries after RADIO_RETRY_MS even when startRadio
        // returns null.
        k.radioTry = now() + RADIO_RETRY_MS
        if (k.radioSock != null) return
        val path = startRadio() ?: return   // radioTick asks again later
        val s = LocalSocket()
        try {
            s.connect(LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM))
        } catch (_: IOException) {
            shut(s)
            // A radio that just started may not be listening yet.
            if (host.radioRunning() && now() - radioStarted < RADIO_START_MS) return
            return dropController(k)
        }
        k.radioSock = s
        k.radioUp = true

        // An app controller is piped straight to the radio; a peer's request
        // relays over its channel.
        val core = k.core
        val owner = k.owner
        // An app controller on the local radio has two sockets and no channel. A peer's request
        // has a channel and the radio socket.
        if (owner != null && core != null) startPipe(k, core, s) else startNear(k, s)
    }

    /** No channel: a connection between two sockets is all there is to it. */
    private fun startPipe(k: Controller, a: LocalSocket, b: LocalSocket) {
        val gen = k.nearGeneration
        for ((src, dst) in listOf(a to b, b to a)) {
            Thread {
                val buf = ByteArray(BT_AHEAD)
                try {
                    val input = src.inputStream
                    val out = dst.outputStream
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                    }
                } catch (_: IOException) {}
                // Either direction ending drops the whole controller, and only once.
                post { if (k in controllers && k.nearGeneration == gen) dropController(k) }
            }.apply { name = "FrondLinkBtPipe"; isDaemon = true; start() }
        }
    }

    /**
     * Writer and reader threads for a controller's socket on a channel; reads
     * wait on the gate until the channel has taken the previous chunk.
     */
    private fun startNear(k: Controller, s: LocalSocket) {
        // Bumping the generation retires any threads from an earlier startNear on this controller.
        val gen = ++k.nearGeneration
        val g = Semaphore(1)
        val q = LinkedBlockingQueue<ByteArray>()
        k.gate = g
        k.writer = q
        Thread {
            try {
                val out = s.outputStream
                while (true) {
                    val chunk = q.take()
                    if (chunk.isEmpty()) return@Thread
                    out.write(chunk)
                    post { if (k in controllers && k.nearGeneration == gen) btWritten(k, chunk.size) }
                }
            } catch (_: IOException) {
            } catch (_: InterruptedException) {}
        }.apply { name = "FrondLinkBtOut"; isDaemon = true; start() }
        Thread {
            val buf = ByteArray(BT_AHEAD)
            try {
                val input = s.inputStream
                while (true) {
                    g.acquire()
                    if (k.nearGeneration != gen) break
                    val n = input.read(buf)
                    if (n < 0) break
                    val bytes = buf.copyOf(n)
                    post { if (k in controllers && k.nearGeneration == gen) btBytes(k, bytes) }
                }
            } catch (_: IOException) {
            } catch (_: InterruptedException) {}
            post { if (k in controllers && k.nearGeneration == gen) dropController(k) }
        }.apply { name = "FrondLinkBtIn"; isDaemon = true; start() }
        // Channel data that came before the writer existed is sent first and counted as unacked.
        if (k.pending.size() > 0) {
            val early = k.pending.toByteArray()
            k.pending.reset()
            k.unacked += early.size
            q.offer(early)
        }
    }

    /** Hold a chunk read from the socket until the channel has taken all of it. */
    private fun btBytes(k: Controller, data: ByteArray) {
        k.outHeld = data
        k.outAt = 0
        btPull(k)
        k.chLink?.let(::pump)
    }

    private fun btPull(k: Controller): Boolean {
        val held = k.outHeld ?: return false
        val c = k.chLink ?: return false
        if (!k.open || c !in conns || c.link == 0L) return false
        val n = LinkNative.muxSend(c.link, k.ch, held, k.outAt, held.size - k.outAt)
        k.outAt += n
        if (k.outAt >= held.size) { k.outHeld = null; k.gate?.release() }
        return n > 0
    }

    /** True if any controller on this link moved bytes. */
    private fun pullBluetooth(c: Conn): Boolean {
        var any = false
        for (k in ArrayList(controllers)) {
            if (k.chLink === c && btPull(k)) any = true
        }
        return any
    }

    private fun btWritten(k: Controller, written: Int) {
        val c = k.chLink ?: return
        if (c !in conns || c.link == 0L) return
        val credit = minOf(written, k.unacked)
        k.unacked -= credit
        if (credit > 0) { LinkNative.muxConsumed(c.link, k.ch, credit); pump(c) }
    }

    private fun dropController(k: Controller, closeChannel: Boolean = true) {
        if (!controllers.remove(k)) return
        // Stale threads of this controller stop posting. Releasing the gate and offering an empty
        // chunk free its reader and writer.
        k.nearGeneration++
        k.chLink?.let { c ->
            if (closeChannel && c in conns && c.link != 0L) { LinkNative.muxClose(c.link, k.ch, 4); pump(c) }
        }
        k.gate?.release()
        k.writer?.offer(ByteArray(0))
        k.radioSock?.let(::shut)
        k.core?.let(::shut)
        k.radioSock = null
        k.core = null
    }

    /** Tell the peer where the radio is, and route app controllers waiting on this link. */
    private fun btLinkUp(c: Conn) {
        if (c !in conns || c.link == 0L) return
        val peer = store.find(c.peer)
        LinkNative.linkSendRadio(c.link, radioHere(c.peer), peer?.bluetoothRadioAt ?: 0L)
        for (k in ArrayList(controllers)) {
            if (k in controllers && k.owner?.link == c.peer) btRoute(k)
        }
        pump(c)
    }

    private fun btLinkDown(c: Conn) = ArrayList(controllers).forEach { if (it.chLink === c) dropController(it, closeChannel = false) }

    private fun btRadioChoices(c: Conn) {
        while (c in conns && c.link != 0L) {
            val choice = LinkNative.linkNextRadio(c.link) ?: return
            val peer = store.find(c.peer) ?: continue
            val upd = LinkWire.radioUpdate(
                store.identity.hex, c.peer, peer.bluetoothRadio,
                peer.bluetoothRadioAt, choice[0] != 0L, choice[1])
            when (upd) {
                is LinkWire.RadioUpdate.Take -> setRadio(c.peer, upd.here, upd.at)
                LinkWire.RadioUpdate.Answer -> LinkNative.linkSendRadio(c.link, radioHere(c.peer), peer.bluetoothRadioAt)
                LinkWire.RadioUpdate.Keep -> {}
            }
        }
    }

    /** A peer's stamp is taken as given; ours are wall-clock so two machines agree. */
    private fun setRadio(id: String, here: Boolean, at: Long) {
        if (store.find(id) == null) return
        store.update(id) { it.copy(bluetoothRadio = if (here) "here" else "there", bluetoothRadioAt = at) }
        store.save()
        btReroute(id)
    }

    /** Controllers routed the old way are dropped once the radio has moved. */
    private fun btReroute(id: String) {
        val here = radioHere(id)
        for (k in ArrayList(controllers)) {
            if (k !in controllers) continue
            val owner = k.owner
            when {
                // A peer's request for our radio ends when the radio is no longer here.
                owner == null && k.peer == id -> if (!here) dropController(k)
                owner != null && owner.link == id -> {
                    // Read as (here && chLink != null) || (!here && wantsRadio). A controller
                    // relayed over a channel goes when the radio moves here; one on the local
                    // radio goes when it moves there.
                    if (here && k.chLink != null || !here && k.wantsRadio) dropController(k)
                }
            }
        }
    }

    /** The radio is stopped once nothing has needed it for RADIO_IDLE_MS. */
    private var radioOn = false
    private var radioIdleSince = 0L
    private var radioStarted = 0L
    private var radioFailedAt = 0L

    private fun radioWanted(): Boolean {
        if (controllers.any { it.wantsRadio }) return true
        if (attaches.any { it.bt && it.link == "radio" }) return true
        return false
    }

    /**
     * Start the radio, or return its socket path if it's already on. After a
     * failed start it isn't asked again for five seconds.
     */
    private fun startRadio(): String? {
        // Both the flag and the host must agree; if the host's radio has stopped, it is started
        // again.
        if (radioOn && host.radioRunning()) return radioPath
        // After a failed start, calls within 5 s return null without asking the host.
        if (radioFailedAt != 0L && now() - radioFailedAt < 5_000) return null
        val path = host.startRadio()
        if (path == null) { radioFailedAt = now(); return null }
        radioFailedAt = 0
        radioOn = true
        radioPath = path
        radioStarted = now()
        radioIdleSince = now()
        return path
    }

    private fun radioTick() {
        val t = now()

        // Controllers still waiting on the radio try again.
        for (k in ArrayList(controllers)) {
            if (k !in controllers || !k.wantsRadio || k.radioSock != null || t < k.radioTry) continue
            btRadioConnect(k)
        }

        if (!radioOn) return
        // Any use resets the idle clock; the radio stops RADIO_IDLE_MS after the last one.
        if (radioWanted()) { radioIdleSince = t; return }
        if (t - radioIdleSince < RADIO_IDLE_MS) return
        host.stopRadio()
        radioOn = false
    }

    /** Who on this machine is using Bluetooth with `id` at this moment. */
    private fun peerBluetooth(id: String): String? {
        val seen = ArrayList<String>()
        for (a in attaches) {
            if (a.bt && a.link == id && controllers.any { it.owner === a }) seen.add(a.machine)
        }
        for (k in controllers) {
            if (k.owner == null && k.peer == id && !seen.contains(k.machine)) seen.add(k.machine)
        }
        return if (seen.isEmpty()) null else "Bluetooth: ${seen.joinToString(", ")}"
    }

    private fun shut(c: Closeable) {
        if (c is LocalSocket) {
            try { Os.shutdown(c.fileDescriptor, OsConstants.SHUT_RDWR) } catch (_: Exception) {}
        }
        try { c.close() } catch (_: IOException) {}
    }

    // MARK: - datagrams

    private fun beacon(type: Int, to: InetSocketAddress? = null) {
        val d = udp ?: return
        val frame = LinkWire.beacon(type, store.identity.id, listenPort, store.identity.name)
        try {
            // A discovery address takes every beacon, answers included.
            if (to != null && discoveryTo == null) {
                d.send(ByteBuffer.wrap(frame), to)
            } else {
                // Broadcast to the global address and to each IPv4
                // interface's subnet, read fresh each time; a discovery address replaces them all.
                val targets = linkedSetOf<InetAddress>(discoveryTo ?: InetAddress.getByAddress(byteArrayOf(255.toByte(), 255.toByte(), 255.toByte(), 255.toByte())))
                if (discoveryTo == null) try {
                    val interfaces = NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) }.orEmpty()
                    for (ni in interfaces) {
                        if (!ni.isUp || ni.isLoopback) continue
                        for (ia in ni.interfaceAddresses) (ia.broadcast as? Inet4Address)?.let(targets::add)
                    }
                } catch (_: Exception) {}
                for (t in targets) {
                    try { d.send(ByteBuffer.wrap(frame), InetSocketAddress(t, host.discoveryPort)) } catch (_: IOException) {}
                }
            }
        } catch (_: IOException) {}
    }

    private fun datagrams() {
        val d = udp ?: return
        while (true) {
            udpBuffer.clear()
            // Null means nothing more is queued or the read failed; either ends this round.
            val from = try { d.receive(udpBuffer) as? InetSocketAddress } catch (_: IOException) { null } ?: return
            if (!LinkWire.allowedPeer(from.address)) continue
            val b = udpBuffer.array()
            // Only the bytes actually received, up to position, are parsed.
            val frame = LinkWire.parseBeacon(b, udpBuffer.position()) ?: continue
            if (frame.id.contentEquals(store.identity.id)) continue

            // A hello gets an answer whether or not it came from a peer we
            // know: choosing which device to pair with is exactly the moment
            // we have no key to recognise it by.
            if (frame.type == 2 && discoveryActive()) {
                // The answer goes to the asker alone, as an ordinary type 1 beacon.
                beacon(1, from)
            }

            val id = LinkWire.hex(frame.id)
            val peer = store.find(id)
            // Unknown or unpaired devices are only listed as nearby, for pairing; they are never
            // dialed.
            if (peer == null || !peer.paired) {
                nearby[id] = Nearby(frame.name, from.address, frame.port, now())
                continue
            }
            val r = run(id)
            // A peer heard at a new address or port, or after more than NEARBY_MS of silence,
            // counts as changed.
            val changed = r.seen != from.address || r.seenPort != frame.port || now() - r.seenAt > NEARBY_MS
            r.seen = from.address
            r.seenPort = frame.port
            r.seenAt = now()
            // This applies only to a wanted peer with no link or dial out, and at most once per
            // backoff(0). Setting target to 0 makes the dial start with the place just heard.
            if (changed && wanted(id) && r.link == null && r.dialing == null && now() - r.beaconDialAt >= LinkWire.backoff(0)) {
                r.nextTry = now(); r.target = 0; r.beaconDialAt = now()
            }
        }
    }

    // MARK: - outputs

    private fun ownState(a: Attach): LinkWire.PeerState {
        if (a.paused) return LinkWire.PeerState.PAUSED
        if (!a.coreUp) return LinkWire.PeerState.ASLEEP
        return LinkWire.PeerState.RUNNING
    }

    private fun status(a: Attach): JSONObject {
        if (a.bt && a.link == "radio") {
            return btStatus(a)
                .put("peer", "This Frond")
                .put("state", if (host.radioAvailable()) "radio" else "noradio")
        }
        val peer = store.find(a.link)
        val r = runs[a.link]

        var state = when {
            peer == null -> "unknown"
            !host.networkAllowed() -> "nonetwork"
            peer.keyChanged || (r?.keyMismatch == true && r.link == null) -> "keychanged"
            r?.forgotten == true -> "forgotten"
            a.st == St.JOINED -> "joined"
            a.st == St.WAITING -> "waiting"
            a.st == St.BUSY -> "busy"
            r?.failed == true && r.link == null -> "notfound"
            else -> "connecting"
        }

        if (a.bt) {
            val base = btStatus(a).put("peer", peer?.name.orEmpty())
            // Once the link is up, say where the radio answers from.
            if (peer != null) {
                val here = radioHere(a.link)
                base.put("radio", if (here) "here" else "there")
                if (state == "connecting") {
                    state = when {
                        r?.link?.up != true -> "connecting"
                        !here -> "there"
                        host.radioAvailable() -> "here"
                        else -> "noradio"
                    }
                }
            }
            return base.put("state", state)
        }

        return JSONObject()
            .put("type", if (a.serial) "serial" else "ir")
            .put("peer", peer?.name.orEmpty())
            .put("state", state)
            .put("machine", a.farMachine)
            .put("device", a.farDevice)
            .put("busyBy", a.busyBy)
            .put("core", a.coreUp)
            .put("far", a.farState.text)
    }

    private fun peerChannels(id: String): String {
        val groups = listOf(
            1 to "Infrared: ",
            2 to "Serial: "
        ).mapNotNull { (kind, label) ->
            attaches.filter { it.link == id && it.kind == kind && it.st == St.JOINED }
                .map { "${it.machine} – ${it.farMachine.ifEmpty { it.farDevice }}" }
                .takeIf { it.isNotEmpty() }
                ?.let { label + it.joinToString(", ") }
        } + listOfNotNull(peerBluetooth(id))
        return groups.joinToString(" · ")
    }

    private fun snapshot(): JSONObject {
        val conns = JSONArray()
        for (peer in store.peers) {
            val r = runs[peer.id]
            val up = r?.link?.up == true
            val o = JSONObject()
                .put("id", peer.id).put("name", peer.name).put("peerName", peer.peerName)
                .put("address", peer.address).put("keyChanged", peer.keyChanged)
                .put("up", up).put("lastSeen", peer.lastSeen)
            r?.let {
                o.put("forgotten", it.forgotten)
                // A key mismatch shows only while no link is up.
                if (it.keyMismatch && !up) o.put("keyChanged", true)
                if (up) o.put("rtt", LinkNative.linkRtt(it.link!!.link))
                val seen = it.seen
                if (seen != null && now() - it.seenAt < NEARBY_MS) o.put("seen", seen.hostAddress)
            }
            o.put("channels", peerChannels(peer.id))
            o.put("bluetoothRadio", if (radioHere(peer.id)) "here" else "there")
            conns.put(o)
        }
        val near = JSONArray()
        for ((id, n) in nearby) {
            near.put(JSONObject().put("id", id).put("name", n.name).put("address", n.address.hostAddress).put("port", n.port))
        }
        return JSONObject().put("type", "state")
            .put("id", store.identity.hex)
            .put("name", store.identity.name)
            .put("port", listenPort)
            .put("connections", conns)
            .put("nearby", near)
    }

    // MARK: - tick

    private fun discoveryActive() = watchers() > 0 || pairOut.client != null || attaches.any { it.link != "radio" }

    private fun tick() {
        val t = now()

        for (c in ArrayList(conns)) {
            if (c !in conns) continue
            if (c.closing) {
                // A closing socket that never connected goes 2 s after creation; any other goes
                // CLOSING_MS after the close, delivered or not.
                if ((t - c.created > 2_000 && !c.connected) || t - c.closingAt > CLOSING_MS) removeConn(c)
                else flush(c)   // keep delivering until it can
                continue
            }
            // A socket that hasn't shown within FIRST_FRAME_MS whether it is a link or a pairing
            // is dropped.
            if (c.kind == Kind.UNKNOWN && t - c.created > FIRST_FRAME_MS) { closeConn(c, flush = false); continue }
            // The connect timeout is RESOLVE_MS while the name lookup is out, then 3 s counted
            // from when startConnect reset created.
            if (c.outgoing && !c.connected && t - c.created > if (c.resolving) RESOLVE_MS else 3_000L) { removeConn(c); continue }
            if (c.link != 0L && c.connected) {
                LinkNative.linkTick(c.link, t)
                afterLink(c)
            } else if (c.kind == Kind.LINK && !c.outgoing && t - c.created > FIRST_FRAME_MS && !c.up) {
                // Accepted sockets never dial, so nothing else bounds this.
                closeConn(c, flush = false)
            }
            // A pairing connection is driven by its own tick; the continue skips the PAIR_OUT
            // timeout for it.
            if (c in conns && c.pairing != 0L) {
                LinkNative.pairTick(c.pairing, t)
                pump(c)
                pairDone(c)
                continue
            }
            // This covers an outgoing pairing with no pairing state yet, such as one waiting for
            // the typed code.
            if (c.kind == Kind.PAIR_OUT && t - c.created > PAIR_OUT_MS) closeConn(c, flush = false)
        }

        for (peer in store.peers) {
            val id = peer.id
            val wanted = wanted(id)
            // A run is created only for a wanted peer; peers with neither a run nor an attach are
            // skipped.
            val r = runs[id] ?: if (wanted) run(id) else continue
            if (wanted && r.link == null && r.dialing == null && t >= r.nextTry) {
                if (host.networkAllowed()) dial(id)
            }

            // Close a link nothing has used for LINK_IDLE_MS.
            val link = r.link
            // A link closes only when no attach wants it, there are no held requests, and it has
            // been idle for LINK_IDLE_MS.
            if (link != null && !wanted && r.held.isEmpty() && t - r.idleSince > LINK_IDLE_MS) {
                // A link a channel or controller still runs on stays.
                if (attaches.any { it.chLink === link } || controllers.any { it.chLink === link }) continue
                closeConn(link)
                continue
            }
            // Keeps idleSince fresh while the link is needed, so the idle clock starts when the
            // need ends.
            if (wanted || r.held.isNotEmpty()) r.idleSince = t
        }

        for (a in ArrayList(attaches)) {
            // Only infrared keeps retrying its app socket here; serial goes through syncCores, and
            // Bluetooth listens on its own socket.
            if (a.serial || a.bt || a.coreUp || a.core != null || a.coreConnecting || t < a.nextCoreTry) continue
            coreConnect(a)
        }

        radioTick()
        syncCores()

        for (a in ArrayList(attaches)) {
            // Idle and busy attaches try again once their retryAt has passed.
            if ((a.st == St.BUSY || a.st == St.IDLE) && a.retryAt <= t) matchPeer(a.link)
        }

        // Tell the host whenever discovery turns on or off.
        val active = discoveryActive()
        // The host hears only changes.
        if (active != wasActive) host.discovery(active)
        if (active) {
            if (!wasActive || t - lastBeacon >= BEACON_MS) {
                // The first beacon after discovery turns on also asks others
                // to answer right away.
                if (!wasActive) beacon(2)
                beacon(1)
                lastBeacon = t
            }
        }
        wasActive = active
        nearby.entries.removeAll { t - it.value.at > NEARBY_MS }
        // Address entries go once empty or quiet for NEARBY_MS.
        recent.entries.removeAll { it.value.isEmpty() || t - it.value.last() > NEARBY_MS }

        // An unanswered pairing code expires.
        if (code != 0L && t - codeAt >= PAIR_CODE_MS) endPairRequest("expired")

        // Send each attach its status whenever it changes.
        for (a in attaches) {
            val s = status(a)
            // Compared as JSON text, so only a changed status is sent.
            if (s.toString() != a.lastStatus?.toString()) {
                a.lastStatus = s
                sendTo(a.client, s)
            }
        }

        // Snapshots are built only while someone watches. Clearing lastSnapshot makes sure the
        // next watcher's first snapshot goes out.
        if (watchers() > 0) {
            val snap = snapshot()
            if (snap.toString() != lastSnapshot?.toString()) {
                lastSnapshot = snap
                broadcastWatchers(snap)
            }
        } else lastSnapshot = null
    }

    companion object {
        private const val TAG = "Frond"

        // Times are in milliseconds.
        const val BEACON_MS = 3_000L
        /**
         * NEARBY_MS also bounds the per-address accept counts and how long a discovery sighting
         * counts.
         */
        const val NEARBY_MS = 10_000L
        const val FIRST_FRAME_MS = 10_000L
        const val PAIR_OUT_MS = 120_000L
        const val PAIR_CODE_MS = 120_000L
        const val CORE_RETRY_MS = 250L
        const val BUSY_RETRY_MS = 5_000L
        const val CLOSING_MS = 3_000L
        const val RESOLVE_MS = 10_000L

        /** Grace for a radio just started to begin listening. */
        const val RADIO_START_MS = 5_000L

        /** Inbound connections per address within NEARBY_MS, and half-finished ones overall. */
        const val PER_ADDRESS = 10
        const val MAX_PENDING = 16

        /** Time with nothing wanting the radio before it goes. */
        const val RADIO_IDLE_MS = 5_000L
        const val RADIO_RETRY_MS = 100L

        /** Read buffer for Bluetooth relays. */
        const val BT_AHEAD = 16_384

        const val SERIAL_AHEAD = 4_096
        /**
         * Starts when a code window ends locked out or expired; pairFirst refuses requests until
         * it passes.
         */
        const val PAIR_COOLDOWN_MS = 60_000L

        /** How long an unused link is kept before it closes. */
        const val LINK_IDLE_MS = 15_000L

        /** Socket send buffer size. */
        const val SEND_BUFFER = 8_192

        /** Bytes queued on a socket before pump stops pulling more. */
        const val WRITE_AHEAD = 4_096
    }
}
