package com.rm.frond

import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

/**
 * Wire formats and status texts for links between Fronds: pairing frames, discovery beacons,
 * channel events, and the lines the Connections cards show.
 */
object LinkWire {

    const val BEACON = 1
    const val CLOSE_GONE = 4
    const val CLOSE_NORMAL = 0
    const val DEFAULT_PORT = 5035
    /**
     * Magic, version and type, the minimum parsePairFrame requires.
     */
    const val HEADER_LEN = 5
    const val KIND_BLUETOOTH = 3
    const val KIND_INFRARED = 1
    const val KIND_SERIAL = 2
    const val QUERY = 2
    const val RADIO = "radio"
    const val REFUSE_NOT_PAIRING = 7
    const val REFUSE_PROTOCOL = 8
    const val REFUSE_VERSION = 1

    /** A parsed pairing frame: a request, a refusal with its reason, or anything else. */
    sealed class PairFrame {
        class Request(val id: ByteArray, val name: String) : PairFrame()
        class Refused(val reason: Int) : PairFrame()
        object Bad : PairFrame()
    }

    enum class FirstFrame { NEED_MORE, NOISE, PAIR, BAD_VERSION, GARBAGE }

    enum class PairResult { PENDING, PAIRED, WRONG_CODE, EXPIRED, LOCKED_OUT, VERSION, PROTOCOL, TIMEOUT }

    enum class EventKind { OPEN_REQUEST, ACCEPTED, WAITING, BUSY, DATA, CLOSED, STATE }

    enum class LinkError { NONE, CLOSED, PROTOCOL, DECRYPT, VERSION, UNKNOWN_PEER, KEY_CHANGED, TIMEOUT }

    enum class LinkState { HANDSHAKE, HELLO, UP, DOWN }

    enum class PeerState(val wire: Int, val text: String) {
        /**
         * Wire values are explicit, so reordering these entries does not change the wire.
         */
        RUNNING(0, "running"),
        ASLEEP(1, "asleep"),
        PAUSED(2, "paused"),
        RESET(3, "reset");

        companion object {
            /** The state for a wire value; unknown values read as running. */
            fun of(wire: Int): PeerState = entries.firstOrNull { it.wire == wire } ?: RUNNING
        }
    }

    data class ConnectionRow(
        val id: String,
        val name: String,
        val peerName: String,
        val address: String,
        val up: Boolean,
        val rtt: Long,
        val keyChanged: Boolean,
        val forgotten: Boolean,
        val seen: String,
        val channels: String,
        val bluetoothRadio: String = "here",
    )

    data class IrStatus(
        val state: String = "connecting",
        val peer: String = "",
        val machine: String = "",
        val device: String = "",
        val busyBy: String = "",
        val far: String = "running",
        val core: Boolean = false,
    )

    data class BtStatus(
        val state: String = "connecting",
        val peer: String = "",
        val listening: Boolean = true,
        val controllers: Int = 0,
    )

    /** What one connection card says, in priority order: a key change first, then a forgotten
     *  pairing, then the live link, then when the peer was last seen. */
    fun connectionStatus(c: ConnectionRow): String = when {
        c.keyChanged -> "Key changed, pair again"
        c.forgotten -> "Not paired on ${c.peerName}, pair again"
        /**
         * For example, "Connected · 42 ms · 2". The channels part is left off when it is empty.
         */
        c.up -> "Connected · ${c.rtt} ms" + if (c.channels.isNotEmpty()) " · ${c.channels}" else ""
        c.seen.isNotEmpty() -> "Seen at ${c.seen}"
        else -> "Not seen"
    }

    /** The infrared card's status line. */
    fun irText(s: IrStatus): String = channelText("Infrared", s)

    /** The status line shared by the channel cards; a joined line names the machine, or the
     *  device when no machine is known. */
    fun channelText(title: String, s: IrStatus): String {
        // The device name is used when no machine name is known.
        val me = s.machine.ifEmpty { s.device }
        return when (s.state) {
            "joined" -> when (s.far) {
                "asleep" -> "$title: ${s.peer}, " + if (title == "Serial") "port closed" else "Palm asleep"
                "paused" -> "$title: ${s.peer}, Palm paused"
                else -> "$title: ${s.peer}, joined to $me"
            }
            "waiting" -> "$title: waiting for a machine on ${s.peer}"
            "busy" -> "$title on ${s.peer} is in use by ${s.busyBy}"
            "notfound" -> "$title: ${s.peer} not found"
            "unknown" -> "$title: Unknown connection"
            "keychanged" -> "$title: ${s.peer} key changed, pair again"
            "forgotten" -> "$title: pair again with ${s.peer}"
            "nonetwork" -> "$title: local network access is off"
            else -> "$title: connecting to ${s.peer}"
        }
    }

