package com.rm.frond

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The device's installed databases shown as a flat file list: each database is one entry,
 *  exported as the files of its single-file zip, and any file can be installed as a database. */
class InternalFiles(
    private val host: ModelHost,
    /** The device's databases: listed, installed, deleted and exported through this. */
    val databases: PalmDatabases,
    /** Called when the list is left. */
    private val closed: () -> Unit,
) : FilesModel {
    override val title: String get() = "Internal"
    override var path by mutableStateOf<String?>("/")
        private set
    override var entries by mutableStateOf<List<FatImage.Entry>>(emptyList())
        private set
    override var busy by mutableStateOf<String?>(null)
        private set
    override val shortcuts: List<String> get() = emptyList()
    override val canWrite: Boolean get() = true
    override val leaveLabel: String get() = "Done"
    override val prompt = ClashPrompt()
    override val folders = false
    override fun detailOf(entry: FatImage.Entry): String? =
        named[entry.name]?.let { "${it.type} · ${it.creator}" }

    override var summary by mutableStateOf<String?>("Reading the databases…")
        private set
    var alert: Pair<String, String>? by mutableStateOf<Pair<String, String>?>(null)
    var note: String? by mutableStateOf<String?>(null)

    /** No capacity is known for the device. */
    override val total: Long get() = 0L
    override val free: Long get() = 0L
    /** Every action is applied at once; nothing waits to be saved. */
    override val changed: Boolean get() = false

    // The database behind each listed file name.
    private var named: Map<String, PalmDatabases.Info> = emptyMap()

    /** Re-reads the device's databases. */
    fun refresh() = work("Reading", "Couldn't read the databases") { null }

    /** Runs [task] off the main thread, then lists the databases again. A failure is shown as an
     *  alert titled [failTitle]; otherwise the task's message, if any, becomes the note. */
    private fun work(doing: String, failTitle: String, task: (PalmDatabases) -> String?) {
        // Only one action runs at a time; a request made while busy is dropped, not queued.
        if (busy != null) return
        busy = doing
        host.lifecycleScope.launch {
            var message: String? = null
            var listed: List<PalmDatabases.Info>? = null
            val error = withContext(Dispatchers.IO) {
                val failed = try {
                    message = task(databases)
                    null
                } catch (e: Exception) {
                    failure(e)
                }
                // The list is read again even when the task failed.
                listed = try { databases.list() } catch (_: Exception) { null }
                failed
            }
            // This runs after withContext, back on the launching scope's main thread, so Compose
            // state is set there.
            busy = null
            // Local copies of the captured vars allow the null checks to smart-cast.
            val list = listed
            if (list == null) {
                summary = "Couldn't read the databases"
            } else {
                val (shown, byName) = entriesOf(list)
                entries = shown
                named = byName
                summary = if (list.size == 1) "1 database" else "${list.size} databases"
            }
            val done = message
            if (error != null) alert = failTitle to error
            else if (done != null) note = done
        }
    }

    /** There is no folder above; going up leaves. */
    override fun up() = leaveFiles()

    override fun leaveFiles() = insertEdited()

    /** Closes the list, unless an action is still running. */
    override fun insertEdited() {
        // Leaving is refused while an action runs, so its results still land on this list.
        if (busy != null) return
        path = null
        closed()
    }

    override fun addFiles(uris: List<Uri>) = install(uris.map { uri ->
        Source(HostFiles.displayName(host.contentResolver, uri) ?: "A file") { host.contentResolver.openInputStream(uri) }
    })

    override fun addFolder(tree: Uri) {
        // Only the folder's direct files are installed; subfolders are ignored. If the folder
        // can't be read, nothing is installed.
        val info = try { FolderCard.Document.root(host.contentResolver, tree).children().filter { !it.isDirectory } }
        catch (_: Exception) { alert = "Couldn't add the folder" to "Couldn't read the folder."; return }
        install(info.map { node -> Source(node.name) { node.open() } })
    }

    override fun makeFolder(name: String) { }

    private class Source(val name: String, val open: () -> InputStream?)

    /** Installs each source as a database, off the main thread. */
    private fun install(files: List<Source>) {
        if (files.isEmpty()) return
        work("Installing", "Couldn't install") { card ->
            var installed = ""
            val failures = InstallBatch.run(
                files, Source::name,
                { i, n -> if (n > 1) host.runOnUiThread { busy = "Installing $i of $n" } },
                { source -> installed = card.install(source.open) },
            ).summary()
            // A non-null summary means at least one file failed. Throwing makes it the alert, and
            // the databases are still listed again.
            if (failures != null) throw PalmDatabases.Failed(failures)
            if (files.size == 1) installed else "${files.size} added"
        }
    }

    override fun deleteEntries(entries: List<FatImage.Entry>) {
        // Entries with no known database are skipped; if none remain, nothing runs.
        val names = entries.mapNotNull { named[it.name]?.name }
        if (names.isEmpty()) return
        work("Deleting", "Couldn't delete") { card ->
            val failed = names.mapNotNull { name ->
                try {
                    card.delete(name)
                    null
                } catch (e: Exception) {
                    "$name: ${failure(e)}"
                }
            }
            if (failed.isNotEmpty()) throw PalmDatabases.Failed(failed.joinToString("\n"))
            "${if (names.size == 1) names.first() else names.size} deleted"
        }
    }

    override fun open(at: String) { }

    override fun exportFile(entry: FatImage.Entry, to: Uri) {
        // An entry no longer in the list exports nothing.
        val name = named[entry.name]?.name ?: return
        work("Copying", "Couldn't export the file") { card ->
            card.exported(name) { pdb -> host.contentResolver.openOutputStream(to, "wt")
                ?.use { out -> pdb.inputStream().use { unzip(it) { NoClose(out) } } } ?: throw IOException("Couldn't write there.") }
            "${entry.name} exported"
        }
    }

    override fun exportEntries(entries: List<FatImage.Entry>, tree: Uri) {
        val names = entries.mapNotNull { named[it.name]?.name }
        if (names.isEmpty()) return
        work("Copying", "Couldn't copy to the folder") { card ->
            val root = DocumentHost.root(host.contentResolver, tree)
            var written = 0
            names.forEach { name -> card.exported(name) { pdb -> written += pdb.inputStream().use { unzip(it) { file ->
                root.file(file)
            } } } }
            // The count covers files from every exported database together.
            if (written == 1) "1 file copied" else "$written files copied"
        }
    }

    override fun paste(sources: List<String>, move: Boolean) { }

    override fun renameEntry(entry: FatImage.Entry, newName: String) { }

    /** Passes writes through and only flushes on close, so the stream stays open for its owner. */
    private class NoClose(private val out: java.io.OutputStream) : java.io.OutputStream() {
        override fun write(b: Int) = out.write(b)
        override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
        override fun close() { out.flush() }
    }

    companion object {
        /** A readable message for a failed read or write. */
        fun failure(e: Exception): String = when (e) {
            is PalmDatabases.Failed -> e.message ?: "Couldn't read or write the file."
            is IOException -> e.message ?: "Couldn't read or write the file."
            else -> "Couldn't read or write the file."
        }

        /** One entry per database, named by [fileName]; names that clash are kept apart. */
        fun entriesOf(all: List<PalmDatabases.Info>): Pair<List<FatImage.Entry>, Map<String, PalmDatabases.Info>> {
            val named = LinkedHashMap<String, PalmDatabases.Info>()
            all.forEach { info ->
                val clean = fileName(info); named[if (clean in named) CardFiles.keepBothName(clean) { it in named } else clean] = info
            }
            // No size is known for a database, so each entry shows 0.
            return named.keys.map { FatImage.Entry(it, it, directory = false, size = 0, firstCluster = 0) } to named
        }

        /** A legal file name from a database's, with `.prc` for a resource database and `.pdb`
         *  otherwise. */
        fun fileName(info: PalmDatabases.Info): String {
            // Characters that are illegal in file names become '_': "Mail/Box" gives "Mail_Box".
            val kept = info.name.map { if (it in """\/:*?"<>|""") '_' else it }.joinToString("")
            // A name that is empty, or that would read as "." or "..", becomes "Database", e.g.
            // "Database.prc".
            val stem = kept.ifEmpty { "Database" }.takeUnless { it == "." || it == ".." } ?: "Database"
            return stem + if (info.resource) ".prc" else ".pdb"
        }

        /** Copy each readable file out of a database's single-file zip into `out(name)`, one name
         *  apart from the rest. Returns how many were written. */
        @Throws(IOException::class)
        fun unzip(zip: InputStream, out: (String) -> OutputStream): Int {
            var written = 0
            ZipInputStream(zip).use { stream ->
                while (true) {
                    val entry = stream.nextEntry ?: break
                    // Only the last path segment is kept, so "a/b/c.pdb" is written as "c.pdb".
                    // Directories and empty, "." or ".." names are skipped.
                    val name = entry.name.substringAfterLast('/')
                    if (entry.isDirectory || name.isEmpty() || name == "." || name == "..") continue
                    out(name).use { stream.copyTo(it, 65536) }
                    written++
                }
            }
            return written
        }
    }
}
