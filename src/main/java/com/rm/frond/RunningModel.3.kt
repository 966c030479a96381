package com.rm.frond

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RunningModel(internal val activity: ModelHost) : FilesModel {
    @Volatile
    private var cardCancel: AtomicBoolean? = null
    @Volatile
    private var linkCancel: (() -> Unit)? = null
    @Volatile
    private var usbCopyInput: InputStream? = null
    private val device: Device
    private val card: SdCard?
    internal val link: ControlLink?
    var hpPcCard: String? by mutableStateOf<String?>(null)
        private set
    var geofoxModem: String? by mutableStateOf<String?>(null)
        private set
    private val slotShownState: MutableState<SlotShown>
    var slotShown: SlotShown
        get() = slotShownState.value
        private set(value) { slotShownState.value = value }

    fun readGeofoxModem() {
        if (device.geofox && busy == null && !waitingForGdb && link != null)
            activity.lifecycleScope.launch {
                val reply = withContext(Dispatchers.IO) { link.request("geofox-modem", null, 10) }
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
        val card = card
        if (card != null && busy == null && !waitingForGdb && (device.cardSupported || device.compactFlash)) {
            activity.lifecycleScope.launch {
                val s = withContext(Dispatchers.IO) { card.state() }
                val protection = withContext(Dispatchers.IO) { card.writeProtected(s) }
                val pro = withContext(Dispatchers.IO) { card.memoryStickPro() }
                val slot = withContext(Dispatchers.IO) { slotInfo(s) }
                // A job that started during the first slot's reads also skips reading the second
                // slot.
                if (busy != null) return@launch
                val second = withContext(Dispatchers.IO) { card.secondState() }
                val protection2 = withContext(Dispatchers.IO) { card.writeProtected(second) }
                val shown2 = withContext(Dispatchers.IO) { slotInfo(second, 1) }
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
                    activity.lifecycleScope.launch(Dispatchers.IO) { usbCopyInput.close() }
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
                activity.lifecycleScope.launch(Dispatchers.IO) { cancellation.cancel() }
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
}
