package com.rm.frond

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Model of the running machine's card slots and the card picker.
 */
class RunningModel(
    internal val activity: ModelHost,
    private val device: Device,
    private val card: SdCard,
) : FilesModel {
    /** Cancels the card being made, while one is. */
    @Volatile
    private var cardCancel: AtomicBoolean? = null

    internal fun slotInfo(state: SdCard.State, slot: Int): SlotShown {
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
        val library = Cards.libraryFor(getSessions())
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
                Cards.machineName(File(getSessions(), it))
            } ?: "another machine"
            return SlotShown(
                what, linked.name, linked.id, holder, swapping, false, entry.link,
            )
        }
        return SlotShown(what, null, null, null, swapping, false, entry.link)
    }

    /** The open card picker, or null. */
    var picker by androidx.compose.runtime.mutableStateOf<Picker?>(null)

    var pickerLinking by androidx.compose.runtime.mutableStateOf<Pair<Cards.Card, List<CardChoices.LinkOption>>?>(
        null,
    )
    var pickerMaking by androidx.compose.runtime.mutableStateOf(false)
    var confirmingChange by androidx.compose.runtime.mutableStateOf(false)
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
                    CardChoices.choices(machine, slot, select, reopening, kept, getSessions())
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
                Cards.tookOut(getSessions(), machine, hex, prot, slot)?.let {
                    throw SdCard.Failed(it)
                }
            }
            // A null target only empties the slot.
            if (to == null) return@job
            val (card, why) = Cards.toRunning(getSessions(), machine, to, slot)
            card ?: throw SdCard.Failed(why ?: "Couldn't find that card.")
            try {
                // copyOf(32) pads a shorter identity with zero bytes or cuts a longer one, so hex
                // always gets exactly 32 bytes: a 16-byte identity gains 16 zero bytes.
                c.putIn(Cards.hex(card.identity.copyOf(32)), card.writeProtected)
            } catch (e: Exception) {
                // Tell the library the card didn't go in.
                Cards.putInFailed(getSessions(), machine, to, slot)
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
            // Carries the entry's folder name out of the IO block, for cleanup and for selecting
            // it afterwards.
            val open = Ref.ObjectRef<String>()
            val err = withContext(Dispatchers.IO) {
                try {
                    val library = Cards.libraryFor(getSessions())
                    // A blank name becomes "New card".
                    val dir = Cards.makeEntry(library, cardName.ifBlank { "New card" })
                    open.element = dir.name
                    val target = File(dir, Cards.fileOfKind(kind))
                    if (kind == "lsn") {
                        LsnCd.blank(target, cancel) { progressed(it) }
                    } else {
                        // MiB to bytes in Long: 64 gives 67,108,864; in Int, 2048 MiB would
                        // overflow.
                        CardExport.create(target, size * 1024L * 1024, cancel) {
                            progressed(it)
                        }
                    }
                    Cards.stampAlias(library, dir.name, Cards.deviceName)
                    null
                } catch (c: OperationCanceled) {
                    // A cancelled make removes its half-made library entry.
                    Cards.files(getSessions())?.let {
                        Cards.deleteEntry(Cards.libraryFor(it), open.element)
                    }
                    "Copy cancelled."
                } catch (e: Exception) {
                    // The same cleanup on any other failure.
                    Cards.files(getSessions())?.let {
                        Cards.deleteEntry(Cards.libraryFor(it), open.element)
                    }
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
}
