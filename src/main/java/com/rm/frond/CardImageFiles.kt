/*
 * Keeps one shared browser over a card image: start finds the card's source, opens a CardFile over
 * it and lists its root through FatImage, and the Compose state fields then drive the screen. Each
 * change to the card runs as a job through the home model's runJob, works inside fat(), which
 * holds the CardFile's lock for each FatImage pass, and relists the shown folder afterwards. State
 * fields are written from coroutines launched on HomeWork.scope, while card reads run in the job
 * or on the IO dispatcher. close drops the source, card and file references at once and closes the
 * file and source later on the IO dispatcher.
 */
package com.rm.frond

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so instances come only from shared, which keeps a single one in
 * current.
 */
class CardImageFiles private constructor(
    private val app: Context,
    private val sessions: File,
) : FilesModel {
    /**
     * Read from HomeWork on every use, so it can be null, and each home?.runJob call then does
     * nothing.
     */
    private val home: HomeModel? get() = HomeWork.model

    /**
     * Each private state field backs a read-only FilesModel property, so the screen recomposes
     * when the field changes.
     */
    private var titleState by mutableStateOf("")
    override val title: String get() = titleState
    private var canWriteState by mutableStateOf(true)
    override val canWrite: Boolean get() = canWriteState
    private var pathState by mutableStateOf<String?>(null)
    override val path: String? get() = pathState
    private var entriesState by mutableStateOf<List<FatImage.Entry>>(emptyList())
    override val entries: List<FatImage.Entry> get() = entriesState
    private var freeState by mutableStateOf(0L)
    override val free: Long get() = freeState
    private var totalState by mutableStateOf(0L)
    override val total: Long get() = totalState
    private var changedState by mutableStateOf(false)
    override val changed: Boolean get() = changedState
    /**
     * Comes from HomeWork rather than this class: it holds HomeWork's label while a copy runs and
     * null otherwise.
     */
    override val busy: String? get() = if (HomeWork.copying) HomeWork.label else null
    private var shortcutsState by mutableStateOf<List<String>>(emptyList())
    override val shortcuts: List<String> get() = shortcutsState
    override val leaveLabel = "Done"

    /**
     * The resolver built below asks this prompt about name clashes.
     */
    override val prompt = ClashPrompt()

    var note by mutableStateOf<String?>(null)
    // A start that met an unfinished change the card doesn't match, awaiting the reader's choice.
    var mismatched by mutableStateOf<CardChoices.Row?>(null)

    /**
     * True once start has stored the card file or a folder is shown; close clears cardFile at once
     * and pathState later, inside a ui block.
     */
    val isOpen: Boolean get() = cardFile != null || pathState != null
    private var source: Cards.Source? = null
    private var card: Cards.Card? = null
    private var cardFile: CardFile? = null

    /**
     * Only launches the block on HomeWork.scope, so a state write made from a job takes effect
     * after this call returns.
     */
    private fun ui(block: () -> Unit) {
        HomeWork.scope.launch { block() }
    }

    /**
     * Returns at once while a folder is shown. Otherwise the job finds the card's source, opens a
     * CardFile on it (read-only when the card is write protected), hooks the first write when a
     * holder is present, and lists the root. A string returned from the block is the job's
     * outcome; null means nothing to report.
     */
    fun start(row: CardChoices.Row) {
        if (pathState != null) return
        home?.runJob(
            "Opening the card",
            "Couldn't open the card",
            null,
            false,
            false,
        ) { _, _ ->
            val fallback = "Couldn't read the card."
            // The lookup gives either a source or, in steered, the text returned instead.
            val (chosen, steered) = Cards.cardSource(sessions, row.card.id)
            val source = chosen ?: return@runJob steered
            val card = source.card
            // A source whose file isn't the one for the card's kind is taken to mean the holding
            // machine hasn't finished saving, so the card isn't opened.
            if (source.path.name != Cards.fileOfKind(card.kind)) {
                source.close()
                return@runJob "Open ${source.holder?.let { Cards.machineName(it) } ?: "the machine"} once to finish its last save."
            }
            val file = try {
                CardFile.open(source.path, !card.writeProtected)
            } catch (e: IOException) {
                source.close()
                // Matched on the exact message text; any other wording falls through to the plain
                // error below.
                if (e.message == "The card has an unfinished change that doesn't match it.") {
                    ui { mismatched = row }
                    return@runJob null
                }
                return@runJob e.message ?: fallback
            }
            // Only a source with a holder gets this hook, and the slot is rewritten only when swap
            // isn't already set.
            source.holder?.let { holder ->
                // Marks the slot as swapped before the card is first written.
                file.beforeFirstWrite = {
                    val slot = Cards.readSlot(holder)
                    if (!slot.swap && !Cards.writeSlot(holder, slot.copy(swap = true))) {
                        throw IOException("Couldn't write the card.")
                    }
                }
            }
            // One FatImage pass both lists the root and keeps the shortcut folders that exist as
            // directories. On failure the file and source are closed here, since no field holds
            // them yet.
            val (root, folders) = try {
                FatImage.over(file).use {
                    val list = listing(it, "/")
                    val folders = SHORTCUTS.filter { path -> it.find(path)?.directory ?: false }
                    list to folders
                }
            } catch (e: Exception) {
                file.close()
                source.close()
                return@runJob e.message ?: fallback
            }
            // The fields are stored only after every step succeeded, so a failed start leaves the
            // class closed.
            this@CardImageFiles.source = source
            this@CardImageFiles.card = card
            this@CardImageFiles.cardFile = file
            ui {
                titleState = card.name
                canWriteState = !card.writeProtected
                changedState = false
                shortcutsState = folders
                // Setting pathState here makes isOpen true, and later calls to start return early.
                show("/", root)
                HomeWork.model?.openCards()
            }
            null
        }
    }

    // Drops the card's unfinished change, then opens the card again.
    fun discard(row: CardChoices.Row) {
        // Runs as its own job and reopens through start only when discardMismatched gives no
        // notice; otherwise that notice is the job's outcome.
        home?.runJob(
            "Discarding the change",
            "Couldn't discard the change",
            null,
            false,
            false,
        ) { _, _ ->
            val (chosen, steered) = Cards.cardSource(sessions, row.card.id)
            val source = chosen ?: return@runJob steered
            val notice = source.use { CardFile.discardMismatched(it.path) }
            // The card is reopened only when discarding gave no notice, once this job has ended
            // (runJob drops a start made while a job runs).
            if (notice == null) HomeWork.scope.launch { HomeWork.job?.join(); start(row) }
            notice
        }
    }

    /**
     * Bundles the folder's entries with the card's free and total bytes.
     */
    fun listing(fat: FatImage, at: String) = SdCard.Listing(fat.list(at), fat.freeBytes, fat.totalBytes)
    fun shownPath(fat: FatImage, at: String): String = CardFiles.realPath(fat, at)
    private fun show(at: String, listing: SdCard.Listing) {
        pathState = at
        entriesState = listing.entries
        freeState = listing.free
        totalState = listing.total
    }

    /**
     * Throws once the card is closed. Each call builds a fresh FatImage over the CardFile and
     * closes it after the block, under the file's lock, so passes from jobs and from open never
     * overlap.
     */
    fun <T> fat(block: (FatImage) -> T): T {
        val file = cardFile ?: throw IOException("The card is closed.")
        synchronized(file) { return FatImage.over(file).use(block) }
    }

    /**
     * Reads the card on the calling thread and hands the display to a ui block.
     */
    private fun relist(at: String) {
        val (shown, listing) = fat { fat ->
            val real = shownPath(fat, at)
            real to listing(fat, real)
        }
        ui { show(shown, listing) }
    }

    /**
     * Refused while a copy runs. The read happens on the IO dispatcher, the listing is shown back
     * on the scope, and any failure becomes an alert on the home model.
     */
    override fun open(at: String) {
        if (HomeWork.copying) return
        HomeWork.scope.launch {
            try {
                val (shown, listing) = withContext(Dispatchers.IO) {
                    fat { fat ->
                        val real = shownPath(fat, at)
                        real to listing(fat, real)
                    }
                }
                show(shown, listing)
            } catch (e: Exception) {
                home?.alert = "Couldn't open the folder" to (e.message ?: "Couldn't read the card.")
            }
        }
    }
    /**
     * For "/DCIM/x" this opens "/DCIM", and for "/DCIM" the empty remainder becomes "/"; at "/"
     * nothing happens.
     */
    override fun up() {
        val at = pathState ?: return
        if (at != "/") open(at.substringBeforeLast('/').ifEmpty { "/" })
    }

    /**
     * Runs work against the folder shown when the change began. notice stays the generic failure
     * unless the pass returns; a cancel gives its own text, and an exception without a message
     * keeps the generic one. The folder is relisted even after a failure, and a relist error is
     * reported only when nothing went wrong before it. A non-null memo from work becomes the note.
     */
    private fun change(
        label: String,
        failTitle: String,
        work: (FatImage, () -> Boolean, (Float) -> Unit, String) -> String?,
    ) {
        val at = pathState ?: return
        home?.runJob(label, failTitle, null, true, false) { cancelled, progress ->
            val bar = percent(progress)
            var notice: String? = "Couldn't change the card."
            var memo: String? = null
            try {
                fat { fat ->
                    try {
                        memo = work(fat, cancelled, bar, at)
                    } finally {
                        // A committed change counts even when the work failed afterwards.
                        if (fat.committed) ui { changedState = true }
                    }
                }
                notice = null
            } catch (_: FatImage.Cancelled) {
                notice = "Copy cancelled."
            } catch (e: Exception) {
                e.message?.let { notice = it }
            }
            try {
                relist(at)
            } catch (e: Exception) {
                if (notice == null) notice = e.message ?: "Couldn't read the card."
            }
            memo?.let { message -> ui { note = message } }
            notice
        }
    }

    /**
     * several tells the prompt whether more than one clash may come; the prompt shows itself
     * through ui.
     */
    private fun resolver(several: Boolean) = CardFiles.Resolver { name ->
        prompt.ask(name, several) { block -> ui(block) }
    }
    /**
     * Report(3, 1) with "added" gives "3 added, 1 skipped"; Report(2, 0) gives "2 added".
     */
    private fun counted(report: CardFiles.Report, what: String) =
        "${report.done} $what${if (report.skipped > 0) ", ${report.skipped} skipped" else ""}"
    /**
     * Clamps the fraction and reports thousandths: 0.4567 gives progress(456, 1000), and 1.2 gives
     * progress(1000, 1000).
     */
    private fun percent(progress: (Long, Long) -> Unit) = { fraction: Float ->
        progress((fraction.coerceIn(0f, 1f) * 1000).toLong(), 1000)
    }

    /**
     * Files are added one by one with a cancel check before each; every file must have a display
     * name. After the second of four files the bar reads 0.5.
     */
    override fun addFiles(uris: List<Uri>) = change("Copying", "Couldn't add the files") { fat, cancelled, bar, at ->
        val asker = resolver(uris.size > 1)
        val resolver = app.contentResolver
        var done = 0
        var skipped = 0
        uris.forEachIndexed { index, uri ->
            if (cancelled()) throw FatImage.Cancelled()
            val name = HostFiles.displayName(resolver, uri) ?: throw IOException("That file has no name.")
            // A file of unknown size is staged in the cache first to measure it.
            var staged: File? = null
            try {
                // When the host reports no size, the file is copied to a cache file to learn its
                // length, and that copy is then read instead of the uri. Every unsized file reuses
                // the same cache name, deleted in the finally.
                val size = HostFiles.size(resolver, uri) ?: run {
                    val file = File(app.cacheDir, "card-files-incoming")
                    staged = file
                    (resolver.openInputStream(uri) ?: throw IOException("Couldn't read $name."))
                        .use { input -> file.outputStream().use { input.copyTo(it) } }
                    file.length()
                }
                // Each call opens a new stream, from the staged copy when there is one.
                val open: () -> InputStream = {
                    staged?.inputStream() ?: (resolver.openInputStream(uri)
                        ?: throw IOException("Couldn't read $name."))
                }
                // A null result from addStream counts as skipped.
                if (CardFiles.addStream(fat, at, name, size, open, asker) == null) skipped++ else done++
            } finally {
                staged?.delete()
            }
            bar((index + 1f) / uris.size)
        }
        counted(CardFiles.Report(done, skipped), "added")
    }

    /**
     * The folder is measured before anything is written, and a reported problem or too little free
     * space ends the job with nothing copied.
     */
    override fun addFolder(tree: Uri) =
        change("Copying", "Couldn't add the folder") { fat, cancelled, bar, at ->
            val contentResolver = app.contentResolver
            val root = FolderCard.Document.root(contentResolver, tree)
            val plan = FolderCard.measure(root, cancelled)
            plan.problem?.let { throw IOException(it) }
            if (plan.bytes > fat.freeBytes) throw IOException("There isn't room on the card for that folder.")
            // At least 1, so an empty folder doesn't divide by zero.
            val total = maxOf(plan.bytes, 1L)
            counted(
                CardFiles.importTree(fat, root, at, resolver(true), cancelled) {
                    bar(it.toFloat() / total)
                },
                "files added",
            )
        }

    /**
     * The name is trimmed before the folder is made.
     */
    override fun makeFolder(name: String) = change("Copying", "Couldn't make the folder") { fat, _, _, at ->
        fat.makeFolder(at, name.trim())
        null
    }
    override fun renameEntry(entry: FatImage.Entry, newName: String) =
        change("Renaming", "Couldn't rename the entry") { fat, _, _, at ->
            CardFiles.rename(fat, SdCard.joined(at, entry.name), newName)
            null
        }
    override fun deleteEntries(entries: List<FatImage.Entry>) =
        change("Deleting", "Couldn't delete") { fat, cancelled, _, at ->
            CardFiles.delete(fat, entries.map { SdCard.joined(at, it.name) }, cancelled)
            "Deleted"
        }
    /**
     * A copy measures its sources first; a move uses a divisor of 1, so any reported value of 1 or
     * more shows as a full bar.
     */
    override fun paste(sources: List<String>, move: Boolean) =
        change(if (move) "Moving" else "Copying", "Couldn't paste") { fat, cancelled, bar, at ->
            val total = maxOf(if (move) 1L else CardFiles.bytesIn(fat, sources), 1L)
            counted(
                CardFiles.paste(fat, sources, at, move, resolver(sources.size > 1), cancelled) {
                    bar(it.toFloat() / total)
                },
                if (move) "moved" else "copied",
            )
        }

    /**
     * Mode "wt" opens the target for writing and truncates it. Only IOException becomes a message
     * here; a source entry no longer on the card gives "Not on the card.".
     */
    override fun exportFile(entry: FatImage.Entry, to: Uri) {
        val at = pathState ?: return
        home?.runJob("Copying", "Couldn't export the file", null, true, false) { _, _ ->
            try {
                val out = app.contentResolver.openOutputStream(to, "wt") ?: return@runJob "Couldn't write there."
                out.use { output -> fat { it.read(it.find(SdCard.joined(at, entry.name)) ?: throw IOException("Not on the card."), output) } }
                ui { note = "${entry.name} exported" }
                null
            } catch (e: IOException) {
                e.message ?: "Couldn't write there."
            }
        }
    }

    /**
     * The total is measured in the same locked pass as the copy, and the note with the count is
     * set from inside that pass.
     */
    override fun exportEntries(entries: List<FatImage.Entry>, tree: Uri) {
        val at = pathState ?: return
        home?.runJob("Copying", "Couldn't copy to the folder", null, true, false) { cancelled, progress ->
            val bar = percent(progress)
            try {
                fat { fat ->
                    val names = entries.map { SdCard.joined(at, it.name) }
                    val total = maxOf(CardFiles.bytesIn(fat, names), 1L)
                    val resolver = app.contentResolver
                    val folder = DocumentHost.root(resolver, tree)
                    val copied = CardFiles.exportTree(fat, names, folder, cancelled) {
                        bar(it.toFloat() / total)
                    }
                    ui { note = "$copied files copied" }
                }
                null
            } catch (_: FatImage.Cancelled) {
                "Copy cancelled."
            } catch (e: IOException) {
                e.message ?: "Couldn't copy to the folder."
            }
        }
    }

    /**
     * Leaving the browser and inserting the edited card both just close it.
     */
    override fun leaveFiles() = close()

    override fun insertEdited() = close()

    /**
     * The references are cleared at once on the caller's thread, so any later fat call fails with
     * "The card is closed.". Closing the file takes its lock, so it waits for a pass still in
     * progress.
     */
    fun close() {
        // Named home, but it holds the card's source.
        val home = source
        val file = cardFile
        source = null; card = null; cardFile = null
        ui {
            pathState = null
            changedState = false
        }
        // The card file and its source are closed off the main thread.
        HomeWork.scope.launch(Dispatchers.IO) {
            try { file?.let { synchronized(it) { it.close() } } } catch (_: Exception) {}
            home?.close()
        }
    }

    companion object {
        // Folders offered as shortcuts when the card has them.
        private val SHORTCUTS = listOf("/PALM/Launcher", "/DCIM")

        /**
         * Volatile so getCurrent can read it without the lock; shared creates under the lock, so
         * concurrent callers get one instance. It keeps only the application context, and later
         * calls ignore the sessions they pass.
         */
        @Volatile private var current: CardImageFiles? = null
        fun getCurrent(): CardImageFiles? = current
        fun shared(context: Context, sessions: File): CardImageFiles = synchronized(this) {
            getCurrent() ?: CardImageFiles(context.applicationContext, sessions).also { current = it }
        }
    }
}
