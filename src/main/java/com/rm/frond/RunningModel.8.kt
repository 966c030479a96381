package com.rm.frond

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The running screen's state and the device actions its menus start.
 */
class RunningModel(
    private val activity: ModelHost,
    private val device: Device,
    private val link: ControlLink?,
    private val sessionId: String?,
    private val microphoneOwner: FrondActivity?,
) : FilesModel {
    /**
     * These lateinit states must be assigned before any accessor runs. Otherwise reading them
     * throws.
     */
    private lateinit var microphoneState: MutableState<String>
    var microphone: String
        get() = microphoneState.value
        private set(value) { microphoneState.value = value }
    private lateinit var cameraChoiceState: MutableState<CameraFrames.Choice>
    private lateinit var cameraStatusState: MutableState<String>
    var camera: CameraFrames.Choice
        get() = cameraChoiceState.value
        private set(value) { cameraChoiceState.value = value }
    var cameraState: String
        get() = cameraStatusState.value
        private set(value) { cameraStatusState.value = value }
    private lateinit var gamepadValueState: MutableState<String?>
    var gamepad: String?
        get() = gamepadValueState.value
        private set(value) { gamepadValueState.value = value }
    private lateinit var networkState: MutableState<NetworkMode>
    var network: NetworkMode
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
                setAlert("Couldn't change display" to "The emulator isn't running.")
                return
            }
            // The settings are re-read whether or not the switch failed. This path never writes
            // the session itself, so other fields changed in the same call are not saved here.
            emulator.changeDanaView(next.danaView) { _, error ->
                settings = machineSettings()
                if (error != null) setAlert("Couldn't change display" to error)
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
            setAlert("Couldn't save settings" to "Couldn't write the machine settings.")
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
            setAlert("Couldn't save settings" to "Couldn't write the machine settings.")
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
                        setAlert(
                            "No keyboard driver" to "Install Palm's Universal Wireless Keyboard driver 1.13 in the device and turn it on in Keyboard."
                        )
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
}
