package com.rm.frond

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** USB, Bluetooth, serial and SSD state and actions; RunningSheets display this state and request these actions. */
class RunningModel : FilesModel {
    internal val activity: ModelHost
    private val device: Device
    internal val link: ControlLink?
    private val name: String
    private val sessionId: String?

    private lateinit var usbCableState: MutableState<Boolean>
    private lateinit var zaurusUsbCableState: MutableState<RunningSheets.ZaurusUsbMode>
    private lateinit var bluetoothState: MutableState<BluetoothLink.Status>
    private lateinit var radioState: MutableState<String?>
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
                Sessions.updateSettings(activity.applicationContext, sessionId) {
                    it.copy(bluetooth = choice)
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
    private lateinit var siboSsdState: MutableState<SiboSsdState>

    companion object {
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
                Sessions.updateSettings(model.activity.applicationContext, model.sessionId) {
                    it.copy(serial = choice)
                }
            }
            model.activity.runOnUiThread {
                model.settings = model.settings.copy(serial = choice)
            }
        }
    }
}
