/*
 * Keeps a file-backed library of card images for a DANA target and drives its storage slots
 * through a ControlLink. refresh rebuilds both Compose-observable lists: it queries each slot's
 * state and scans the library folder for json records that have a matching image. make and import_
 * create a random id, write the image and its json record, then hand off to attach, which sends
 * the image's absolute path to the slot; any failure on that path deletes the new files and
 * rethrows. export has the slot write its card to a cache file and copies that file to a document
 * the caller chose.
 */
package com.rm.frond

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

// The card library. Each image lives under the app's files dir as `<id>.frondsd`
// or `<id>.frondms`, named by a random id, and its display name and family live
// in a `<id>.json` sidecar next to it. One instance per target keeps its slot
// state; a file moves to and from the DANA by its absolute path.
internal class DanaCards(private val context: Context, private val link: ControlLink, val device: Device) {
    /**
     * known is true only when the state query succeeded and either reported "none" or parsed into
     * a card; card is null for an empty or unreadable slot.
     */
    data class SlotState(
        val slot: StorageSlot,
        val known: Boolean = false,
        val card: DanaCardProtocol.State? = null
    )

    data class Entry(val id: String, val name: String, val family: String, val path: File)

    /**
     * Starts with one unknown entry per device slot, in storageSlots order, before the first
     * refresh; only refresh reassigns it, and each reassignment is seen by Compose readers.
     */
    var states: List<SlotState> by mutableStateOf(device.storageSlots.map { SlotState(it) })
        private set
    var entries: List<Entry> by mutableStateOf(emptyList())
        private set

    /**
     * mkdirs runs on every access, so callers never need to check that the folder exists.
     */
    private val root: File get() = File(context.filesDir, "dana-cards").apply { mkdirs() }

    private fun fileFor(id: String, stick: Boolean): File =
        File(root, id + if (stick) ".frondms" else ".frondsd")

    fun refresh() {
        states = device.storageSlots.map { slot ->
            val reply = link.request(slot.commandPrefix + "state")
            val card = if (reply.ok) DanaCardProtocol.state(reply.message) else null
            // Example: an ok reply of "none" gives known true and card null, while an ok reply
            // that doesn't parse gives known false.
            SlotState(slot, reply.ok && (reply.message == "none" || card != null), card)
        }
        // listFiles returns null when the folder can't be listed, and that yields an empty library
        // rather than an error.
        entries = (root.listFiles() ?: emptyArray())
            .filter { it.extension == "json" }
            .mapNotNull { meta ->
                try {
                    val parsed = JSONObject(meta.readText())
                    val id = meta.nameWithoutExtension
                    // Only 32-character lowercase hex ids, the form make and import_ produce, are
                    // accepted; any other json file is ignored.
                    if (!id.matches(Regex("[0-9a-f]{32}"))) return@mapNotNull null
                    // A record without its image file is skipped.
                    val hex = listOf(File(root, id + ".frondsd"), File(root, id + ".frondms"))
                        .firstOrNull { it.isFile } ?: return@mapNotNull null
                    // getString throws on a missing name or family, and the catch below turns that
                    // into a skipped record.
                    Entry(id, parsed.getString("name"), parsed.getString("family"), hex)
                } catch (_: Exception) {
                    null
                }
            }
            .sortedBy { it.name.lowercase() }
    }

    private fun request(slot: StorageSlot, operation: String, argument: String = "") {
        val reply = link.request(slot.commandPrefix + operation, argument)
        // The reply message becomes the exception text, so slot errors reach the caller unchanged.
        if (!reply.ok) throw IOException(reply.message)
    }

    fun command(slot: StorageSlot, operation: String) {
        // Any other operation throws IllegalArgumentException before anything is sent.
        require(operation == "eject" || operation == "insert" || operation == "take-out")
        request(slot, operation)
    }

    fun protect(slot: StorageSlot, on: Boolean) {
        require(slot.stick)
        request(slot, "protect", if (on) "on" else "off")
    }

    // A library record must still be of a family the slot takes, and a Memory
    // Stick is settled before it's attached.
    fun attach(slot: StorageSlot, entry: Entry, writeProtected: Boolean) {
        val family = device.familiesOf(slot).firstOrNull { it.family == entry.family }
            ?: throw IOException("This slot doesn't take that card family.")
        // Settling runs before the attach request, so the slot only receives the file after it has
        // been settled.
        if (slot.stick && !settleStick(entry.path)) throw IOException("Couldn't prepare the Memory Stick.")
        request(slot, "attach", DanaCardProtocol.attach(entry.path.absolutePath, entry.id, writeProtected, family))
    }

