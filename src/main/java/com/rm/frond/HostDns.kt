package com.rm.frond

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.system.Os
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress

/**
 * Keeps the guest's DNS in step with the phone's.
 *
 * Exports `SLIRP_RESOLV_CONF` pointing at [FILE] in the app's files, and keeps
 * that file listing the IPv4 DNS servers of the default network.
 */
object HostDns {

    const val FILE = "resolv.conf"

    /** The resolv.conf text naming every IPv4 server among [servers]. */
    fun conf(servers: List<InetAddress>): String =
        servers.filterIsInstance<Inet4Address>()
            .joinToString("") { "nameserver ${it.hostAddress}\n" }

    /**
     * Writes the active network's current servers, then follows the default
     * network's changes until [stop], registering the callback only once.
     */
    fun start(context: Context) {
        val file = File(context.filesDir, FILE)
        // Exported before any lookup, so the guest gets the path even when there's no connectivity
        // service or active network.
        Os.setenv("SLIRP_RESOLV_CONF", file.path, true)
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
            ?: return
        connectivity.activeNetwork
            ?.let(connectivity::getLinkProperties)
            ?.let { write(file, it) }
        // A repeated start only rewrites the file; the callback is registered once.
        networkCallback?.let { return }
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onLinkPropertiesChanged(
                network: Network,
                properties: LinkProperties,
            ) {
                // This may run on another thread than start, which is why write is synchronized.
                write(file, properties)
            }
        }
        try {
            connectivity.registerDefaultNetworkCallback(callback)
            // Set only once registration succeeds, so a later start can try again after a failure.
            networkCallback = callback
        } catch (e: RuntimeException) {
            // The file keeps whatever servers were current.
            Log.w("Frond", "can't follow the network's DNS servers: $e")
        }
    }

    /** Unregisters the callback; the file keeps its last servers. */
    fun stop(context: Context) {
        val callback = networkCallback ?: return
        // Cleared before unregistering, so a failing unregister still lets the next start register
        // afresh.
        networkCallback = null
        try {
            context.getSystemService(ConnectivityManager::class.java)
                ?.unregisterNetworkCallback(callback)
        } catch (e: RuntimeException) {
            // Ignored.
        }
    }

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /** Skips writes that change nothing, so the log says when the servers did. */
    @Synchronized
    private fun write(file: File, properties: LinkProperties) {
        val servers = conf(properties.dnsServers)
        // A missing file is always written, even when there are no servers.
        if (file.isFile && file.readText() == servers) return
        try {
            // The text goes to a sibling first and is renamed over the file, so a reader never
            // sees it half-written.
            val part = File(file.parentFile, "$FILE.part")
            part.writeText(servers)
            if (!part.renameTo(file)) part.delete()
            Log.i("Frond", "DNS servers: ${
                servers.lines().filter(String::isNotEmpty)
                    .joinToString { it.removePrefix("nameserver ") }
                    .ifEmpty { "none" }
            }")
        } catch (e: IOException) {
            Log.w("Frond", "can't write $FILE: $e")
        }
    }
}
