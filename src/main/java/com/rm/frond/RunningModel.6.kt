package com.rm.frond

import android.net.Uri
import android.provider.OpenableColumns
import android.util.Xml
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.StringReader
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser

// This file shows part 6 of 14 of the RunningModel class. It covers installed-program
// listing, naming, launching, deleting and exporting palm databases, keyboard and
// fax state, and the machine settings lookup. Members used here that other parts declare:
//   var busy: String?
//   var alert: Pair<String, String>
//   var note: String
//   var naming: String?
//   var found: List<PalmDatabases.Info>
//   var foundNote: String?
//   val waitingForGdb: Boolean
//   fun waiting(): Boolean
//   fun palm(status: String, failTitle: String, work: (PalmDatabases) -> Unit)
//   fun loadApps()
//   var installedPrograms: List<String>
class RunningModel(
    internal val activity: ModelHost,
    private val device: Device,
    private val databases: PalmDatabases?,
    internal val link: ControlLink?,
    internal val sessionId: String?,
) : FilesModel {

    var keyboard by mutableStateOf<Boolean?>(null)
        private set
    var installedProgramsNote by mutableStateOf<String?>(null)
        private set
    var readingInstalledPrograms by mutableStateOf(false)
        private set
    var listing by mutableStateOf(false)

    fun refreshInstalledPrograms() {
        if (link == null || !device.rx1950 || readingInstalledPrograms || waitingForGdb || busy != null) return
        readingInstalledPrograms = true
        installedProgramsNote = null
        activity.lifecycleScope.launch {
            // A successful request reports nothing here. readingInstalledPrograms stays true until
            // acceptInstalledPrograms is called with the list.
            val reply = withContext(Dispatchers.IO) { requestInstalledPrograms(link!!) }
            if (!reply.ok) acceptInstalledPrograms(false, reply.message)
        }
    }

    fun acceptInstalledPrograms(ok: Boolean, message: String) {
        // Ignores replies when no read is outstanding, so a late or duplicate reply can't
        // overwrite the list.
        if (!readingInstalledPrograms) return
        readingInstalledPrograms = false
        if (!ok) {
            installedProgramsNote = message
            return
        }
        try {
            val names = mutableSetOf<String>()
            // Whether the current depth-2 section is the UnInstall one.
            var program = false
            // Whether any UnInstall section has been seen at all.
            var sawUninstall = false
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(message))
            while (true) {
                when (parser.nextToken()) {
                    XmlPullParser.START_TAG -> {
                        val type = parser.getAttributeValue(null, "type")
                        when (parser.depth) {
                            // A root other than wap-provisioningdoc throws and is reported as an
                            // invalid list.
                            1 -> require(parser.name == "wap-provisioningdoc")
                            2 -> {
                                // Reset at every depth-2 tag, so depth-3 names count only under
                                // the UnInstall section they sit in.
                                program = parser.name == "characteristic" && type == "UnInstall"
                                if (program) sawUninstall = true
                            }
                            3 -> {
                                if (program && parser.name == "characteristic" && !type.isNullOrEmpty()) {
                                    names += type
                                }
                            }
                        }
                    }
                    // Any document declaration makes the whole list invalid. The exception lands
                    // in the catch below.
                    XmlPullParser.DOCDECL -> error("Unexpected document declaration")
                    XmlPullParser.END_DOCUMENT -> break
                }
            }
            // A reply with no UnInstall section is invalid, unlike one whose UnInstall section is
            // empty.
            require(sawUninstall)
            // The set drops duplicate names. For example, "b", "A", "a" keeps all three and sorts
            // as "A", "a", "b".
            installedPrograms = names.sortedWith(String.CASE_INSENSITIVE_ORDER)
            installedProgramsNote = if (names.isEmpty()) "No installed programs" else null
        } catch (e: Exception) {
            installedProgramsNote = "Windows Mobile returned an invalid program list."
        }
    }

    private var asks = 0

    internal fun displayName(uri: Uri): String? = try {
        activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    } catch (e: Exception) { null }

    var hold by mutableStateOf<Boolean?>(null)
        private set

    fun askName(what: String) {
        val databases = this.databases ?: return
        if (busy != null || naming != null || waiting()) return
        found = emptyList()
        foundNote = null
        naming = what
        listing = true
        val seq = ++asks
        activity.lifecycleScope.launch { lookupNames(seq, this@RunningModel, what, databases) }
    }

    fun launch(name: String) = palm("Launching", "Couldn't launch") { databases ->
        databases.launch(name)
        activity.runOnUiThread { activity.finish() }
    }

    fun delete(name: String) = palm("Deleting", "Couldn't delete") { databases ->
        try {
            databases.deleteApplication(name)
            activity.runOnUiThread { note = "$name deleted" }
        } finally {
            // Reloads the list even when the delete throws.
            activity.runOnUiThread { loadApps() }
        }
    }

    fun export(to: Uri, name: String?) = palm("Exporting", "Couldn't export") { databases ->
        databases.export(to, name)
        activity.runOnUiThread { note = if (name == null) "RAM databases exported" else "$name exported" }
    }

    fun exportPortable(to: Uri) = device("Exporting", "Couldn't export the portable folder", false) { link ->
        val folder = File.createTempFile("portable-", "", activity.cacheDir).apply {
            delete()
        }
        try {
            folder.mkdirs()
            val reply = link.request("export-portable", File(folder, "portable").path, 600)
            // The link's failure message becomes the alert text.
            if (!reply.ok) return@device reply.message
            val stream = activity.contentResolver.openOutputStream(to)
                ?: return@device "Couldn't write the file."
            ZipOutputStream(stream).use { out ->
                File(folder, "portable").walkTopDown().filter { it.isFile }.forEach { file ->
                    out.putNextEntry(ZipEntry(file.relativeTo(File(folder, "portable")).path))
                    file.inputStream().use { it.copyTo(out, 1 shl 20) }
                    out.closeEntry()
                }
            }
            activity.runOnUiThread { note = "Portable folder exported" }
            null
        } finally {
            // Runs on success, failure and early return alike.
            folder.deleteRecursively()
        }
    }

    /**
     * work returns null on success or a message to show under failTitle. back finishes the
     * activity only on success.
     */
    private fun device(
        status: String,
        failTitle: String,
        back: Boolean,
        work: (ControlLink) -> String?,
    ) {
        val link = link ?: return
        // Another operation in progress or a pending wait makes this call a no-op.
        if (busy != null || waiting()) return
        busy = status
        activity.lifecycleScope.launch {
            val failure = withContext(Dispatchers.IO) { work(link) }
            // Cleared before the alert or finish, whatever the outcome.
            busy = null
            when {
                failure != null -> alert = failTitle to failure
                back -> activity.finish()
            }
        }
    }

    private fun send(link: ControlLink, command: String): String? {
        val reply = link.request(command, timeoutSeconds = 30)
        return if (reply.ok) null else reply.message
    }

    fun readKeyboard() {
        // Devices without an infrared keyboard report false without asking the link.
        if (!device.infraredKeyboard) { keyboard = false; return }
        val link = link ?: return
        if (waitingForGdb) return
        activity.lifecycleScope.launch {
            val reply = withContext(Dispatchers.IO) { keyboardReply(link) }
            // A failed read leaves the keyboard state as it was.
            if (reply.ok) keyboard = reply.message == "attached"
        }
    }

    /**
     * Null unless the device has threeFax and there is a session.
     */
    private val faxMachine: File? get() =
        sessionId?.takeIf { device.threeFax }?.let { Sessions.machine(activity.applicationContext, it) }

    val faxFitted: Boolean get() = SiboAccessories.faxFitted(faxMachine)

    /** The machine's stored settings, or the defaults when there are none. */
    private fun machineSettings(): MachineSettings =
        sessionId?.let { Sessions.read(activity.applicationContext, it) }?.settings ?: MachineSettings()

}
