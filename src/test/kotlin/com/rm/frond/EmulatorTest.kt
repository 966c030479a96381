/*
 * Robolectric tests of a machine started from the home page: its session path, the
 * FrondActivity.running instance, what the bar shows, and the log lines for start, save and quit.
 * Leaving the emulator is expected to save to the session path, quit and clear
 * FrondActivity.running. A further test checks RunningMenu.rows directly, with no activity, for a
 * 68k machine and an ARM machine.
 */
package com.rm.frond

import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performTouchInput
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** E1, E2: a machine started from the home page runs in the emulator activity under its bar, with the core stand-in. */
class EmulatorTest : AppTest(composeIdle = false) {
    @Test fun startOpensTheMachinesEmulatorWithItsSession() {
        addMachine("Tungsten E2", e2Nor())
        val arm = openEmulator()
        // The activity's session is the path of the only session file, the one addMachine made.
        assertEquals(Sessions.list(app).single().file.path, arm.session)
        assertTrue(FrondActivity.running === arm)
        barShows("Tungsten E2", "Exact")
        // The first start has no saved session, so the core logs a new one.
        assertLog("main --device palm-e2", "new session for palm-e2")
        leaveEmulator()
        assertLog("save ${arm.session} -> ok", "quit -> ok")
        assertNull(FrondActivity.running)
        // Home again, with no emulator running: the machine starts again, from its saved session.
        tap("Tungsten E2")
        openEmulator()
        // The second start loads the file saved by the quit above instead of making a new session.
        assertLog("session ${arm.session} loaded")
        leaveEmulator()

        // A 2 MiB 68k ROM. Its machine starts through main68k, not main.
        addMachine("Palm V", write("ez.rom", rom68k(2 shl 20, 4)))
        val m68k = openEmulator()
        assertEquals("palm-v", m68k.intent.getStringExtra("device"))
        barShows("Palm V")
        assertLog("main68k --device palm-v", "new session for palm-v")
        leaveEmulator()
    }

    @Test fun aStartTheCoreRefusesShowsEmulatorStoppedAtHome() {
        addMachine("Tungsten E2", e2Nor())
        openEmulator()
        leaveEmulator()
        // The saved session is cut short: the core refuses it, says why in its log, and stops.
        RandomAccessFile(Sessions.list(app).single().file, "rw").use { it.setLength(300) }
        tap("Tungsten E2")
        // The core refuses the session, so the activity is opened without expecting it to connect,
        // and it finishes by itself.
        val refused = openEmulator(connects = false)
        waitFor("the emulator to close by itself") { refused.isFinishing }
        leaveEmulator()
        waitFor("the alert") { has("Emulator stopped") }
        // Home shows the core's reason in an "Emulator stopped" alert, and the same reason is in
        // the log.
        assertTrue(has("Frond couldn't open this session: its data is cut short."))
        assertLog("session refused: its data is cut short")
    }

    @Test fun theBarsButtonsReachTheCore() {
        addMachine("Tungsten E2", e2Nor())
        val arm = openEmulator()
        bar("Mute")
        waitFor("Unmute") { has("Unmute") }
        // Mute sends sound-mode off, and the bar's button then reads Unmute.
        assertLog("sound-mode off -> ok ok muted")
        bar("Power")
        assertLog("button: key 27 down", "button: key 27 up")
        bar("Keyboard")
        assertTrue(shadowOf(arm.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
        arm.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H))
        // KEYCODE_H arrives as key 36, the same code the "Hi 5" test logs first.
        assertLog("key 36 down false false -> ok ok typed")
        bar("Applications")
        waitFor("the applications") { has("No applications") }
        // db-list is logged with an empty argument, hence the two spaces.
        assertLog("db-list  -> ok")
        // Back closes the sheet so that the next bar button can be reached.
        arm.onBackPressed(); compose.waitForIdle()
        bar("Storage")
        waitFor("the card slot") { has("No card") }
        assertLog("sd-state -> ok ok none")
        arm.onBackPressed(); compose.waitForIdle()
        // The bar hides after a while untouched, on the compositions' clock (a touch starts the wait
        // again); its handle brings it back.
        compose.mainClock.advanceTimeBy(3_000)
        compose.onNode(hasContentDescription("Unmute"), true).performTouchInput { down(center); cancel() }
        compose.mainClock.advanceTimeBy(3_000)
        assertTrue(arm.bar.shown)
        compose.mainClock.advanceTimeBy(1_100)
        waitFor("the handle") { has("Show bar") && !has("Mute") && !has("Unmute") }
        bar("Show bar")
        waitFor("the bar") { has("Unmute") }
        leaveEmulator()
        assertLog("quit -> ok")
    }

    @Test fun menuRowsLeaveOutWhatA68kMachineLacksAndDisableItOnArm() {
        // The network row is built from state.network, which this state sets to DISABLED.
        val state = RunningMenu.State(keyboard = false, network = NetworkMode.DISABLED)
        val common = listOf(RunningMenu.Id.DISPLAY, RunningMenu.Id.CONNECTIONS, RunningMenu.Id.SCREENSHOT,
            RunningMenu.Id.HIDE_BAR, RunningMenu.Id.SAVE_COPY, RunningMenu.Id.LOG, RunningMenu.Id.RESET, RunningMenu.Id.HARD_RESET)
        // A 68k machine gets only the eight common rows, in this order.
        assertEquals(common, RunningMenu.rows(Device.byId("palm-v")!!, state).map { it.id })
        val arm = RunningMenu.rows(Device.byId("palm-e2")!!, state).associateBy { it.id }
        // An ARM machine gets keyboard, microphone and network before the common rows.
        assertEquals(listOf(RunningMenu.Id.KEYBOARD, RunningMenu.Id.MICROPHONE, RunningMenu.Id.NETWORK) + common, arm.keys.toList())
        assertTrue(arm.getValue(RunningMenu.Id.KEYBOARD).enabled)
        assertEquals("Off", arm.getValue(RunningMenu.Id.KEYBOARD).value)
        assertFalse(arm.getValue(RunningMenu.Id.MICROPHONE).enabled)
        assertFalse(arm.getValue(RunningMenu.Id.NETWORK).enabled)
        // While infrared is beaming, the keyboard can't be attached.
        assertFalse(RunningMenu.rows(Device.byId("palm-e2")!!, state.copy(beamOff = false)).first { it.id == RunningMenu.Id.KEYBOARD }.enabled)
        // The last row, HARD_RESET, is the only one this test checks as destructive.
        assertTrue(RunningMenu.rows(Device.byId("palm-e2")!!, state).last().destructive)
    }

    /** The bar shows [texts], home being out of sight behind the emulator. */
    private fun barShows(vararg texts: String) {
        // Home's "Add machine" isn't visible while the emulator is in front.
        assertFalse(has("Add machine"))
        texts.forEach { assertTrue("the bar shows $it", has(it)) }
    }
}
