package com.rm.frond

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A Psion's drive, reached through the control link and shown in the same
 * file browser as a card: the directory comes back as text and is mapped
 * into [FatImage.Entry]s. Files go to and from the Psion through a scratch
 * folder in the app's cache.
 *
 * [leaveFiles] clears the path and calls [closed].
 */
class PsionFiles(
    private val host: ModelHost,
    private val link: ControlLink,
    /**
     * The console's job rail: cancellable work is registered there so it
     * can be cancelled from the rail. Null where there is no rail.
     */
    private val jobs: Jobs? = null,
    private val closed: () -> Unit,
) : FilesModel {
    /**
     * The console's job rail. [beginLinkJob] returns whether the job was
     * taken on; when it wasn't, the work doesn't start.
     */
    interface Jobs {
        fun beginLinkJob(label: String, cancel: () -> Unit): Boolean

        fun endLinkJob()

        fun relabelLinkJob(label: String)
    }

    override var path: String? by mutableStateOf<String?>(null)
        private set
    override var entries: List<FatImage.Entry> by mutableStateOf<List<FatImage.Entry>>(emptyList())
        private set
    override var free: Long by mutableStateOf(0L)
        private set
    override var total: Long by mutableStateOf(0L)
        private set
    override var busy: String? by mutableStateOf<String?>(null)
        private set
    var alert: Pair<String, String>? by mutableStateOf<Pair<String, String>?>(null)
    var note: String? by mutableStateOf<String?>(null)

    override val changed: Boolean
        get() = false
    override val title: String
        get() = "C:"
    override val canWrite: Boolean
        get() = true

    /** Shortcuts: straight to the documents folder. */
    override val shortcuts: List<String>
        get() = listOf("/Documents")

    /** A failed link command or task, with the link's error code. */
    class Failed(message: String, val code: String = "failed") : Exception(message)

    /**
     * Sends one command over the link and returns its reply; throws [Failed]
     * on an error reply, or once stopped for anything but the listing.
     */
    private fun run(
        command: String,
        argument: String,
    ): ControlLink.Reply {
        if (stopped && command != "psion-files") throw Failed("Cancelled.", "cancelled")
        // File-service commands get the long timeout, everything else the short one.
        val budget = if (command in ControlLink.FILE_COMMANDS) 3600L else 600L
        val reply = link.request(command, argument, budget) { stopped }
        if (!reply.ok) throw Failed(reply.message, reply.code)
        return reply
    }

    /** Updates the busy label and the job rail's label from any thread. */
    private fun relabel(label: String) {
        host.runOnUiThread {
            busy = label
            jobs?.relabelLinkJob(label)
        }
    }

    /** The Psion absolute path of [name] in the open folder. */
    private fun join(name: String): String {
        val dir = path ?: "/"
        return if (dir == "/") "/$name" else "$dir/$name"
    }

    /** Two encoded payload fields, newline-joined. */
    private fun two(
        first: String,
        second: String,
    ): String = ControlLink.encode(first) + "\n" + ControlLink.encode(second)

    /** Set by the job rail's cancel. */
    @Volatile
    private var stopped = false

    /**
     * Reads the folder [at], the open one unless another is given, and opens
     * it. A failure is the alert; the path and the listing stay as the last
     * good read.
     */
    fun refresh(at: String? = path) {
        work("Reading", "Couldn't read the folder", at = at, reading = true) {
            null
        }
    }

    /** Opens the root folder. */
    fun show() = open("/")

    /**
     * Runs [task] on the IO pool, reporting failure as an alert titled
     * [failTitle] and success as [note]; then re-reads the folder [at], the
     * open one unless another is given, so the listing matches the Psion
     * whatever happened. When [reading], the read is the work and its failure
     * the alert.
     */
    private fun work(
        label: String,
        failTitle: String,
        cancellable: Boolean = false,
        at: String? = path,
        reading: Boolean = false,
        task: () -> String?,
    ) {
        if (busy != null) return
        stopped = false
        // Cancellable work goes on the job rail; if the rail doesn't take it, nothing runs.
        val tracked = cancellable && jobs != null
        if (tracked && jobs?.beginLinkJob(label) { stopped = true; link.cancelFiles() } == false) return
        busy = label
        val where = at
        host.lifecycleScope.launch {
            var done: String? = null
            var listing: String? = null
            val error =
                withContext(Dispatchers.IO) {
                    var bad: String? = null
                    try {
                        done = task()
                    } catch (error: Exception) {
                        if (!stopped && (error as? Failed)?.code != "cancelled") bad = failure(error)
                        // Stopped or cancelled work ends in the note, not an alert.
                        else done = "Cancelled"
                    }
                    // A failed read-back costs the listing, not the task's result, unless the
                    // read is the work.
                    if (where != null) {
                        listing =
                            try {
                                run("psion-files", where).message
                            } catch (error: Exception) {
                                if (reading) bad = failure(error)
                                null
                            }
                    }
                    bad
                }
            busy = null
            if (tracked) jobs?.endLinkJob()
            // A failed read keeps the previous path and listing.
            if (listing != null) {
                path = where
                val (listed, used, size) = parse(listing!!)
                entries = listed
                total = size
                free = size - used
            }
            when {
                error != null -> alert = failTitle to error
                done != null -> note = done
            }
        }
    }

    override fun open(path: String) {
        if (busy != null) return
        refresh(path)
    }

    override fun up() {
        val cur = path ?: return
        if (cur == "/") return leaveFiles()
        val parent = cur.substringBeforeLast('/')
        open(parent.ifEmpty { "/" })
    }

    override fun leaveFiles() {
        insertEdited()
    }

    override fun insertEdited() {
        if (busy != null) return
        path = null
        closed()
    }

    override fun paste(
        sources: List<String>,
        move: Boolean,
    ) {
    }

    override fun makeFolder(name: String) =
        work("Making the folder", "Couldn't make the folder") {
            run("psion-mkdir", join(name))
            null
        }

    override fun renameEntry(
        entry: FatImage.Entry,
        newName: String,
    ) = work("Renaming", "Couldn't rename") {
        run("psion-rename", two(join(entry.name), newName))
        null
    }

    override fun deleteEntries(entries: List<FatImage.Entry>) {
        if (entries.isEmpty()) return
        work("Deleting", "Couldn't delete") {
            val failed = ArrayList<String>()
            for (entry in entries) {
                var message: String? = null
                try {
                    run("psion-delete", join(entry.name))
                } catch (error: Exception) {
                    message = "${entry.name}: ${failure(error)}"
                }
                if (message != null) failed.add(message)
            }
            if (failed.isNotEmpty()) throw Failed(failed.joinToString("\n"))
            if (entries.size == 1) "${entries.first().name} deleted" else "${entries.size} deleted"
        }
    }

    /** Copies the picked documents into the open folder. */
    override fun addFiles(uris: List<Uri>) {
        put(uris.map { uri -> Source(HostFiles.displayName(host.contentResolver, uri) ?: "File") { host.contentResolver.openInputStream(uri) } })
    }

    override fun addFolder(tree: Uri) {
        val files =
            try {
                FolderCard.Document.root(host.contentResolver, tree)
                    .children()
                    .filter { !it.isDirectory }
            } catch (_: Exception) {
                return run { alert = "Couldn't add the folder" to "Couldn't read the folder." }
            }
        put(files.map { node -> Source(node.name) { node.open() } })
    }

    /**
     * Stages each source to the scratch folder and puts it into the open
     * folder. Once stopped, the remainder is skipped and the note says so.
     */
    private fun put(sources: List<Source>) {
        if (sources.isEmpty()) return
        work("Copying", "Couldn't copy to the Psion",
            cancellable = true) {
            val batch =
                InstallBatch.run(sources, { it.name }, { done, total ->
                    if (total > 1 && !stopped) relabel("Copying $done of $total")
                }) { source ->
                    if (!stopped) {
                        through(source.open) { staged -> run("psion-put", two(staged.path, join(source.name))) }
                    }
                }
            if (stopped) return@work "Cancelled"
            batch.summary()?.let { throw Failed(it) }
            if (sources.size > 1) "${sources.size} copied" else "${sources.first().name} copied"
        }
    }

    /**
     * Stages each picked package and installs it on the Psion; a single
     * install's note is the Psion's own reply.
     */
    fun install(uris: List<Uri>) {
        if (uris.isEmpty()) return
        val sources = uris.map { uri -> Source(HostFiles.displayName(host.contentResolver, uri) ?: "install.sis") { host.contentResolver.openInputStream(uri) } }
        work("Installing", "Couldn't install") {
            var installed = ""
            val batch =
                InstallBatch.run(sources, { it.name }, { done, total ->
                    if (total > 1) {
                        host.runOnUiThread { busy = "Installing $done of $total" }
                    }
                }) { source ->
                    through(source.open, source.name) { staged ->
                        installed = run("install", staged.path).message
                    }
                }
            batch.summary()?.let { throw Failed(it) }
            if (sources.size == 1) installed else "${sources.size} installed"
        }
    }

    /**
     * Backs up the Psion into a scratch folder, then copies that into
     * [folderName] under the chosen tree.
     */
    fun backup(
        tree: Uri,
        folderName: String,
    ) = work("Backing up", "Couldn't back up",
        cancellable = true) {
        val scratch = File(host.cacheDir, "psion-backup").apply { deleteRecursively() }
        try {
            if (!scratch.mkdirs()) throw Failed("Couldn't make a folder for the backup.")
            run("psion-backup", scratch.absolutePath)
            val out = DocumentHost.root(host.contentResolver, tree).folder(folderName)
            val copied = copyOut(scratch, out)
            "Backed up $copied files to $folderName"
        } finally {
            scratch.deleteRecursively()
        }
    }

    /**
     * Restores a backup: only a folder with `backup.txt` in it, what a
     * [backup] wrote. Anything else is refused before touching the Psion.
     * The folder is copied into scratch and restored from there.
     */
    fun restore(tree: Uri) =
        work("Restoring", "Couldn't restore",
            cancellable = true) {
            val scratch = File(host.cacheDir, "psion-restore").apply { deleteRecursively() }
            try {
                val root = FolderCard.Document.root(host.contentResolver, tree)
                if (root.children().none { !it.isDirectory && it.name == BACKUP_LIST }) {
                    throw Failed("That folder isn't a Frond Psion backup. Choose the folder with $BACKUP_LIST in it.")
                }
                if (!scratch.mkdirs()) throw Failed("Couldn't make a folder for the backup.")
                copyIn(root, scratch)
                val applied = run("psion-restore", scratch.absolutePath).message
                applied.ifEmpty { "Restored" }
            } finally {
                scratch.deleteRecursively()
            }
        }

    override fun exportFile(
        entry: FatImage.Entry,
        to: Uri,
    ) {
        if (entry.directory) return
        work("Copying", "Couldn't export the file",
            cancellable = true) {
            fetch(entry.name) { staged ->
                host.contentResolver.openOutputStream(to, "wt")?.use { out ->
                    java.io.FileInputStream(staged).use { it.copyTo(out, 64 * 1024) }
                } ?: throw IOException("Couldn't write there.")
            }
            "${entry.name} exported"
        }
    }

    override fun exportEntries(
        entries: List<FatImage.Entry>,
        tree: Uri,
    ) {
        val files = entries.filter { !it.directory }
        if (files.isEmpty()) return
        // The tree is resolved once for the whole batch.
        work("Copying", "Couldn't copy to the folder",
            cancellable = true) {
            val root = DocumentHost.root(host.contentResolver, tree)
            for (entry in files) {
                if (!stopped) {
                    fetch(entry.name) { staged ->
                        root.file(entry.name).use { out ->
                            java.io.FileInputStream(staged).use { it.copyTo(out, 64 * 1024) }
                        }
                    }
                }
            }
            if (stopped) "Cancelled" else if (files.size == 1) "1 file copied" else "${files.size} files copied"
        }
    }

    /**
     * One put source: its name and a stream to copy in, so both entry points
     * (system picker, saved folder) share the one staging.
     */
    private class Source(val name: String, val open: () -> java.io.InputStream?)

    /**
     * Stages [open]'s bytes to a scratch file under [name], runs [action] with
     * it, then deletes it.
     */
    private fun through(
        open: () -> java.io.InputStream?,
        name: String = "put",
        action: (File) -> Unit,
    ) {
        folder.mkdirs()
        val staged = name.map { if (it < ' ' || it == '/' || it in "\\:*?\"<>|") '_' else it }.joinToString("")
        val file = File(folder, staged.takeIf { safeName(it) } ?: "file")
        try {
            open()?.use { input -> file.outputStream().use { input.copyTo(it, 64 * 1024) } }
                ?: throw Failed("Couldn't read that file.")
            action(file)
        } finally {
            file.delete()
        }
    }

    /** Fetch a Psion file into the scratch folder, hand it to [action], scrub. */
    private fun fetch(
        name: String,
        action: (File) -> Unit,
    ) {
        folder.mkdirs()
        val file = File(folder, "get")
        try {
            run("psion-get", two(file.path, join(name)))
            action(file)
        } finally {
            file.delete()
        }
    }

    companion object {
        internal fun safeName(name: String): Boolean =
            name.isNotEmpty() &&
                name != "." &&
                name != ".." &&
                name.none { it == '/' || it == '\u0000' }

        /**
         * Copies every file under [from] into [to] under its name, `backup.txt`
         * last, each closed before the next opens. Returns how many were copied.
         */
        @Throws(IOException::class)
        internal fun copyOut(
            from: File,
            to: CardFiles.HostFolder,
        ): Int {
            var copied = 0
            for (file in from.listFiles().orEmpty().sortedWith(compareBy({ it.name == BACKUP_LIST }, { it.name }))) {
                if (file.isDirectory) copied += copyOut(file, to.folder(file.name)) else {
                    to.file(file.name).use { out -> file.inputStream().use { it.copyTo(out, 64 * 1024) } }
                    copied++
                }
            }
            return copied
        }

        /**
         * Copies everything under [from] into [to] under its name, one file at
         * a time. A name that isn't safe to use as a file name is refused.
         */
        @Throws(Failed::class, IOException::class)
        internal fun copyIn(
            from: FolderCard.Node,
            to: File,
        ) {
            for (child in from.children()) {
                if (!safeName(child.name)) throw Failed("The backup has a file named \"${child.name}\" that can't be copied.")
                val destination = File(to, child.name)
                if (child.isDirectory) {
                    if (!destination.mkdir() && !destination.isDirectory) throw Failed("Couldn't copy the backup.")
                    copyIn(child, destination)
                } else {
                    child.open().use { input -> destination.outputStream().use { input.copyTo(it, 64 * 1024) } }
                }
            }
        }

        /**
         * Parses a `psion-files` reply: a first line carrying the used and total
         * counts, then one entry per line.
         */
        fun parse(text: String): Triple<List<FatImage.Entry>, Long, Long> {
            val lines = text.lines().filter { it.isNotEmpty() }
            val counts = lines.firstOrNull()?.split(' ')
            val used = counts?.getOrNull(1)?.toLongOrNull() ?: 0L
            val total = counts?.getOrNull(2)?.toLongOrNull() ?: 0L
            val entries =
                lines
                    .drop(1)
                    .mapNotNull { line ->
                        val parts = line.split(' ')
                        if (parts.size != 3) null else {
                            val name = ControlLink.decode(parts[2])
                            FatImage.Entry(
                                name,
                                name,
                                parts[0] == "d",
                                parts[1].toLongOrNull() ?: 0L,
                                0,
                            )
                        }
                    }
            return Triple(entries, used, total)
        }

        /**
         * The stamp file's name in a backup: a folder without it isn't one of
         * ours, and [restore] won't pour files into it.
         */
        const val BACKUP_LIST = "backup.txt"
        const val NOT_A_BACKUP =
            "That folder isn't a Frond Psion backup. Choose the folder with backup.txt in it."
        private fun failure(error: Exception): String =
            when (error) {
                is Failed -> error.message ?: "Couldn't read or write the file."
                is IOException -> error.message ?: "Couldn't read or write the file."
                else -> "Couldn't read or write the file."
            }
    }

    /** The transfer scratch folder. */
    private val folder = File(host.cacheDir, "psion")

    override val leaveLabel: String
        get() = "Done"

    override val prompt = ClashPrompt()
}
