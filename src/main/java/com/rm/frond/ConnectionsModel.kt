/*
 * Keeps a Compose-observable view of the link service's connection state and turns user actions
 * into JSON commands. open() starts one connection and registers a sticky "watch" command. Its
 * events are posted to the main looper and routed through handle(), which updates the own name,
 * connection rows, nearby peers, outgoing pairing progress and incoming pair requests. Action
 * methods only send ops, and for pairing they also set local progress at once; their results come
 * back later as events. close() withdraws any open pairing or request, turns the watch off and
 * drops the connection.
 */
package com.rm.frond

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps one watch connection open and exposes the connection state the service pushes
 * back. Actions are sent as commands; their results arrive through the same watch.
 */
class ConnectionsModel(private val context: Context) {
    /**
     * Null means closed. open() and close() use it as their guard, and events already posted check
     * it, so those handled after close() are dropped.
     */
    private var connection: LinkConnection? = null

    var name by mutableStateOf("")
        private set
    var loaded by mutableStateOf(false)
        private set
    var rows by mutableStateOf<List<LinkWire.ConnectionRow>>(emptyList())
        private set
    var nearby by mutableStateOf<List<Nearby>>(emptyList())
        private set
    var pairing by mutableStateOf<PairOut?>(null)
        private set
    var request by mutableStateOf<Pair<String, String>?>(null)
        private set
    /**
     * Unlike the other fields, notice has a public setter; handle() only ever sets it to a "Paired
     * with" message.
     */
    var notice by mutableStateOf<String?>(null)

    private val main = Handler(Looper.getMainLooper())

    fun open() {
        if (connection != null) return
        // Events are re-posted to the main looper, so every state write happens there.
        connection = Links.open(context, false) { event ->
            main.post { if (connection != null) handle(event) }
        }
        connection?.setSticky("watch", JSONObject().put("op", "watch").put("on", true))
    }

    fun close() {
        val connection = connection ?: return
        // The field is cleared before the teardown sends, so any event still queued for the main
        // looper is ignored.
        this.connection = null
        // Each open dialog is withdrawn before the watch is switched off and the connection
        // closed.
        if (request != null) connection.send(JSONObject().put("op", "pair-dismiss"))
        if (pairing != null) connection.send(JSONObject().put("op", "pair-cancel"))
        connection.send(JSONObject().put("op", "watch").put("on", false))
        connection.close()
        request = null
        pairing = null
    }

    /**
     * Returns null and sends nothing while the model is not open.
     */
    private fun send(op: JSONObject) = connection?.send(op)

    /**
     * Names that are blank after trimming are ignored; for example, "  Desk " is sent as "Desk".
     */
    fun rename(to: String) = to.trim().takeIf { it.isNotEmpty() }
        ?.let { send(JSONObject().put("op", "rename").put("name", it)) }

    fun renamePeer(id: String, to: String) = to.trim().takeIf { it.isNotEmpty() }
        ?.let { send(JSONObject().put("op", "peer-rename").put("id", id).put("name", it)) }

    fun setAddress(id: String, address: String) =
        send(JSONObject().put("op", "peer-address").put("id", id).put("address", address.trim()))

    fun forget(id: String) = send(JSONObject().put("op", "forget").put("id", id))

    fun setRadio(id: String, radio: String) =
        send(JSONObject().put("op", "peer-radio").put("id", id).put("radio", radio))

    fun pairNearby(n: Nearby) {
        // Progress is shown before sending, so it appears even while closed, when send does
        // nothing.
        pairing = PairOut(n.name)
        send(JSONObject().put("op", "pair").put("id", n.id))
    }

    fun pairAddress(address: String) {
        val address = address.trim()
        if (address.isEmpty()) return
        pairing = PairOut(address)
        send(JSONObject().put("op", "pair").put("address", address))
    }

    fun enterCode(code: String) {
        // Clears the previous problem and marks the attempt as working; only digits are sent, so
        // "12-34" becomes "1234".
        pairing = pairing?.copy(problem = null, working = true)
        send(JSONObject().put("op", "pair-code").put("code", code.filter { it.isDigit() }))
    }

    fun cancelPairing() {
        pairing = null
        send(JSONObject().put("op", "pair-cancel"))
    }

    fun dismissRequest() {
        request = null
        send(JSONObject().put("op", "pair-dismiss"))
    }

    private fun handle(e: JSONObject) {
        when (e.optString("type")) {
            "hello" -> {
                // Only fills the name until a full state arrives.
                if (name.isEmpty()) name = e.optString("name")
            }
            "state" -> {
                // A state event replaces the name, rows and nearby list wholesale, and it marks
                // the model loaded. A missing "nearby" array gives an empty list, sorted
                // case-insensitively by name.
                name = e.optString("name")
                loaded = true
                rows = parseRows(e)
                val nearbyJson = e.optJSONArray("nearby")
                nearby = (0 until (nearbyJson?.length() ?: 0))
                    .mapNotNull { nearbyJson?.optJSONObject(it) }
                    .map { Nearby(it.optString("id"), it.optString("name"), it.optString("address")) }
                    .sortedBy { it.name.lowercase() }
            }
            "pair-peer" -> pairing = pairing?.copy(
                answered = true,
                name = e.optString("name", pairing?.name ?: ""),
            )
            "pair-result" -> pairing?.let { out ->
                val result = e.optString("result")
                // Without an active outgoing pairing, the result is ignored; a missing name falls
                // back to the one given when pairing started.
                val name = e.optString("name").ifEmpty { out.name }
                // Success ends pairing and sets a notice. Any other result keeps the pairing shown
                // with a problem text, and only "wrongcode", "failed" and "timeout" allow a retry.
                if (result == "paired") {
                    pairing = null
                    notice = "Paired with $name"
                } else {
                    pairing = out.copy(
                        problem = LinkWire.pairResultText(result, name),
                        working = false,
                        canRetry = result == "wrongcode" || result == "failed" || result == "timeout",
                    )
                }
            }
            "pair-request" -> request = e.optString("name") to e.optString("code")
            "pair-request-end" -> {
                val name = e.optString("name")
                // The incoming request is cleared whatever the result, but only "paired" sets a
                // notice.
                request = null
                if (e.optString("result") == "paired") notice = "Paired with $name"
            }
            else -> {}
        }
    }

    data class Nearby(val id: String, val name: String, val address: String)

    /**
     * answered turns true on a "pair-peer" event; working is true from enterCode until a
     * non-paired result arrives.
     */
    data class PairOut(
        val name: String,
        val answered: Boolean = false,
        val problem: String? = null,
        val working: Boolean = false,
        val canRetry: Boolean = true,
    )

    companion object {
        /**
         * Reads the "connections" array of a state event; a missing array gives no rows.
         */
        fun parseRows(e: JSONObject): List<LinkWire.ConnectionRow> {
            // Entries that are not objects are skipped. Missing fields take the opt defaults:
            // empty strings, false and 0.
            val array = e.optJSONArray("connections") ?: return emptyList()
            return (0 until array.length())
                .mapNotNull { array.optJSONObject(it) }
                .map {
                    LinkWire.ConnectionRow(
                        it.optString("id"),
                        it.optString("name"),
                        it.optString("peerName"),
                        it.optString("address"),
                        it.optBoolean("up"),
                        it.optLong("rtt"),
                        it.optBoolean("keyChanged"),
                        it.optBoolean("forgotten"),
                        it.optString("seen"),
                        it.optString("channels"),
                        // Anything other than "there" counts as "here".
                        it.optString("bluetoothRadio").let { value ->
                            if (value == "there") "there" else "here"
                        },
                    )
                }
        }
    }
}
