/*
 * Wraps the messaging screen and its message store: launch, selected and showFaxes carry a session
 * id and a fax flag to MessagingActivity through Intent extras. Each store operation goes through
 * query, which passes the messaging directory path, an operation name and its arguments to
 * MessagingNative, and document, which parses the reply as JSON. The public calls then read fields
 * from that JSON. Recipients come from Sessions filtered by device and radio state, and faxes come
 * from MessagingFaxes rather than the native store.
 */
package com.rm.frond

import android.content.Context
import android.content.Intent
import org.json.JSONObject
import java.io.File

// Message storage is handled by the native library; this object wraps its queries.
object MessagingCentre {
    const val centreNumber = "+15550100000"
    const val maxAttachment = 306900

    private const val EXTRA_SESSION = "message-session"
    private const val EXTRA_FAXES = "message-faxes"

    data class Recipient(val id: String, val name: String, val number: String, val sms: Boolean, val mms: Boolean)
    data class Message(val id: Long, val sender: String, val recipient: String, val text: String,
                       val kind: Int, val state: Int, val attachment: Boolean, val attachmentExpired: Boolean)

    fun root(context: Context) = File(context.filesDir, "messaging")

    fun launch(context: Context, session: String? = null, faxes: Boolean = false) {
        context.startActivity(Intent(context, MessagingActivity::class.java)
            .putExtra(EXTRA_SESSION, session)
            .putExtra(EXTRA_FAXES, faxes))
    }

    fun selected(intent: Intent): String? = intent.getStringExtra(EXTRA_SESSION)
    fun showFaxes(intent: Intent): Boolean = intent.getBooleanExtra(EXTRA_FAXES, false)

    /**
     * Kotlin's toByteArray encodes text as UTF-8, and the empty defaults let operations that take
     * no argument or text omit them.
     */
    private fun query(
        context: Context,
        op: String,
        arg: String = "",
        text: String = "",
        flags: Int = 0,
        bytes: ByteArray? = null,
    ): ByteArray? = MessagingNative.query(root(context).path, op, arg, text.toByteArray(), flags, bytes)

    /**
     * A null reply and bytes that are not a JSON object both become an empty JSONObject, so
     * callers' opt reads yield "", false or null instead of throwing.
     */
    private fun document(
        context: Context,
        op: String,
        arg: String = "",
        text: String = "",
        flags: Int = 0,
        bytes: ByteArray? = null,
    ): JSONObject = query(context, op, arg, text, flags, bytes)?.let {
        runCatching { JSONObject(String(it)) }.getOrNull()
    } ?: JSONObject()

    fun recipients(context: Context, running: String? = null): List<Recipient> = Sessions.list(context).mapNotNull { session ->
        val device = session.device ?: return@mapNotNull null
        // Only sessions whose device is treo650 or deviceEmulator can become recipients; the rest
        // are dropped before any store call.
        if (!device.treo650 && !device.deviceEmulator) return@mapNotNull null
        val emulatorSettings: DeviceEmulatorSettings = session.settings.deviceEmulatorSettings
        // A known image is used first, and the session file's image is used only when the session
        // has been saved.
        val emulatorImage = if (!device.deviceEmulator) null else DeviceEmulator
            .lookup(emulatorSettings.image)
            ?: session.file.takeIf { session.saved }?.let(Sessions::deviceEmulatorImage)
        // SMS is available for the running session or when the handset's radio can reach the network.
        val sms = when {
            // For example, an emulator session that is not the running one and has its radio
            // disabled gets sms false, so mms is also false.
            device.deviceEmulator -> session.id == running ||
                emulatorSettings.radioEnabled(emulatorImage?.cellular == true)
            else -> session.id == running ||
                TreoFirmware.forSession(context, session) == TreoFirmware.gsm
        }
        val mms = !device.deviceEmulator && sms
        // The flags pack sms as bit 1 and mms as bit 2, so a session with both sends 3. Register
        // is called even with 0.
        val number = document(
            context,
            "register",
            session.id,
            flags = (if (sms) 1 else 0) or (if (mms) 2 else 0),
        ).optString("number")
        // A session that can neither send SMS nor MMS stays listed only while the store still
        // holds messages for its number.
        if (number.isEmpty() || (!sms && !mms && messages(context, number).isEmpty())) null
        else Recipient(session.id, session.name, number, sms, mms)
    }.sortedBy { it.name.lowercase() }

    fun faxes(context: Context): List<MessagingFaxes.Page> = Sessions.list(context)
        .flatMap(MessagingFaxes::pages)
        .sortedByDescending { it.modified }

    fun faxPage(context: Context, machineId: String, name: String): ByteArray? =
        Sessions.read(context, machineId)?.let { MessagingFaxes.read(it, name) }

    fun messages(context: Context, number: String): List<Message> {
        // A reply without a messages array gives an empty list, but each element must carry all
        // eight fields, or getLong and the other getters throw JSONException.
        val array = document(context, "messages", number).optJSONArray("messages") ?: return emptyList()
        return (0 until array.length()).map { i ->
            val value = array.getJSONObject(i)
            Message(
                value.getLong("id"),
                value.getString("sender"),
                value.getString("recipient"),
                value.getString("text"),
                value.getInt("kind"),
                value.getInt("state"),
                value.getBoolean("attachment"),
                value.getBoolean("attachmentExpired"),
            )
        }
    }

    /**
     * An empty reply is treated the same as no attachment.
     */
    fun attachment(context: Context, id: Long): ByteArray? =
        query(context, "attachment", id.toString())?.takeIf { it.isNotEmpty() }

    /**
     * The result is false when the reply is missing, is not parsable JSON, or lacks ok.
     */
    fun send(context: Context, recipient: String, text: String, bytes: ByteArray?): Boolean =
        document(context, "send", recipient, text, bytes = bytes).optBoolean("ok")

    fun discard(context: Context, id: Long): Boolean =
        document(context, "discard", id.toString()).optBoolean("ok")

    fun retry(context: Context, id: Long): Boolean =
        document(context, "retry", id.toString()).optBoolean("ok")

    /**
     * Unknown state codes map to an empty label.
     */
    fun status(value: Int): String = when (value) {
        0 -> "Queued"
        1 -> "Delivered"
        2 -> "Failed"
        3 -> "Discarded"
        4 -> "Expired"
        else -> ""
    }
}
