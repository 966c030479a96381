/*
 * Drives the running machine's menu through AppTest's helpers, checking that each row's shown
 * value follows what the core logs and that menu actions reach their effects. The actions covered
 * are resets, screenshots, the log viewer and a session copy. Each test starts one device model,
 * then alternates picking rows with assertions on log lines and on the popup's text. The menu
 * helper opens the menu, waits for a label and value inside the popup, and closes it with back.
 * HostPictures is installed before every test so the screenshot test can read HostPictures.saved.
 */
package com.rm.frond

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.performClick
import com.rm.frond.host.HostPictures
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** E3: the running machine's menu, each row doing its work through the core stand-in. */
class MenuTest : AppTest() {
    @Before fun pictures() = HostPictures.install()

    @Test fun switchesShowWhatTheCoreAnswers() {
        start("Sony CLIÉ TG50 · Work in progress")
        // The start-up state queries must be logged before the rows can show their answers, so the
        // first menu check expects Off.
        assertLog("hold-state -> ok ok off", "keyboard-state -> ok ok detached", "microphone-state -> ok ok off")
        menu("Hold", "Off")
        // The TG50 has no network: its row stands, disabled.
        openMenu()
        row("Network").assertIsNotEnabled()
        // A toggle row sends the opposite of its value: Hold read off, so "hold on" is logged and
        // the row then reads On.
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
        // The first pick only raises a RECORD_AUDIO request and nothing reaches the log, so the
        // row shows the refusal instead.
        denyPermission()
        menu("Microphone", "Permission denied")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        pick("Microphone")
        assertLog("microphone on -> ok ok on")
        menu("Microphone", "On")
        // The third pick turns the microphone off again, checked only through the row's value.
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
        // Back closes each sheet so the next pick starts from the running machine.
        running.onBackPressed()
        pick("Connections…")
        waitFor("the Connections sheet") { has("Beam") && has("Serial port") }
        running.onBackPressed()
        // A reset ends with the model going back to the machine, which runs on.
        pick("Reset")
        // The Reset row opens a confirmation; both the app's "reset 1" line and the core's reply
        // are expected.
        dialogButton("Reset")
        assertLog("reset 1", "reset -> ok ok reset")
        pick("Hard reset…")
        dialogButton("Delete")
        assertLog("hard reset: the RAM is empty", "hard-reset  -> ok ok hard reset")
        // idle() lets the post-reset work finish before checking that the activity stays open and
        // FrondActivity.running still holds this same instance.
        idle()
        assertFalse(running.isFinishing)
        assertTrue(FrondActivity.running === running)
    }

    @Test fun screenshotLogHideBarAndACopyThatComesHome() {
        start("Tungsten E2")
        pick("Screenshot")
        // The picture is written asynchronously, so the test waits for exactly one saved file over
        // 100 bytes.
        waitFor("the screenshot") { HostPictures.saved.singleOrNull()?.let { it.length() > 100 } == true }
        val shot = HostPictures.saved.single()
        assertTrue(shot.path, shot.name.startsWith("Frond Tungsten E2 ") && shot.name.endsWith(".png"))
        // takeLast(14) compares only the folder path's "Pictures/Frond" tail, whatever the host
        // root is.
        assertEquals("Pictures/Frond", shot.parentFile!!.path.takeLast(14))
        // ByteBuffer reads the first four bytes as a big-endian int, which must match the expected
        // file signature.
        assertEquals(0x89504E47.toInt(), ByteBuffer.wrap(shot.readBytes()).int)

        pick("Emulator log")
        waitFor("the log") { compose.onAllNodes(hasText("control: connected", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        tap("Copy")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.contains("network-mode -> ok ok disabled"))
        tap("Share log")
        // Share log starts a chooser whose EXTRA_INTENT carries the text, which must equal what
        // Copy put on the clipboard.
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(clip, shared.getStringExtra(Intent.EXTRA_TEXT))
        // The ancestor filter picks the Back button inside the log dialog.
        compose.onNode(hasContentDescription("Back") and hasAnyAncestor(isDialog())).performClick()
        idle()

        pick("Hide bar")
        assertTrue(has("Show bar") && !has("More"))
        tap("Show bar")

        pick("Save a copy…")
        val copy = File(app.cacheDir, "copy.zip")
        // peek leaves the document request queued for answer(copy) to reply to.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(running).peekNextStartedActivityForResult().intent.action)
        answer(copy)
        assertLog("cache/sessions/copy -> ok ok saved")
        // The copy is finished once the file has content and the menu model reports no busy work.
        waitFor("the copy") { copy.length() > 0 && running.menuModel?.busy == null }
        leaveEmulator()
        // Home again: the copy, imported, is a machine of its own.
        tap("More"); tap("Import session")
        answer(copy)
        // The import shows as a second machine, its name suffixed " 2".
        waitFor("the copied machine") { has("Tungsten E2 2") }
    }

    /** Opens the menu: [label]'s row shows [value]; the menu is closed again. */
    private fun menu(label: String, value: String) {
        openMenu()
        // Both texts must sit on one node inside the popup, so a matching label or value elsewhere
        // on screen doesn't count.
        waitFor("$label: $value") { compose.onAllNodes(hasText(label) and hasText(value) and hasAnyAncestor(isPopup())).fetchSemanticsNodes().isNotEmpty() }
        running.onBackPressed()
        idle()
    }

    private fun denyPermission() {
        val request = shadowOf(running).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // -1 is PackageManager.PERMISSION_DENIED, delivered as if the user refused the single
        // requested permission.
        running.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        idle()
    }
}
