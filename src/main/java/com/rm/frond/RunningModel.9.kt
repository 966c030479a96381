package com.rm.frond

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RunningModel(
    internal val activity: ModelHost,
    private val device: Device,
    internal val link: ControlLink?,
    private val name: String,
    private val sessionId: String?,
    private val irPrinter: PrintJobs?
) : FilesModel {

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

    private val beamState = mutableStateOf<CoreLink.Status?>(null)
    var beam: CoreLink.Status?
        get() = beamState.value
        internal set(value) {
            beamState.value = value
        }

    private val beamRelayState = mutableStateOf<NetRelay.Status?>(null)
    var beamRelay: NetRelay.Status?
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
            IrLink.status.collect {
                beam = it
            }
        }
    }

    /** Chooses what the infrared port talks to and remembers it for this session. */
    fun changeBeam(choice: String) = device("Changing infrared beaming", "Couldn't change infrared beaming", false) { l ->
        // Leaving printer mode drops the queued print jobs once the link change succeeded.
        val wasPrinter = settings.infrared == "printer" && choice != "printer"
        // The session copy is written before the link is applied, whatever apply returns.
        sessionId?.let { Sessions.updateSettings(activity.applicationContext, it) { saved ->
            saved.copy(infrared = choice)
        } }
        activity.runOnUiThread { settings = settings.copy(infrared = choice) }
        if (InfraredChoice.linkId(choice) != null) {
            FrondActivity.running?.askLocalNetwork()
        }
        // The block yields the IrLink.apply result; as in changeNetwork, null means success, so
        // queued print jobs are dropped only when printer mode was left and apply returned null.
        IrLink.apply(activity.applicationContext, l, choice, name, device.label)
            .also { locker -> if (wasPrinter && locker == null) irPrinter?.dropAll() }
    }

    private val serialState = mutableStateOf<CoreLink.Status?>(null)
    var serial: CoreLink.Status?
        get() = serialState.value
        internal set(value) { serialState.value = value }

    private val serialRelayState = mutableStateOf<NetRelay.Status?>(null)
    var serialRelay: NetRelay.Status?
        get() = serialRelayState.value
        internal set(value) { serialRelayState.value = value }

    private val usbState = mutableStateOf<NetRelay.Status?>(null)
    var usb: NetRelay.Status?
        get() = usbState.value
        internal set(value) { usbState.value = value }

    private val debuggerState = mutableStateOf<NetRelay.Status?>(null)
    var debugger: NetRelay.Status?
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
            SerialLink.apply(activity.applicationContext, l, choice, name, device.label, syncEnabled)
        }
    }
}
