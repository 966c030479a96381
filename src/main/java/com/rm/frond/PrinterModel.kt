package com.rm.frond

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * State for one printer link.
 *
 * It owns the shown [port], the readouts ([wifiText], [moduleOn], [moduleText]), and the shared
 * [PrintJobs] for the printer port.
 */
class PrinterModel(
    private val host: ModelHost,
    private val device: Device,
    private val link: ControlLink,
    private val sessionId: String?,
    initialPort: String,
    initialModule: Boolean,
    notices: PrintNotices,
    inBackground: () -> Boolean,
    /** Whether something else is active on the link; [jobs] then reports it as "USB printer". */
    private val otherActive: () -> Boolean,
    /** Shows a failure message to the user. */
    private val problem: (String) -> Unit,
) {
    var port by mutableStateOf(initialPort); private set
    /** The Wi-Fi readout while the Wi-Fi port is chosen. */
    var wifiText by mutableStateOf<String?>(null); private set
    /** Whether the built-in Wi-Fi module is switched on. */
    var moduleOn by mutableStateOf(initialModule); private set
    var moduleText by mutableStateOf<String?>(null); private set

    /** Print jobs arriving on the printer port. */
    val jobs = PrintJobs(host, device, link, "printer", "print", "USB printer",
        notices, inBackground, { if (otherActive()) "USB printer" else null },
        problem)

    init {
        host.lifecycleScope.launch(Dispatchers.IO) {
            // Polls the chosen port, and the module where there is one, once a second.
            while (isActive) {
                // Ports other than the printer and Wi-Fi are not polled.
                when {
                    plugged -> jobs.poll()
                    port == "wifi" -> pollWifi()
                }
                // The module is polled whatever port is chosen.
                if (device.builtInWifi) pollModule()
                delay(1000)
            }
        }
    }

    /** Whether the printer port is chosen. */
    val plugged get() = port == "printer"

    /** Shows [choice] at once and asks the device for it; on failure the port the device reports,
     *  or else the previous one, is restored. */
    fun choose(choice: String) {
        if (choice == port) return
        val prior = port
        // The port is shown before the device answers; the launch below restores it if the request
        // fails.
        port = choice
        jobs.resetBytes()
        wifiText = if (choice == "wifi") PrintJob.wifiReadout(PrintJob.Port(true, "wifi")) else null
        remember(choice)
        host.lifecycleScope.launch(Dispatchers.IO) {
            // The printer port is attached through the jobs; any other port is a plain "usb-port"
            // request with a 30 s wait.
            val fault: String? = if (choice == "printer") jobs.attach(true)
                                 else link.request("usb-port", choice, 30).let { if (it.ok) null else it.message }
            // A null fault means the device took the port, so nothing is restored.
            fault ?: return@launch
            // The actual port is re-read and shown, and the user is told why it moved.
            val actual = PrintJob.parsePort(link.request("usb-port-state", null, 5).message)
            // If the device's answer cannot be parsed, the port chosen before this call comes
            // back.
            val fallback = if (actual.valid) actual.port else prior
            // The coroutine runs on IO, so the Compose state is changed on the UI thread.
            host.runOnUiThread {
                port = fallback
                jobs.resetBytes()
                wifiText = null
                remember(fallback)
                problem(fault)
            }
        }
    }

    /** Adopt the port the guest actually holds, readout included, without asking again. */
    fun adopt(state: PrintJob.Port) {
        // Unlike choose, nothing is sent to the device, and an invalid or unchanged state is
        // ignored.
        if (!state.valid || state.port == port) return
        port = state.port
        jobs.resetBytes()
        wifiText = PrintJob.wifiReadout(state)
        remember(state.port)
    }

    /** Stores the port choice in the session's settings, if there is a session. */
    private fun remember(choice: String) {
        if (sessionId == null) return
        // A failed settings write is dropped; the shown port stays.
        try { Sessions.updateSettings(host.applicationContext, sessionId) { it.copy(usbPort = choice) } }
        catch (_: Exception) {}
    }

    fun chooseModule(on: Boolean) {
        // Devices with no module request ignore the switch entirely, even when it matches the
        // current state.
        val request = UsbPort.moduleRequest(device, on) ?: return
        if (on == moduleOn) return
        val prior = moduleOn
        moduleOn = on
        // "off" stands in as the readout until the next poll replies.
        moduleText = PrintJob.moduleReadout("off", on)
        rememberModule(on)
        host.lifecycleScope.launch(Dispatchers.IO) {
            val reply = link.request(request.first, request.second, 30)
            // Only the switch and the stored setting are restored here.
            if (!reply.ok) host.runOnUiThread {
                // The poll that follows corrects the readout.
                moduleOn = prior; rememberModule(prior); problem(reply.message)
            }
        }
    }

    /** Stores the module switch in the session's settings, if there is a session. */
    private fun rememberModule(on: Boolean) {
        if (sessionId == null) return
        try { Sessions.updateSettings(host.applicationContext, sessionId) { it.copy(wifiModule = on) } }
        catch (_: Exception) {}
    }

    /** Updates the module readout when the device answers. */
    private fun pollModule() {
        val reply = link.request("wifi-module-state", null, 5)
        if (reply.ok) host.runOnUiThread { moduleText = PrintJob.moduleReadout(reply.message, moduleOn) }
    }

    /** Updates the Wi-Fi readout while the device reports the Wi-Fi port. */
    private fun pollWifi() {
        val reply = link.request("usb-port-state", null, 5)
        val state = PrintJob.parsePort(reply.message)
        // A failed reply, or a device now on another port, leaves the readout as it is.
        if (!reply.ok || state.port != "wifi") return
        // Checked again on the UI thread because the user may have picked another port while the
        // request was out.
        host.runOnUiThread { if (port == "wifi") wifiText = PrintJob.wifiReadout(state) }
    }

    /** Closes the print jobs. */
    fun close() = jobs.close()
}
