package com.rm.frond

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import com.rm.frond.host.HostPictures
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/** E3: the running machine's menu, each row doing its work through the core stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MenuTest {
    @get:Rule val compose = homeRule()
    private val app get() = compose.activity.application
    private val log get() = File(app.filesDir, "core.log")
    private var emulator: ActivityController<out FrondActivity>? = null
    private val running get() = emulator!!.get()

    @Before fun pictures() = HostPictures.install()

    @After fun endEmulator() {
        emulator?.let { if (!it.get().isDestroyed) { it.get().finish(); it.pause().stop().destroy() } }
        waitFor("the core to stop") { FrondActivity.running == null && (!log.isFile || stopped()) }
    }

    @Test fun switchesShowWhatTheCoreAnswers() {
        start("Sony CLIÉ TG50 · Work in progress")
        assertLog("hold-state -> ok ok off", "keyboard-state -> ok ok detached", "microphone-state -> ok ok off")
        menu("Hold", "Off")
        // The TG50 has no network: its row stands, disabled.
        openMenu()
        row("Network").assertIsNotEnabled()
        pick("Hold")
        assertLog("hold on -> ok ok on")
        menu("Hold", "On")
        pick("Infrared keyboard")
        assertLog("keyboard-attach on -> ok ok attached")
        // No keyboard driver among the machine's databases: the user is told.
        waitFor("the driver alert") { has("No keyboard driver") }
        tap("OK")
        menu("Infrared keyboard", "On")
        // The microphone asks for the host's: refused, the row says why; allowed, the core turns it on.
        pick("Microphone")
        denyPermission()
        menu("Microphone", "Permission denied")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        pick("Microphone")
        assertLog("microphone on -> ok ok on")
        menu("Microphone", "On")
        pick("Microphone")
        menu("Microphone", "Off")
    }

    @Test fun networkSheetsAndResetsStayOnTheRunningMachine() {
        start("Palm TX")
        assertLog("network-mode -> ok ok disabled")
        menu("Network", "Disabled")
        pick("Network")
        tap("Simulated echo server")
        assertLog("network-mode connected -> ok ok connected")
        menu("Network", "Simulated echo server")
        pick("Display…")
        waitFor("the Display sheet") { has("Smooth pixels") && has("Rotate") }
        running.onBackPressed()
        pick("Connections…")
        waitFor("the Connections sheet") { has("Beam") && has("Serial port") }
        running.onBackPressed()
        // A reset ends with the model going back to the machine, which runs on.
        pick("Reset")
        dialogButton("Reset")
        assertLog("reset 1", "reset -> ok ok reset")
        pick("Hard reset…")
        dialogButton("Delete")
        assertLog("hard reset: the RAM is empty", "hard-reset  -> ok ok hard reset")
        idle()
        assertFalse(running.isFinishing)
        assertTrue(FrondActivity.running === running)
    }

    @Test fun screenshotLogHideBarAndACopyThatComesHome() {
        start("Tungsten E2")
        pick("Screenshot")
        waitFor("the screenshot") { HostPictures.saved.singleOrNull()?.let { it.length() > 100 } == true }
        val shot = HostPictures.saved.single()
        assertTrue(shot.path, shot.name.startsWith("Frond Tungsten E2 ") && shot.name.endsWith(".png"))
        assertEquals("Pictures/Frond", shot.parentFile!!.path.takeLast(14))
        assertEquals(0x89504E47.toInt(), ByteBuffer.wrap(shot.readBytes()).int)

        pick("Emulator log")
        waitFor("the log") { compose.onAllNodes(hasText("control: connected", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        tap("Copy")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.contains("network-mode -> ok ok disabled"))
        tap("Share log")
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(clip, shared.getStringExtra(Intent.EXTRA_TEXT))
        compose.onNode(hasContentDescription("Back") and hasAnyAncestor(isDialog())).performClick()
        idle()

        pick("Hide bar")
        assertTrue(has("Show bar") && !has("More"))
        tap("Show bar")

        pick("Save a copy…")
        val copy = File(app.cacheDir, "copy.zip")
        val picker = shadowOf(running).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        shadowOf(running).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(copy)))
        assertLog("cache/sessions/copy -> ok ok saved")
        waitFor("the copy") { copy.length() > 0 && running.menuModel?.busy == null }
        leaveEmulator()
        // Home again: the copy, imported, is a machine of its own.
        compose.onNode(hasContentDescription("More")).performClick()
        tap("Import session")
        val home = shadowOf(compose.activity)
        home.receiveResult(home.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(copy)))
        waitFor("the copied machine") { has("Tungsten E2 2") }
    }

    /** Adds a machine from the home page (its firmware already in place) and brings up its emulator. */
    private fun start(device: String) {
        firmware(device)
        // Home reads which firmware is in place when it comes back to the front.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        tap("Add machine")
        compose.onNode(hasContentDescription("Device, ", substring = true)).performClick()
        compose.onNode(hasText(device) and hasAnyAncestor(isPopup())).performScrollTo().performClick()
        waitFor("Add") { has("Add") }
        tap("Add")
        val started = shadowOf(app).nextStartedActivity
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        emulator = Robolectric.buildActivity(FrondActivity::class.java, started).setup()
        assertLog("control: connected")
    }

    /** The firmware files Firmware.ready takes, written where an import puts them. */
    private fun firmware(device: String) {
        val d = Device.entries.first { it.listLabel == device }
        val folder = Firmware.folder(app, d).apply { mkdirs() }
        if (d.nandRequired) RandomAccessFile(File(folder, "nand.bin"), "rw").use { it.setLength(d.nandSize) }
        // The E2 and the TG50 are told by their NOR's card headers; the TG50 has a small card at 0 and a big one after it.
        val cards = when (d.norLayout) { 1 -> listOf(d.headerOffset); 2 -> listOf(0L, d.bigCardOffset); else -> emptyList() }
        RandomAccessFile(File(folder, "nor.bin"), "rw").use { f ->
            f.setLength(d.norSize)
            for (at in cards) {
                val head = ByteBuffer.allocate(0x88).order(ByteOrder.LITTLE_ENDIAN).putInt(8, 0xFEEDBEEF.toInt())
                    .putInt(108, (d.norSize - at).toInt()).putInt(0x80, d.companyId.toInt()).putInt(0x84, d.halId.toInt())
                "PalmCard\u0000".toByteArray().copyInto(head.array(), 16)
                f.seek(at); f.write(head.array())
            }
        }
    }

    private fun leaveEmulator() {
        bar("Back")
        waitFor("the emulator to finish") { running.isFinishing }
        emulator!!.pause().stop().destroy()
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("the core to stop") { FrondActivity.running == null && stopped() }
    }

    /** Opens the menu: [label]'s row shows [value]; the menu is closed again. */
    private fun menu(label: String, value: String) {
        openMenu()
        waitFor("$label: $value") { compose.onAllNodes(hasText(label) and hasText(value) and hasAnyAncestor(isPopup())).fetchSemanticsNodes().isNotEmpty() }
        running.onBackPressed()
        idle()
    }

    /** Taps [label] in the menu. */
    private fun pick(label: String) {
        openMenu()
        row(label).performScrollTo().performClick()
        idle()
    }

    private fun openMenu() {
        if (!has("Hard reset…")) bar("More")
    }

    /** Taps the bar's [button], bringing the bar back first when it has hidden itself. */
    private fun bar(button: String) {
        if (!has(button)) tap("Show bar")
        compose.onNode(hasContentDescription(button)).performClick()
        idle()
    }

    private fun row(label: String) = compose.onNode(hasText(label) and hasClickAction() and hasAnyAncestor(isPopup()))

    private fun dialogButton(text: String) {
        compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        idle()
    }

    private fun denyPermission() {
        val request = shadowOf(running).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        running.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        idle()
    }

    private fun stopped() = log.readText().let { it.contains("core stopped") || it.contains("core ended") }

    private fun tap(text: String) {
        compose.onAllNodes(hasText(text) or hasContentDescription(text), true)[0].performClick()
        idle()
    }

    private fun has(text: String) =
        compose.onAllNodes(hasText(text) or hasContentDescription(text), true).fetchSemanticsNodes().isNotEmpty()

    private fun assertLog(vararg lines: String) = lines.forEach { line ->
        try {
            waitFor("core.log: $line") { log.isFile && log.readText().contains(line) }
        } catch (e: AssertionError) {
            throw AssertionError("${e.message}; the log ends:\n${log.readLines().takeLast(12).joinToString("\n")}")
        }
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    /** Lets the app's threads and the core work until [done], as the screen would wait. */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("waited for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        idle()
    }
}
