/*
 * Drives the Cards screen. Each action starts a coroutine on the activity's lifecycle scope, or a
 * job through HomeModel.runJob, and does its file work off the main thread. Results go back into
 * Compose state on the main thread (rows, exchanging, folder, linking, importing), and the list is
 * reloaded. Image import and export use a regular-file descriptor in place when the provider
 * offers one, and otherwise go through a temp file in the cache. When an image fits several card
 * kinds, the open descriptor or temp copy is parked in the pending fields, and importImage must be
 * followed by importAs with the chosen kind.
 */
package com.rm.frond

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The state and actions behind the Cards screen: every operation runs off the
// main thread, and the listing is read again when it settles.
class CardsModel(
    private val activity: HomeActivity,
    private val home: HomeModel,
) {
    private val app: Context = activity.applicationContext
    /**
     * A getter, so Sessions.folder is asked again on every read rather than cached.
     */
    val sessions: File
        get() = Sessions.folder(app)
    val library: File
        get() = Cards.libraryFor(sessions)
    /**
     * Null until the first reload finishes. Only reload writes it.
     */
    var rows by mutableStateOf<List<CardChoices.Row>?>(null)
        private set
    /**
     * The machine folder SdCard reports as pending, read together with rows.
     */
    var exchanging by mutableStateOf<File?>(null)
        private set

    // The card image files shared for the sessions folder.
    val files: CardImageFiles
        get() = CardImageFiles.shared(app, sessions)

    // Open a card's files in the browser.
    fun browse(row: CardChoices.Row) = files.start(row)

    // Open on the Cards tab: reconcile the cards with the folder, say what
    // that reported, then read the list.
    fun open() {
        // Reconcile and reload run in order in one coroutine, so the list is read only after
        // reconciling has finished.
        activity.lifecycleScope.launch {
            val notes = withContext(Dispatchers.IO) { Cards.reconcile(sessions) }
            if (notes != null) home.alert = "Cards" to notes
            reload()
        }
    }

    // Read the card list and the pending machine off the main thread.
    fun reload() {
        activity.lifecycleScope.launch {
            // Both values are read in one IO block and assigned together, so rows and exchanging
            // change in the same pass.
            val (cards, held) = withContext(Dispatchers.IO) {
                CardChoices.rows(sessions) to SdCard.pendingMachine(app)
            }
            rows = cards
            exchanging = held
        }
    }

    /**
     * Canonical files are compared, so two different paths to the same folder still match. The
     * result is false when the row has no holderDir or nothing is pending.
     */
    fun exchangeOpen(row: CardChoices.Row): Boolean =
        row.holderDir != null && exchanging?.canonicalFile == row.holderDir!!.canonicalFile

    fun make(name: String, kind: String, size: Int) {
        // No done message is passed here, unlike export. With reload set to true, the list
        // refreshes after the job.
        home.runJob("Making the card", "Couldn't make the card", success = null, reload = true) { cancelled, progress ->
            Cards.makeCard(sessions, name, kind, size, cancelled, progress)
        }
    }

    // A picked folder to be built into a card: the folder's tree and the plan
    // measured from it, both read off the main thread.
    class FolderDraft(val root: FolderCard.Node, val plan: FolderCard.Plan)

    /**
     * Non-null only after startFolder accepts a draft.
     */
    var folder by mutableStateOf<FolderDraft?>(null)
    fun startFolder(tree: Uri) {
        activity.lifecycleScope.launch {
            val draft = withContext(Dispatchers.IO) {
                // Any exception from reading or measuring the tree becomes null, which is reported
                // as an unreadable folder.
                try {
                    val root = FolderCard.Document.root(app.contentResolver, tree)
                    FolderDraft(root, FolderCard.measure(root))
                } catch (_: Exception) {
                    null
                }
            }
            // The folder can become a card if it fits any size of any kind.
            val anySize = FolderCard.kinds().flatMap { CardChoices.sizesFor(it) }
            when {
                // The checks run in order: unreadable first, then the plan's own problem, then
                // size.
                draft == null ->
                    home.alert = "Import folder as card" to "Couldn't read the folder."
                draft.plan.problem != null ->
                    home.alert = "Import folder as card" to draft.plan.problem!!
                anySize.none { FolderCard.fits(draft.plan, it.toInt()) } ->
                    home.alert = "Import folder as card" to "The folder is too big for a card."
                else -> folder = draft
            }
        }
    }

    fun makeFromFolder(draft: FolderDraft, name: String, kind: String, size: Int) {
        home.runJob("Building the card", "Couldn't build the card", success = null, reload = true) { cancelled, progress ->
            Cards.importFolderCard(sessions, draft.root, name, kind, size, cancelled, progress)
        }
    }

    fun rename(row: CardChoices.Row, name: String) {
        activity.lifecycleScope.launch {
            // An error is shown, but the list is reloaded either way.
            val error = withContext(Dispatchers.IO) { Cards.renameCard(sessions, row.card.id, name) }
            if (error != null) home.alert = "Couldn't rename the card" to error
            reload()
        }
    }

    // Copying and taking out run as jobs with progress.
    fun duplicate(row: CardChoices.Row) {
        home.runJob("Copying the card", "Couldn't copy the card", success = null, reload = true) { cancelled, progress ->
            Cards.duplicateCard(sessions, row.card.id, cancelled, progress)
        }
    }

    fun takeOut(row: CardChoices.Row) {
        home.runJob("Taking the card out", "Couldn't take the card out", success = null, reload = true) { cancelled, progress ->
            Cards.takeOutStopped(sessions, row.card.id, cancelled, progress)
        }
    }

    fun delete(row: CardChoices.Row) {
        activity.lifecycleScope.launch {
            val error = withContext(Dispatchers.IO) { Cards.deleteCard(sessions, row.card.id) }
            if (error != null) home.alert = "Couldn't delete the card" to error
            reload()
        }
    }

    // Linking: the machines the card can be linked to are read off the main
    // thread and offered together with the card.
    var linking by mutableStateOf<Pair<Cards.Card, List<CardChoices.LinkOption>>?>(null)
    fun startLink(row: CardChoices.Row) {
        activity.lifecycleScope.launch {
            val card = row.card
            // The offer appears only once the options are read. Until then linking keeps its
            // earlier value.
            linking = card to withContext(Dispatchers.IO) { CardChoices.linkOptions(sessions, row.card.id) }
        }
    }
    fun link(card: Cards.Card, machines: List<File>) {
        // Cleared before the work starts, so the link offer closes at once.
        linking = null
        activity.lifecycleScope.launch {
            val moved = ArrayList<String>()
            // setLinks is handed the moved list to fill. On success with names, the notice reads
            // like "A, B now linked to Card".
            val error = withContext(Dispatchers.IO) { Cards.setLinksFolders(sessions, card.id, machines, null, moved) }
            if (error != null) home.alert = "Couldn't link the card" to error
            else if (moved.isNotEmpty()) home.notice = "${moved.joinToString(", ")} now linked to ${card.name}"
            reload()
        }
    }

    fun export(row: CardChoices.Row, to: Uri) {
        home.runJob("Exporting the image", "Couldn't export the image", "Card image exported", reload = true) { cancelled, progress ->
            // A regular file at the picked place takes the image straight
            // through its descriptor; a failed export removes the document.
            val pfd = if (row.card.kind == "ms") null else openRegular(to, "wt")
            if (pfd != null) {
                val error = pfd.use { Cards.exportCardImageFd(sessions, row.card.id, it.fd, cancelled, progress) }
                // Only the descriptor route removes the document on failure.
                if (error != null) removeDocument(to)
                error
            } else {
            // Otherwise export to a temp file in the cache and copy it over.
            val out = File(app.cacheDir, if (row.card.kind == "ms") "card-export.frondms" else "card-export.img").apply { delete() }
            try {
                val error = Cards.exportCardImage(sessions, row.card.id, out, cancelled, progress)
                if (error != null) {
                    out.delete()
                    // This leaves the job lambda, and the finally block below still deletes the
                    // temp file.
                    return@runJob error
                }
                try {
                    // A null stream makes ok false, which gives "Couldn't write the image."
                    val ok = app.contentResolver.openOutputStream(to, "wt")?.use { sink ->
                        out.inputStream().use { source ->
                            val buf = ByteArray(1 shl 20)
                            while (true) {
                                // Cancellation is checked before each chunk of up to 1 MiB.
                                if (cancelled()) {
                                    out.delete()
                                    return@runJob "Copy cancelled."
                                }
                                val n = source.read(buf)
                                if (n < 0) break
                                sink.write(buf, 0, n)
                            }
                        }
                    } != null
                    if (ok) null else "Couldn't write the image."
                } catch (e: IOException) {
                    "Couldn't write the image."
                }
            } finally {
                out.delete()
            }
            }
        }
    }

    // An image that several card kinds fit waits here for the kind to be
    // picked.
    var importing by mutableStateOf<Pair<File, List<String>>?>(null)
    /**
     * Set together with importing, and read by importAs.
     */
    private var pendingName = ""

    // The open descriptor of a pending import; importAs finishes the import
    // on it.
    private var pendingFd: ParcelFileDescriptor? = null

    // The picked uri of a pending descriptor import, copied when the kind
    // picked needs a copy.
    private var pendingFrom: Uri? = null

    fun importImage(from: Uri) {
        home.runJob("Reading the image", "Couldn't import the image", success = null, reload = true) { cancelled, progress ->
            val name = displayName(from).orEmpty().substringBeforeLast('.')
            // Without a regular file behind the uri the image is copied first.
            val pfd = openRegular(from, "r")
                ?: return@runJob copyAndImport(from, name, cancelled, progress)
            // statSize is negative when the size is unknown, and the check below refuses that
            // case.
            val size = pfd.statSize
            val head = ByteArray(8)
            if (size < 0 || size > 1_977_618_432L) {
                pfd.close()
                return@runJob "No device here takes a card like that."
            }
            // The size is checked before any bytes are read.
            if (!readHead(pfd, head)) {
                pfd.close()
                return@runJob "Couldn't read the image."
            }
            val kinds = CardChoices.imageKinds(head, size)
            if (kinds.isEmpty()) {
                pfd.close()
                return@runJob "No device here takes a card like that."
            }
            // A path naming the open descriptor, so importCard receives both a File and the
            // descriptor.
            val path = "/proc/self/fd/${pfd.fd}"
            if (kinds.size > 1) {
                // Several kinds fit: keep the descriptor open and ask.
                activity.runOnUiThread {
                    importing = File(path) to kinds
                    pendingName = name
                    pendingFd = pfd
                    pendingFrom = from
                }
                return@runJob null
            }
            // A single "ms" kind is not imported in place. The descriptor is closed and the uri
            // copied instead.
            if (kinds.first() == "ms") {
                pfd.close()
                return@runJob copyAndImport(from, name, cancelled, progress)
            }
            // use closes the descriptor once the import returns.
            pfd.use { Cards.importCard(sessions, File(path), kinds.first(), name, cancelled, progress, fd = it.fd) }
        }
    }

    // Copy the picked image to a temp file in the cache and import it from
    // there. The cache needs room for two copies of the image; a copy that
    // grows past the largest image taken is refused.
    private fun copyAndImport(from: Uri, name: String, cancelled: () -> Boolean, progress: (Long, Long) -> Unit, force: String? = null): String? {
        // A fixed name, so a leftover copy from an earlier run is deleted first.
        val temp = File(app.cacheDir, "card-import.img").apply { delete() }
        val total = sizeOf(from)
        if (total != null) {
            val space = Cards.freeSpace(app.cacheDir)
            // Room is needed for twice the image plus 16 MiB. For example, a 100 MiB image needs
            // 216 MiB free. An unknown size or a negative free-space reading skips the check.
            if (space >= 0 && space < 2 * total + 16L * 1024 * 1024) {
                return Cards.spaceMessage(2 * total)
            }
        }
        // Bytes copied so far. Checking after each write stops an oversized stream even when its
        // size was unknown.
        var spool = 0L
        try {
            app.contentResolver.openInputStream(from)?.use { ins ->
                temp.outputStream().use { outs ->
                    val buf = ByteArray(1 shl 20)
                    while (true) {
                        if (cancelled()) {
                            temp.delete()
                            return "Copy cancelled."
                        }
                        val n = ins.read(buf)
                        if (n < 0) break
                        outs.write(buf, 0, n)
                        spool += n
                        if (spool > 1_977_618_432L) {
                            temp.delete()
                            return "No device here takes a card like that."
                        }
                        // Progress is reported only when the total is known.
                        if (total != null) progress(spool, total)
                    }
                }
            } ?: return "Couldn't read the image."
        } catch (e: java.io.IOException) {
            temp.delete()
            return "Couldn't read the image."
        }
        val head = ByteArray(8)
        // A single read, so a short file may fill fewer than 8 bytes and leave the rest zero.
        temp.inputStream().use { it.read(head) }
        // A kind already picked is taken as it is.
        val kinds = force?.let { listOf(it) } ?: CardChoices.imageKinds(head, temp.length())
        if (kinds.isEmpty()) {
            temp.delete()
            return "No device here takes a card like that."
        }
        if (kinds.size > 1) {
            // Several kinds fit: keep the copy and ask.
            activity.runOnUiThread { importing = temp to kinds; pendingName = name }
            return null
        }
        return finishImport(temp, kinds.first(), name, cancelled, progress)
    }

    // A descriptor for the uri if a regular file backs it, else null.
    private fun openRegular(uri: Uri, mode: String): ParcelFileDescriptor? {
        // A thrown error or a null descriptor both give null.
        val pfd = try {
            app.contentResolver.openFileDescriptor(uri, mode)
        } catch (e: Exception) {
            null
        } ?: return null
        return try {
            val regular = try {
                // fstat tells regular files apart from pipes or sockets a provider may return.
                // Those are closed and give null.
                OsConstants.S_ISREG(Os.fstat(pfd.fileDescriptor).st_mode)
            } catch (e: ErrnoException) {
                false
            }
            if (regular) pfd else {
                pfd.close(); null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * pread reads at explicit offsets, so the descriptor's position is left untouched for the
     * import that follows.
     */
    private fun readHead(pfd: ParcelFileDescriptor, head: ByteArray): Boolean {
        var got = 0
        while (got < head.size) {
            val n = try {
                Os.pread(pfd.fileDescriptor, head, got, head.size - got, got.toLong())
            } catch (e: ErrnoException) {
                return false
            }
            // End of file stops the loop early and still returns true with the rest of head
            // unchanged. Only an errno gives false.
            if (n <= 0) break
            got += n
        }
        return true
    }

    // Remove a document whose export failed.
    private fun removeDocument(doc: Uri) {
        try {
            // Failure is ignored. The export's own error is what gets reported.
            DocumentsContract.deleteDocument(app.contentResolver, doc)
        } catch (_: Exception) {}
    }

    // The kind picked for a pending import; null cancels it, deleting the
    // pending copy.
    fun importAs(kind: String?) {
        // With no pending import there is nothing to do.
        val temp = importing?.first ?: return
        importing = null
        // The pending fields are taken and cleared before the job, so a second call finds nothing.
        val pfd = pendingFd; pendingFd = null
        val from = pendingFrom; pendingFrom = null
        if (kind == null) {
            pfd?.close()
            // A descriptor import's temp is a /proc path, not a file of ours, so only the
            // descriptor is closed. A copy is deleted.
            if (pfd == null) temp.delete()
            return
        }
        val name = pendingName
        home.runJob("Importing the image", "Couldn't import the image", success = null, reload = true) { cancelled, progress ->
            // A descriptor import of the "ms" kind goes through a copy; other
            // descriptor imports finish on the open descriptor, and a copy
            // finishes from the temp file.
            if (pfd != null && kind == "ms" && from != null) {
                pfd.close()
                copyAndImport(from, name, cancelled, progress, force = kind)
            } else if (pfd != null) {
                // Here temp is the /proc/self/fd path kept from importImage.
                pfd.use { Cards.importCard(sessions, temp, kind, name, cancelled, progress, fd = it.fd) }
            } else finishImport(temp, kind, name, cancelled, progress)
        }
    }

    // Import the temp copy as the given kind, then delete it.
    private fun finishImport(temp: File, kind: String, name: String, cancelled: () -> Boolean, progress: (Long, Long) -> Unit): String? {
        return try {
            Cards.importCard(sessions, temp, kind, name, cancelled, progress)
        } finally {
            // The finally block deletes the copy whether the import succeeds, fails or throws.
            temp.delete()
        }
    }

    private fun sizeOf(uri: Uri): Long? = try {
        // Null when the uri can't be opened or its size is unknown.
        app.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize.takeIf { s -> s >= 0 } }
    } catch (e: Exception) {
        null
    }

    private fun displayName(uri: Uri): String? = try {
        // The first column of the first row, or null when the query gives no row.
        app.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    } catch (e: Exception) {
        null
    }
}
