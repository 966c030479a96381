/*
 * ShadowLocalSocket.kt: a Robolectric shadow of android.net.LocalSocket, a stand-in written for this
 * project. Robolectric has no working LocalSocket; this one does its real work over the JDK's unix-domain
 * sockets (java.nio.channels with UnixDomainSocketAddress). A FILESYSTEM name is that path; an ABSTRACT
 * (or RESERVED) name is mapped to a file of that name in one folder of the run: -Dlocalsockets=DIR, else a
 * fresh folder under java.io.tmpdir, deleted when the JVM ends. Registered for the start command and the
 * tests in src/test/resources/robolectric.properties.
 *
 * Peer credentials: the uid (and gid) is Process.myUid() when the peer runs as this machine's same user
 * (SO_PEERCRED), else -1; the pid is Process.myPid() when the connecting side reaches a name bound in this
 * JVM, else -1 (the JDK reports no peer pid).
 */
package com.rm.frond.shadows

import android.net.Credentials
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.Process
import java.io.FileDescriptor
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ClosedSelectorException
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Collections
import java.util.WeakHashMap
import jdk.net.ExtendedSocketOptions
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

@Implements(LocalSocket::class)
class ShadowLocalSocket {
    private var channel: SocketChannel? = null

    /** Set by bind(): the listening side, taken over by LocalServerSocket(fileDescriptor). */
    internal var server: ServerSocketChannel? = null
    private var local: LocalSocketAddress? = null
    private var ours = false
    private var timeout = 0
    @Volatile private var closed = false
    private val fd = FileDescriptor()
    private var input: InputStream? = null
    private var output: OutputStream? = null
    private var readSelector: Selector? = null
    private var writeSelector: Selector? = null

    @Implementation fun __constructor__() { Sockets.files[fd] = this }
    @Implementation fun __constructor__(type: Int) { Sockets.files[fd] = this }

    /** A socket on a descriptor another of these sockets handed out shares its connection. */
    @Implementation fun __constructor__(descriptor: FileDescriptor) {
        val other = Sockets.files[descriptor] as? ShadowLocalSocket ?: throw IllegalArgumentException("not a local socket")
        channel = other.channel; server = other.server; local = other.local; ours = other.ours
        Sockets.files[fd] = this
    }

    /** The accepting side of a connection. */
    internal fun accepted(ch: SocketChannel, address: LocalSocketAddress?) {
        ch.configureBlocking(false)
        channel = ch
        local = address
    }

    @Implementation fun connect(endpoint: LocalSocketAddress) {
        if (closed) throw IOException("socket closed")
        if (channel != null) throw IOException("already connected")
        val path = Sockets.path(endpoint)
        val ch = SocketChannel.open(StandardProtocolFamily.UNIX)
        try {
            ch.connect(UnixDomainSocketAddress.of(path))
        } catch (e: IOException) {
            ch.close()
            throw e
        }
        ch.configureBlocking(false)
        ours = path in Sockets.bound
        channel = ch
    }

    @Implementation fun connect(endpoint: LocalSocketAddress, timeout: Int) = connect(endpoint)

    @Implementation fun bind(bindpoint: LocalSocketAddress) {
        if (server != null || channel != null) throw IOException("already bound")
        server = Sockets.listen(bindpoint)
        local = bindpoint
    }

    @Implementation fun getLocalSocketAddress(): LocalSocketAddress? = local

    @Implementation fun getInputStream(): InputStream {
        channel ?: throw IOException("not connected")
        return input ?: In().also { input = it }
    }

    @Implementation fun getOutputStream(): OutputStream {
        channel ?: throw IOException("not connected")
        return output ?: Out().also { output = it }
    }

    @Implementation fun close() {
        if (closed) return
        closed = true
        try { channel?.close() } catch (_: IOException) {}
        // The descriptor is let go only once no selector holds the channel.
        synchronized(this) { listOfNotNull(readSelector, writeSelector) }.forEach { try { it.close() } catch (_: IOException) {} }
        server?.let { Sockets.close(it, local) }
        Sockets.files.remove(fd)
    }

    @Implementation fun shutdownInput() { (channel ?: throw IOException("not connected")).shutdownInput() }
    @Implementation fun shutdownOutput() { (channel ?: throw IOException("not connected")).shutdownOutput() }

    @Implementation fun setSoTimeout(n: Int) { timeout = n }
    @Implementation fun getSoTimeout(): Int = timeout

    @Implementation fun isConnected(): Boolean = channel != null
    @Implementation fun isBound(): Boolean = local != null || channel != null
    @Implementation fun isClosed(): Boolean = closed

    @Implementation fun getPeerCredentials(): Credentials {
        val ch = channel ?: throw IOException("not connected")
        val user = ch.getOption(ExtendedSocketOptions.SO_PEERCRED).user().name
        val uid = if (user == System.getProperty("user.name")) Process.myUid() else -1
        return Credentials(if (ours) Process.myPid() else -1, uid, uid)
    }

    @Implementation fun getFileDescriptor(): FileDescriptor = fd

    /** Os.shutdown on this socket's descriptor. */
    internal fun shutdown(how: Int) {
        val ch = channel ?: server?.let { Sockets.close(it, local); return } ?: return
        try {
            if (how != 1) ch.shutdownInput()   // SHUT_RD 0, SHUT_WR 1, SHUT_RDWR 2
            if (how != 0) ch.shutdownOutput()
        } catch (_: IOException) {}
        synchronized(this) { listOfNotNull(readSelector, writeSelector) }.forEach { it.wakeup() }
    }

