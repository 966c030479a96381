package com.rm.frond

import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class RunningModel(
    private val activity: ModelHost,
    private val card: SdCard?,
    private val databases: PalmDatabases?,
    val name: String,
    val psion: PsionFiles?,
) : FilesModel {
    // Name clashes are settled by asking the user; the prompt hands its UI work back to the UI thread.
    private fun resolver(several: Boolean) = CardFiles.Resolver { offered ->
        prompt.ask(offered, several) { activity.runOnUiThread(it) }
    }

    /**
     * Drops progress that arrives once no job is busy, so a late report can't revive the bar after
     * the job has ended.
     */
    fun progressed(fraction: Float) { activity.runOnUiThread { if (busy != null) progress = fraction } }

    /**
     * For example, done 3 and skipped 1 with "added" gives "3 added, 1 skipped"; the skipped part
     * is left out when it is zero.
     */
    private fun counted(report: CardFiles.Report, doing: String): String =
        report.done.toString() + " $doing" + if (report.skipped > 0) ", " + report.skipped + " skipped" else ""

    // Runs [work] on the card at the current path, then refreshes the listing. The note shown
    // afterwards is [done], or else the text [work] returned.
    private fun change(doing: String, failure: String, done: String? = null,
        work: (card: SdCard, wanted: String) -> String?) {
        val wanted = path ?: return
        // The listing is refreshed after every change, even when the work returns no text; a fixed
        // [done] note replaces whatever the work returned.
        job(doing, failure, cancellable = true) { c ->
            val text = work(c, wanted); finishMutation(c); relist(c, wanted)
            (done ?: text)?.let { t -> activity.runOnUiThread { note = t } }
        }
    }

    override fun addFiles(uris: List<Uri>) {
        change("Copying", "Couldn't add the files") { c, wanted ->
            val r = c.addFiles(wanted, uris, resolver(uris.size > 1), ::progressed)
            counted(CardFiles.Report(r.first, r.second), "added")
        }
    }

    override fun addFolder(tree: Uri) {
        change("Copying", "Couldn't add the folder") { c, wanted ->
            val doc = FolderCard.Document.root(activity.applicationContext.contentResolver, tree)
            counted(c.addTree(wanted, doc, resolver(true), ::progressed), "files added")
        }
    }

    override fun makeFolder(name: String) {
        change("Copying", "Couldn't make the folder") { c, wanted -> c.makeFolder(wanted, name); null }
    }

    override fun renameEntry(entry: FatImage.Entry, newName: String) {
        change("Renaming", "Couldn't rename the entry") { c, wanted -> c.renameEntry(wanted, entry.name, newName); null }
    }

    override fun deleteEntries(entries: List<FatImage.Entry>) {
        change("Deleting", "Couldn't delete", done = "Deleted") { c, wanted ->
            c.deleteEntries(wanted, entries.map { it.name }); null
        }
    }

    override fun paste(sources: List<String>, move: Boolean) {
        change(if (move) "Moving" else "Copying", "Couldn't paste") { c, wanted ->
            counted(c.paste(sources, wanted, move, resolver(sources.size > 1), ::progressed),
                if (move) "moved" else "copied")
        }
    }

    override fun exportFile(entry: FatImage.Entry, to: Uri) {
        // This doesn't go through change, so it needs no open path and doesn't refresh the
        // listing.
        job("Copying", "Couldn't export the file", cancellable = true) { c ->
            c.exportFile(entry, to); activity.runOnUiThread { note = "${entry.name} exported" }
        }
    }

    override fun exportEntries(entries: List<FatImage.Entry>, tree: Uri) {
        // Without an open folder there is nothing to copy from, so nothing runs.
        val wanted = path ?: return
        job("Copying", "Couldn't copy to the folder", cancellable = true) { c ->
            val doc = DocumentHost.root(activity.applicationContext.contentResolver, tree)
            val n = c.exportEntries(wanted, entries, doc, ::progressed)
            activity.runOnUiThread { note = "$n files copied" }
        }
    }

    // Cancels any running job and puts the edited card back; a failure is only logged.
    fun putCardBackForStop() {
        val c = card ?: return
        // The running job is cancelled before the card is put back.
        c.cancelJob()
        try { c.finishEdit() } catch (e: Exception) { Log.w("Frond", "card put back at stop: ${e.message}") }
    }

    // The internal-storage editor while it is open; observable so the UI follows it.
    var internal: InternalFiles? by mutableStateOf(null)
        private set
    fun openInternal() {
        val d = databases ?: return
        // Refused while a job runs, while waiting, or when the editor is already open.
        if (busy != null || waiting() || internal != null) return
        // The callback clears the editor when it closes, so it can be opened again.
        val files = InternalFiles(activity, d) { internal = null }
        // Loaded before it is published, so the UI first sees it with contents.
        files.refresh()
        internal = files
    }

    fun openPsion() {
        val p = psion ?: return
        if (busy != null || waiting() || p.path != null) return
        p.show()
    }

    override fun leaveFiles() { insertEdited() }

    /**
     * The path is cleared only after the card is put back, which leaves the listing.
     */
    override fun insertEdited() = job("Inserting", "Couldn't insert the card") { c ->
        c.finishEdit(); activity.runOnUiThread { path = null }
    }

    companion object {
        // Optionally saves the session at [path] first, then asks for a hard reset.
        // Returns null on success, else the message to show.
        fun runHardReset(path: String?, saveFirst: Boolean, onSaved: () -> Unit = {},
                         request: (String, String) -> ControlLink.Reply): String? {
            if (saveFirst) {
                if (path == null) return "There's no session to save."
                val saved = request("save", path)
                // A failed save stops here, so the reset never runs and onSaved isn't called.
                if (!saved.ok) return saved.message
                onSaved()
            }
            val reply = request("hard-reset", "")
            return if (reply.ok) null else reply.message
        }
    }

class Picker(val title: String, val choices: List<CardChoices.Choice>, val selected: String?,
             val current: String?)


data class SlotShown(
    val name: String,
    val linked: String? = null,
    val linkedId: String? = null,
    val linkedHolder: String? = null,
    val pending: Boolean = false,
    val oldPlace: Boolean = false,
    val linkId: String? = null,
) {
}

data class SiboSsdState(val open: Boolean, val a: String,
                        val b: String, val cards: List<String>,
                        val factorySpell: Boolean) {
}
}
