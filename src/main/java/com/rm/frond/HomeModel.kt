/*
 * Holds the home screen's Compose state for a HomeActivity and the actions that change it:
 * sessions, firmware readiness, per-device controller maps, settings, open dialogs and a machine
 * draft. Long jobs and emulator starts go through the shared HomeWork object, whose fields back
 * copying, cancellable, copyLabel and copyProgress. Their results go to HomeWork.model, so an
 * outcome lands on whichever model is registered when the job ends, not necessarily this one.
 * reload re-reads storage into state and is the refresh point after jobs and saves. restore and
 * saveState carry the draft, the firmware dialog flag and startAfterImport across a Bundle.
 */
package com.rm.frond

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * activity serves as the Context for storage calls, system services and startActivity.
 */
class HomeModel(private val activity: HomeActivity) {
    var aboutOpen by mutableStateOf(false)
    var settingsOpen by mutableStateOf(false)
    /**
     * Replaced only by reload, from Sessions.list.
     */
    var sessions by mutableStateOf(emptyList<Session>())
        private set
    /**
     * Has one entry per Device.shown; callers test != true, so a missing entry counts as not
     * ready.
     */
    var firmwareReady by mutableStateOf(emptyMap<Device, Boolean>())
        private set
    var alert by mutableStateOf<Pair<String, String>?>(null)
    var firmwareOpen by mutableStateOf(false)
        private set
    /**
     * Non-null only when saveMachine opened the firmware dialog for a new machine;
     * firmwareImported uses it just as a flag.
     */
    var startAfterImport by mutableStateOf<Device?>(null)
        private set
    /**
     * A null sessionId marks a new machine; a non-null one marks an edit of that stored session.
     */
    var machineDraft by mutableStateOf<MachineDraft?>(null)
    var cards by mutableStateOf<CardsModel?>(null)
        private set
    var connections by mutableStateOf<ConnectionsModel?>(null)
        private set
    var notice by mutableStateOf<String?>(null)
    var running by mutableStateOf(false)
        private set
    var settings by mutableStateOf(Settings())
        private set
    /**
     * Keyed by shown device, but each map is loaded for that device's entry in controllerDevices,
     * which may be a different device.
     */
    var controllers by mutableStateOf(emptyMap<Device, ControllerMap>())
        private set
    /**
     * Maps each shown device to the device Firmware.runningDevice picks from its NOR image;
     * resetController falls back to the key when there is no entry.
     */
    var controllerDevices by mutableStateOf(emptyMap<Device, Device>())
        private set
    /**
     * The device and button waiting for a key press; assign, clearButton and resetController all
     * end the capture.
     */
    var capturing by mutableStateOf<Pair<Device, PalmButton>?>(null)
    var controlsFor by mutableStateOf<Device?>(null)

    /**
     * Kept in HomeWork rather than here, so every HomeModel reads and writes the same job state.
     */
    var copying: Boolean
        get() = HomeWork.copying
        set(value) {
            HomeWork.copying = value
        }
    val cancellable: Boolean get() = HomeWork.cancellable
    val copyLabel: String get() = HomeWork.label
    val copyProgress: Float? get() = HomeWork.progress

    /**
     * Follows Device.shown order, with each device listed once however many sessions it has.
     */
    val added: List<Device>
        get() = Device.shown.filter { device -> sessions.any { it.device == device } }

    /**
     * Does nothing when no capture is pending; getValue requires controllers to hold the device,
     * which reload ensures for every shown device.
     */
    fun assign(key: Int) {
        val (device, button) = capturing ?: return
        capturing = null
        setController(device, controllers.getValue(device).assign(button, key))
    }

    fun clearButton(
        device: Device,
        button: PalmButton,
    ) {
        capturing = null
        setController(device, controllers.getValue(device).clear(button))
    }

    fun resetController(device: Device) {
        capturing = null
        ControllerMap.reset(activity, device)
        controllers = controllers + (device to ControllerMap.defaults(controllerDevices[device] ?: device))
    }

    /**
     * Saves before updating state, so if save throws the screen keeps the previous map.
     */
    private fun setController(
        device: Device,
        map: ControllerMap,
    ) {
        ControllerMap.save(activity, device, map)
        controllers = controllers + (device to map)
    }

    /**
     * State is updated before saving, so the screen shows the change even if the save fails.
     */
    fun update(changed: Settings) {
        settings = changed
        Settings.save(activity, changed)
    }

