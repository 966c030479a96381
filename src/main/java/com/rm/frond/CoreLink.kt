package com.rm.frond

import android.content.Context
import android.system.Os
import android.util.Log
import java.io.File
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * One infrared device type, attached to the core over a unix socket. [key] names it
 * on the wire and [modeCommand] is the core command that switches its mode. Frond
 * makes a socket in the link-run folder and tells the core to use it; "off" detaches it.
 *
 * One lock guards everything here: the current choice and connection, the state the
 * UI reads, and the remote status. Applying a new choice and handling an inbound event
 * both take it, so they're serialized against each other.
 */
open class CoreLink(
    private val key: String,
    private val modeCommand: String,
    private val title: String,
    private val socketName: String,
) {

    private companion object {
        const val TAG = "Frond"
    }

    data class Status(
        val choice: String = "off",
        val active: Boolean = false,
        val ir: LinkWire.IrStatus? = null,
        val error: String? = null,
        val title: String = "Infrared",
    ) {
        /**
         * Branch order matters: an error wins over every choice, so "modem" with error "busy"
         * reads "Off. busy".
         */
        val text: String
            get() = when {
                error != null ->
                    "Off. $error"

                choice == "modem" && error == null ->
                    "Modem"

                choice == "phone" && error == null ->
                    "Mobile phone"

                // Only under the default title; with another title, "printer" falls through to the
                // later branches.
                choice == "printer" && error == null && title == "Infrared" ->
                    "Printer"

                // A choice that names a saved link, while no attach is active, reads as an unknown
                // connection.
                !active && InfraredChoice.linkId(choice) != null ->
                    "$title: Unknown connection"

                !active -> "Off"

                // [title]-prefixed text from the shared states in LinkWire.channelText.
                ir != null -> LinkWire.channelText(title, ir!!)

                else -> "$title: connecting"
            }
    }

    private val state = MutableStateFlow(Status(title = title))
    val status: StateFlow<Status>
        get() = state

    private val lock = Any()
    private var connection: LinkConnection? = null
    private var attach: JSONObject? = null

    /** Whether the user paused this link. Kept while the link is off and sent with every attach. */
    private var paused = false

    /** Our end of the attach socket, tied to this process. */
    fun socketPath(context: Context): String? {
        return linkRunSocket(context, socketName)
    }

    /** Take the user's choice: dock a device, attach the core to a link over the socket,
     *  or turn it off. [syncEnabled] says the port is routed to HotSync, so the core is on
     *  something even with nothing attached here. Returns an error message, or null on success. */
    fun apply(
        context: Context,
        control: ControlLink,
        choice: String,
        machine: String,
        device: String,
        syncEnabled: Boolean = false,
    ): String? = synchronized(lock) {
        // Only these choices on the matching mode command dock a device directly.
        val dock = when {
            choice == "modem" && modeCommand == "serial-mode" -> "modem"
            choice == "printer" && modeCommand == "serial-mode" -> "printer"
            choice == "plp-printer" && modeCommand == "serial-mode" -> "plp-printer"
            choice == "phone" && modeCommand == "irda-mode" -> "phone"
            choice == "printer" && modeCommand == "irda-mode" -> "printer"
            else -> null
        }

        // Dock choices never use the socket, so any open link connection is dropped before the
        // core switches.
        if (dock != null) {
            detach()
            val reply = control.request(modeCommand, dock, 30L)
            state.value = if (reply.ok) {
                Status(choice = choice, title = title)
            } else {
                Status(choice = choice, error = reply.message, title = title)
            }
            return if (reply.ok) null else reply.message
        }

        val link = InfraredChoice.active(choice, LinkStore.choices(InfraredChoice.folder(context)))
        if (link == null) {
            detach()
            // The core only needs switching off if something was on before.
            val reset = syncEnabled || state.value.active || state.value.choice == "modem" ||
                state.value.choice == "phone" || state.value.choice == "printer" ||
                state.value.choice == "plp-printer"
            // The new choice is shown before the core is switched off, so a failed off leaves no
            // error in the status; the message is only returned.
            state.value = Status(choice = choice, title = title)
            if (reset) {
                val reply = control.request(modeCommand, "off", 30L)
                if (!reply.ok) {
                    return reply.message
                }
            }
            return null
        }
        // Without a socket path the core is never asked to attach, so it keeps its previous mode.
        val socket = socketPath(context) ?: run {
            val message = "Couldn't make a folder for the ${title.lowercase(Locale.ROOT)} socket."
            state.value = Status(choice = choice, error = message, title = title)
            return@synchronized message
        }
        // The core must accept the socket before the attach message is sent; on refusal the
        // connection is closed too.
        val reply = control.request(modeCommand, "unix:$socket", 30L)
        if (!reply.ok) {
            detach()
            val message = reply.message
            state.value = Status(choice = choice, error = message, title = title)
            return message
        }
        state.value = Status(choice = choice, active = true, title = title)
        val message = JSONObject()
            .put("op", "$key-attach")
            .put("machine", machine)
            .put("device", device)
            .put("link", link)
            .put("socket", socket)
            .put("paused", paused)
        // Kept so setPaused can change "paused" in place; JSONObject.put returns the same object.
        attach = message
        // One connection is opened and reused by later applies; detach is the only place that
        // clears it.
        val transport = connection ?: Links.open(context, true) { event -> onEvent(event) }.also {
            connection = it
        }
        // Registered under [key]; detach clears it by setting null.
        transport.setSticky(key, message)
        Log.i(TAG, "$key: link $link, core on $socket")
        null
    }

    private fun onEvent(event: JSONObject) {
        // Events for other keys are ignored without taking the lock.
        if (event.optString("type") != key) return

        synchronized(lock) {
            // Events arriving after detach are dropped, so they can't overwrite the reset status.
            connection ?: return@synchronized
            val status = LinkWire.IrStatus(
                state = event.optString("state"),
                peer = event.optString("peer"),
                machine = event.optString("machine"),
                device = event.optString("device"),
                busyBy = event.optString("busyBy"),
                far = event.optString("far", "running"),
                core = event.optBoolean("core"),
            )
            // copy keeps choice, active and error; only the remote status changes.
            state.value = state.value.copy(ir = status)
        }
    }

    /** Pause or resume the user's side of the link: keep it so every later attach
     *  carries it, and send it live over the open connection, if any. No-op if unchanged. */
    fun setPaused(on: Boolean) {
        synchronized(lock) {
            if (paused == on) return
            paused = on
            attach = attach?.put("paused", on)
            // With no open connection the value is only stored, and the next attach carries it.
            connection?.send(JSONObject().put("op", "$key-state").put("state", if (on) "paused" else "running"))
        }
    }

    private fun detach() {
        attach = null
        connection?.apply {
            setSticky(key, null)
            close()
        }
        connection = null
    }

    fun stop() = synchronized(lock) {
        detach()
        state.value = Status(title = title)
    }
}

/** A socket path named by [name] and our own pid, in a private 0700 "link-run" folder
 *  under no-backup storage. Null if the folder can't be made or locked down. */
fun linkRunSocket(context: Context, name: String): String? {
    val dir = File(context.noBackupFilesDir, "link-run")
    if (!dir.isDirectory && !dir.mkdirs()) return null
    // 700 in octal is 448; if chmod fails, null is returned rather than a socket in a looser
    // folder.
    try { Os.chmod(dir.path, "700".toInt(8)) } catch (_: Exception) { return null }
    // The pid keeps paths apart between processes, e.g. "ir-1234.sock".
    return File(dir, "$name-${android.os.Process.myPid()}.sock").path
}
