package com.rm.frond

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RunningModel(internal val activity: ModelHost, private val device: Device) : FilesModel {
    val link = device.link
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

}