    /** Runs work as a job labelled "Copying"; work only sees the cancellation check. */
    fun runCopy(
        errorTitle: String,
        success: String?,
        cancellable: Boolean = false,
        reload: Boolean = true,
        work: (cancelled: () -> Boolean) -> String?,
    ) = runJob("Copying", errorTitle, success, cancellable, reload) { cancelled, _ ->
        work(cancelled)
    }

    /** Runs a long job on the IO dispatcher, reporting its state and progress through
     *  HomeWork; optionally cancellable. work returns null on success (shows the success
     *  notice), a message to alert, or "Copy cancelled." (silent). reload=false skips
     *  reloading afterwards. */
    fun runJob(
        label: String,
        errorTitle: String,
        success: String?,
        cancellable: Boolean = false,
        reload: Boolean = true,
        work: (cancelled: () -> Boolean, progress: (done: Long, total: Long) -> Unit) -> String?,
    ) {
        // A job requested while another runs is dropped, not queued.
        if (HomeWork.copying) return
        HomeWork.copying = true
        HomeWork.cancellable = cancellable
        HomeWork.label = label
        HomeWork.progress = null
        // launched in HomeWork's scope rather than the Activity's
        HomeWork.job =
            HomeWork.scope.launch {
                // Null means success; any other string is shown or suppressed below.
                val message =
                    try {
                        withContext(Dispatchers.IO) {
                            try {
                                work(
                                    { !isActive },
                                    { done, total ->
                                        if (total > 0) HomeWork.scope.launch {
                                            if (HomeWork.copying) HomeWork.progress = done.toFloat() / total
                                        }
                                    },
                                )
                            } catch (e: CancellationException) {
                                // Rethrown so cancellation is not turned into an alert message; it
                                // passes through finally and ends the coroutine before the
                                // reporting below.
                                throw e
                            } catch (e: Exception) {
                                // An exception without a message still produces an alert, with
                                // generic text.
                                e.message ?: "Something went wrong."
                            }
                        }
                    } finally {
                        // Runs on success, failure and cancellation, so copying is cleared and a
                        // new job can start; reload runs even after a cancel.
                        HomeWork.copying = false
                        HomeWork.cancellable = false
                        HomeWork.progress = null
                        HomeWork.job = null
                        if (reload) HomeWork.model?.reload()
                    }
                // With no model registered the result is dropped without an alert or notice.
                val model = HomeWork.model ?: return@launch
                when {
                    message == "Copy cancelled." -> Unit
                    message != null -> model.alert = errorTitle to message
                    else -> model.notice = success
                }
            }
    }

    fun cancelCopy() {
        // Non-cancellable jobs ignore this even when a job exists.
        if (HomeWork.cancellable) HomeWork.job?.cancel()
    }

    /**
     * Settings, Firmware and Sessions housekeeping runs before anything is read, so the reads
     * below see its results.
     */
    fun reload() {
        Settings.migrateFastAudio(activity)
        Firmware.recover(activity)
        // Recovery is skipped while an emulator runs and left for a later reload.
        if (!emulatorRunning()) Sessions.adoptRecovery(activity)?.let {
            alert = "Exchange didn't finish" to "The session from before the SD card exchange is here as \"$it\"."
        }
        refreshRunning()
        sessions = Sessions.list(activity)
        firmwareReady = Device.shown.associateWith { Firmware.ready(activity, it) }
        settings = Settings.load(activity)
        // Filled before controllers, which is derived from it.
        controllerDevices =
            Device.shown.associateWith { Firmware.runningDevice(it, null, Firmware.nor(activity, it)) }
        controllers =
            controllerDevices.mapValues {
                ControllerMap.load(activity, it.value)
            }
        // Card state is refreshed only while the cards screen is open.
        cards?.reload()
    }

    fun openCards() {
        // Repeated calls keep the existing CardsModel and do not call open again.
        if (cards == null) {
            cards = CardsModel(activity, this).also { it.open() }
        }
    }

    fun openConnections() {
        if (connections == null) connections = ConnectionsModel(activity).also { it.open() }
    }

    fun closeConnections() {
        // Closed before being dropped, so the screen never holds a closed model.
        connections?.close()
        connections = null
    }

    fun closeCards() {
        // closes the shared card image files if they are still open
        CardImageFiles.getCurrent()?.let { if (it.isOpen) it.close() }
        cards = null
    }

