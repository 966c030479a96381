package com.rm.frond

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.rm.frond.ui.AboutScreen
import com.rm.frond.ui.CardsScreen
import com.rm.frond.ui.ConnectionsScreen
import com.rm.frond.ui.FirmwareScreen
import com.rm.frond.ui.FrondTheme
import com.rm.frond.ui.HomeScreen
import com.rm.frond.ui.MachineSettingsScreen
import com.rm.frond.ui.SettingsScreen
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Hosts the home screen and the pages opened over it. */
class HomeActivity : ComponentActivity() {
    private val model = HomeModel(this)
    private var processWatch: Job? = null

    /** The key just assigned during a capture, so its release is swallowed too. */
    private var assignedKey = 0

    /** While a control is being captured in settings, controller keys are assigned instead of dispatched. */
    override fun dispatchKeyEvent(e: android.view.KeyEvent): Boolean {
        // A key assigned during capture still sends its release; consuming it keeps that release
        // from reaching the screen.
        if (e.action == android.view.KeyEvent.ACTION_UP && e.keyCode == assignedKey) {
            assignedKey = 0
            return true
        }
        if (model.capturing != null && model.settingsOpen &&
            ControllerMap.fromController(e)
        ) {
            // Only the first press assigns; repeats and releases of controller keys are consumed
            // while capturing.
            if (e.action == android.view.KeyEvent.ACTION_DOWN && e.repeatCount == 0) {
                model.assign(e.keyCode)
                assignedKey = e.keyCode
            }
            return true
        }
        return super.dispatchKeyEvent(e)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HomeWork.model = model

        model.restore(savedInstanceState)
        // The card files are held by the process, so an open set reopens the cards page.
        if (CardImageFiles.getCurrent()?.isOpen == true) model.openCards()

        // Cards are started off the main thread, only on a fresh start.
        if (savedInstanceState == null) {
            val context = applicationContext
            // Uses the application context so the thread holds no reference to this Activity.
            Thread({ Cards.startUp(Sessions.folder(context)) }, "FrondCards").start()
        }

        enableEdgeToEdge()
        setContent {
            FrondTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // When several are enabled, the last registered runs first; each condition
                    // also stays off while a page drawn over it is open.
                    BackHandler(model.firmwareOpen) { model.closeFirmware() }
                    BackHandler(model.cards != null && !model.firmwareOpen && !model.settingsOpen) {
                        model.closeCards()
                    }
                    BackHandler(
                        model.connections != null && model.cards == null &&
                            !model.firmwareOpen && !model.settingsOpen,
                    ) { model.closeConnections() }
                    BackHandler(model.machineDraft != null && !model.firmwareOpen) {
                        model.cancelMachine()
                    }
                    // Innermost first: a capture in progress, an open controls menu, then the page itself.
                    BackHandler(model.settingsOpen) {
                        when {
                            model.capturing != null -> model.capturing = null
                            model.controlsFor != null -> model.controlsFor = null
                            else -> model.settingsOpen = false
                        }
                    }
                    BackHandler(model.aboutOpen) { model.aboutOpen = false }
                    when {
                        // The first true branch is the page drawn, in the same priority as the
                        // back handlers.
                        model.aboutOpen -> AboutScreen(model)
                        model.settingsOpen -> SettingsScreen(model)
                        model.firmwareOpen -> FirmwareScreen(model)
                        model.machineDraft != null -> MachineSettingsScreen(model)
                        model.cards != null -> { val conn = model.cards!!; CardsScreen(model, conn) }
                        model.connections != null -> { val conn = model.connections!!; ConnectionsScreen(model, conn) }
                        else -> HomeScreen(model)
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        model.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // A recreated Activity may already have registered its own model, so only this model is
        // cleared.
        if (HomeWork.model === model) HomeWork.model = null
        // The cards survive a rotation untouched, held by the process rather than this Activity.
        if (isFinishing && !isChangingConfigurations) CardImageFiles.getCurrent()?.close()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        model.reload()
        // Cancels any earlier watch so two loops never poll at once.
        processWatch?.cancel()
        // Polls the emulator while it runs, then shows any start error it left behind. Cancelled in onPause.
        processWatch = lifecycleScope.launch {
            // When nothing is running the loop is skipped and the error file is still checked.
            while (model.running) {
                delay(250)
                model.refreshRunning()
            }
            val failure = File(filesDir, "start-error.txt")
            if (failure.isFile) {
                model.alert = "Emulator stopped" to failure.readText()
                // Deleted after reading so the alert shows only once.
                failure.delete()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with the close in onStop.
        model.connections?.open()
    }

    override fun onStop() {
        // A rotation must not cancel a start in progress.
        if (!isChangingConfigurations) model.cancelStart()
        model.connections?.close()
        super.onStop()
    }

    override fun onPause() {
        // Stops polling while in the background; onResume starts it again.
        processWatch?.cancel()
        processWatch = null
        super.onPause()
    }
}
