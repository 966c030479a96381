/*
 * Runs a browsing session with a Zaurus over a ControlLink: it connects, lists folders, sends and
 * receives files, saves received files to a chosen Uri, and closes. Each public action goes
 * through work, which starts at most one suspend block at a time on the host's lifecycle scope and
 * shows its label in operation. Listings and transfers use runJob, which starts a device job and
 * then polls for its result every 200 ms. The Compose state fields feed the UI and decide which
 * actions are allowed. A received file stays in a cache file held by download until startSave and
 * finishSave copy it out and delete it.
 */
package com.rm.frond

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal class ZaurusPcLink(
    internal val host: ModelHost,
    private val link: ControlLink,
    private val pauseAudio: Boolean,
    private val soundEnabled: () -> Boolean,
    internal val onClose: () -> Unit,
    private val notify: (String) -> Unit,
) {
    data class Entry(val name: String, val directory: Boolean)
    /**
     * When picking is true the file has been handed to the save flow, so saveName hides it and
     * startSave will not offer it again.
     */
    internal data class Download(val file: File, val name: String, val picking: Boolean = false)

    var folder by mutableStateOf(""); private set
    var entries by mutableStateOf<List<Entry>?>(null); private set
    var operation by mutableStateOf<String?>(null); internal set
    var error by mutableStateOf<String?>(null); internal set
    private var download by mutableStateOf<Download?>(null)
    private var removable by mutableStateOf(false)
    var closing by mutableStateOf(false); private set

    val saveName get() = download?.takeUnless(Download::picking)?.name
    /**
     * Work refuses to start unless no operation, no pending download and no close are in progress.
     */
    val idle get() = operation == null && download == null && !closing
    /**
     * On a removable device the empty folder is the list of card roots, so send does nothing there
     * and displayName maps the entries to card labels.
     */
    val choosingCard get() = removable && folder.isEmpty()
    val canSend get() = idle && entries != null && !choosingCard
    val pathLabel get() = when {
        !removable -> if (folder.isEmpty()) "Internal Disk" else "Internal Disk / $folder"
        choosingCard -> "Cards"
        // For example, "SD_Card/docs" becomes "SD card / docs".
        folder.contains('/') -> "${cardName(folder.substringBefore('/'))} / ${folder.substringAfter('/')}"
        else -> cardName(folder)
    }

    /**
     * Set before the open request, so a failed open still reaches disconnect; after a timeout it
     * stays true so that the close request is sent.
     */
    private var attached = false
    /**
     * Holds "on" or "muted", recorded before audio was turned off, so that disconnect can restore
     * it.
     */
    private var pausedSound: String? = null
    /**
     * Read by close so CloseTask knows whether a save copy was running.
     */
    private var saving = false
    private var task: Job? = null

    fun displayName(entry: Entry) = if (choosingCard) cardName(entry.name) else entry.name
    fun refresh() = openFolder(folder)

    /**
     * The label depends on whether a session is open, and connect runs on every call.
     */
    fun openFolder(path: String) = work(if (attached) "Reading folder" else "Connecting to the Zaurus") {
        connect()
        loadFolder(path)
    }

    fun back() {
        // At the root, or while an operation runs, this closes the session instead of going up;
        // "a/b" goes to "a", and "a" goes to "".
        if (folder.isEmpty() || operation != null) close()
        else openFolder(folder.substringBeforeLast('/', ""))
    }

    fun send(uri: Uri) = work("Sending file") {
        if (choosingCard) return@work
        // If the name is null or fails validName, the send fails before anything is staged.
        val name = withContext(Dispatchers.IO) { SendName(this@ZaurusPcLink, uri).run() }
            ?.takeIf(::validName)
            ?: throw IOException("This file needs a valid name.")
        // The staged cache file is deleted after SendFile returns or throws.
        withCacheFile { staged -> SendFile(this@ZaurusPcLink, name, uri)(staged) }
        notify("$name sent")
        loadFolder(folder)
    }

    fun receive(name: String) = work("Receiving file") {
        val file = cacheFile()
        try {
            connect()
            transfer("receive", name, file)
            download = Download(file, name)
        } finally {
            // The file is kept only if download now points at it; on failure or cancellation it is
            // removed.
            if (download?.file != file) file.delete()
        }
    }

    /**
     * Returns the name and marks the download as picking, or returns null if there is nothing to
     * save or a pick is already pending.
     */
    fun startSave(): String? = download?.takeUnless(Download::picking)?.let {
        download = it.copy(picking = true)
        it.name
    }

    fun finishSave(uri: Uri?) {
        val pending = download?.takeIf(Download::picking) ?: return
        download = null
        // If the picker was cancelled or the session is closing, the received file is discarded.
        if (uri == null || closing) {
            pending.file.delete()
            return
        }
        saving = true
        work("Saving file") {
            try {
                withContext(Dispatchers.IO) { FinishSaveCopy(this@ZaurusPcLink, uri, pending).run() }
                notify("${pending.name} received")
            } finally {
                pending.file.delete()
                saving = false
            }
        }
    }

    fun close() {
        if (closing) return
        closing = true
        // Both values are captured now, before the close coroutine runs.
        val running = task
        val wroteFile = saving
        host.lifecycleScope.launch { CloseTask(this@ZaurusPcLink, wroteFile, running).run() }
    }

    /**
     * Unlike close, this cancels the job and drops the download without sending any device
     * requests.
     */
    fun dispose() {
        task?.cancel()
        discardDownload()
    }

    internal fun discardDownload() {
        download?.file?.delete()
        download = null
    }

    private fun work(label: String, block: suspend () -> Unit) {
        // Requests made while busy are dropped silently.
        if (!idle) return
        operation = label
        error = null
        task = host.lifecycleScope.launch { WorkRunner(block, this@ZaurusPcLink).run() }
    }

    internal suspend fun connect() {
        try {
            // Sound is paused only on the first attach of a session, when pauseAudio is set.
            if (!attached && pauseAudio) holdSound()
            attached = true
            val reply = withContext(Dispatchers.IO) { link.request("zaurus-pc-link-open", null, 10L) }
            if (!reply.ok) {
                attached = reply.code == "timeout"
                throw IOException(reply.message)
            }
            // A "removable" reply switches navigation to card roots.
            removable = reply.message == "removable"
        } catch (e: Exception) {
            disconnect()
            throw e
        }
    }

    private suspend fun holdSound() = withContext(Dispatchers.IO) {
        val state = link.request("sound-state", null, 5)
        // Other sound states are left alone, so pausedSound stays null and disconnect restores
        // nothing.
        if (!state.ok || state.message != "on" && state.message != "muted") return@withContext
        pausedSound = state.message
        link.request("audio-off", null, 5).also { if (!it.ok) throw IOException(it.message) }
    }

    internal suspend fun disconnect() {
        val sound = pausedSound
        if (!attached && sound == null) return
        // NonCancellable lets the close and audio requests still go out when the calling coroutine
        // is cancelled.
        withContext(NonCancellable + Dispatchers.IO) {
            if (attached) link.request("zaurus-pc-link-close", null, 10L)
            if (sound != null) {
                link.request("audio-on", null, 5L)
                // Sound mode is set back to off if it was muted before, or if the app's sound
                // setting is now disabled.
                if (sound == "muted" || !soundEnabled()) link.request("sound-mode", "off", 5L)
            }
        }
        attached = false
        pausedSound = null
    }

    private suspend fun loadFolder(path: String) {
        val array = JSONArray(runJob("list", path))
        val all = List(array.length()) {
            val value = array.getJSONObject(it)
            Entry(value.getString("name"), value.getBoolean("directory"))
        }
        folder = path
        // Folder and entries change only after the listing parses; invalid names are dropped, and
        // directories come first, then names in case-insensitive order.
        entries = all.filter { validName(it.name) }
            .sortedWith(compareByDescending(Entry::directory).thenBy(String.CASE_INSENSITIVE_ORDER, Entry::name))
    }

    internal suspend fun transfer(command: String, name: String, file: File) {
        // For example, folder "docs" and name "a.txt" give "docs/a.txt".
        val remote = if (folder.isEmpty()) name else "$folder/$name"
        runJob(command, JSONObject().put("remote", remote).put("local", file.absolutePath).toString())
    }

    // Starts a PC Link job and polls for its result; the session is closed on failure unless the
    // device reported a non-timeout error.
    private suspend fun runJob(command: String, payload: String): String {
        // Starts true, so an exception thrown before any reply, including cancellation, also
        // disconnects.
        var timeout = true
        try {
            val started = withContext(Dispatchers.IO) { link.request("zaurus-pc-link-$command", payload, 10) }
            if (!started.ok) {
                timeout = started.code == "timeout"
                throw IOException(started.message)
            }
            if (started.code != "started") throw IOException("Couldn't start the PC Link request.")
            delay(200)
            var reply = withContext(Dispatchers.IO) { link.request("zaurus-pc-link-result", null, 10) }
            // Polls every 200 ms until the result is not "busy" or the request fails.
            while (reply.ok && reply.code == "busy") {
                delay(200)
                reply = withContext(Dispatchers.IO) { link.request("zaurus-pc-link-result", null, 10) }
            }
            timeout = reply.code == "timeout"
            if (!reply.ok) throw IOException(reply.message)
            if (reply.code != "done") throw IOException("Couldn't read the PC Link result.")
            return reply.message
        } catch (e: Throwable) {
            if (timeout) disconnect()
            throw e
        }
    }

    private fun cacheFile() = File.createTempFile("zaurus-pc-link-", ".tmp", host.cacheDir)

    private suspend fun withCacheFile(block: suspend (File) -> Unit) {
        val file = cacheFile()
        try {
            block(file)
        } finally {
            file.delete()
        }
    }

    @Throws(IOException::class)
    internal suspend fun copy(input: InputStream, output: OutputStream) {
        // Copies in 64 KiB chunks, and checks for cancellation before each read so a long copy can
        // be stopped.
        val buffer = ByteArray(64 * 1024)
        while (true) {
            coroutineContext.ensureActive()
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
        }
    }

    /**
     * Accepts only a single path component: not blank, not "." or "..", and with no slash,
     * backslash or NUL.
     */
    private fun validName(name: String) =
        name.isNotBlank() && name != "." && name != ".." && name.none { it == '/' || it == '\\' || it == '\u0000' }

    /**
     * Maps the two known card root names to labels and leaves other names unchanged.
     */
    private fun cardName(name: String) = when (name) {
        "SD_Card" -> "SD card"
        "CF_Card" -> "CF card"
        else -> name
    }
}