    fun start(requested: Session) {
        // No start is attempted while a job runs.
        if (copying) return
        // Polls every 250 ms through HomeWork's current model until the emulator can be
        // started or brought forward; launch re-reads the session
        HomeWork.starts.start(requested.id) waiting@{
            // elapsed counts from here, including time spent with no model registered.
            val began = System.currentTimeMillis()
            // Compared by identity, so the waiting notice appears once per model and again if a
            // new model is registered.
            var noticeShownBy: HomeModel? = null
            // Once endEmulatorProcesses has run, later polls pass true to decide.
            var endedStale = false
            while (isActive) {
                val model = HomeWork.model
                if (model == null) {
                    delay(EmulatorStart.POLL_MS)
                    continue
                }
                val elapsed = System.currentTimeMillis() - began
                when (
                    EmulatorStart.decide(
                        model.emulatorRunning(),
                        model.bringEmulatorForward(true),
                        elapsed,
                        endedStale,
                    )
                ) {
                    EmulatorStart.Action.START -> {
                        // Launches through the current model, not the one that called start.
                        model.launch(requested)
                        return@waiting
                    }
                    EmulatorStart.Action.BRING_FORWARD -> {
                        model.bringEmulatorForward(false)
                        return@waiting
                    }
                    EmulatorStart.Action.WAIT ->
                        if (noticeShownBy !== model) {
                            model.notice = "Waiting for the last session to close"
                            noticeShownBy = model
                        }
                    EmulatorStart.Action.END_STALE -> {
                        model.endEmulatorProcesses()
                        endedStale = true
                    }
                    EmulatorStart.Action.GIVE_UP -> {
                        model.alert = "Couldn't start" to
                            "The last session's emulator is still running. Force stop Frond in Android's app settings and try again."
                        return@waiting
                    }
                }
                delay(EmulatorStart.POLL_MS)
            }
        }
    }

    fun cancelStart() {
        // The notice is cleared only if it is still the waiting text, so other notices survive.
        HomeWork.starts.cancel()
        if (notice == "Waiting for the last session to close") notice = null
    }

    /** Finds an app task whose top Activity is an emulator and, unless dryRun, moves it
     *  to the front. Returns whether such a task was found. */
    internal fun bringEmulatorForward(dryRun: Boolean): Boolean {
        // Without ActivityManager no task can be found, so the result is false.
        val activityManager = activity.getSystemService(ActivityManager::class.java) ?: return false
        val emulators =
            setOf(FrondActivity::class.java.name, Frond68kActivity::class.java.name)
        // Only this app's tasks are scanned, and the first match wins.
        return activityManager.appTasks.orEmpty().firstNotNullOfOrNull { task ->
            var top: ComponentName? = null
            try {
                top = task.taskInfo?.topActivity
            } catch (e: IllegalArgumentException) {
                // getTaskInfo throws once the task is gone
            }
            task.takeIf { top != null && top.className in emulators }
        }?.also {
            if (!dryRun) it.moveToFront()
        } != null
    }

    /** Kills the emulator processes that are still listed as running. */
    internal fun endEmulatorProcesses() {
        val am = activity.getSystemService(ActivityManager::class.java) ?: return
        // Each Emulators.processes entry is appended directly to the package name to form a
        // process name.
        val names = Emulators.processes.map { "${activity.packageName}$it" }
        am.runningAppProcesses.orEmpty().filter { it.processName in names }.forEach { process ->
            Log.w("Frond", "ending ${process.processName} (${process.pid}): no activity after 10000 ms")
            Process.killProcess(process.pid)
        }
    }

    internal fun launch(requested: Session) {
        // Re-read by id so launch uses stored data; a session that no longer exists is skipped
        // silently.
        val session =
            Sessions.read(activity, requested.id) ?: return
        val device = session.device
        if (session.old || device == null) {
            alert = "Saved by an older Frond" to "This session was saved by an older Frond and can't be loaded."
            return
        }
        // Saved sessions can launch without ready firmware; new ones need it.
        if (!session.saved && firmwareReady[device] != true) {
            alert = "No firmware" to "Import the ${device.label} firmware first."
            return
        }
        // Marked used only after both checks pass.
        Sessions.markUsed(activity, session)
        // A Treo 650 runs the pair of its selected variant; other devices their installed images.
        val (nor, nand) = if (device.treo650) TreoFirmware.pair(activity)
            else Firmware.primaryFirmware(activity, device) to Firmware.nand(activity, device)
        // The session's settings are combined with the app settings through applyTo and written
        // into the intent before the path extras are added.
        activity.startActivity(
            session.settings
                .applyTo(settings)
                .putInto(Intent(activity, Emulators.activity(device)))
                .putExtra("session", session.file.path)
                .putExtra("device", device.id)
                .putExtra("nor", nor.path)
                .putExtra("nand", nand.path),
        )
    }

