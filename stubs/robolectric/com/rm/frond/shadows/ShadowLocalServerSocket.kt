/*
 * ShadowLocalServerSocket.kt: a Robolectric shadow of android.net.LocalServerSocket, a stand-in written
 * for this project. It listens on a JDK unix-domain socket, under the same name mapping as
 * ShadowLocalSocket (an abstract name is a file in the run's socket folder), and accepts LocalSockets
 * that ShadowLocalSocket drives. Registered in src/test/resources/robolectric.properties.
 */
package com.rm.frond.shadows

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.FileDescriptor
import java.io.IOException
import java.nio.channels.ServerSocketChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocalServerSocket::class)
class ShadowLocalServerSocket {
    private var server: ServerSocketChannel? = null
    private var address: LocalSocketAddress? = null
    private val fd = FileDescriptor()

    /** Listens on an abstract name; fails when the name is taken. */
    @Implementation fun __constructor__(name: String) {
        val at = LocalSocketAddress(name)
        server = Sockets.listen(at)
        address = at
        Sockets.files[fd] = this
    }

    /** Listens on the socket a LocalSocket bound. */
    @Implementation fun __constructor__(descriptor: FileDescriptor) {
        val bound = Sockets.files[descriptor] as? ShadowLocalSocket
        server = bound?.server ?: throw IOException("not a bound local socket")
        address = bound.getLocalSocketAddress()
        Sockets.files[fd] = this
    }

    @Implementation fun getLocalSocketAddress(): LocalSocketAddress? = address

    @Implementation fun accept(): LocalSocket = Sockets.accept(server!!, address)

    @Implementation fun getFileDescriptor(): FileDescriptor = fd

    @Implementation fun close() {
        server?.let { Sockets.close(it, address) }
        Sockets.files.remove(fd)
    }

    /** Os.shutdown on the listening descriptor ends a waiting accept(), as on Linux. */
    internal fun shutdown() {
        server?.let { Sockets.close(it, address) }
    }
}