    /** Waits until the channel is ready for [op], at most [ms] (0: no limit); false once closed. */
    private fun await(op: Int, ms: Long): Boolean {
        val selector = synchronized(this) {
            if (closed) return false
            val open = if (op == SelectionKey.OP_READ) readSelector else writeSelector
            open ?: Selector.open().also {
                channel!!.register(it, op)
                if (op == SelectionKey.OP_READ) readSelector = it else writeSelector = it
            }
        }
        return try {
            selector.select(ms)
            selector.selectedKeys().clear()
            true
        } catch (_: ClosedSelectorException) { false }
    }

    /** Reads wait on a selector, so a read can time out (setSoTimeout) while writes go on. */
    private inner class In : InputStream() {
        override fun read(): Int {
            val one = ByteArray(1)
            while (true) {
                val n = read(one, 0, 1)
                if (n < 0) return -1
                if (n == 1) return one[0].toInt() and 0xFF
            }
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            val ch = channel!!
            val buffer = ByteBuffer.wrap(b, off, len)
            val deadline = System.currentTimeMillis() + timeout
            while (true) {
                if (closed) throw SocketException("Socket closed")
                val n = ch.read(buffer)
                if (n != 0) return n
                val wait = if (timeout > 0) deadline - System.currentTimeMillis() else 0L
                if (timeout > 0 && wait <= 0) throw SocketTimeoutException("Read timed out")
                if (!await(SelectionKey.OP_READ, wait)) throw SocketException("Socket closed")
            }
        }

        override fun close() = this@ShadowLocalSocket.close()
    }

    private inner class Out : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            val ch = channel!!
            val buffer = ByteBuffer.wrap(b, off, len)
            while (buffer.hasRemaining()) {
                if (closed) throw SocketException("Socket closed")
                if (ch.write(buffer) == 0 && !await(SelectionKey.OP_WRITE, 0)) throw SocketException("Socket closed")
            }
        }

        override fun close() = this@ShadowLocalSocket.close()
    }
}

/** The names, listening sockets and descriptors the two shadows share. */
internal object Sockets {
    /** Descriptors handed out, and the shadow each belongs to. */
    val files: MutableMap<FileDescriptor, Any> = Collections.synchronizedMap(WeakHashMap())

    /** Paths listened on in this JVM. */
    val bound: MutableSet<Path> = Collections.synchronizedSet(HashSet())

    private val folder: Path by lazy {
        System.getProperty("localsockets")?.takeIf { it.isNotEmpty() }
            ?.let { Files.createDirectories(Paths.get(it).toAbsolutePath()) }
            ?: Files.createTempDirectory("frond-sockets").also { dir ->
                Runtime.getRuntime().addShutdownHook(Thread {
                    dir.toFile().listFiles()?.forEach { it.delete() }
                    dir.toFile().delete()
                })
            }
    }

    fun path(address: LocalSocketAddress): Path = when (address.namespace) {
        LocalSocketAddress.Namespace.FILESYSTEM -> reachable(Paths.get(address.name))
        LocalSocketAddress.Namespace.RESERVED -> folder.resolve("reserved." + address.name)
        else -> folder.resolve(address.name)
    }

    /**
     * A file-system path longer than a unix-domain address holds (a test's data folder can be) is
     * reached through a link to its folder in the run's socket folder, as the core stand-in does.
     */
    private fun reachable(path: Path): Path {
        if (path.toString().toByteArray().size < 100 || path.parent == null) return path
        val link = folder.resolve("dir-" + Integer.toHexString(path.parent.toString().hashCode()))
        synchronized(this) { if (!Files.isSymbolicLink(link)) Files.createSymbolicLink(link, path.parent) }
        return link.resolve(path.fileName)
    }

    fun listen(address: LocalSocketAddress): ServerSocketChannel {
        val path = path(address)
        // An abstract name lives as long as its socket: a file nobody listens on any more is left over
        // from a process that ended, and is cleared.
        if (address.namespace != LocalSocketAddress.Namespace.FILESYSTEM && Files.exists(path)) {
            try { SocketChannel.open(UnixDomainSocketAddress.of(path)).close() } catch (_: IOException) { Files.deleteIfExists(path) }
        }
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
        try {
            server.bind(UnixDomainSocketAddress.of(path), 50)
        } catch (e: IOException) {
            server.close()
            throw e
        }
        bound.add(path)
        return server
    }

    /** An abstract name goes with its socket; a file-system one stays, as on Android. */
    fun close(server: ServerSocketChannel, address: LocalSocketAddress?) {
        if (!server.isOpen) return
        try { server.close() } catch (_: IOException) {}
        val path = address?.let(::path) ?: return
        bound.remove(path)
        if (address.namespace != LocalSocketAddress.Namespace.FILESYSTEM) Files.deleteIfExists(path)
    }

    fun accept(server: ServerSocketChannel, address: LocalSocketAddress?): LocalSocket {
        val ch = server.accept()
        val socket = LocalSocket()
        Shadow.extract<ShadowLocalSocket>(socket).accepted(ch, address)
        return socket
    }
}