    /** True when an emulator process is running, or when ActivityManager is unavailable. */
    internal fun emulatorRunning(): Boolean {
        val am =
            activity.getSystemService(ActivityManager::class.java) ?: return true
        val mine = Emulators.processes.map { "${activity.packageName}$it" }
        return am.runningAppProcesses.orEmpty().any { it.processName in mine }
    }

    fun refreshRunning() {
        running = emulatorRunning()
    }

    fun addMachine() {
        // Ignored while a job or emulator runs; the draft starts on the first shown device with
        // its defaults.
        if (!copying && !emulatorRunning()) {
            val device = Device.shown.first()
            machineDraft = MachineDraft(device, MachineSettings.defaults(device))
        }
    }

    fun cancelMachine() {
        machineDraft = null
    }

    fun chooseMachine(device: Device) {
        // Only drafts for new machines can switch device; forDevice receives both the old and new
        // device to carry settings over.
        machineDraft?.takeIf { it.sessionId == null }?.let {
            machineDraft = it.copy(device = device, settings = it.settings.forDevice(it.device, device))
        }
    }

    fun changeMachineSettings(settings: MachineSettings) {
        // Leaves a null draft null.
        machineDraft = machineDraft?.copy(settings = settings)
    }

    fun edit(session: Session) {
        if (copying || emulatorRunning()) return
        // Old sessions and sessions without a device are not opened for editing.
        Sessions.read(activity, session.id)?.takeUnless(Session::old)?.let { read ->
            read.device?.let {
                machineDraft = MachineDraft(it, read.settings, read.id)
            }
        }
    }

    fun saveMachine() {
        val draft = machineDraft ?: return
        if (copying || emulatorRunning()) {
            alert = "Machine is busy" to "Stop the machine before editing its settings."
            return
        }
        try {
            // For an edit, settings are written only if the session still exists, is not old and
            // keeps the draft's device; in every case the draft closes and state reloads.
            draft.sessionId?.let { id ->
                Sessions.read(activity, id)?.takeUnless { it.old }?.takeIf { it.device == draft.device }
                    ?.let { Sessions.updateSettings(activity, id) { draft.settings } }
                machineDraft = null
                reload()
                return
            }
            // The draft is kept and startAfterImport set, so firmwareImported can resume after the
            // import.
            if (firmwareReady[draft.device] != true) {
                openFirmware(draft.device)
                return
            }
            // The new session starts right away, unless a job is running, in which case start
            // returns.
            val session = Sessions.create(activity, draft.device, settings = draft.settings)
            machineDraft = null
            reload()
            start(session)
        } catch (e: Exception) {
            // report storage failures instead of crashing
            alert = "Couldn't save settings" to "Couldn't write the machine settings."
        }
    }

    fun firmwareImported(device: Device) {
        // Read before closeFirmware clears startAfterImport.
        val resumeStart = startAfterImport != null
        closeFirmware()
        // Resuming only moves the draft to the imported device; the user saves again to create and
        // start it.
        if (resumeStart) {
            machineDraft = machineDraft?.let {
                it.copy(device = device, settings = it.settings.forDevice(it.device, device))
            }
        }
    }

    fun restore(state: Bundle?) {
        // A null bundle leaves every field at its initial value.
        if (state == null) return
        state.getString("machineDraft")?.let {
            val saved = JSONObject(it)
            // An unknown device id drops the saved draft.
            val device = Device.byId(saved.optString("device")) ?: return@let
            val settings = MachineSettings.from(saved.optJSONObject("settings"))
            // JSONObject.put with a null value leaves the key out, so a new-machine draft reads
            // back as an empty string and becomes null here.
            val draftSession = saved.optString("sessionId").takeIf(String::isNotEmpty)
            machineDraft = MachineDraft(device, settings, draftSession)
        }
        // A missing key reads as false.
        firmwareOpen = state.getBoolean("firmwareOpen")
        startAfterImport = Device.byId(state.getString("startAfterImport"))
    }

    fun saveState(state: Bundle) {
        machineDraft?.let {
            state.putString(
                "machineDraft",
                JSONObject()
                    .put("device", it.device.id)
                    .put("settings", it.settings.json())
                    .put("sessionId", it.sessionId)
                    .toString(),
            )
        }
        state.putBoolean("firmwareOpen", firmwareOpen)
        // A null id is stored as is, and Device.byId receives null on restore.
        state.putString("startAfterImport", startAfterImport?.id)
    }

    fun openFirmware(thenStart: Device? = null) {
        // The default null opens the dialog without resuming a start after import.
        startAfterImport = thenStart
        firmwareOpen = true
    }

    fun closeFirmware() {
        firmwareOpen = false
        // Clearing both means a later import does not resume an abandoned start.
        startAfterImport = null
    }
}
