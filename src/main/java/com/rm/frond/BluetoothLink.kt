/*
 * Keeps one Bluetooth attach running for the machine's core and publishes its state as a
 * StateFlow. apply() resolves the choice to a link and sets a sticky bt-attach request on a shared
 * connection. It then waits for onEvent to report a listening socket before pointing the core at
 * that socket through ControlLink. The attach, corePath and connection change only under one lock,
 * so apply() and stop() never interleave.
 */
package com.rm.frond

import android.content.Context
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

object BluetoothLink {
    private const val TAG = "Frond"
    /**
     * This is the longest time apply() blocks, while holding the lock, before it gives up on the
     * socket.
     */
    private const val LISTEN_MS = 5_000L
    private val lock = Any()
    private val state = MutableStateFlow(Status())
    val status: StateFlow<Status> = state

    /**
     * Latch for the attach in flight; onEvent releases it on a listening event, and each new
     * apply() replaces it.
     */
    @Volatile private var listening: CountDownLatch? = null
    @Volatile private var connection: LinkConnection? = null
    /**
     * The last request sent, compared as text on the next apply() to skip redoing an attach that
     * is already in place.
     */
    private var attach: JSONObject? = null
    private var corePath: String? = null

    /** [sessionId] is the saved session the choice belongs to, if any; the attach is the machine's. */
    fun apply(
        context: Context,
        control: ControlLink,
        choice: String,
        machine: String,
        device: String,
        sessionId: String? = null,
    ): String? {
        // Returns null on success and an error message otherwise; the status flow carries the same
        // error.
        synchronized(lock) {
            val link = BluetoothChoice.active(choice, LinkStore.choices(InfraredChoice.folder(context)))
            if (link == null) {
                detach()
                state.value = Status(choice = choice)
                return coreOff(control)
            }
            val socket = linkRunSocket(context, "bt")
                ?: return Status(choice = choice, error = "Couldn't make a folder for the Bluetooth socket.")
                    .also { state.value = it }.error
            val requested = JSONObject().put("op", "bt-attach").put("machine", machine)
                .put("device", device).put("link", link).put("socket", socket)
            // For example, a repeat call with the same machine, device, link and socket, while the
            // core is already on that socket, only clears the error.
            if (requested.toString() == attach?.toString() && corePath == socket) {
                state.update { it.copy(choice = choice, error = null) }
                return null
            }
            val ready = CountDownLatch(1)
            listening = ready
            attach = requested
            // During a re-attach the status stays active only if the core is already on this
            // socket.
            state.value = Status(choice = choice, active = corePath == socket)
            val conn = connection ?: Links.open(context, true, ::onEvent)
                .also { c -> connection = c }
            conn.setSticky("bt", requested)
            // Wait for the link to report that the socket is listening.
            if (!ready.await(LISTEN_MS, TimeUnit.MILLISECONDS)) {
                // On timeout the connection is closed and the core is switched off, but the
                // returned text is the timeout message, not coreOff's.
                detach()
                return Status(choice = choice, error = "Couldn't make the Bluetooth socket.")
                    .also { state.value = it }.error!!
                    .also { coreOff(control) }
            }
            if (corePath != socket) {
                // The core is only asked to switch when it is not already on this socket.
                val started = control.request("bluetooth-mode", socket, 30L)
                if (!started.ok) {
                    detach()
                    state.value = Status(choice = choice, error = started.message)
                    return started.message
                }
                corePath = socket
            }
            state.update { it.copy(choice = choice, active = true, error = null) }
            Log.i(TAG, "bluetooth: ${if (link == BluetoothChoice.RADIO) "this Frond's radio" else "link $link"}, core on $socket")
            return null
        }
    }

    private fun coreOff(control: ControlLink): String? {
        if (corePath == null) return null
        corePath = null
        val done = control.request("bluetooth-mode", "off", 30L)
        return if (done.ok) null else done.message
    }

    private fun onEvent(event: JSONObject) {
        if (event.optString("type") != "bt" || connection == null) return
        val bt = LinkWire.BtStatus(
            event.optString("state"),
            event.optString("peer"),
            event.optBoolean("listening"),
            event.optInt("controllers"),
        )
        // A listening report releases the apply() that is waiting on the latch; every bt event
        // still updates the status.
        if (bt.listening) listening?.countDown()
        state.update { it.copy(bt = bt) }
    }

    /**
     * Leaves corePath alone, so apply() and stop() decide what the core is told.
     */
    private fun detach() {
        attach = null
        listening = null
        connection?.let { c ->
            c.setSticky("bt", null)
            c.close()
        }
        connection = null
    }

    fun stop() {
        synchronized(lock) {
            detach()
            // Forgets the core's socket without sending a bluetooth-mode off request.
            corePath = null
            state.value = Status()
        }
        BtLink.stop()
    }

    data class Status(
        val choice: String = BluetoothChoice.OFF,
        val active: Boolean = false,
        val bt: LinkWire.BtStatus? = null,
        val error: String? = null,
        /** The phone's sync state carried over this link; empty when there is none. */
        val phoneSync: String = "",
    ) {
        /** Where the link stands: off, on its way, or joined to a radio. */
        enum class Mode { OFF, CONNECTING, BONDED }

        val mode: Mode
            get() = when {
                // For example, active with bt state "there" gives BONDED; active with no status
                // yet gives BONDED for this radio and CONNECTING for a link; any error gives OFF.
                !active || error != null -> Mode.OFF
                // As in [text], this Frond's radio is up before any status arrives.
                bt == null -> if (choice == BluetoothChoice.RADIO) Mode.BONDED else Mode.CONNECTING
                bt.state == "radio" || bt.state == "here" || bt.state == "there" -> Mode.BONDED
                else -> Mode.CONNECTING
            }

        /** Whether the core is on this link without an error, so its radio can be asked. */
        val usable: Boolean
            get() = active && error == null

        /** The choice as it is stored in the machine's settings. */
        fun choiceId(): String = choice

        val text: String
            get() = when {
                error != null -> "Off. $error"
                // An inactive stored link id reads as an unknown connection, matching the label in
                // BluetoothChoice.choices.
                !active && InfraredChoice.linkId(choice) != null -> "Bluetooth: Unknown connection"
                !active -> "Off"
                bt != null -> LinkWire.bluetoothText(bt)
                choice == BluetoothChoice.RADIO -> "Bluetooth: This Frond's radio"
                else -> "Bluetooth: connecting"
            }
    }
}
