package com.rm.frond

import android.net.Uri

/**
 * The contract the Files screen uses to browse and edit a volume, so a backend can decline an
 * operation rather than the UI branching on the kind of volume.
 */
interface FilesModel {
    /**
     * The screen reads this state. The functions below are edit operations a backend may decline.
     */
    val title: String
    val path: String?
    val leaveLabel: String
    val free: Long
    val total: Long
    val busy: String?
    val changed: Boolean

    /** Whether the user may add/write here. */
    val canWrite: Boolean

    val prompt: ClashPrompt?
    val entries: List<FatImage.Entry>
    val shortcuts: List<String>

    fun open(at: String)
    fun up()
    fun leaveFiles()
    fun insertEdited()
    fun addFiles(uris: List<Uri>)
    fun addFolder(tree: Uri)
    fun makeFolder(name: String)
    fun renameEntry(entry: FatImage.Entry, newName: String)
    fun deleteEntries(entries: List<FatImage.Entry>)

    /** Paste [sources] into this volume; [move] also removes each from its origin. */
    fun paste(sources: List<String>, move: Boolean)
    /**
     * Writes the entries into a chosen tree. exportFile writes one entry to a single target.
     */
    fun exportEntries(entries: List<FatImage.Entry>, tree: Uri)
    fun exportFile(entry: FatImage.Entry, to: Uri)

    /** Whether this model has folders; true by default. */
    val folders: Boolean get() = true

    /** A short headline for the toolbar under the volume label, or null. */
    val summary: String? get() = null

    /** Optional detail line for [entry], or null. */
    fun detailOf(entry: FatImage.Entry): String? = null
}
