package com.rm.frond

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.StandardSocketOptions
import java.nio.channels.ServerSocketChannel

/**
 * The TCP listening sockets Frond answers on. Without network access it
 * listens on the IPv4 loopback plus an IPv6 loopback twin on the same port;
 * with network access it listens on every interface.
 */
object TcpListeners {
    // Built from raw bytes, so no name resolution takes place.
    val ipv4Loopback: InetAddress = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))

    /**
     * Sixteen bytes, all zero but the last, which is 1: the IPv6 address ::1.
     */
    val ipv6Loopback: InetAddress = InetAddress.getByAddress(ByteArray(16).also { it[15] = 1 })

    /**
     * Opens the listening sockets on the caller's thread. With [fallbackPort],
     * a port that cannot be bound is replaced by a free one.
     */
    fun open(
        port: Int,
        allowNetwork: Boolean,
        backlog: Int,
        fallbackPort: Boolean = false,
    ): List<ServerSocketChannel> {
        // A null address binds the wildcard, which covers every interface.
        val address = if (allowNetwork) null else ipv4Loopback
        val channel = try {
            bind(address, port, backlog)
        } catch (e: IOException) {
            // Port 0 already asks for any free port, so a failure there is rethrown rather than
            // retried.
            if (!fallbackPort || port == 0) throw e
            bind(address, 0, backlog)
        }
        if (allowNetwork) return listOf(channel)
        // The IPv6 loopback twin is optional: without IPv6 the IPv4 listener alone serves.
        val twin = try {
            // Uses the port the IPv4 socket actually got, so after a fallback or port-0 bind both
            // listeners still share one port.
            bind(ipv6Loopback, channel.socket().localPort, backlog)
        } catch (e: IOException) {
            return listOf(channel)
        }
        return listOf(channel, twin)
    }

    private fun bind(
        address: InetAddress?,
        port: Int,
        backlog: Int,
    ): ServerSocketChannel {
        val channel = ServerSocketChannel.open()
        try {
            // Lets a restart rebind the port while earlier connections linger in TIME_WAIT.
            channel.setOption(StandardSocketOptions.SO_REUSEADDR, true)
            channel.bind(
                if (address == null) InetSocketAddress(port)
                else InetSocketAddress(address, port),
                backlog,
            )
        } catch (e: Exception) {
            // Closes the channel before rethrowing, so a failed option or bind leaves no open
            // channel behind.
            channel.close()
            throw e
        }
        return channel
    }

    /**
     * The listeners as a comma-separated list of "host:port": a wildcard
     * socket shows as "::" or "0.0.0.0", the IPv6 loopback as "::1".
     */
    fun addresses(listeners: List<ServerSocketChannel>): String =
        listeners.joinToString(", ") { listener ->
            val socket = listener.socket()
            val host =
                if (socket.inetAddress.isAnyLocalAddress)
                    // A 16-byte wildcard address is the IPv6 any address; a 4-byte one is IPv4.
                    if (socket.inetAddress.address.size == 16) "::" else "0.0.0.0"
                else if (socket.inetAddress == ipv6Loopback) "::1"
                else socket.inetAddress.hostAddress.orEmpty()
            NetRelay.hostPort(host, socket.localPort)
        }
}
