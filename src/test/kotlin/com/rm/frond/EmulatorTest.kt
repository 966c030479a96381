package com.rm.frond

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/** E1, E2: a machine started from the home page runs in the emulator activity under its bar, with the core stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EmulatorTest {
    @get:Rule val compose = homeRule()
    private val app get() = compose.activity.application
    private val log get() = File(app.filesDir, "core.log")
    private var emulator: ActivityController<out FrondActivity>? = null

    @After fun endEmulator() {
        emulator?.let { if (!it.get().isDestroyed) { it.get().finish(); it.pause().stop().destroy() } }
        waitFor("the core to stop") { FrondActivity.running == null && (!log.isFile || stopped()) }
    }

    @Test fun startOpensTheMachinesEmulatorWithItsSession() {
        addMachine("Tungsten E2", e2Nor())
        val arm = openEmulator(FrondActivity::class.java)
        assertEquals(Sessions.list(app).single().file.path, arm.session)
        assertTrue(FrondActivity.running === arm)
        barShows("Tungsten E2", "Exact")
        assertLog("main --device palm-e2", "new session for palm-e2")
        leaveEmulator()
        assertLog("save ${arm.session} -> ok", "quit -> ok")
        assertNull(FrondActivity.running)
        // Home again, with no emulator running: the machine starts again, from its saved session.
        tap("Tungsten E2")
        openEmulator(FrondActivity::class.java)
        assertLog("session ${arm.session} loaded")
        leaveEmulator()

        addMachine("Palm V", ezRom())
        val m68k = openEmulator(Frond68kActivity::class.java)
        assertEquals("palm-v", m68k.intent.getStringExtra("device"))
        barShows("Palm V")
        assertLog("main68k --device palm-v", "new session for palm-v")
        leaveEmulator()
    }

    @Test fun aStartTheCoreRefusesShowsEmulatorStoppedAtHome() {
        addMachine("Tungsten E2", e2Nor())
        openEmulator(FrondActivity::class.java)
        leaveEmulator()
        // The saved session is cut short: the core refuses it, says why in its log, and stops.
        RandomAccessFile(Sessions.list(app).single().file, "rw").use { it.setLength(300) }
        tap("Tungsten E2")
        val refused = openEmulator(FrondActivity::class.java, connects = false)
        waitFor("the emulator to close by itself") { refused.isFinishing }
        leaveEmulator()
        waitFor("the alert") { has("Emulator stopped") }
        assertTrue(has("Frond couldn't open this session: its data is cut short."))
        assertLog("session refused: its data is cut short")
    }

    @Test fun theBarsButtonsReachTheCore() {
        addMachine("Tungsten E2", e2Nor())
        val arm = openEmulator(FrondActivity::class.java)
        bar("Mute")
        waitFor("Unmute") { has("Unmute") }
        assertLog("sound-mode off -> ok ok muted")
        bar("Power")
        assertLog("button: key 27 down", "button: key 27 up")
        bar("Keyboard")
        assertTrue(shadowOf(arm.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
        arm.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H))
        assertLog("key 36 down false false -> ok ok typed")
        bar("Applications")
        waitFor("the applications") { has("No applications") }
        assertLog("db-list  -> ok")
        arm.onBackPressed(); compose.waitForIdle()
        bar("Storage")
        waitFor("the card slot") { has("No card") }
        assertLog("sd-state -> ok ok none")
        arm.onBackPressed(); compose.waitForIdle()
        // The bar hides after a while untouched; its handle brings it back.
        compose.waitUntil(10_000) { !arm.bar.shown }
        waitFor("the handle") { has("Show bar") && !has("Mute") && !has("Unmute") }
        bar("Show bar")
        waitFor("the bar") { has("Unmute") }
        leaveEmulator()
        assertLog("quit -> ok")
    }

    @Test fun menuRowsLeaveOutWhatA68kMachineLacksAndDisableItOnArm() {
        val state = RunningMenu.State(keyboard = false, network = NetworkMode.DISABLED)
        val common = listOf(RunningMenu.Id.DISPLAY, RunningMenu.Id.CONNECTIONS, RunningMenu.Id.SCREENSHOT,
            RunningMenu.Id.HIDE_BAR, RunningMenu.Id.SAVE_COPY, RunningMenu.Id.LOG, RunningMenu.Id.RESET, RunningMenu.Id.HARD_RESET)
        assertEquals(common, RunningMenu.rows(Device.byId("palm-v")!!, state).map { it.id })
        val arm = RunningMenu.rows(Device.byId("palm-e2")!!, state).associateBy { it.id }
        assertEquals(listOf(RunningMenu.Id.KEYBOARD, RunningMenu.Id.MICROPHONE, RunningMenu.Id.NETWORK) + common, arm.keys.toList())
        assertTrue(arm.getValue(RunningMenu.Id.KEYBOARD).enabled)
        assertEquals("Off", arm.getValue(RunningMenu.Id.KEYBOARD).value)
        assertFalse(arm.getValue(RunningMenu.Id.MICROPHONE).enabled)
        assertFalse(arm.getValue(RunningMenu.Id.NETWORK).enabled)
        // While infrared is beaming, the keyboard can't be attached.
        assertFalse(RunningMenu.rows(Device.byId("palm-e2")!!, state.copy(beamOff = false)).first { it.id == RunningMenu.Id.KEYBOARD }.enabled)
        assertTrue(RunningMenu.rows(Device.byId("palm-e2")!!, state).last().destructive)
    }

    /** Adds a machine of [device] from the home page, importing its firmware on the way; it starts at once. */
    private fun addMachine(device: String, firmware: File) {
        tap("Add machine")
        compose.onNode(hasContentDescription("Device, ", substring = true)).performClick()
        compose.onNode(hasText(device) and hasAnyAncestor(isPopup())).performScrollTo().performClick()
        tap("Import firmware")
        tap("Choose")
        val shadow = shadowOf(compose.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(firmware)))
        waitFor(firmware.name) { has(firmware.name) }
        tap("Import")
        waitFor("Add") { has("Add") }
        tap("Add")
    }

    /** Brings up the emulator activity the home page started, as Android would, with home behind it. */
    private fun <T : FrondActivity> openEmulator(type: Class<T>, connects: Boolean = true): T {
        val started = shadowOf(app).nextStartedActivity
        assertEquals(type.name, started.component?.className)
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        val controller = Robolectric.buildActivity(type, started).setup()
        emulator = controller
        if (connects) assertLog("control: connected")
        return controller.get()
    }

    /** The bar's Back: the emulator saves and ends, and home comes back. */
    private fun leaveEmulator() {
        val controller = emulator!!
        if (!controller.get().isFinishing) bar("Back")
        waitFor("the emulator to finish") { controller.get().isFinishing }
        controller.pause().stop().destroy()
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("the core to stop") { FrondActivity.running == null && stopped() }
    }

    private fun stopped() = log.readText().let { it.contains("core stopped") || it.contains("core ended") }

    /** The bar shows [texts], home being out of sight behind the emulator. */
    private fun barShows(vararg texts: String) {
        assertFalse(has("Add machine"))
        texts.forEach { assertTrue("the bar shows $it", has(it)) }
    }

    private fun bar(description: String) {
        compose.onNode(hasContentDescription(description), true).performClick()
        idle()
    }

    private fun tap(text: String) {
        compose.onAllNodes(hasText(text) or hasContentDescription(text), true)[0].performClick()
        compose.waitForIdle()
    }

    private fun has(text: String) =
        compose.onAllNodes(hasText(text) or hasContentDescription(text), true).fetchSemanticsNodes().isNotEmpty()

    private fun assertLog(vararg lines: String) =
        lines.forEach { line -> waitFor("core.log: $line") { log.isFile && log.readText().contains(line) } }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the app's threads and the core work until [done], as the screen would wait. */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("waited for $what", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    private fun write(name: String, bytes: ByteArray) = File(app.cacheDir, name).apply { writeBytes(bytes) }

    /** A Tungsten E2 NOR: 8 MiB, its card header at 0x20000 with the E2's ids. */
    private fun e2Nor() = write("e2-nor.bin", ByteArray(8 shl 20).also {
        ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).putInt(0x20008, 0xFEEDBEEF.toInt())
            .putInt(0x20080, 1348562029).putInt(0x20084, 1752395890)
    })

    /** An EZ 68k ROM of 2 MiB: entry, magic, version 4, flags, "PalmCard" and card size, big-endian. */
    private fun ezRom() = write("ez.rom", ByteArray(2 shl 20).also {
        ByteBuffer.wrap(it).putInt(4, 0x10C00100).putInt(8, 0xFEEDBEEF.toInt()).putShort(12, 4).putShort(14, 0x20)
            .putInt(0x6C, it.size)
        "PalmCard\u0000".toByteArray().copyInto(it, 16)
    })
}
