package com.rm.frond

import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import android.util.Xml
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.StringReader
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser

/**
 * The running screen's state and the device actions its menus start: the card slots and the card
 * picker, the handheld's databases, the machine's controls and its links.
 */
class RunningModel(
    internal val activity: ModelHost,
    internal val device: Device,
    internal val link: ControlLink?,
    internal val sessionId: String?,
    val name: String,
    private val microphoneOwner: FrondActivity?,
) : FilesModel, PsionFiles.Jobs {
    /** The card slots; null where the machine has none or there is no link. */
    private val card: SdCard? = link?.takeIf { device.cardSupported || device.compactFlash }
        ?.let { SdCard(activity.applicationContext, it, FrondActivity.running?.session, device) }

    /** The handheld's databases, on Palm OS. */
    private val databases: PalmDatabases? =
        link?.takeIf { device.palmOs }?.let { PalmDatabases(activity.applicationContext, it) }

    /** Whether the machine has a second slot: the CompactFlash slot or a second SD slot. */
    internal val twoSlots: Boolean = device.compactFlash || device.storageSlots.size > 1

    /** The Psion's drive, on EPOC machines. */
    val psion: PsionFiles? = link?.takeIf { device.epoc }?.let { PsionFiles(activity, it, this) {} }

    /** The Dana's card library and slots. */
    internal val danaCards: DanaCards? =
        link?.takeIf { device.isDana() }?.let { DanaCards(activity.applicationContext, it, device) }

    /** Cancels the running control-link job; null when none runs. */
    @Volatile
    private var linkCancel: (() -> Unit)? = null

    /** Cancels the card being made, while one is. */
    @Volatile
    private var cardCancel: AtomicBoolean? = null

    /** The image being copied for the USB flash drive, so a cancel can close it. */
    @Volatile
    private var usbCopyInput: InputStream? = null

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
        val image = if (device.runs68k) Cards.startAttachArgument(sessions, dir, i)
            else Cards.secondPutIn(sessions, dir)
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

    /** Reads left for a start-up put-in whose slot didn't answer yet. */
    private var startReads = START_READS

    /** Reads the slots again a moment later while a slot's start-up put-in is still to be tried,
     *  as the first reading can come before the machine answers for its slots. */
    private fun nextStartCard() {
        val owed = synchronized(startPutIns) {
            (0 until if (twoSlots) 2 else 1).any { !startPutIns[it] }
        }
        if (!owed || startReads <= 0) return
        startReads--
        activity.lifecycleScope.launch {
            delay(1000)
            readCard()
        }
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

    /** The Files screen's headline: the card's own name. */
    override val title: String get() = device.cardLabel

    /** Leaving the Files screen puts the card back in. */
    override val leaveLabel: String get() = "Insert"

    /** A write-protected card opens read-only. */
    override val canWrite: Boolean get() = writeProtected != true

    override val prompt = ClashPrompt()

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
        internal set(value) { waitingForGdbState.value = value }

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
    override fun beginLinkJob(label: String, cancel: () -> Unit): Boolean {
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
    override fun endLinkJob() {
        linkCancel = null
        busy = null
        canCancelFiles = false
        cancellingFiles = false
    }

    /** Shows the running control-link job's new label. */
    override fun relabelLinkJob(label: String) {
        if (linkCancel != null) busy = label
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
                    // A cancelled call counts as no error: it sets a note and returns null, like
                    // success.
                    if (e is SdCard.Failed && e.code == "cancelled") {
                        activity.runOnUiThread { note = "Cancelled" }
                        null
                    } else SdCard.message(e)
                }
            }
            val drives = withContext(Dispatchers.IO) { slotState(c, 0) }
            val writes = withContext(Dispatchers.IO) {
                // Write protection is read only for a slot that holds a card; otherwise it is
                // null.
                c.protection(0, drives == SdCard.State.INSERTED || drives == SdCard.State.EJECTED)
            }
            val pro = withContext(Dispatchers.IO) { c.memoryStickPro() }
            val shown = withContext(Dispatchers.IO) { slotInfo(drives) }
            val drives2 = withContext(Dispatchers.IO) { slotState(c, 1) }
            val writes2 = withContext(Dispatchers.IO) {
                if (twoSlots) c.protection(
                    1, drives2 == SdCard.State.INSERTED || drives2 == SdCard.State.EJECTED,
                ) else null
            }
            val shown2 = withContext(Dispatchers.IO) {
                if (twoSlots) slotInfo(drives2, 1) else SlotShown("No card")
            }
            slotShown = shown; state = drives; secondState = drives2; secondShown = shown2
            writeProtected = writes; secondWriteProtected = writes2; memoryStickPro = pro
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

    /** The first slot's card: its state, how it is shown and whether it is write-protected. */
    var state by mutableStateOf(SdCard.State.UNKNOWN)
        private set
    private val slotShownState = mutableStateOf(SlotShown("No card"))
    var slotShown: SlotShown
        get() = slotShownState.value
        private set(value) { slotShownState.value = value }
    var writeProtected by mutableStateOf<Boolean?>(null)
        private set

    /** The second slot's card, on the machines that have one. */
    var secondState by mutableStateOf(SdCard.State.UNKNOWN)
        private set
    var secondShown by mutableStateOf(SlotShown("No card"))
        private set
    var secondWriteProtected by mutableStateOf<Boolean?>(null)
        private set

    /** The slot the picker and the card jobs act on. */
    var cardSlot by mutableStateOf(0)
        private set

    /** Makes slot [i] the one the picker and the card jobs act on; false when there is no such slot. */
    fun selectSlot(i: Int): Boolean {
        if (i != 0 && (i != 1 || !twoSlots)) return false
        cardSlot = i
        card?.slot = i
        return true
    }

    /** The state of slot [i] as last read. */
    fun stateOf(i: Int): SdCard.State = if (i == 0) state else secondState

    /** How slot [i] is shown, as last read. */
    fun shownOf(i: Int): SlotShown = if (i == 0) slotShown else secondShown

    var hpPcCard: String? by mutableStateOf<String?>(null)
        private set
    var geofoxModem: String? by mutableStateOf<String?>(null)
        private set

    fun readGeofoxModem() {
        if (device.geofox && busy == null && !waitingForGdb && link != null)
            activity.lifecycleScope.launch {
                val reply = withContext(Dispatchers.IO) { link.request("geofox-modem-state", null, 10) }
                // Busy is checked again after the reply; only the first word is kept, or the whole
                // message if it has no space.
                if (busy == null && reply.ok) geofoxModem = reply.message.substringBefore(' ')
            }
    }

    fun changeGeofoxModem(insert: Boolean) {
        device("Changing PC Card", "Couldn't change the PC Card", back = false) { link ->
            val result = link.request("geofox-modem", if (insert) "modem" else "off", 10)
            if (result.ok) {
                activity.runOnUiThread {
                    geofoxModem = result.message.substringBefore(' ')
                }
                // Null reports success; a message is returned as the failure reason.
                null
            } else result.message
        }
    }

    fun readHpCards() {
        if (!device.hp360lx || busy != null || waitingForGdb) return
        val link = link ?: return
        activity.lifecycleScope.launch {
            val (socket, card) = withContext(Dispatchers.IO) {
                link.request("hp-cf-socket", null, 10) to link.request("hp-pc-card", null, 10)
            }
            if (busy != null) return@launch
            if (socket.ok) hpCfSocket = socket.message
            if (card.ok) hpPcCard = card.message.substringBefore(' ')
        }
    }

    // After switching the CF slot, read the PC Card back so the panel shows its current state.
    fun changeHpCfSocket(adapter: Boolean) {
        device("Changing CF slot", "Couldn't change the CF slot", back = false) { link ->
            val changed = link.request("hp-cf-socket", if (adapter) "pc-card" else "cf", 10)
            // A failed switch returns its message and skips the PC Card read.
            if (!changed.ok) changed.message else {
                val card = link.request("hp-pc-card", null, 10)
                activity.runOnUiThread {
                    hpCfSocket = changed.message
                    // A failed PC Card read leaves the old value but still shows the new CF slot.
                    if (card.ok) hpPcCard = card.message.substringBefore(' ')
                }
                null
            }
        }
    }

    fun changeHpPcCard(insert: Boolean) = putHpPcCard(if (insert) "modem" else "off")

    fun changeHpEthernet(insert: Boolean) = putHpPcCard(if (insert) "ethernet" else "off")

    private fun putHpPcCard(card: String) {
        device("Changing PC Card", "Couldn't change the PC Card", back = false) { link ->
            val result = link.request("hp-pc-card", card, 10)
            if (result.ok) { activity.runOnUiThread { hpPcCard = result.message.substringBefore(' ') }; null }
            else result.message
        }
    }

    fun pressHpPanelKey(key: String) {
        device("Pressing key", "Couldn't press the display key", back = false) { link ->
            val result = link.request("hp-panel-key", key, 10)
            if (result.ok) null else result.message
        }
    }

    // Reads both slots off the UI thread, then publishes everything at once unless a job started meanwhile.
    fun readCard() {
        // A Dana's slots are read through its card library.
        val dana = danaCards
        if (dana != null) {
            if (busy == null && !waitingForGdb) activity.lifecycleScope.launch { refreshDanaCards(dana) }
            return
        }
        val card = card
        if (card != null && busy == null && !waitingForGdb && (device.cardSupported || device.compactFlash)) {
            activity.lifecycleScope.launch {
                val s = withContext(Dispatchers.IO) { slotState(card, 0) }
                val protection = withContext(Dispatchers.IO) {
                    card.protection(0, s == SdCard.State.INSERTED || s == SdCard.State.EJECTED)
                }
                val pro = withContext(Dispatchers.IO) { card.memoryStickPro() }
                val slot = withContext(Dispatchers.IO) { slotInfo(s) }
                // A job that started during the first slot's reads also skips reading the second
                // slot.
                if (busy != null) return@launch
                val second = withContext(Dispatchers.IO) { slotState(card, 1) }
                val protection2 = withContext(Dispatchers.IO) {
                    if (twoSlots) card.protection(
                        1, second == SdCard.State.INSERTED || second == SdCard.State.EJECTED,
                    ) else null
                }
                val shown2 = withContext(Dispatchers.IO) {
                    if (twoSlots) slotInfo(second, 1) else SlotShown("No card")
                }
                if (busy != null) return@launch
                slotShown = slot
                state = s
                secondState = second
                secondShown = shown2
                writeProtected = protection
                secondWriteProtected = protection2
                memoryStickPro = pro
                // These run only after all the new card state is published.
                sayStartPutInError()
                nextStartCard()
            }
        }
    }

    fun cancelFiles() {
        // The cancellingFiles guard makes repeated taps send one cancel only.
        if (canCancelFiles && !cancellingFiles) {
            // Each cancel hook is copied to a local once, so a null check and the later use see
            // the same value; the link hook wins over any card cancel.
            val linkCancel = linkCancel
            if (linkCancel != null) {
                cancellingFiles = true
                activity.lifecycleScope.launch(Dispatchers.IO) { linkCancel() }
                return
            }
            val cardCancel = cardCancel
            if (cardCancel != null) {
                // The flag is raised before the stream is closed. Closing the input from another
                // thread is what unblocks a copy stuck in a read.
                cardCancel.set(true)
                cancellingFiles = true
                val usbCopyInput = usbCopyInput
                if (usbCopyInput != null) {
                    activity.lifecycleScope.launch(Dispatchers.IO) { closeQuietly(usbCopyInput) }
                    // Without a USB stream, only the flag is set and the copy must notice it by
                    // itself.
                    return
                }
            } else {
                val cancellation = card?.cancelJob()
                // Nothing can be cancelled, so cancelling is switched off rather than left
                // pending.
                if (cancellation == null) {
                    canCancelFiles = false
                    return
                }
                cancellingFiles = true
                activity.lifecycleScope.launch(Dispatchers.IO) { closeCancellationInput(cancellation) }
            }
        }
    }

    /**
     * Yields the session file's parent folder only when that folder sits directly inside sessions;
     * for sessions/a/b it gives sessions/a, anything else gives null. Canonical files make
     * differently written paths compare equal.
     */
    private fun getMachineDir() = FrondActivity.running?.session?.let { File(it).absoluteFile.parentFile }?.takeIf { it.parentFile?.canonicalFile == sessions.canonicalFile }

    internal val sessions: File
        get() = Sessions.folder(activity.applicationContext)

    internal fun slotInfo(state: SdCard.State, slot: Int = 0): SlotShown {
        // The CompactFlash slot; a PC Card on a Geofox.
        if (device.compactFlash && slot == 1) {
            val what = when {
                state == SdCard.State.NONE -> "No card"
                device.geofox -> "PC Card"
                else -> "CompactFlash card"
            }
            return SlotShown(what, null, null, null, false, false, null)
        }
        val machine = getMachineDir()
        // Only slot 0 shows a pending swap.
        val swapping = slot == 0 && SdCard.pendingFor(
            activity.applicationContext, FrondActivity.running?.session,
        ) != null
        if (state == SdCard.State.PALM_WIFI) {
            return SlotShown("Palm Wi-Fi Card", null, null, null, false, false, null)
        }
        val gen = if (slot == 0) device.cardLabel else "SD card"
        // Without a machine folder only the generic label is shown.
        if (machine == null) {
            return SlotShown(
                if (state == SdCard.State.NONE) "No card" else gen, null, null, null, swapping,
                false, null,
            )
        }
        val library = Cards.libraryFor(sessions)
        val entry = Cards.readSlot(machine, slot)
        val image = Cards.cardFileIn(machine, slot)
        // A 68k machine with a card present but no card file: only the live status is shown.
        if (device.runs68k && image == null && (state == SdCard.State.INSERTED ||
                state == SdCard.State.EJECTED)
        ) {
            return SlotShown(gen, null, null, null, false, true, null)
        }
        var what = when {
            state == SdCard.State.NONE -> "No card"
            // Falls back to the file's kind name when the library entry has no readable name.
            image != null && entry.card != null -> Cards.readCard(
                Cards.entryDir(library, entry.card),
            )?.name ?: Cards.kindName(Cards.kindOfFile(image))
            image != null -> Cards.kindName(Cards.kindOfFile(image))
            else -> gen
        }
        // Nothing in the slot, but a card is linked: name it, and the machine holding it if any.
        if (state == SdCard.State.NONE && entry.link != null) {
            val linked = Cards.readCard(Cards.entryDir(library, entry.link))
                ?: return SlotShown(what, null, null, null, swapping, false, entry.link)
            // The card file still in its library entry means no machine holds it; otherwise the
            // holder is named, or "another machine".
            val held = File(Cards.entryDir(library, entry.link), Cards.fileOfKind(linked.kind))
                .isFile
            val holder = if (held) null else linked.machine?.let {
                Cards.machineName(File(sessions, it))
            } ?: "another machine"
            return SlotShown(
                what, linked.name, linked.id, holder, swapping, false, entry.link,
            )
        }
        return SlotShown(what, null, null, null, swapping, false, entry.link)
    }

    /** The open card picker, or null. */
    var picker by mutableStateOf<Picker?>(null)

    var pickerLinking by mutableStateOf<Pair<Cards.Card, List<CardChoices.LinkOption>>?>(
        null,
    )
    var pickerMaking by mutableStateOf(false)
    var confirmingChange by mutableStateOf(false)

    /** The card picker's contents: its title, the choices offered, the one selected and the current one. */
    class Picker(
        val title: String,
        val choices: List<CardChoices.Choice>,
        val selected: String?,
        val current: String?,
    )

    /**
     * Open the card picker for a slot, keeping the current selection when it's already open.
     */
    fun openPicker(select: String? = null, slot: Int = cardSlot) {
        // Slot 1 on a CompactFlash machine has no picker.
        if (device.compactFlash && slot == 1) return
        val machine = getMachineDir()
        if (machine != null && busy == null && !waiting() &&
            stateOf(slot) != SdCard.State.PALM_WIFI && !shownOf(slot).pending &&
            !shownOf(slot).oldPlace &&
            selectSlot(slot)
        ) {
            // Read before launching, since the picker is replaced only once the choices arrive.
            val kept = picker?.selected
            val reopening = picker != null
            activity.lifecycleScope.launch {
                // Choices are built off the main thread; the assignment runs back on the scope's
                // main dispatcher.
                picker = withContext(Dispatchers.IO) {
                    CardChoices.choices(machine, slot, select, reopening, kept, sessions)
                }
            }
        }
    }

    /** A row taps: the selection moves, the sheet waiting on OK. */
    fun pick(id: String?) {
        picker = picker?.let { Picker(it.title, it.choices, id, it.current) }
    }

    /**
     * OK applies the selection and the sheet closes; with a card inserted, it asks first.
     */
    fun pickerOk() {
        val open = picker ?: return
        // An unchanged selection, including both null, closes without touching the card.
        if (open.selected == open.current) {
            picker = null
            return
        }
        // The picker stays open so confirmChange can still read the selection.
        if (stateOf(cardSlot) == SdCard.State.INSERTED) {
            confirmingChange = true
        } else {
            picker = null
            changeCard(open.selected)
        }
    }

    /** The change dialog answers: only a yes applies, and the pick holds until then. */
    fun confirmChange(yes: Boolean) {
        confirmingChange = false
        // A picker closed meanwhile leaves nothing to apply; a no leaves it open.
        val open = picker ?: return
        if (!yes) return
        picker = null
        changeCard(open.selected, ejectConfirmed = true)
    }

    /**
     * Change the card: eject and take out whatever is in the slot, then put [to] in, if any.
     * On a Zaurus an inserted card is only ejected once [ejectConfirmed].
     */
    fun changeCard(to: String?, ejectConfirmed: Boolean = false) {
        val machine = getMachineDir() ?: return
        job("Changing the card", "Couldn't change the card") { c ->
            when (c.state()) {
                SdCard.State.PALM_WIFI -> throw SdCard.Failed("Eject the Palm Wi-Fi Card first.")
                SdCard.State.INSERTED -> {
                    if (device.zaurus && !ejectConfirmed) throw SdCard.Failed(
                        "Unmount the card in Qtopia, then eject it in Frond.",
                    )
                    c.eject()
                }
                else -> {}
            }
            val slot = c.slot
            // The state is read again because the eject above changes it.
            if (c.state() != SdCard.State.NONE) {
                val (hex, prot) = c.takeOut()
                // A non-null result is a message: the old card couldn't go back to the library, so
                // the new one is never put in.
                Cards.tookOut(sessions, machine, hex, prot, slot)?.let {
                    throw SdCard.Failed(it)
                }
            }
            // A null target only empties the slot.
            if (to == null) return@job
            val (card, why) = Cards.toRunning(sessions, machine, to, slot)
            card ?: throw SdCard.Failed(why ?: "Couldn't find that card.")
            try {
                // copyOf(32) pads a shorter identity with zero bytes or cuts a longer one, so hex
                // always gets exactly 32 bytes: a 16-byte identity gains 16 zero bytes.
                c.putIn(Cards.hex(card.identity.copyOf(32)), card.writeProtected)
            } catch (e: Exception) {
                // Tell the library the card didn't go in.
                Cards.putInFailed(sessions, machine, to, slot)
                // Rethrown after the library is told, so the job still reports the failure.
                throw e
            }
        }
    }

    /** Creates a blank CompactFlash card of [mib] MiB in slot 1. */
    fun createCompactFlash(mib: Int) {
        if (device.compactFlash && selectSlot(1)) job(
            "Creating", "Couldn't create the CompactFlash card", true,
        ) { it.createCompactFlash(mib) }
    }

    fun insertCompactFlash(uri: Uri) {
        if (device.compactFlash && selectSlot(1)) job(
            "Copying", "Couldn't insert the CompactFlash card", true,
        ) { it.insertCompactFlash(uri) }
    }

    /**
     * Queue Zaurus IPK packages onto the card in [slot], reporting the ones that fail.
     */
    fun queueZaurusPackages(uris: List<Uri>, slot: Int) {
        if (!device.zaurus || uris.isEmpty() || !selectSlot(slot)) return
        job("Queuing packages", "Couldn't queue all packages", true) { c ->
            val failures = mutableListOf<String>()
            var queued = 0
            for ((i, uri) in uris.withIndex()) {
                // Checked before each package, and again after a failure, so a cancel ends the job
                // rather than being listed as a failure.
                if (c.cancelled) throw SdCard.Failed("File transfer cancelled.", "cancelled")
                try {
                    c.queueZaurusPackage(uri)
                    queued += 1
                } catch (e: Exception) {
                    if (c.cancelled) throw SdCard.Failed(
                        "File transfer cancelled.", "cancelled",
                    )
                    failures += "${displayName(uri) ?: "IPK package"}: ${SdCard.message(e)}"
                }
                // Float progress: with 3 packages it steps 0.33, 0.67, 1.0.
                progressed((i + 1f) / uris.size)
            }
            if (failures.isNotEmpty()) {
                // The queued count leads only when at least one package went in.
                val lead = if (queued == 0) "" else
                    "$queued queued. Reinsert the card and open Add/Remove Software " +
                        "on the Zaurus.\n\n"
                throw SdCard.Failed(lead + failures.joinToString("\n"))
            }
            // The job block runs off the UI thread, so the note is set on it.
            activity.runOnUiThread {
                note = "$queued queued. Reinsert the card and open Add/Remove Software " +
                    "on the Zaurus."
            }
        }
    }

    /** Puts the linked card back into [slot] when no other machine holds it. */
    fun insertLinked(slot: Int = 0) {
        val shown = shownOf(slot)
        val id = shown.linkedId ?: return
        // A card held by another machine, or a slot that can't be selected, is left alone.
        if (shown.linkedHolder != null || !selectSlot(slot)) return
        changeCard(id)
    }

    /** Makes a new card in the library, then reopens the picker with it selected. */
    fun makeCard(cardName: String, kind: String, size: Int) {
        // The making sheet closes even when a job is already running.
        pickerMaking = false
        if (busy != null) return
        val cancel = AtomicBoolean(false)
        cardCancel = cancel
        canCancelFiles = true; cancellingFiles = false
        busy = "Making the card"; progress = null
        activity.lifecycleScope.launch {
            // Carries the entry's folder name out of the IO block, for selecting it afterwards.
            val open = Ref.ObjectRef<String>()
            val err = withContext(Dispatchers.IO) {
                try {
                    // A blank name becomes "New card".
                    makeCardWithProgress(this@RunningModel, cardName.ifBlank { "New card" }, kind, size, cancel, open)
                } catch (e: Exception) {
                    SdCard.message(e)
                }
            }
            // Reset after the IO block ends, whatever its outcome.
            cardCancel = null
            busy = null; progress = null; canCancelFiles = false; cancellingFiles = false
            // Only a clean make reopens the picker, with the new card selected; the cancel text
            // marks a cancel rather than an error.
            if (err == null) openPicker(select = open.element)
            else if (err == "Copy cancelled.") note = "Cancelled" else alert = "Couldn't make the card" to err
        }
    }

    var apps: List<PalmDatabases.Info> by mutableStateOf(emptyList())
        private set
    var appsNote: String? by mutableStateOf(null)
        private set

    var installedPrograms: List<String> by mutableStateOf(emptyList())
        private set

    /** Works out, off the main thread, which machines the picker's selected card can be linked to. */
    fun startPickerLink() {
        val p = picker ?: return
        val id = p.selected ?: return
        val dir = getMachineDir() ?: return
        activity.lifecycleScope.launch {
            // The card is read on the IO thread; the result is stored into pickerLinking only
            // after it returns.
            pickerLinking = withContext(Dispatchers.IO) {
                pickerLinkOptions(this@RunningModel, id, dir)
            }
        }
    }

    /** Removes the link of the card shown in slot [i], then refreshes. */
    fun unlink(i: Int) {
        val dir = getMachineDir() ?: return
        val id = shownOf(i).linkId ?: return
        // Only one job runs at a time: busy is set on the main thread before launching, so a
        // second call made before this one finishes returns here.
        if (busy != null) return
        busy = "Unlinking"
        activity.lifecycleScope.launch {
            val error = withContext(Dispatchers.IO) {
                // Only IOException becomes an alert; any other exception escapes the coroutine.
                try { unlinkError(this@RunningModel, id, dir, i) } catch (e: IOException) {
                    e.message ?: "Something went wrong."
                }
            }
            busy = null
            if (error != null) alert = "Couldn't unlink the card" to error
            refresh()
        }
    }

    /** Links [card] to each of [machines], then reopens the picker on that card. */
    fun linkFromPicker(card: Cards.Card, machines: List<File>) {
        // Cleared before the machine folder check, so the link choice closes even when nothing is
        // done.
        pickerLinking = null
        val dir = getMachineDir() ?: return
        activity.lifecycleScope.launch {
            // The machines whose slot linked another card before.
            val moved = ArrayList<String>()
            val error = withContext(Dispatchers.IO) {
                try {
                    linkFromPickerError(this@RunningModel, card, machines, dir, moved)
                } catch (e: IOException) {
                    e.message ?: "Something went wrong."
                }
            }
            if (error != null) {
                alert = "Couldn't link the card" to error
            } else if (machines.isNotEmpty()) {
                note = machines.joinToString(", ") { Cards.machineName(it) } + " now linked to " + card.name
            }
            // The picker is reopened on failure too, so it shows whatever links now exist.
            openPicker(card.id)
            refresh()
        }
    }

    /** Runs [work] against the handheld's databases while showing [label] as busy; a failure is
     * shown under [failTitle]. */
    fun palm(label: String, failTitle: String, work: (PalmDatabases) -> Unit) {
        val d = databases ?: return
        // Skipped entirely, with no alert, while another job runs or waiting() holds.
        if (busy != null || waiting()) return
        busy = label
        activity.lifecycleScope.launch {
            val error = withContext(Dispatchers.IO) { palmWorkError(work, d) }
            busy = null
            if (error != null) alert = failTitle to error
        }
    }

    /** Installs the files behind [uris], then reloads the app list. */
    fun install(uris: List<Uri>) {
        val d = databases ?: return
        if (uris.isEmpty() || busy != null || waiting()) return
        busy = "Installing"
        activity.lifecycleScope.launch {
            // What was installed last, used as the note when there was a single file.
            var installed = ""
            val result = withContext(Dispatchers.IO) {
                InstallBatch.run(uris, { uri -> displayName(uri) ?: "A file" },
                    { number, total ->
                        if (total > 1) activity.runOnUiThread {
                            // Posted to the UI thread; a single-file install shows no count. A count
                            // that arrives after the batch ended (busy cleared) is dropped.
                            if (busy != null) busy = "Installing $number of $total"
                        }
                    },
                    { uri -> installed = d.install(uri) })
            }
            busy = null
            val summary = result.summary()
            if (summary != null) {
                alert = "Couldn't install" to summary
            } else {
                note = if (uris.size == 1) {
                    installed
                } else if (device.installsToCard) {
                    "${uris.size} files copied to the SD card"
                } else {
                    "${uris.size} applications installed"
                }
            }
            loadApps()
        }
    }

    /**
     * waiting() isn't consulted here, so installFrondBench can still return without acting when
     * this is true.
     */
    val canInstallFrondBench: Boolean get() = databases != null && busy == null

    /** Installs FrondBench onto the handheld, then reloads the app list. */
    fun installFrondBench() {
        val d = databases ?: return
        if (busy != null || waiting()) return
        busy = "Installing"
        activity.lifecycleScope.launch {
            val error = withContext(Dispatchers.IO) {
                try {
                    d.install { FrondBench.open(activity.applicationContext) }
                    null
                } catch (e: Exception) {
                    // Exceptions other than PalmDatabases.Failed get a fixed generic message.
                    if (e is PalmDatabases.Failed) e.message else "Couldn't install FrondBench."
                }
            }
            busy = null
            if (error != null) alert = "Couldn't install" to error
            else note = "FrondBench installed"
            loadApps()
        }
    }

    /** Reads the list of applications on the handheld, unless a debugger is being waited for. */
    fun loadApps() {
        val d = databases ?: return
        // While waiting for gdb, apps and appsNote keep their last values.
        if (waitingForGdb) return
        activity.lifecycleScope.launch {
            val message = Ref.ObjectRef<String?>()
            // On failure apps becomes empty; a sleeping device also leaves a note. A successful
            // read clears appsNote back to null.
            apps = withContext(Dispatchers.IO) {
                try {
                    RunningSheets.applications(d.list())
                } catch (e: Exception) {
                    Log.w("Frond", "application list: ${e.message}")
                    if (e is PalmDatabases.Failed && e.code == "asleep") message.element = "The device is asleep"
                    emptyList()
                }
            }
            appsNote = message.element
        }
    }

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
            val reply = withContext(Dispatchers.IO) { refreshInstalledProgramsReply(link) }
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

    /** Counts the name lookups, so only the latest one's list is shown. */
    internal var asks = 0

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
        activity.lifecycleScope.launch { lookupNames(seq, what, databases) }
    }

    /**
     * Fetches the device's database list off the main thread, keeps only applications when
     * launching, and hands the result over unless a newer lookup has been made meanwhile.
     */
    private suspend fun lookupNames(asked: Int, what: String, databases: PalmDatabases) {
        val sleeping = Ref.ObjectRef<String?>()
        val list = withContext(Dispatchers.IO) { loadDatabases(databases, sleeping) }
        // A newer request changes asks, so a stale list must not replace its result or end its
        // listing state.
        if (asked != asks) return
        found = if (what == "launch") list.filter { it.application } else list
        foundNote = sleeping.element
        listing = false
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
        } catch (e: IOException) {
            "Couldn't write the file."
        } catch (e: SecurityException) {
            "Couldn't write the file."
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
        val reply = link.request(command, timeout = 30)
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

    // Counts power changes, so an older change stops polling once a newer one starts.
    private var phoneOperation = 0

    // Asks the device whether Hold is on and shows the answer.
    fun readHold() {
        val l = link
        if (l != null && device.holdPresent && !waitingForGdb) {
            activity.lifecycleScope.launch {
                val reply = withContext(Dispatchers.IO) { l.request("hold-state", timeout = 30L) }
                // A failed reply or any answer other than on or off leaves Hold as null, which
                // also makes changeHold do nothing.
                hold = if (reply.ok) {
                    when (reply.message) {
                        "on" -> true
                        "off" -> false
                        else -> null
                    }
                } else {
                    null
                }
            }
        }
    }

    // Switches Hold, then reads it back so the display shows what the device really did.
    fun changeHold(on: Boolean) {
        if (device.holdSupported && hold != null) {
            device("Changing Hold", "Couldn't change Hold", false) { l ->
                val set = l.request("hold", if (on) "on" else "off", 30L)
                // Read back even when setting failed, so the display follows the device.
                val state = l.request("hold-state", timeout = 30L)
                val now = if (state.ok) {
                    when (state.message) {
                        "on" -> true
                        "off" -> false
                        else -> null
                    }
                } else {
                    null
                }
                activity.runOnUiThread { hold = now }
                // A failure to set is reported ahead of a failure to read back; null only when
                // both succeeded.
                if (!set.ok) set.message else if (!state.ok) state.message else null
            }
        }
    }

    var phone by mutableStateOf<PhoneRadio?>(null)
        private set

    // The power state the radio is being switched to, or null when no switch is under way.
    var phonePowerTarget by mutableStateOf<Boolean?>(null)
        private set

    fun readPhone() {
        if (device.phoneRadio && !waitingForGdb) {
            activity.lifecycleScope.launch { refreshPhone() }
        }
    }

    suspend fun refreshPhone() {
        val l = link ?: return
        // Skipped while another device operation is busy, so polling never runs alongside it.
        if (!device.phoneRadio || waitingForGdb || busy != null) return
        val response = withContext(Dispatchers.IO) { l.request("phone-state", timeout = 5L) }
        if (response.ok) acceptPhone(response.message)
    }

    private fun acceptPhone(message: String) {
        val radio = PhoneRadio.parse(message) ?: return
        phone = radio
        // The switch is finished once the radio reports the power state that was asked for.
        if (phonePowerTarget == radio.powered) phonePowerTarget = null
    }

    fun changePhonePower(on: Boolean) {
        val l = link ?: return
        val current = phone ?: return
        // Only one switch runs at a time, and none starts when the radio is already in the
        // requested state.
        if (waitingForGdb || busy != null || phonePowerTarget != null || current.powered == on) return
        phonePowerTarget = on
        val operation = ++phoneOperation
        activity.lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) { l.request("phone-power", if (on) "on" else "off", 30L) }
            if (!response.ok) {
                phonePowerTarget = null
                alert = "Couldn't change the radio" to response.message
                return@launch
            }
            acceptPhone(response.message)
            // The radio takes a while to switch; poll it once a second for up to six seconds.
            repeat(6) {
                // Stop when a newer power change has started, or when the radio has already
                // reported the target state and so cleared the target.
                if (operation != phoneOperation || phonePowerTarget == null) return@launch
                delay(1000L)
                refreshPhone()
            }
            // Give up after six polls, but only for the latest change, so an older loop never
            // clears a newer change's target.
            if (operation == phoneOperation) phonePowerTarget = null
        }
    }

    fun changePhoneSim(inserted: Boolean) {
        // An unknown SIM state leaves nothing to change.
        if (phone?.simInserted == null) return
        val current = phone
        // The SIM is only changed while the radio is off and no power switch is pending.
        if (current != null && !current.powered && phonePowerTarget == null) {
            changePhone("phone-sim", if (inserted) "in" else "out", "Couldn't change the SIM")
        }
    }

    fun changePhoneSignal(signal: Int) {
        if (phone?.signal == signal) return
        if (phone == null) return
        changePhone("phone-signal", signal.toString(), "Couldn't change the signal")
    }

    private fun changePhone(command: String, value: String, failure: String) {
        device("Changing phone settings", failure, false) { l ->
            val reply = l.request(command, value, 5L)
            if (reply.ok) activity.runOnUiThread { acceptPhone(reply.message) }
            if (reply.ok) null else reply.message
        }
    }

    /** The machine's settings, as stored for its session. */
    var settings by mutableStateOf(machineSettings())
        private set

    /** Print notices shared by every printer of this machine. */
    private val printNotices = PrintNotices(activity.applicationContext, device)

    private val inBackground = { FrondActivity.running?.inBackground == true }

    val printer: PrinterModel? = link?.let { l ->
        PrinterModel(
            activity,
            device,
            l,
            sessionId,
            settings.usbPort,
            settings.wifiModule,
            printNotices,
            inBackground,
            { settings.infrared == "printer" },
            { alert = "USB printer" to it },
        )
    }

    // Each print source is given the name of whatever else currently holds its port, or null when it is free.
    val irPrinter: PrintJobs? = link?.let { l ->
        PrintJobs(
            activity,
            device,
            l,
            "ir-printer",
            "print-ir",
            "Infrared printer",
            printNotices,
            inBackground,
            {
                // The infrared port counts as taken when a USB printer is plugged in or the serial
                // port is set to a printer.
                if (printer?.plugged == true || settings.serial == "plp-printer" || settings.serial == "printer") {
                    "infrared printer"
                } else {
                    null
                }
            },
            { alert = "Infrared printer" to it },
        )
    }

    val plpPrinter: PrintJobs? = link?.let { l ->
        PrintJobs(
            activity,
            device,
            l,
            "plp-printer",
            "print-plp",
            "PC printer",
            printNotices,
            inBackground,
            { if (settings.infrared == "printer") "PC printer" else null },
            { alert = "PC printer" to it },
        )
    }

    val serialPrinterJobs: PrintJobs? = link?.let { l ->
        PrintJobs(
            activity,
            device,
            l,
            "serial-printer",
            "print-serial",
            "Serial printer",
            printNotices,
            inBackground,
            { if (settings.infrared == "printer") "serial printer" else null },
            { alert = "Serial printer" to it },
        )
    }

    val printSources: List<PrintJobs> = listOfNotNull(irPrinter, plpPrinter, serialPrinterJobs)

    init {
        // Each printer's prints are fetched while its port is set to it.
        irPrinter?.startPolling { settings.infrared == "printer" }
        plpPrinter?.startPolling { settings.serial == "plp-printer" }
        serialPrinterJobs?.startPolling { settings.serial == "printer" }
    }

    fun acceptDanaView(view: DanaView) {
        if (settings.danaView != view) {
            settings = settings.copy(danaView = view)
        }
    }

    /** The microphone as the core reports it: "on", "off", "off <why>", or "pending" while a toggle waits. */
    private val microphoneState = mutableStateOf("off")
    var microphone: String
        get() = microphoneState.value
        private set(value) { microphoneState.value = value }
    private val cameraChoiceState = mutableStateOf(CameraFrames.Choice.PATTERN)
    private val cameraStatusState = mutableStateOf("pattern")
    var camera: CameraFrames.Choice
        get() = cameraChoiceState.value
        private set(value) { cameraChoiceState.value = value }
    var cameraState: String
        get() = cameraStatusState.value
        private set(value) { cameraStatusState.value = value }
    private val gamepadValueState = mutableStateOf<String?>(null)
    var gamepad: String?
        get() = gamepadValueState.value
        private set(value) { gamepadValueState.value = value }
    /** The network mode the device reports; null until it is read. */
    private val networkState = mutableStateOf<NetworkMode?>(null)
    var network: NetworkMode?
        get() = networkState.value
        private set(value) { networkState.value = value }


    /** Saves a settings change to the session, re-reads the settings and re-applies the running emulator's switches. */
    fun changeSettings(next: MachineSettings) {
        val sessionId = sessionId ?: return
        // Captured before the write so the merge and the headphone check can tell which fields
        // this change touched.
        val old = settings
        // A Dana view switch goes through the running emulator, which reports back when it is done.
        if (device.isDana() && next.danaView != old.danaView) {
            val emulator = FrondActivity.running ?: run {
                alert = "Couldn't change display" to "The emulator isn't running."
                return
            }
            // The settings are re-read whether or not the switch failed. This path never writes
            // the session itself, so other fields changed in the same call are not saved here.
            emulator.changeDanaView(next.danaView) { _, error ->
                settings = machineSettings()
                if (error != null) alert = "Couldn't change display" to error
            }
            return
        }
        try {
            Sessions.updateSettings(activity.applicationContext, sessionId) {
                cur ->
                mergeSettingsChange(cur, old, next, device)
            }
            // Re-read rather than taking next, so settings holds the merged result as stored.
            settings = machineSettings()
            // Push the runtime switches the change may drive.
            FrondActivity.running?.applyDisplay()
            FrondActivity.running?.applySpeed()
            FrondActivity.running?.applyMips()
            FrondActivity.running?.applyBarMode()
            FrondActivity.running?.applyRumble()
            FrondActivity.running?.applyRecordKey()
            FrondActivity.running?.battery?.changed(settings)
            // Headphones are re-applied only when the stored value actually changed.
            if (settings.headphonesIn != old.headphonesIn) FrondActivity.running?.applyHeadphones()
        } catch (e: Exception) {
            // On a failed write, settings is not re-read and no runtime switch is re-applied.
            alert = "Couldn't save settings" to "Couldn't write the machine settings."
        }
    }
    /** Reads the device's microphone state, unless a toggle is still pending. */
    fun readMicrophone() {
        if (!device.microphone) return
        activity.lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { link?.request("microphone-state", null, 30L) }
            // A read that lands after a toggle has started must not overwrite the "pending"
            // marker.
            if (r != null && r.ok && microphone != "pending") microphone = r.message
        }
    }

    /** A user toggling the microphone: only the activity that owns the microphone may change it; the choice is saved to the session. */
    fun changeMicrophone(on: Boolean) {
        if (!device.microphone || (FrondActivity.running != microphoneOwner))
            return
        microphoneOwner?.microphoneOnReturn(on)
        // Without a session, the owner has already been told, but the displayed state stays as it
        // was.
        val sessionId = sessionId ?: return
        try {
            Sessions.updateSettings(activity.applicationContext, sessionId) {
                it.copy(microphone = on)
            }
        } catch (e: Exception) {
            alert = "Couldn't save settings" to "Couldn't write the machine settings."
        }
        if (on) {
            // Turning on only marks the toggle as pending. acceptMicrophone, settleMicrophone or
            // cancelMicrophoneRequest resolves it later. Turning off is sent to the device
            // directly.
            microphone = "pending"
        } else {
            microphone = "off"
            activity.lifecycleScope.launch {
                withContext(Dispatchers.IO) { link?.request("microphone", "off", 30L) }
            }
        }
    }


    /** Takes a state reported for the microphone, unless a toggle is still pending. */
    fun acceptMicrophone(state: String) {
        if (device.microphone && microphone != "pending") microphone = state
    }


    /** Drops a pending toggle back to off and reads the device's actual state. */
    fun settleMicrophone() {
        if (microphone == "pending") microphone = "off"
        readMicrophone()
    }


    /** The microphone request was dropped: tell the owner and clear a pending state. */
    fun cancelMicrophoneRequest() {
        microphoneOwner?.microphoneOnReturn(false)
        if (microphone == "pending") microphone = "off"
    }


    /** A denied permission turns the microphone off and shows why. */
    fun microphoneDenied() {
        changeMicrophone(false)
        // Set after changeMicrophone, which would otherwise leave plain "off". The state word
        // comes first and the reason follows, as in the camera's "pattern $why".
        microphone = "off Permission denied"
    }


    /** Reads where the core's camera input stands. */
    fun readCamera() {
        if (!device.camera) return
        activity.lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { link?.request("camera-state", null, 30L) }
            if (r != null && r.ok) cameraFromCore(r.message)
        }
    }

    /** Adopts the core's camera state; anything not still feeding falls back to the pattern. */
    fun cameraFromCore(state: String) {
        cameraState = state
        // cameraState keeps the core's full text, while the choice drops to the pattern.
        if (!CameraFrames.stillFeeding(state)) camera = CameraFrames.Choice.PATTERN
    }


    /** A user choice of camera input, handed to the activity that owns the device. */
    fun chooseCamera(choice: CameraFrames.Choice, picture: Uri? = null) {
        if (!device.camera) return
        // Same owner rule as the microphone: only the activity that owns the device acts.
        if (FrondActivity.running != microphoneOwner) return
        microphoneOwner?.chooseCamera(choice, picture)
    }


    /** The chosen camera input is feeding. */
    fun cameraChosen(choice: CameraFrames.Choice) {
        camera = choice
        cameraState = if (choice == CameraFrames.Choice.PATTERN) "pattern" else "frames"
    }

    /** The camera input failed; falls back to the pattern with the reason. */
    fun cameraFailed(why: String) {
        camera = CameraFrames.Choice.PATTERN
        cameraState = "pattern $why"
    }


    /** A denied permission falls back to the pattern. */
    fun cameraDenied() { cameraFailed("Permission denied") }


    /** Attaches or detaches the infrared keyboard. */
    fun attachKeyboard(on: Boolean) {
        if (!device.infraredKeyboard) return
        device(if (on) "Attaching" else "Detaching", if (on) "Couldn't attach the keyboard" else "Couldn't detach the keyboard", false) { l ->
            val r = l.request("keyboard-attach", if (on) "on" else "off", 30L)
            // The block returns null on success or the error text. State changes are posted to the
            // UI thread.
            if (r.ok) activity.runOnUiThread { keyboard = r.message == "attached" }
            // An attached keyboard needs the driver on the device; warn when the database list lacks it.
            if (r.ok && r.message == "attached") {
                // The driver check only warns. A failed list request is silent and the attach
                // still counts as a success.
                val l = l.request("db-list", null, 30L)
                if (l.ok && !PalmDatabases.keyboardDriverInstalled(PalmDatabases.parseList(l.message)))
                    activity.runOnUiThread {
                        alert = "No keyboard driver" to "Install Palm's Universal Wireless Keyboard driver 1.13 in the device and turn it on in Keyboard."
                    }
            }
            if (r.ok) null else r.message
        }
    }


    /** Reads the game controller state from the device. */
    fun readGamepad() {
        val l = link ?: return
        if (!device.clieGamepad || waitingForGdb) return
        activity.lifecycleScope.launch { val r = withContext(Dispatchers.IO) { l.request("gamepad-state", null, 30L) }; if (r.ok) adoptGamepad(r.message) }
    }

    private fun adoptGamepad(message: String) {
        gamepad = RunningMenu.gamepadState(message)
        FrondActivity.running?.gamepadStateRead(gamepad)
    }


    /** A user plugging in or unplugging the game controller; a successful change is saved to the session. */
    fun changeGamepad(on: Boolean) {
        // A null gamepad means no state has been read yet, so no change is offered.
        if (!device.clieGamepad || gamepad == null) return
        device(if (on) "Plugging in" else "Unplugging", "Couldn't change the game controller", false) { l ->
            val t = l.request("gamepad", if (on) "on" else "off", 30L)
            // Read back even when the toggle failed, so the shown state matches the device.
            val read = l.request("gamepad-state", null, 30L)
            if (read.ok) activity.runOnUiThread { adoptGamepad(read.message) }
            if (t.ok) {
                val sessionId = sessionId
                if (sessionId != null) {
                    try {
                        Sessions.updateSettings(activity.applicationContext, sessionId) {
                            it.copy(gamepad = on)
                        }
                    } catch (_: Exception) {}
                }
            }
            // A toggle error is reported ahead of a read error. null means success.
            if (!t.ok) t.message else if (!read.ok) read.message else null
        }
    }

    /** Reads the current network mode from the device. */
    fun readNetwork() {
        val link = this.link
        // Does nothing without a link or while waitingForGdb is set.
        if (link == null || waitingForGdb) return
        activity.lifecycleScope.launch {
            val reply = withContext(Dispatchers.IO) { link.request("network-mode") }
            if (reply.ok) network = NetworkMode.byId(reply.message)
        }
    }

    /** Asks the device to change its network mode and keeps the mode it reports back. */
    fun changeNetwork(mode: NetworkMode) {
        device("Changing the network", "Couldn't change the network", false) { l ->
            val reply = l.request("network-mode", mode.id, 30)
            if (reply.ok) {
                activity.runOnUiThread { network = NetworkMode.byId(reply.message) }
            }
            // Null when the reply is ok, otherwise the reply's message.
            if (reply.ok) null else reply.message
        }
    }

    private val beamState = mutableStateOf(CoreLink.Status())
    var beam: CoreLink.Status
        get() = beamState.value
        internal set(value) {
            beamState.value = value
        }

    private val beamRelayState = mutableStateOf(NetRelay.Status())
    var beamRelay: NetRelay.Status
        get() = beamRelayState.value
        internal set(value) {
            beamRelayState.value = value
        }

    /**
     * Each call launches new collectors that run until activity.lifecycleScope ends, so calling
     * twice doubles them.
     */
    fun watchBeam() {
        // Mirror the infrared relay and link states into the observable values.
        activity.lifecycleScope.launch {
            IrRelay.status.collect {
                beamRelay = it
            }
        }
        activity.lifecycleScope.launch {
            // A change of the link's active flag also re-reads the keyboard.
            IrLink.status.collect(BeamWatcher(this@RunningModel))
        }
    }

    /** Chooses what the infrared port talks to and remembers it for this session. */
    fun changeBeam(choice: String) = device("Changing infrared beaming", "Couldn't change infrared beaming", false) { l ->
        // Leaving printer mode drops the queued print jobs once the link change succeeded.
        val wasPrinter = settings.infrared == "printer" && choice != "printer"
        // The session copy is written before the link is applied, whatever apply returns.
        try {
            sessionId?.let { Sessions.updateSettings(activity.applicationContext, it) { saved ->
                saved.copy(infrared = choice)
            } }
        } catch (e: Exception) {
            activity.runOnUiThread { alert = "Couldn't save settings" to "Couldn't write the machine settings." }
        }
        activity.runOnUiThread { settings = settings.copy(infrared = choice) }
        if (InfraredChoice.linkId(choice) != null) {
            FrondActivity.running?.askLocalNetwork()
        }
        // The block yields the IrLink.apply result; as in changeNetwork, null means success, so
        // queued print jobs are dropped only when printer mode was left and apply returned null.
        IrLink.apply(activity.applicationContext, l, choice, name, device.label)
            .also { locker -> if (wasPrinter && locker == null) irPrinter?.dropAll() }
    }

    private val serialState = mutableStateOf(CoreLink.Status())
    var serial: CoreLink.Status
        get() = serialState.value
        internal set(value) { serialState.value = value }

    private val serialRelayState = mutableStateOf(NetRelay.Status())
    var serialRelay: NetRelay.Status
        get() = serialRelayState.value
        internal set(value) { serialRelayState.value = value }

    private val usbState = mutableStateOf(NetRelay.Status())
    var usb: NetRelay.Status
        get() = usbState.value
        internal set(value) { usbState.value = value }

    private val debuggerState = mutableStateOf(NetRelay.Status())
    var debugger: NetRelay.Status
        get() = debuggerState.value
        internal set(value) { debuggerState.value = value }

    /**
     * Same as watchBeam: each call adds another set of collectors.
     */
    fun watchLinks() {
        // The serial link itself.
        activity.lifecycleScope.launch {
            SerialLink.status.collect { serial = it }
        }
        // The serial relay.
        activity.lifecycleScope.launch {
            SerialRelay.status.collect {
                serialRelay = it
            }
        }
        // The USB link.
        activity.lifecycleScope.launch {
            UsbLink.status.collect { usb = it }
        }
        // The debugger link.
        activity.lifecycleScope.launch {
            DebugLink.status.collect { debuggerState.value = it }
        }
    }

    /** Whether hot sync is routed through the serial port or through USB. */
    var serialSync by mutableStateOf(false)
        private set
    var usbSync by mutableStateOf(false)
        private set

    fun acceptSyncRoute(port: String, state: String) {
        // Only "sync" itself or a "sync " prefix counts as on; "synced" or "" turn the route off.
        val on = state == "sync" || state.startsWith("sync ")
        // A port the device can't hot sync through leaves its flag unchanged.
        if (port == "serial" && SyncProtocol.cradleHotSync(device)) serialSync = on
        if (port == "usb" && SyncProtocol.usbHotSync(device)) usbSync = on
    }

    /** Reads the sync routes of the ports that can hot sync on this device. */
    fun readSyncPorts() {
        // Serial needs both a serial port and cradle hot sync; USB needs only USB hot sync.
        val serial = device.serialPort && SyncProtocol.cradleHotSync(device)
        val usb = SyncProtocol.usbHotSync(device)
        if ((!serial && !usb)) return
        val link = this.link ?: return
        activity.lifecycleScope.launch {
            // Serial is asked first; each request waits for the one before it.
            if (serial) {
                val reply = withContext(Dispatchers.IO) { link.request("sync-route", "serial") }
                if (reply.ok) acceptSyncRoute("serial", reply.message)
            }
            if (usb) {
                val reply = withContext(Dispatchers.IO) { link.request("sync-route", "usb") }
                if (reply.ok) acceptSyncRoute("usb", reply.message)
            }
        }
    }

    /** Changes what the serial port is connected to. */
    fun changeSerial(choice: String) {
        // The flag is read here, before the block is queued, so SerialLink.apply gets the sync
        // route known when the change was asked for, not a later value.
        val syncEnabled = serialSync
        device("Changing the serial port", "Couldn't change the serial port", false) { l ->
            changeSerialWork(this, choice, syncEnabled, l)
        }
    }

    private val usbCableState = mutableStateOf(false)
    private val zaurusUsbCableState = mutableStateOf(RunningSheets.ZaurusUsbMode.fromState(""))
    private val bluetoothState = mutableStateOf(BluetoothLink.Status())
    private val radioState = mutableStateOf<String?>(null)
    internal var bluetoothEpoch = 0L
    private var bluetoothWatcher: Job? = null
    private var bluetoothRefresh: Job? = null
    private var bluetoothForeground = false
    private var radioReading = false

    fun changeUsbSync() {
        device("Changing USB HotSync", "Couldn't change USB HotSync", false) { l ->
            val r = l.request("usb-mode", "sync", 30L)
            // HotSync over the cable ends the local UsbLink, but only after the device accepted
            // it.
            if (r.ok) UsbLink.stop()
            if (r.ok) null else r.message
        }
    }

    fun changeUsb(mode: BeamMode) {
        device("Changing USB HotSync", "Couldn't change USB HotSync", false) { l ->
            UsbLink.set(activity.applicationContext, l, mode)
        }
    }

    var usbCable: Boolean
        get() = usbCableState.value
        private set(value) { usbCableState.value = value }

    var zaurusUsbCable: RunningSheets.ZaurusUsbMode
        get() = zaurusUsbCableState.value
        private set(value) { zaurusUsbCableState.value = value }

    fun acceptUsbCable(state: String) {
        when {
            // Zaurus is checked first; devices that are neither Zaurus nor USB network ignore the
            // state.
            device.zaurus -> { zaurusUsbCable = RunningSheets.ZaurusUsbMode.fromState(state) }
            device.usbNetwork -> usbCable = state.startsWith("on")
        }
    }

    fun loadUsbCable() {
        val l = link ?: return
        // Nothing is asked while waiting for GDB or on devices without a USB cable state.
        if (!device.usbNetwork && !device.zaurus || waitingForGdb) {
            return
        }
        activity.lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) {
                // Failures and error replies are dropped, so the previous cable state stays shown.
                runCatching { l.request("usb-mode", "state", 30L) }.getOrNull()
            }
            if (r?.ok == true) {
                acceptUsbCable(r.message)
            }
        }
    }

    fun changeZaurusUsbCable(mode: RunningSheets.ZaurusUsbMode) {
        // Choosing the current mode sends no request.
        if (!device.zaurus || mode == zaurusUsbCable) {
            return
        }
        device("Changing USB cable", "Couldn't change the USB cable", false) { l ->
            val r = l.request("usb-mode", mode.arg, 30L)
            if (r.ok) {
                activity.runOnUiThread {
                    // The reply message, not the requested mode, decides the shown cable state.
                    acceptUsbCable(r.message)
                }
            }
            if (r.ok) null else r.message
        }
    }

    fun changeUsbCable(on: Boolean) {
        device("Changing USB", "Couldn't change USB", false) { l ->
            val r = l.request("usb-mode", if (on) "on" else "off", 30L)
            if (r.ok) activity.runOnUiThread { usbCable = r.message.startsWith("on") }
            if (r.ok) null else r.message
        }
    }

    var bluetooth: BluetoothLink.Status
        get() = bluetoothState.value
        internal set(value) { bluetoothState.value = value }
    var radio: String?
        get() = radioState.value
        internal set(value) { radioState.value = value }

    fun watchBluetooth() {
        // Only one collector is started; later calls keep the existing watcher.
        if (bluetoothWatcher != null) {
            return
        }
        bluetoothWatcher = activity.lifecycleScope.launch {
            BluetoothLink.status.collect { status ->
                activity.runOnUiThread {
                    bluetooth = status
                    this@RunningModel.settings = this@RunningModel.settings.copy(bluetooth = status.choiceId())
                    // An unusable link clears the radio; a bonded one with pendingRadioState asks
                    // again, which still needs the foreground refresh.
                    if (!status.usable) {
                        radio = null
                    } else if (device.pendingRadioState &&
                        status.mode == BluetoothLink.Status.Mode.BONDED
                    ) {
                        readRadio()
                    }
                }
            }
        }
    }

    fun startBluetoothRefresh() {
        if (bluetoothForeground) {
            return
        }
        bluetoothForeground = true
        // Bumping the epoch makes replies requested before this start get dropped.
        bluetoothEpoch += 1
        radio = null
        bluetoothRefresh = activity.lifecycleScope.launch {
            while (isActive) {
                readRadio()
                // readRadio returns at once while a request is pending, so a reply slower than one
                // second only skips ticks.
                delay(1000)
            }
        }
    }

    fun stopBluetoothRefresh() {
        bluetoothForeground = false
        // Bumping the epoch makes an in-flight reply get dropped even if it arrives after the
        // cancel.
        bluetoothEpoch += 1
        bluetoothRefresh?.cancel()
        bluetoothRefresh = null
    }

    fun readRadio() {
        val l = link ?: return
        // Only the link of the running activity may report a radio state; a stale link clears the
        // shown value instead of querying.
        if (FrondActivity.running?.control !== l) {
            radio = null
            return
        }
        // The radioReading check keeps at most one radio request in flight, so the one-second
        // refresh loop never stacks requests behind a slow reply.
        if (!device.bluetooth || !bluetoothForeground || waitingForGdb || radioReading) {
            return
        }
        // Captured so a reply can be matched against the epoch that was current when it was
        // requested.
        val epoch = bluetoothEpoch
        radioReading = true
        activity.lifecycleScope.launch {
            try {
                val r = withContext(Dispatchers.IO) {
                    runCatching { l.request("bluetooth", "radio", 30L) }.getOrNull()
                } ?: return@launch
                // Ignore replies that arrive after the refresh stopped or the link changed.
                if (bluetoothForeground && epoch == bluetoothEpoch &&
                    FrondActivity.running?.control === l) {
                    radio = if (r.ok) r.message else null
                }
            } finally {
                // Cleared in finally so a failed, empty or cancelled request still lets the next
                // readRadio run.
                radioReading = false
            }
        }
    }

    fun changeBluetooth(choice: String) {
        device("Changing Bluetooth", "Couldn't change Bluetooth", false) { l ->
            if (sessionId != null) {
                // The choice is saved before BluetoothLink.apply runs, so it stays stored even
                // when that returns an error message.
                try {
                    Sessions.updateSettings(activity.applicationContext, sessionId) {
                        it.copy(bluetooth = choice)
                    }
                } catch (e: Exception) {
                    activity.runOnUiThread { alert = "Couldn't save settings" to "Couldn't write the machine settings." }
                }
            }
            activity.runOnUiThread {
                settings = settings.copy(bluetooth = choice)
            }
            if (InfraredChoice.linkId(choice) != null) {
                FrondActivity.running?.askLocalNetwork()
            }
            val message = BluetoothLink.apply(
                activity.applicationContext, l, choice, name, device.label, sessionId
            )
            // Reads the radio again so the new choice shows without waiting for the next refresh
            // tick.
            activity.runOnUiThread { readRadio() }
            message
        }
    }

    fun reset() {
        device("Resetting", "Couldn't reset", true) { send(it, "reset")}
    }

    private val siboSsdState = mutableStateOf(SiboSsdState(false, "", "", emptyList(), false))
    var siboSsd: SiboSsdState
        get() = siboSsdState.value
        private set(value) {
            siboSsdState.value = value
        }

    fun siboStorage(command: String = "state", argument: String = "") {
        if (!device.sibo) {
            return
        }
        device("Reading SSD slots", "Couldn't use the SSD", false) { l ->
            siboStorageWork(command, argument, this@RunningModel, l)
        }
    }

    fun siboKey(key: String) {
        // On other devices the key press is silently ignored.
        if (!device.sibo)
            return
        device("Pressing key", "Couldn't press the key", false) { call ->
            val reply = call.request("sibo-key", key, 10)
            if (reply.ok) null else reply.message
        }
    }
    fun siboBarcode(value: String, scanner: Boolean) {
        if (!device.workabout)
            return
        device("Entering barcode", "Couldn't enter the barcode", false) { call ->
            val method = if (scanner) "sibo-barcode-scan" else "sibo-barcode"
            val reply = call.request(method, value, 10)
            if (reply.ok) null else reply.message
        }
    }
    var zaurusUpdateMode by mutableStateOf<Boolean?>(null)
        private set
    fun readZaurusUpdateMode() {
        val call = link
        // Unlike the other reads, this one is also skipped while busy is set.
        if (call == null || !device.zaurus || waitingForGdb || busy != null) {
            return
        }
        activity.lifecycleScope.launch {
            val reply = withContext(Dispatchers.IO) { call.request("zaurus-update-mode-status", "", 5) }
            // A successful reply with any message other than "available" means false. A failed
            // reply means unknown (null), not false.
            zaurusUpdateMode = if (reply.ok) reply.message == "available" else null
        }
    }
    fun startUpdateMode() {
        device("Resetting", "Couldn't start update mode", true) { call ->
            send(call, "zaurus-update-mode")
        }
    }
    fun rotate() {
        device("Rotating", "Couldn't rotate", true) { call -> send(call, "rotate") }
    }
    var zaurusMmc by mutableStateOf<Boolean?>(null)
        private set

    private fun showZaurusSdFamily(reply: ControlLink.Reply) {
        if (!reply.ok) {
            return
        }
        // An unrecognised family leaves the card type unknown rather than guessing.
        zaurusMmc = when (reply.message) {
            "mmc" -> true
            "sd" -> false
            else -> null
        }
    }

    fun readZaurusSdFamily() {
        val call = link
        if (call == null || !device.zaurus || waitingForGdb) {
            return
        }
        activity.lifecycleScope.launch {
            showZaurusSdFamily(withContext(Dispatchers.IO) { call.request("zaurus-sd-family", "", 5) })
        }
    }

    fun changeZaurusSdFamily(mmc: Boolean) {
        device("Changing card type", "Couldn't change the card type", false) { call ->
            val reply = call.request("zaurus-sd-family", if (mmc) "mmc" else "sd", 5)
            // The reply reaches the shown state only through runOnUiThread, even when it failed,
            // in which case the shown value stays as it was.
            activity.runOnUiThread {
                showZaurusSdFamily(reply)
            }
            if (reply.ok) null else reply.message
        }
    }
    var zaurusCfNetwork by mutableStateOf<String?>(null)
        private set
    fun readZaurusCfNetwork() {
        val call = link
        if (call == null || !device.zaurus || waitingForGdb) {
            return
        }
        activity.lifecycleScope.launch {
            val reply = withContext(Dispatchers.IO) { call.request("zaurus-cf-network", "", 5) }
            if (reply.ok) {
                zaurusCfNetwork = reply.message
            }
        }
    }
    fun changeZaurusCfNetwork(mode: String) {
        device("Changing CF card", "Couldn't change the CF card", false) { call ->
            val reply = call.request("zaurus-cf-network", mode, 5)
            if (reply.ok) {
                activity.runOnUiThread {
                    zaurusCfNetwork = reply.message
                }
            }
            if (reply.ok) null else reply.message
        }
    }

    internal var pcLink by mutableStateOf<ZaurusPcLink?>(null)
        private set

    fun openPcLink(
        pauseAudio: Boolean,
        soundEnabled: () -> Boolean,
        onVisibilityChanged: () -> Unit,
    ) {
        val call = link
        // At most one PC link exists at a time, and none opens while the USB port is taken by the
        // cable or an attached drive.
        if (
            call == null || !device.zaurus || pcLink != null || busy != null ||
            waiting() || !RunningSheets.ZaurusUsbMode.portFree(
                zaurusUsbCable,
                zaurusUsbDriveAttached,
            )
        ) {
            return
        }
        val created = ZaurusPcLink(
            activity,
            call,
            pauseAudio,
            soundEnabled,
            {
                // Runs when the link goes away, clearing it so another can be opened.
                pcLink = null
                onVisibilityChanged()
            },
            {
                note = it
            },
        )
        // The link is published and visibility reported before the first refresh starts.
        pcLink = created
        onVisibilityChanged()
        created.refresh()
    }

    var zaurusUsbDriveAttached by mutableStateOf<Boolean?>(null)
        private set

    private fun showZaurusUsbDrive(reply: ControlLink.Reply) {
        // Only a timeout or closed link resets the state to unknown. Other failed replies keep the
        // last known value.
        if (reply.code == "timeout" || reply.code == "closed") {
            zaurusUsbDriveAttached = null
            return
        }
        if (!reply.ok) {
            return
        }
        zaurusUsbDriveAttached = when {
            reply.message == "off" -> false
            // Any message beginning with "drive " counts as attached. A message that is neither
            // this nor "off" leaves the state unknown.
            reply.message.startsWith("drive ") -> true
            else -> null
        }
    }

    fun readZaurusUsbDrive() {
        val call = link
        if (call == null || !device.zaurus || waitingForGdb) {
            return
        }
        activity.lifecycleScope.launch {
            showZaurusUsbDrive(withContext(Dispatchers.IO) { call.request("zaurus-usb-drive", "", 5) })
        }
    }

    /** Whether the Zaurus remote is attached; null while unknown. */
    private val zaurusRemoteAttachedState = mutableStateOf<Boolean?>(null)
    var zaurusRemoteAttached: Boolean?
        get() = zaurusRemoteAttachedState.value
        private set(value) { zaurusRemoteAttachedState.value = value }

    /** Copy a disk image locally and attach it to the Zaurus as a USB flash drive. */
    fun insertZaurusUsbDrive(uri: Uri) {
        val link = link ?: return
        // A new drive is refused while another operation is busy or waiting.
        if (busy != null || waiting()) return
        val cancel = AtomicBoolean(false)
        cardCancel = cancel
        canCancelFiles = true
        cancellingFiles = false
        busy = "Opening USB flash drive"
        activity.lifecycleScope.launch {
            try {
                val reply = copyAndAttachUsbDrive(link, uri, cancel)
                // A null reply means the copy was cancelled.
                if (reply == null) {
                    note = "Cancelled"
                } else {
                    showZaurusUsbDrive(reply)
                    if (!reply.ok) alert = "Couldn't insert the USB flash drive" to reply.message
                }
            } finally {
                // These are reset even if the copy or the request throws.
                cardCancel = null
                canCancelFiles = false
                cancellingFiles = false
                busy = null
            }
        }
    }

    private suspend fun copyAndAttachUsbDrive(
        link: ControlLink,
        uri: Uri,
        cancel: AtomicBoolean,
    ): ControlLink.Reply? = withContext(Dispatchers.IO) {
        // Cancelled means either the user's flag is set or the coroutine itself has been
        // cancelled, so both stop the copy.
        fun cancelled() = cancel.get() || !isActive
        // Cap at 2 TiB less one 512-byte sector.
        val budget = minOf(
            activity.cacheDir.usableSpace,
            2199023255040L,
        )
        val copy: File = try {
            File.createTempFile("zaurus-usb-", ".img", activity.cacheDir)
        } catch (e: IOException) {
            return@withContext ControlLink.Reply(
                false,
                "image",
                "Couldn't create a local copy of the image.",
            )
        }
        try {
            val input = activity.contentResolver.openInputStream(uri)
                ?: return@withContext ControlLink.Reply(
                    false,
                    "image",
                    "Couldn't open that disk image.",
                )
            usbCopyInput = input
            val copied = input.use { source ->
                BoundedCardImage.copy(
                    source,
                    copy,
                    budget,
                    ::cancelled,
                )
            }
            usbCopyInput = null
            if (!copied) {
                return@withContext ControlLink.Reply(
                    false,
                    "image",
                    "Couldn't copy the image into the available space.",
                )
            }
            // This runs on the main thread before the host request is sent.
            withContext(Dispatchers.Main.immediate) { endCancellableCopy() }
            // A cancel that lands after the copy finishes still skips the host request.
            if (cancelled()) return@withContext null
            link.request("zaurus-usb-host", copy.absolutePath, 15)
        } catch (e: IOException) {
            // A read that fails after cancellation counts as a cancel, giving a null reply, not a
            // read error.
            if (cancelled()) {
                null
            } else {
                ControlLink.Reply(
                    false,
                    "image",
                    "Couldn't read that disk image.",
                )
            }
        } catch (e: SecurityException) {
            ControlLink.Reply(
                false,
                "image",
                "Couldn't open that disk image.",
            )
        } finally {
            usbCopyInput = null
            // The temporary image is deleted on every path, including after the request has
            // returned.
            copy.delete()
        }
    }

    /** Detach the Zaurus USB flash drive. */
    fun ejectZaurusUsbDrive() {
        device("Ejecting USB flash drive", "Couldn't eject the USB flash drive", back = false) { link ->
            val reply = link.request("zaurus-usb-host", "off", 5)
            activity.runOnUiThread { showZaurusUsbDrive(reply) }
            if (reply.ok) null else reply.message
        }
    }

    fun readZaurusRemote() {
        val link = link ?: return
        if (!device.zaurus || waitingForGdb || busy != null) return
        // The state reads as unknown while the query runs, and stays null on a failed reply or an
        // unexpected message.
        zaurusRemoteAttached = null
        activity.lifecycleScope.launch {
            zaurusRemoteAttached = withContext(Dispatchers.IO) {
                val reply = readZaurusRemoteReply(link)
                if (!reply.ok) return@withContext null
                when (reply.message) {
                    "in" -> true
                    "out" -> false
                    else -> null
                }
            }
        }
    }

    /** Tell the Zaurus whether its remote is plugged in. */
    fun changeZaurusRemote(inserted: Boolean) {
        changeZaurusJack("zaurus-remote", inserted)
    }

    /** Tell the Zaurus whether headphones are plugged in. */
    fun changeZaurusHeadphones(inserted: Boolean) {
        changeZaurusJack("headphones", inserted)
    }

    private fun changeZaurusJack(command: String, inserted: Boolean) {
        device("Changing audio jack", "Couldn't change the audio jack", back = false) { link ->
            synchronized(link.audioJackLock) {
                val reply = link.request(command, if (inserted) "in" else "out", 5)
                if (!reply.ok) return@synchronized reply.message
                // Only the jack named by command can end up true, so the other jack's state is
                // always set false.
                val remote = command == "zaurus-remote" && reply.message == "in"
                val headphones = command == "headphones" && reply.message == "in"
                activity.runOnUiThread {
                    zaurusRemoteAttached = remote
                    settings = settings.copy(headphonesIn = headphones)
                }
                var persistError: String? = null
                try {
                    sessionId?.let {
                        Sessions.updateSettings(activity.applicationContext, it) { stored ->
                            stored.copy(headphonesIn = headphones)
                        }
                    }
                } catch (e: Exception) {
                    // The on-screen state is already updated at this point, so a failed write is
                    // reported only as an error message.
                    persistError = "Couldn't write the machine settings."
                }
                persistError
            }
        }
    }

    /** Press one button of the Zaurus remote. */
    fun tapZaurusRemote(key: String) {
        device("Pressing remote button", "Couldn't use the remote", back = false) { link ->
            tapZaurusKey(key, link)
        }
    }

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
            log = withContext(Dispatchers.IO) { showLogText(this@RunningModel) }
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

    /** The last failure of a file action, and the folder being listed after a change. */
    var fileError by mutableStateOf<String?>(null)
        private set
    var loadingFolder by mutableStateOf<String?>(null)
        private set

    private fun finishMutation(c: SdCard) {
        c.finishMutation()
        activity.runOnUiThread {
            fileError = null
            loadingFolder = path
            note = null
        }
    }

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

    /** Runs [work] on the Dana's cards, then reads them again; a failure is shown as an alert. */
    internal fun danaJob(work: (DanaCards) -> Unit = {}) {
        val cards = danaCards ?: return
        if (busy != null || waiting()) return
        busy = "Changing the card"
        activity.lifecycleScope.launch {
            val error = withContext(Dispatchers.IO) {
                val result = try {
                    work(cards)
                    null
                } catch (e: Exception) {
                    e.message ?: "Couldn't change the card."
                }
                // The cards are refreshed whether the change succeeded or failed; a failed
                // refresh is dropped.
                try { cards.refresh() } catch (_: Exception) {}
                result
            }
            busy = null
            if (error != null) alert = "Couldn't change the card" to error
        }
    }

    companion object {
        /** The removable CF slot on the machines that have one. */
        internal const val CF_SLOT = 1

        /** How many times the slots are read again for a start-up put-in. */
        private const val START_READS = 5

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

        /** Applies a serial choice and remembers it in the session settings. */
        internal fun changeSerialWork(
            model: RunningModel, choice: String, retry: Boolean, l: ControlLink
        ): String? {
            val serialBefore = model.settings.serial
            if (InfraredChoice.linkId(choice) != null) {
                FrondActivity.running?.askLocalNetwork()
            }
            // Printer choices are only remembered once they were applied successfully.
            val printing = serialBefore in setOf("plp-printer", "printer") ||
                choice in setOf("plp-printer", "printer")
            if (!printing) {
                // Non-printer choices are stored before applying, so they are kept even when
                // SerialLink.apply fails.
                changeSerialRemember(model, choice)
            }
            // Beam is requested only for a saved session on a 68k device.
            val beam = model.sessionId != null && model.device.runs68k
            val message = SerialLink.apply(
                model.activity.applicationContext, l, choice, model.name, model.device.label,
                retry, beam
            )
            if (printing && message == null) {
                changeSerialRemember(model, choice)
            }
            // Devices with a serial keyboard need the keyboard reader.
            if (model.device.serialKeyboard) {
                model.activity.runOnUiThread { FrondActivity.running?.readKeyboard() }
            }
            return message
        }

        private fun changeSerialRemember(model: RunningModel, choice: String) {
            // Store the choice in the saved session and in the live settings.
            if (model.sessionId != null) {
                try {
                    Sessions.updateSettings(model.activity.applicationContext, model.sessionId) {
                        it.copy(serial = choice)
                    }
                } catch (e: Exception) {
                    model.activity.runOnUiThread { model.alert = "Couldn't save settings" to "Couldn't write the machine settings." }
                }
            }
            model.activity.runOnUiThread {
                model.settings = model.settings.copy(serial = choice)
            }
        }

        /**
         * Sends one SSD request to a SIBO machine and shows the slots it reports: `sibo-ssd` with
         * the [command] ("state", or the change) and its [argument]. The reply holds one line
         * each: "open" or "closed" for the door, slot A's image, slot B's image, "spell" when the
         * factory Acorn Spell SSD is fitted, then the images that can be fitted.
         */
        internal fun siboStorageWork(
            command: String, argument: String, model: RunningModel, l: ControlLink
        ): String? {
            val reply = l.request("sibo-ssd", if (argument.isEmpty()) command else "$command $argument", 10)
            if (!reply.ok) return reply.message
            val lines = reply.message.lines()
            val state = SiboSsdState(
                lines.getOrNull(0) == "open",
                lines.getOrNull(1).orEmpty(),
                lines.getOrNull(2).orEmpty(),
                lines.drop(4).filter { it.isNotEmpty() },
                lines.getOrNull(3) == "spell",
            )
            model.activity.runOnUiThread { model.siboSsd = state }
            return null
        }
    }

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

