package com.rm.frond

import android.util.Log
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RunningModel(
    internal val activity: ModelHost,
    private val device: Device,
    private val card: SdCard?,
    internal val link: ControlLink?,
    private val twoSlots: Boolean,
) : FilesModel {
    /** Cancels the running control-link job; null when none runs. */
    @Volatile
    private var linkCancel: (() -> Unit)? = null

    /** Which slots a put-in has already been started from this launch. */
    private val startPutIns = BooleanArray(2)

    /** A start-up put-in failure, reported as an alert when a job ends
     *  without a failure of its own. */
    @Volatile
    private var startPutInError: Pair<String, String>? = null

    /** The state of card slot [i], starting its start-up put-in on the
     *  first read. */
    internal fun slotState(c: SdCard, i: Int): SdCard.State =
        synchronized(startPutIns) { leftOutState(c, i) }

    /** [slotState] with the lock on [startPutIns] already held. */
    private fun leftOutState(c: SdCard, i: Int): SdCard.State {
        // A second slot on a one-slot device is never read.
        if (i != 0 && !twoSlots) return SdCard.State.UNKNOWN
        val reading = c.stateOf(i)
        // An UNKNOWN reading, a slot already handled or an edit under way returns the raw reading
        // without setting the flag, so a later read can still start the put-in.
        if (reading == SdCard.State.UNKNOWN || startPutIns[i] || SdCard.editing != null)
            return reading
        if (device.compactFlash && i == CF_SLOT) {
            // Restore the removable CF card recorded in the machine directory.
            var restored = reading
            val slot = getMachineDir()?.let { ZaurusCfSlot.read(it) }
            if (slot != null) {
                try {
                    var restore = slot
                    // On the geofox, a slot holding a modem is restored as empty.
                    if (device.geofox && restore.inserted) {
                        // A missing link, no reply or a reply not starting with "modem " counts as
                        // no modem, and the recorded slot is restored as it is.
                        val modem = link?.request("geofox-modem-state", timeout = 10)
                            ?.message?.startsWith("modem ") == true
                        if (modem) restore = restore.copy(inserted = false)
                    }
                    restored = c.restoreCompactFlash(reading, restore)
                } catch (e: Exception) {
                    startPutInError = "Couldn't restore the removable CF card" to SdCard.message(e)
                    return SdCard.State.UNKNOWN
                }
            }
            // Marked only once the restore has gone through or nothing was recorded; a failed
            // restore leaves the flag clear and returns UNKNOWN, so the next read tries again.
            startPutIns[i] = true
            return restored
        }
        // Marked before the put-in is tried, so a failed put-in is not tried again on later reads.
        startPutIns[i] = true
        // Only an empty slot gets a start-up put-in; a card already present is left as it is.
        if (reading != SdCard.State.NONE) return reading
        // The first slot gets a start-up put-in only on the 68k machines.
        if (i == 0 && !device.runs68k) return reading
        val dir = getMachineDir() ?: return reading
        // Slot 0 reaches here only on 68k machines, so the other branch always serves slot 1.
        val image = if (device.runs68k) Cards.startAttachArgument(getSessions(), dir, i)
            else Cards.secondPutIn(getSessions(), dir)
        if (image == null) return reading
        return try {
            c.putInAtStart(i, image)
            // The slot is read again rather than assumed full after the put-in.
            c.stateOf(i)
        } catch (e: Exception) {
            Log.w("Frond", "card ${i + 1} put-in: ${e.message}")
            startPutInError = (if (twoSlots) "Couldn't put card ${i + 1} in"
                else "Couldn't put the card in") to SdCard.message(e)
            reading
        }
    }

    /** Turns a deferred put-in failure into the error dialog. */
    private fun sayStartPutInError() {
        // The error is cleared whether or not an alert was raised.
        startPutInError?.let { alert = it }
        startPutInError = null
    }

    companion object {
        /** The removable CF slot on the machines that have one. */
        internal const val CF_SLOT = 1
    }

    /** Whether the Memory Stick slot holds a Pro card. */
    private val memoryStickProState = mutableStateOf(false)
    var memoryStickPro: Boolean
        get() = memoryStickProState.value
        private set(value) { memoryStickProState.value = value }

    /** Whether the in-flight job offers a Cancel. */
    private val canCancelFilesState = mutableStateOf(false)
    var canCancelFiles: Boolean
        get() = canCancelFilesState.value
        internal set(value) { canCancelFilesState.value = value }

    /** Whether a Cancel is in flight. */
    private val cancellingFilesState = mutableStateOf(false)
    var cancellingFiles: Boolean
        get() = cancellingFilesState.value
        private set(value) { cancellingFilesState.value = value }

    /** What a blocking operation is doing; null when idle. */
    private val busyState = mutableStateOf<String?>(null)
    override var busy: String?
        get() = busyState.value
        internal set(value) { busyState.value = value }

    /** 0..1 while a bounded operation runs; null means indeterminate. */
    private val progressState = mutableStateOf<Float?>(null)
    var progress: Float?
        get() = progressState.value
        internal set(value) { progressState.value = value }

    /** A failure to report: the title and the words. */
    private val alertState = mutableStateOf<Pair<String, String>?>(null)
    var alert: Pair<String, String>?
        get() = alertState.value
        set(value) { alertState.value = value }

    /** A short status note, such as "Waiting for gdb". */
    private val noteState = mutableStateOf<String?>(null)
    var note: String?
        get() = noteState.value
        set(value) { noteState.value = value }

    /** The device path of the listing shown. */
    private val pathState = mutableStateOf<String?>(null)
    override var path: String?
        get() = pathState.value
        private set(value) { pathState.value = value }

    private val entriesState = mutableStateOf<List<FatImage.Entry>>(emptyList())
    override var entries: List<FatImage.Entry>
        get() = entriesState.value
        private set(value) { entriesState.value = value }

    /** Free and total bytes under the loaded listing. */
    private val freeState = mutableStateOf(0L)
    override var free: Long
        get() = freeState.value
        private set(value) { freeState.value = value }

    private val totalState = mutableStateOf(0L)
    override var total: Long
        get() = totalState.value
        private set(value) { totalState.value = value }

    /** Bookmarked device paths. */
    private val shortcutsState = mutableStateOf<List<String>>(emptyList())
    override var shortcuts: List<String>
        get() = shortcutsState.value
        private set(value) { shortcutsState.value = value }

    /** Whether the card's files have changed. */
    private val changedState = mutableStateOf(false)
    override var changed: Boolean
        get() = changedState.value
        private set(value) { changedState.value = value }

    private val namingState = mutableStateOf<String?>(null)
    var naming: String?
        get() = namingState.value
        set(value) { namingState.value = value }

    /** The last scan's result and its note. */
    private val foundState = mutableStateOf<List<PalmDatabases.Info>>(emptyList())
    var found: List<PalmDatabases.Info>
        get() = foundState.value
        set(value) { foundState.value = value }

    private val foundNoteState = mutableStateOf<String?>(null)
    var foundNote: String?
        get() = foundNoteState.value
        set(value) { foundNoteState.value = value }

    /** Whether this device has a card. */
    val available get() = card != null

    /** True while the program waits for gdb to connect. */
    private val waitingForGdbState = mutableStateOf(false)
    var waitingForGdb: Boolean
        get() = waitingForGdbState.value
        private set(value) { waitingForGdbState.value = value }

    fun watchGdb() {
        val zaurus = link ?: return
        // A callback is registered only while gdb is awaited.
        if (!waitingForGdb) return
        zaurus.whenConnected {
            activity.runOnUiThread {
                // This is checked again because the flag may have changed before the callback
                // runs, and it keeps the reads below from running twice.
                if (!waitingForGdb) return@runOnUiThread
                waitingForGdb = false
                readCard(); readZaurusSdFamily(); readZaurusCfNetwork(); readZaurusUsbDrive()
                loadUsbCable()
                readZaurusHardware()
                readZaurusRemote(); readKeyboard(); readHold(); readGamepad(); readNetwork(); readRadio()
            }
        }
    }

    private fun waiting(): Boolean {
        // This shows the note as a side effect whenever a job is refused for this reason.
        if (waitingForGdb) note = "Waiting for gdb"
        return waitingForGdb
    }

    /** Starts a control-link job when no other blocking job owns the UI. */
    fun beginLinkJob(label: String, cancel: () -> Unit): Boolean {
        // This refuses the job when another blocking job holds the UI. Progress starts as
        // indeterminate.
        if (busy != null) return false
        busy = label
        progress = null
        canCancelFiles = true
        cancellingFiles = false
        linkCancel = cancel
        return true
    }

    /** Releases a control-link job. */
    fun endLinkJob() {
        linkCancel = null
        busy = null
        canCancelFiles = false
        cancellingFiles = false
    }

    /**
     * Runs [work] on the card in the background, then re-reads both slots
     * and reports a failure under [failTitle].
     */
    fun job(
        label: String,
        failTitle: String,
        cancellable: Boolean = false,
        work: (SdCard) -> Unit,
    ) {
        val c = card ?: return
        // One blocking job at a time.
        if (busy != null || waiting()) return
        c.beginJob()
        canCancelFiles = cancellable
        cancellingFiles = false
        busy = label
        progress = null
        link?.setSdProgress { done, total ->
            activity.runOnUiThread { if (busy != null) progress = done.toFloat() / total }
        }
        // The work and the slot reads run on the IO dispatcher, and the UI state is set back on
        // the scope's own dispatcher. The slot reads may start a put-in, which is why they stay
        // off the UI thread.
        activity.lifecycleScope.launch {
            val failure = withContext(Dispatchers.IO) {
                try {
                    work(c)
                    null
                } catch (e: Exception) {
                    SdCard.message(e)
                }
            }
            val drives = withContext(Dispatchers.IO) { slotState(c, 0) }
            val writes = withContext(Dispatchers.IO) {
                // Write protection is read only for a slot whose state is known; otherwise it is
                // null.
                if (drives != SdCard.State.UNKNOWN) c.writeProtected(0) else null
            }
            val pro = withContext(Dispatchers.IO) { c.memoryStickPro }
            val shown = withContext(Dispatchers.IO) { SlotShown.of(device, drives) }
            val drives2 = withContext(Dispatchers.IO) { slotState(c, 1) }
            val writes2 = withContext(Dispatchers.IO) {
                if (twoSlots && drives2 != SdCard.State.UNKNOWN) c.writeProtected(1) else null
            }
            val shown2 = withContext(Dispatchers.IO) { SlotShown.of(device, drives2) }
            setSlotShown(shown); setState(drives); setSecondState(drives2); setSecondShown(shown2)
            setWriteProtected(writes); setSecondWriteProtected(writes2); memoryStickPro = pro
            changed = c.changed
            link?.setSdProgress(null)
            busy = null
            progress = null
            canCancelFiles = false
            cancellingFiles = false
            // The job's own failure takes priority. A deferred put-in error is shown only when the
            // job succeeded; otherwise it waits for a later job.
            failure?.let { alert = failTitle to it }
                ?: sayStartPutInError()
            nextStartCard()
        }
    }

    private val hpCfSocketState = mutableStateOf<String?>(null)
    var hpCfSocket: String?
        get() = hpCfSocketState.value
        private set(value) { hpCfSocketState.value = value }
}