    /** Whether the radio is on this side: the stored choice once one was made, otherwise the
     *  lower id holds it. */
    fun radioHere(localHex: String, peerHex: String, radio: String, at: Long): Boolean =
        if (at > 0L) radio != "there" else localHex < peerHex

    /** Whether a peer's radio claim stamped [at] replaces the stored one, is answered with
     *  the newer stored one, or is kept; equal stamps that disagree go to the lower id. */
    fun radioUpdate(
        localHex: String,
        peerHex: String,
        radio: String,
        storedAt: Long,
        senderHolds: Boolean,
        at: Long,
    ): RadioUpdate {
        // The sender holding the radio means it is not here. With stored stamp 5, a claim stamped
        // 3 gives Answer and one stamped 7 gives Take(here, 7).
        val here = !senderHolds
        val same = here == radioHere(localHex, peerHex, radio, storedAt)
        // Older stamps get Answer so the peer learns the newer stored claim; a claim with no stamp
        // (zero or less) never replaces anything. When stamps are equal and disagree, this side
        // keeps its claim if its id is lower or equal.
        if (at <= storedAt && (at != storedAt || at <= 0L || same || peerHex >= localHex)) {
            return if (at < storedAt) RadioUpdate.Answer else RadioUpdate.Keep
        }
        if (same && at == storedAt) return RadioUpdate.Keep
        return RadioUpdate.Take(here, at)
    }

    sealed class RadioUpdate {
        object Answer : RadioUpdate()
        object Keep : RadioUpdate()
        data class Take(val here: Boolean, val at: Long) : RadioUpdate()
    }

    /** The Bluetooth card's status line. */
    fun bluetoothText(s: BtStatus): String {
        if (!s.listening) return "Bluetooth: couldn't make the controller socket"
        return when (s.state) {
            "radio" -> "Bluetooth: This Frond's radio"
            "noradio" -> "Bluetooth: this Frond has no radio"
            "here" -> "Bluetooth: this Frond's radio, with ${s.peer}"
            "there" -> "Bluetooth: ${s.peer}'s radio"
            "notfound" -> "Bluetooth: ${s.peer} not found"
            "keychanged" -> "Bluetooth: ${s.peer} key changed, pair again"
            "forgotten" -> "Bluetooth: pair again with ${s.peer}"
            "unknown" -> "Bluetooth: Unknown connection"
            "nonetwork" -> "Bluetooth: local network access is off"
            else -> "Bluetooth: connecting to ${s.peer}"
        }
    }

    private const val WIRE_VERSION = 1
    private val MAGIC = byteArrayOf(70, 82, 76)

    /** A string with a one-byte length prefix, cut to 255 bytes. */
    fun putStr8(out: ByteArrayOutputStream, s: String) {
        // The cut is made by bytes, not characters, so a long name can end partway through a
        // multi-byte character.
        var b = s.toByteArray(Charsets.UTF_8)
        if (b.size > 255) b = b.copyOf(255)
        out.write(b.size); out.write(b)
    }

    fun putU16(out: ByteArrayOutputStream, v: Int) {
        // Big-endian; only the low 16 bits are written.
        out.write((v shr 8) and 0xFF); out.write(v and 0xFF)
    }

    /**
     * Two lowercase digits per byte, for example 0x0A, 0xFF gives "0aff", which unhex reads back.
     */
    fun hex(b: ByteArray?): String = b?.joinToString("") { "%02x".format(it.toInt() and 0xFF) } ?: ""