/** Whether the device can HotSync over the network, and so needs no cradle for it. */
internal fun supportsNetworkHotSync(device: Device): Boolean = device.palmOs && device.network

// Applies every setting that differs between old and next onto cur,
// skipping those the device does not support.
fun mergeSettingsChange(
    cur: MachineSettings,
    old: MachineSettings,
    next: MachineSettings,
    device: Device
): MachineSettings {
    // Starts from cur, so a field equal in old and next keeps cur's value: cur.speed 2, old and
    // next 1, result 2.
    var res = cur
    with(next) {
        if (size != old.size)
            res = res.copy(size = size)
        if (smoothing != old.smoothing)
            res = res.copy(smoothing = smoothing)
        if (showMips != old.showMips)
            res = res.copy(showMips = showMips)
        if (contrast != old.contrast)
            // Any contrast change also sets contrastSet true; unchanged contrast leaves
            // contrastSet as cur has it.
            res = res.copy(contrast = contrast, contrastSet = true)
        if (speed != old.speed)
            res = res.copy(speed = speed)
        // Without the device flag, cur keeps its value even when next differs; screenOnly,
        // fastAudio, recordKey and headphonesIn work the same way.
        if (sound != old.sound && device.sound)
            res = res.copy(sound = sound)
        if (showKeyboard != old.showKeyboard)
            res = res.copy(showKeyboard = showKeyboard)
        if (screenOnly != old.screenOnly && device.screenOnlyChoice)
            res = res.copy(screenOnly = screenOnly)
        if (jogControls != old.jogControls)
            res = res.copy(jogControls = jogControls)
        if (jogLandscape != old.jogLandscape)
            res = res.copy(jogLandscape = jogLandscape)
        if (barMode != old.barMode)
            res = res.copy(barMode = barMode)
        if (fastAudio != old.fastAudio && device.lowLatencyAudio)
            res = res.copy(fastAudio = fastAudio)
        if (rumble != old.rumble)
            res = res.copy(rumble = rumble)
        if (psionModel != old.psionModel)
            res = res.copy(psionModel = psionModel)
        if (device.voiceKey && recordKey != old.recordKey)
            res = res.copy(recordKey = recordKey)
        if (batteryMode != old.batteryMode)
            res = res.copy(batteryMode = batteryMode)
        if (batteryLevel != old.batteryLevel)
            res = res.copy(batteryLevel = batteryLevel)
        if (batteryCharging != old.batteryCharging)
            res = res.copy(batteryCharging = batteryCharging)
        if (device.headphonesSupported && headphonesIn != old.headphonesIn)
            res = res.copy(headphonesIn = headphonesIn)
    }
    return res
}
