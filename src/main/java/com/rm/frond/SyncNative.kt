package com.rm.frond

import android.content.Context
import java.io.File
import kotlin.jvm.JvmStatic
import org.json.JSONObject

/** The sync manager's store, served by the `frondcard` library and kept under files/sync. */
object SyncNative {
    init {
        System.loadLibrary("frondcard")
    }

    /** Runs [op] on the store at [root] with a UTF-8 JSON request; the answer is UTF-8 JSON. */
    @JvmStatic
    private external fun query(root: String, op: String, request: ByteArray): ByteArray?

    /** The key the store files [machine]'s records and profile under. */
    @JvmStatic
    external fun deviceKey(machine: String): String

    fun root(context: Context) = File(context.filesDir, "sync")

    /**
     * Runs [op] with [pairs] as the request's fields. A null or unparsable answer becomes an empty
     * object, so callers see their opt defaults.
     */
    fun call(context: Context, op: String, vararg pairs: Pair<String, Any?>): JSONObject {
        val request = JSONObject()
        pairs.forEach { (key, value) -> request.put(key, value) }
        return query(root(context).path, op, request.toString().toByteArray())?.let {
            runCatching { JSONObject(String(it)) }.getOrNull()
        } ?: JSONObject()
    }
}
