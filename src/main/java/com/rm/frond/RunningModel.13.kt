package com.rm.frond

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RunningModel(
    val activity: ModelHost,
    private val device: Device,
    val link: ControlLink?,
) : FilesModel {
    /** The case state of a Psion, as last reported by the device. */
    var psionCase by mutableStateOf<String?>(null)
        private set

    /** Presses a Zaurus remote key, holds it briefly and releases it. */
    private fun tapZaurusKey(key: String, l: ControlLink): String? {
        // The key is released even when pressing it failed, so it is never left held down on the
        // device.
        val down = l.request("zaurus-remote-key", "$key down", 5)
        try {
            if (down.ok) Thread.sleep(400)
        } catch (e: Throwable) {
            // The key is always released, even when the wait is interrupted.
            l.request("zaurus-remote-key", "$key up", 5)
            throw e
        }
        val up = l.request("zaurus-remote-key", "$key up", 5)
        // When both requests fail, the press error is reported rather than the release error.
        if (!down.ok) return down.message
        if (!up.ok) return up.message
        return null
    }

    fun readPsionCase() {
        val l = link ?: return
        // No request is sent on a Geofox, or while waitingForGdb is set.
        if (!device.epoc || device.geofox || waitingForGdb) return
        activity.lifecycleScope.launch {
            val reply = withContext(Dispatchers.IO) { l.request("psion-case", null, 5) }
            if (reply.ok && link == l) psionCase = reply.message
        }
    }

    fun changePsionCase(open: Boolean) {
        device("Moving case", "Couldn't move the case", false) { l ->
            val reply = l.request("psion-case", if (open) "open" else "closed", 5)
            if (reply.ok) activity.runOnUiThread { psionCase = reply.message }
            if (reply.ok) null else reply.message
        }
    }

    var zaurusLid by mutableStateOf<String?>(null)
        private set

    var zaurusDoorLocked by mutableStateOf<Boolean?>(null)
        private set

    private fun showZaurusHardware(reply: ControlLink.Reply) {
        // A failed reply leaves the shown lid and door unchanged.
        if (!reply.ok) return
        // The first word is the lid state and the second the door. For example, "open locked"
        // gives lid "open" and door true. A missing or unknown second word gives null.
        val parts = reply.message.split(' ')
        zaurusLid = parts.firstOrNull()
        zaurusDoorLocked = when (parts.getOrNull(1)) {
            "locked" -> true
            "unlocked" -> false
            else -> null
        }
    }

    fun readZaurusHardware() {
        val l = link ?: return
        if (!device.zaurus || waitingForGdb) return
        activity.lifecycleScope.launch {
            val reply = withContext(Dispatchers.IO) { l.request("zaurus-lid", null, 5) }
            showZaurusHardware(reply)
        }
    }

    fun changeZaurusLid(mode: String) {
        device("Moving lid", "Couldn't move the lid", false) { l ->
            val reply = l.request("zaurus-lid", mode, 5)
            // This runs even on failure, because showZaurusHardware ignores failed replies.
            activity.runOnUiThread { showZaurusHardware(reply) }
            if (reply.ok) null else reply.message
        }
    }

    fun changeZaurusDoor(locked: Boolean) {
        device("Moving battery switch", "Couldn't move the battery switch", false) { l ->
            val reply = l.request("zaurus-battery-door", if (locked) "locked" else "unlocked", 5)
            activity.runOnUiThread { showZaurusHardware(reply) }
            if (reply.ok) null else reply.message
        }
    }

    var cradleAttached by mutableStateOf<Boolean?>(null)
        private set

    /** True on a Zodiac whose cradle is detached and that can't HotSync
     *  over the network. */
    val outOfCradle: Boolean get() = device.zodiac && cradleAttached == false && !supportsNetworkHotSync(device)

    /**
     * Null means unknown: a failed reply or any other message.
     */
    private fun cradleSetting(reply: ControlLink.Reply): Boolean? = when {
        !reply.ok -> null
        reply.message == "attached" -> true
        reply.message == "detached" -> false
        else -> null
    }

    /** Reads whether the cradle is attached. */
    fun readCradle() {
        val l = link ?: return
        if (!device.zodiac || waitingForGdb) return
        // The old value is cleared first so it isn't shown while the read is pending. changeCradle
        // refuses to act until the read gives a known value.
        cradleAttached = null
        activity.lifecycleScope.launch {
            val reply = withContext(Dispatchers.IO) { l.request("cradle-setting", null, 5) }
            cradleAttached = cradleSetting(reply)
        }
    }

    /** Moves the cradle, then reads back its setting. */
    fun changeCradle(attached: Boolean) {
        // Nothing happens while the cradle state is unknown.
        if (!device.zodiac || cradleAttached == null) return
        device("Changing cradle", "Couldn't change the cradle", false) { l ->
            val moved = l.request("cradle", if (attached) "attached" else "detached", 30)
            // The setting is read back even when the move failed, so the shown state follows the
            // device.
            val readBack = l.request("cradle-setting", null, 5)
            activity.runOnUiThread { cradleAttached = cradleSetting(readBack) }
            when {
                // A move error is reported ahead of a read-back error.
                !moved.ok -> moved.message
                !readBack.ok -> readBack.message
                else -> null
            }
        }
    }

    fun hotSync() {
        device("Starting HotSync", "Couldn't start HotSync", true) { l -> send(l, "hotsync") }
    }

    /** Hard resets the machine, saving it first when asked to. */
    fun hardReset(saveFirst: Boolean) {
        device(
            if (saveFirst) "Saving" else "Resetting",
            "Couldn't hard reset",
            true,
        ) { l ->
            val error = runHardReset(
                FrondActivity.running?.session,
                saveFirst,
                { FrondActivity.running?.savedMachine() },
            ) { c, a -> l.request(c, a, if (c == "save") 120 else 30) }
            // After a successful hard reset on an rx1950, the installed-program list is cleared
            // until it is read again.
            if (error == null && device.rx1950) {
                activity.runOnUiThread {
                    installedPrograms = emptyList()
                    readingInstalledPrograms = false
                    installedProgramsNote = "Installed programs haven\u2019t been read"
                }
            }
            error
        }
    }

    /** Saves a copy of the running machine to a file the user chose. */
    fun saveCopy(to: Uri) {
        device("Saving", "Couldn't save a copy", false) { l ->
            val error = Sessions.saveCopy(activity.applicationContext, l, to, FrondActivity.running?.session)
            if (error == null) activity.runOnUiThread { note = "Copy saved" }
            error
        }
    }

    var log by mutableStateOf<String?>(null)
    fun showLog() {
        activity.lifecycleScope.launch {
            log = withContext(Dispatchers.IO) { readLogText() }
        }
    }
    fun refresh() {
        // Only devices with a card or CompactFlash slot have anything to read.
        if (!(device.cardSupported || device.compactFlash)) return
        job("Reading", "Couldn't read the card") {}
    }

    /** Lists the folder on the card under its real letter case
     *  ([CardFiles.realPath]). */
    private fun relist(c: SdCard, wanted: String) {
        // The folder is listed under its real letter case. Storing that as path keeps later up()
        // and open() calls on the same spelling.
        val real = c.read { image -> CardFiles.realPath(image, wanted) }
        val listing = c.list(real)
        activity.runOnUiThread {
            path = real
            entries = listing.entries
            free = listing.free
            total = listing.total
        }
    }

    override fun open(at: String) {
        job("Reading", "Couldn't open the folder", true) { c -> relist(c, at) }
    }

    override fun up() {
        val at = path ?: return
        if (at == "/") return
        // For example, "/a/b" goes to "/a", and "/a" goes to "/" because the empty remainder is
        // replaced.
        open(at.substringBeforeLast('/').ifEmpty { "/" })
    }

    /**
     * Opens the card for editing, keeps the [SHORTCUTS] folders that exist
     * on it and lists the root.
     */
    fun openFiles() {
        job("Ejecting", "Couldn't open the card", true) { c ->
            c.beginEdit()
            // Only shortcut folders present on this card are offered.
            val shortcuts = SHORTCUTS.filter { c.hasFolder(it) }
            activity.runOnUiThread { this.shortcuts = shortcuts }
            relist(c, "/")
        }
    }

    private fun finishMutation(c: SdCard) {
        c.finishMutation()
        activity.runOnUiThread {
            fileError = null
            loadingFolder = path
            note = null
        }
    }
}