    fun make(slot: StorageSlot, family: CardFamily, size: Int, name: String, writeProtected: Boolean) {
        // size is in MiB: shl 20 turns 64 into 67108864 bytes for the accepts check.
        require(family in device.familiesOf(slot) && family.accepts(size.toLong() shl 20))
        // Removing the dashes gives the 32 hex character form that refresh requires.
        val id = UUID.randomUUID().toString().replace("-", "")
        val hex = fileFor(id, family.isStick)
        // The tool's reply must start with "ok " to count as success; any other text is thrown as
        // the error message.
        val made = CardTool.run(arrayOf("make", if (family.isStick) "ms" else "sd", size.toString(), hex.path), null, AtomicBoolean(false))
        val meta = File(root, "$id.json")
        try {
            if (!made.startsWith("ok ")) throw IOException(made)
            // The record is written only after the image exists, so refresh never lists a card
            // whose image was never made.
            meta.writeText(JSONObject().put("name", name).put("family", family.family).toString())
            attach(slot, Entry(id, name, family.family, hex), writeProtected)
        } catch (failure: Exception) {
            meta.delete()
            hex.delete()
            throw failure
        }
    }

    fun import_(slot: StorageSlot, family: CardFamily, uri: Uri, writeProtected: Boolean) {
        require(family in device.familiesOf(slot))
        val id = UUID.randomUUID().toString().replace("-", "")
        val hex = fileFor(id, family.isStick)
        // The upload is staged under an .input extension, which refresh ignores, and the finally
        // block removes it.
        val temp = File(root, "$id.input")
        val meta = File(root, "$id.json")
        try {
            // Copy through a size ceiling rather than trusting the provider.
            val stream = context.contentResolver.openInputStream(uri) ?: throw IOException("Couldn't read the card.")
            stream.use {
                // The bound passed below adds one MiB of slack on top of this ceiling.
                val ceiling = if (family.isStick) family.maxBytes / 512 * 521 else family.maxBytes
                if (!BoundedCardImage.copy(it, temp, ceiling + (1 shl 20))) {
                    throw IOException("That image is too large.")
                }
            }
            val magic = ByteArray(24)
            // Only the first 24 bytes are read: the first 8 hold the magic, and all 24 go to
            // frondsdFits.
            temp.inputStream().use { it.read(magic) }
            // frondsd is true when the file starts with the magic for the chosen family's kind,
            // Memory Stick or SD.
            val frondsd = magic.copyOf(8).contentEquals(
                (if (family.isStick) "FRONDMS\u0000" else "FRONDSD\u0000").toByteArray(Charsets.US_ASCII))
            when {
                family.isStick && !frondsd ->
                    throw IOException("A Memory Stick imports from a .frondms file.")
                // A file with the card magic is kept as it is once its geometry
                // fits the family; anything else is converted as a raw SD image.
                frondsd -> {
                    if (!DanaCardProtocol.frondsdFits(magic, family)) {
                        throw IOException("That size isn't supported by this card family.")
                    }
                    // Once the rename succeeds, the temp file no longer exists, so the finally
                    // delete has nothing to remove.
                    if (!temp.renameTo(hex)) throw IOException("Couldn't keep the card.")
                }
                // A raw image is converted only when its byte length is a size the family accepts.
                family.accepts(temp.length()) -> {
                    val made = CardTool.run(arrayOf("import", temp.path, if (family.isStick) "ms" else "sd", hex.path), null, AtomicBoolean(false))
                    if (!made.startsWith("ok ")) throw IOException(made)
                }
                else -> throw IOException("That size isn't supported by this card family.")
            }
            // For an id starting 3f9a0c1b the name is the family label, a space, then 3f9a0c1b.
            val name = "${family.label} ${id.take(8)}"
            meta.writeText(JSONObject().put("name", name).put("family", family.family).toString())
            attach(slot, Entry(id, name, family.family, hex), writeProtected)
        } catch (failure: Exception) {
            meta.delete()
            hex.delete()
            throw failure
        } finally {
            temp.delete()
        }
    }

    // Export goes through a cache temp file; on failure the chosen document is
    // deleted.
    fun export(slot: StorageSlot, uri: Uri) {
        // A random name keeps concurrent exports from sharing a cache file; the extension follows
        // the slot kind.
        val temp = File(context.cacheDir, "dana-card-${UUID.randomUUID()}.${if (slot.stick) "frondms" else "frondsd"}")
        try {
            request(slot, "export", DanaCardProtocol.quote(temp.absolutePath))
            // Mode "wt" truncates the document, so a longer earlier file leaves no trailing bytes.
            context.contentResolver.openOutputStream(uri, "wt")?.use { out ->
                temp.inputStream().use { it.copyTo(out) }
            } ?: throw IOException("Couldn't write the card.")
        } catch (failure: Exception) {
            try {
                // Errors from the delete are ignored so that the original failure is the one
                // rethrown.
                DocumentsContract.deleteDocument(context.contentResolver, uri)
            } catch (_: Exception) {
            }
            throw failure
        } finally {
            temp.delete()
        }
    }

    companion object {
        // A Memory Stick file is settled through CardFile; a missing file
        // counts as settled.
        fun settleStick(file: File) = !file.isFile || CardFile.settle(file)
    }
}
