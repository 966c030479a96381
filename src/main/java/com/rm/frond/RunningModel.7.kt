package com.rm.frond

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RunningModel(
    private val activity: ModelHost,
    private val device: Device,
    private val link: ControlLink?,
) : FilesModel {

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

    var settings by mutableStateOf(MachineSettings())
        private set

    val printer: PrinterModel? = PrinterModel(
        activity,
        { FrondActivity.running?.inBackground == true },
        { settings.infrared == "printer" },
        { alert = "USB printer" to it },
    )

    // Each print source is given the name of whatever else currently holds its port, or null when it is free.
    val irPrinter = PrintJobs(
        activity,
        { FrondActivity.running?.inBackground == true },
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

    val plpPrinter = PrintJobs(
        activity,
        { FrondActivity.running?.inBackground == true },
        { if (settings.infrared == "printer") "PC printer" else null },
        { alert = "PC printer" to it },
    )

    val serialPrinterJobs = PrintJobs(
        activity,
        { FrondActivity.running?.inBackground == true },
        { if (settings.infrared == "printer") "serial printer" else null },
        { alert = "Serial printer" to it },
    )

    val printSources: List<PrintJobs> = listOf(irPrinter, plpPrinter, serialPrinterJobs)

    fun acceptDanaView(view: DanaView) {
        if (settings.danaView != view) {
            settings = settings.copy(danaView = view)
        }
    }
}