    /** Exactly [n] bytes from lowercase hex, or null for any other text. */
    fun unhex(text: String, n: Int): ByteArray? {
        // Uppercase digits are refused, so only the form hex produces is accepted.
        if (text.length != 2 * n || text.any { it !in '0'..'9' && it !in 'a'..'f' }) return null
        // Each pair of characters becomes one byte.
        return ByteArray(n) { text.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    }

    /** A pairing request, framed with its two-byte length. */
    fun pairRequest(id: ByteArray, name: String): ByteArray {
        val body = ByteArrayOutputStream()
        // Header: magic, version, then type 'P', the same five-byte order parsePairFrame checks.
        body.write(MAGIC); body.write(WIRE_VERSION); body.write('P'.code); body.write(0)
        body.write(id); putStr8(body, name)
        val b = body.toByteArray()
        val framed = ByteArrayOutputStream()
        putU16(framed, b.size); framed.write(b)
        return framed.toByteArray()
    }

    fun parsePairFrame(body: ByteArray): PairFrame {
        if (body.size < 5 || !body.copyOfRange(0, 3).contentEquals(MAGIC)) return PairFrame.Bad
        // Byte 3 is the version and byte 4 the frame type. A refusal is read whatever its version,
        // and a refusal with no reason byte counts as a protocol refusal.
        return when (body[4].toInt().toChar()) {
            'R' -> PairFrame.Refused(if (body.size > 5) body[5].toInt() and 0xFF else REFUSE_PROTOCOL)
            'P' -> if (body[3].toInt() != 1) PairFrame.Bad
                   else Reader(body, 5).run {
                       // A request holds a kind byte that must be 0, a 16-byte id, and a name cut
                       // to 64 characters.
                       val kind = u8(); val peer = take(16); val name = str8()
                       if (!ok || kind != 0 || peer == null) PairFrame.Bad
                            else PairFrame.Request(peer, name.take(64))
                   }
            else -> PairFrame.Bad
        }
    }

    /** A frame whole at the front of the first [n] bytes of [buf], and how many bytes it took
     *  including its two-byte length prefix; null while it is incomplete. */
    fun frameAt(buf: ByteArray, n: Int): Pair<ByteArray, Int>? {
        if (n < 2) return null
        // The big-endian length counts only the body. For example, 00 05 means 7 bytes in all. [n]
        // must not exceed buf.size.
        val total = (((buf[0].toInt() and 0xFF) shl 8) or (buf[1].toInt() and 0xFF)) + 2
        if (n < total) return null
        return buf.copyOfRange(2, total) to total
    }

    fun beacon(type: Int, id: ByteArray, port: Int, name: String): ByteArray =
        ByteArrayOutputStream().apply {
            // Beacons put the type letter before the version, which is the reverse of pairing
            // frames.
            write(MAGIC); write('B'.code); write(WIRE_VERSION); write(type)
            write(id); putU16(this, port); putStr8(this, name)
        }.toByteArray()

    class Beacon(val type: Int, val id: ByteArray, val port: Int, val name: String)

    /** A beacon from the front [n] bytes of [b], or the whole array when [n] is unspecified. */
    fun parseBeacon(b: ByteArray, n: Int = b.size): Beacon? {
        // Trailing bytes after the name are ignored, and so is anything in [b] past [n].
        if (n < 4 || !b.copyOfRange(0, 3).contentEquals(MAGIC) || b[3].toInt() != 'B'.code) return null
        val r = Reader(b, 4, n)
        val version = r.u8()
        val type = r.u8()
        val id = r.take(16)
        val port = r.u16()
        val name = r.str8().take(64)
        if (!r.ok || version != 1 || id == null) return null
        return Beacon(type, id, port, name)
    }

    class ChannelEvent(
        val kind: EventKind,
        val channel: Int,
        val channelKind: Int,
        val code: Int,
        val machine: String,
        val device: String,
        val data: ByteArray,
    ) {
        companion object {
            /**
             * Layout: kind u8, channel u16, channel kind u8, code u8, machine str8, device str8,
             * then the rest of the bytes as data.
             */
            fun decode(b: ByteArray): ChannelEvent? {
                val r = Reader(b)
                val kind = r.u8()
                val channel = r.u16()
                val channelKind = r.u8()
                val code = r.u8()
                val machine = r.str8()
                val device = r.str8()
                // The kind byte is an EventKind ordinal, so reordering that enum changes what
                // every event decodes to.
                if (!r.ok || kind >= EventKind.entries.size) return null
                return ChannelEvent(EventKind.entries[kind], channel, channelKind, code, machine, device, r.rest())
            }
        }
    }

    /** Host and port from typed text, the port defaulting to [DEFAULT_PORT]. */
    fun hostPort(text: String): Pair<String, Int>? {
        val a = NetRelay.address(text, DEFAULT_PORT) ?: return null
        return a.first to a.second
    }

    /** An address back in host:port form. */
    fun showHostPort(host: String, port: Int): String = NetRelay.hostPort(host, port)

    /** True for a literal address: anything with a colon, or only digits and dots. */
    fun numericHost(host: String): Boolean =
        host.isNotEmpty() && (':' in host || host.all { it.isDigit() || it == '.' })

    /** Admits only loopback, link-local and private-range peers. */
    fun allowedPeer(address: InetAddress?): Boolean {
        val raw = address?.address ?: return false
        if (address is Inet4Address) {
            // Ranges admitted: 127/8, 10/8, 172.16/12, 192.168/16 and 169.254/16 link-local.
            val a = raw[0].toInt() and 0xFF; val b = raw[1].toInt() and 0xFF
            if (a == 127 || a == 10) return true
            if (a == 172 && b in 16..31) return true
            if (a == 192 && b == 168) return true
            return a == 169 && b == 254
        }
        val a = address as? Inet6Address ?: return false
        if (a.isLoopbackAddress) return true
        // An IPv4-mapped address answers by its IPv4 rules.
        val mapped = raw.take(10).all { it.toInt() == 0 } && raw[10].toInt() and 0xFF == 0xFF && raw[11].toInt() and 0xFF == 0xFF
        // Four bytes give an Inet4Address, so the IPv4 branch decides.
        if (mapped) return allowedPeer(InetAddress.getByAddress(raw.copyOfRange(12, 16)))
        val first = raw[0].toInt() and 0xFF; val second = raw[1].toInt() and 0xFF
        if (first == 0xFE && second and 0xC0 == 0x80) return true // fe80::/10 link-local
        return first and 0xFE == 0xFC                             // fc00::/7 unique-local
    }

    /** Reconnect delays in milliseconds; steps past the end repeat the last. */
    val BACKOFF = longArrayOf(1_000, 2_000, 5_000, 10_000, 30_000)
    /**
     * Negative steps give the first delay, and step 7 gives 30 000.
     */
    fun backoff(step: Int): Long = BACKOFF[step.coerceIn(0, BACKOFF.size - 1)]

    /** The short result word for a pairing outcome. */
    fun pairResultName(r: PairResult): String = when (r) {
        PairResult.PAIRED -> "paired"
        PairResult.WRONG_CODE -> "wrongcode"
        PairResult.EXPIRED -> "expired"
        PairResult.LOCKED_OUT -> "lockedout"
        PairResult.VERSION -> "version"
        PairResult.TIMEOUT -> "timeout"
        else -> "failed"
    }

    /** The line shown for a pairing result, naming the target. */
    fun pairResultText(result: String, name: String): String = when (result) {
        "expired" -> "The code ran out. Pair again."
        "lockedout" -> "Too many wrong codes. Try again in a minute."
        "wrongcode" -> "Wrong code"
        "version" -> "$name runs a Frond that can't pair with this one."
        "unreachable" -> "Couldn't reach $name."
        "notpairing" -> "Open Connections on $name first."
        else -> "Pairing didn't finish."
    }

    /** A six-digit code split into two groups of three; any other shape is returned as is. */
    fun showCode(code: String): String =
        if (code.length == 6) "${code.substring(0, 3)} ${code.substring(3)}" else code

    /** Bounds-checked reader over [b] from [at] to [end]; a short read clears [ok] and
     *  yields zero, empty or null values from then on. */
    class Reader(private val b: ByteArray, private var at: Int = 0, private val end: Int = b.size) {
        var ok = true
            private set

        val left: Int get() = end - at

        fun take(n: Int): ByteArray? {
            // Once a read fails, every later read fails too, even one that would fit.
            if (!ok || n > left) {
                ok = false
                return null
            }
            val out = b.copyOfRange(at, at + n)
            at += n
            return out
        }

        fun u8(): Int = take(1)?.let { it[0].toInt() and 0xFF } ?: 0

        fun u16(): Int = take(2)?.let { ((it[0].toInt() and 0xFF) shl 8) or (it[1].toInt() and 0xFF) } ?: 0

        /**
         * A missing length byte reads as 0, but [ok] is already false, so the result is "".
         */
        fun str8(): String = take(u8())?.let { String(it, Charsets.UTF_8) } ?: ""

        /**
         * This does not check [ok]; callers check it before taking the rest.
         */
        fun rest(): ByteArray {
            val out = b.copyOfRange(at, end)
            at = end
            return out
        }
    }

}
