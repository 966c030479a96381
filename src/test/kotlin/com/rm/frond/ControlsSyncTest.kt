package com.rm.frond

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/**
 * E8 and E10: a running machine's own hardware (the Hardware rows of the Connections sheet, the SSD
 * drives of the Storage sheet) and its sync from the bar, each through the core stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ControlsSyncTest {
    @get:Rule val compose = homeRule()
    private val app get() = compose.activity.application
    private val log get() = File(app.filesDir, "core.log")
    private var emulator: ActivityController<out FrondActivity>? = null

    @After fun endEmulator() {
        emulator?.let { if (!it.get().isDestroyed) { it.get().finish(); it.pause().stop().destroy() } }
        waitFor("the core to stop") { FrondActivity.running == null }
    }

    /** The Treo's radio, SIM and signal, then a HotSync from the bar whose status shows until it ends. */
    @Test fun treoPhoneAndHotSync() {
        val treo = start("palm-treo650", "Palm Treo 650", 2048, 69_206_016)
        sheet("Connections…")
        tap("SIM card"); assertLog("phone-sim out -> ok ok off out 4")
        tap("Phone radio"); assertLog("phone-power on -> ok ok on out 4")
        waitFor("the radio on") { treo.menuModel?.phone?.powered == true }
        tap("Signal"); choose("2 bars")
        assertLog("phone-signal 2 -> ok ok on out 2"); waitFor("2 bars") { has("2 bars") }
        treo.onBackPressed()
        bar("HotSync")
        waitFor("the sync in the bar") { has("HotSync: synchronizing") }
        assertLog("sync-start -> ok started")
        waitFor("the sync to end") { treo.bar.syncStatus == null && has("Palm Treo 650") }
    }

    /** A Palm TX HotSyncs over the network: the connection comes from the machine's sync profile. */
    @Test fun networkHotSync() {
        val tx = start("palm-tx", "Palm TX", 16_777_216, 138_412_032)
        bar("HotSync")
        assertLog("sync-start 127.0.0.1:14238 -> ok started")
        waitFor("the sync to end") { tx.bar.syncStatus == null && has("Palm TX") }
    }

    /** Every Zaurus control, the USB flash drive and the PC Link page, then update mode. */
    @Test fun zaurusHardwareUsbDriveAndPcLink() {
        val zaurus = start("sharp-zaurus-sl-c3000", "Sharp Zaurus SL-C3000", 8L shl 20, 17_301_504)
        val model = zaurus.menuModel!!
        sheet("Connections…")
        tap("Lid"); choose("Turned over"); assertLog("zaurus-lid view -> ok ok view locked")
        tap("Battery cover locked"); assertLog("zaurus-battery-door unlocked -> ok ok view unlocked")
        tap("Headphones"); assertLog("headphones in -> ok ok in")
        waitFor("headphones in") { model.settings.headphonesIn }
        tap("Remote control"); assertLog("zaurus-remote in -> ok ok in")
        waitFor("the remote's keys") { has("Play") && !model.settings.headphonesIn }
        tap("Play"); assertLog("zaurus-remote-key play down -> ok", "zaurus-remote-key play up -> ok")
        tap("SD slot card"); choose("MMC"); assertLog("zaurus-sd-family mmc -> ok ok mmc")
        tap("CF network card"); choose("Wi-Fi card"); assertLog("zaurus-cf-network wifi -> ok ok wifi")
        waitFor("the choices shown") { has("MMC") && has("Wi-Fi card") && has("Turned over") }
        tap("Insert image"); pick(zaurus, file("drive.img", ByteArray(4096) { 7 }))
        assertLog("zaurus-usb-drive  -> ok ok off", "-> ok ok drive 4096")
        waitFor("the drive attached") { has("Attached") }
        // While the drive holds the USB port, PC Link stays shut.
        assertTrue(has("The USB port is in use"))
        tap("Eject"); assertLog("zaurus-usb-host off -> ok ok off"); waitFor("no drive") { has("None") }

        tap("PC Link…")
        waitFor("the PC Link page") { has("No files") }
        assertLog("zaurus-pc-link-open -> ok ok internal", "zaurus-pc-link-list  -> ok started")
        tap("Send"); pick(zaurus, file("notes.txt", "Zaurus notes".toByteArray()))
        waitFor("the file on the Zaurus") { has("notes.txt") && !has("Sending file") }
        tap("Save")
        val saved = File(app.cacheDir, "saved.txt")
        pick(zaurus, saved)
        waitFor("the file saved") { saved.isFile && saved.readText() == "Zaurus notes" }
        zaurus.menuModel!!.pcLink!!.close()
        waitFor("the page closed") { model.pcLink == null }
        assertLog("zaurus-pc-link-close -> ok")

        sheet("Connections…")
        tap("Update mode")
        assertLog("zaurus-update-mode -> ok")
        waitFor("the sheet to close") { !has("HARDWARE") }
    }

    /** The HP 360LX's PC Card adapter and card, and its panel keys. */
    @Test fun hpPcCardAndPanelKeys() {
        start("hp-360lx", "HP 360LX", 9_471_656)
        sheet("Connections…")
        waitFor("the CF slot read") { has("PC Card adapter in the CF slot") }
        assertTrue(!has("PC Card"))
        tap("PC Card adapter in the CF slot"); assertLog("hp-cf-socket pc-card -> ok ok pc-card")
        tap("PC Card"); choose("Ethernet"); assertLog("hp-pc-card ethernet -> ok ok ethernet")
        waitFor("the card shown") { has("Ethernet") }
        tap("Calendar"); assertLog("hp-panel-key calendar -> ok")
    }

    /** A Psion Series 5's case, then the Psion sync from the bar: its status shows while it runs. */
    @Test fun psionCaseAndSync() {
        val psion = start("psion-series5", "Psion Series 5", 6_291_456)
        sheet("Connections…")
        tap("Case open"); assertLog("psion-case closed -> ok ok closed")
        waitFor("the case closed") { psion.menuModel?.psionCase == "closed" }
        psion.onBackPressed()
        bar("Sync")
        waitFor("the sync in the bar") { has("Psion: syncing contacts") }
        assertLog("psion-sync -> ok done Contacts synced")
        waitFor("the sync to end") { psion.bar.syncStatus == null && has("Psion Series 5") }
    }

    /** The Geofox's PC Card modem, which stands where other EPOC machines have a case. */
    @Test fun geofoxModem() {
        val geofox = start("geofox-one", "Geofox One", 8_388_608)
        sheet("Connections…")
        assertLog("geofox-modem-state -> ok ok off")
        assertTrue(!has("Case open"))
        tap("PC Card modem"); assertLog("geofox-modem modem -> ok ok modem inserted")
        waitFor("the modem in") { geofox.menuModel?.geofoxModem == "modem" }
    }

    /** A Workabout's application keys and barcode, and its SSD drives in the Storage sheet. */
    @Test fun siboKeysBarcodeAndSsd() {
        val sibo = start("psion-workabout", "Psion Workabout", 2_097_152)
        sheet("Connections…")
        tap("Agenda"); assertLog("sibo-key agenda -> ok")
        tap("Barcode…"); type("5012345678900"); tap("Enter")
        assertLog("sibo-barcode 5012345678900 -> ok")
        sibo.onBackPressed()
        bar("Storage")
        waitFor("the SSD drives") { has("SSD DRIVES") }
        tap("New SSD…"); type("Notes"); tap("Create")
        assertLog("sibo-ssd new Notes -> ok")
        tap("Slot A"); choose("Notes.frondssd")
        assertLog("sibo-ssd insert a Notes.frondssd -> fail failed Open the SSD door first.")
        tap("OK")
        tap("Door open"); assertLog("sibo-ssd door open -> ok ok open")
        tap("Slot A"); choose("Notes.frondssd")
        assertLog("sibo-ssd insert a Notes.frondssd -> ok ok open")
        waitFor("slot A shown") { sibo.menuModel?.siboSsd?.a == "Notes.frondssd" && has("Notes.frondssd") }
    }

    /** ActiveSync asks whether to set up a partnership; the answer goes to the core and the sync runs. */
    @Test fun activeSyncPartnershipQuestion() {
        val image = file("image.bin", mdeImage())
        val folder = File(File(app.filesDir, "firmware"), "microsoft-device-emulator")
        assertEquals(null, DeviceEmulator.install(folder, image))
        val mde = start(null, "Microsoft Device Emulator")
        bar("ActiveSync")
        assertLog("activesync-start ask -> ok started")
        waitFor("the question") { has("Set up an ActiveSync partnership with this device?") }
        tap("Set up")
        assertLog("activesync-answer partnership -> ok")
        waitFor("the sync in the bar") { has("ActiveSync: synchronizing") }
        waitFor("the sync to end") { mde.bar.syncStatus == null && !has("Set up") }
    }

    /** The Clié TG50's game controller: plugged in, it is saved with the machine. */
    @Test fun clieGameController() {
        val folder = File(File(app.filesDir, "firmware"), "sony-clie-tg50").apply { mkdirs() }
        // Its NOR: a small card at 0 and a big card at 0x20000 running to the end, each with the TG50's ids.
        File(folder, "nor.bin").writeBytes(ByteArray(13_041_664).also {
            for (card in listOf(0, 0x20000)) {
                ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).putInt(card + 8, 0xFEEDBEEF.toInt())
                    .putInt(card + 0x80, 1936682617).putInt(card + 0x84, 1987210849).putInt(card + 108, it.size - card)
                "PalmCard\u0000".toByteArray().copyInto(it, card + 16)
            }
        })
        val clie = start(null, "Sony CLIÉ TG50 · Work in progress")
        sheet("Connections…")
        tap("Game controller"); assertLog("gamepad on -> ok ok on")
        waitFor("the controller saved") { Sessions.list(app).single().settings.gamepad && clie.menuModel?.gamepad == "on" }
    }

    /** Installs [norBytes] (and [nandBytes]) of firmware for [device], adds a machine of [label] and opens it. */
    private fun start(device: String?, label: String, norBytes: Long = 0, nandBytes: Long = 0): FrondActivity {
        device?.let {
            val folder = File(File(app.filesDir, "firmware"), it).apply { mkdirs() }
            RandomAccessFile(File(folder, "nor.bin"), "rw").use { f -> f.setLength(norBytes) }
            if (nandBytes > 0) RandomAccessFile(File(folder, "nand.bin"), "rw").use { f -> f.setLength(nandBytes) }
        }
        // Home reads the firmware again when it comes back to the front.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        tap("Add machine")
        compose.onNode(hasContentDescription("Device, ", substring = true)).performClick()
        compose.onNode(hasText(label) and hasAnyAncestor(isPopup())).performScrollTo().performClick()
        tap("Add")
        val started = shadowOf(app).nextStartedActivity
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(started.component!!.className) as Class<out FrondActivity>
        val controller = Robolectric.buildActivity(type, started).setup()
        emulator = controller
        assertLog("control: connected")
        return controller.get()
    }

    private fun sheet(row: String) {
        bar("More"); tap(row)
    }

    private fun bar(description: String) {
        compose.onNode(hasContentDescription(description), true).performClick()
        idle()
    }

    private fun tap(text: String) {
        waitFor(text) { has(text) }
        val node = compose.onAllNodes(hasText(text) or hasContentDescription(text), true)[0]
        runCatching { node.performScrollTo() }
        node.performClick()
        idle()
    }

    private fun choose(text: String) {
        compose.onNode(hasText(text) and hasAnyAncestor(isPopup())).performClick()
        idle()
    }

    private fun type(text: String) {
        waitFor("a text field") { compose.onAllNodes(hasSetTextAction(), true).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasSetTextAction(), true)[0].performTextInput(text)
        idle()
    }

    /** Answers the document picker the emulator screen opened with [file]. */
    private fun pick(activity: Activity, file: File) {
        val shadow = shadowOf(activity)
        // The app's start of its own emulator screen is listed there too, and passed over.
        waitFor("the picker") {
            shadow.peekNextStartedActivityForResult()?.takeIf { it.intent.component != null }?.let { shadow.nextStartedActivityForResult }
            shadow.peekNextStartedActivityForResult() != null
        }
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    private fun has(text: String) =
        compose.onAllNodes(hasText(text) or hasContentDescription(text), true).fetchSemanticsNodes().isNotEmpty()

    private fun assertLog(vararg lines: String) =
        lines.forEach { line -> waitFor("core.log: $line") { log.isFile && log.readText().contains(line) } }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the app's threads, the core and the screen's clock work until [done]. */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("waited for $what", System.currentTimeMillis() < end)
            compose.waitForIdle()
            Thread.sleep(20)
        }
        idle()
    }

    private fun file(name: String, bytes: ByteArray) = File(app.cacheDir, name).apply { writeBytes(bytes) }

    /** A "B000FF" Device Emulator image: its header, one record (address, length, byte sum, data) and the end record. */
    private fun mdeImage(): ByteArray {
        val data = ByteArray(1024) { 0xEA.toByte() }
        val image = ByteBuffer.allocate(15 + 12 + data.size + 12).order(ByteOrder.LITTLE_ENDIAN)
        image.put("B000FF\n".toByteArray()).putInt(0x80001000.toInt()).putInt(data.size)
        image.putInt(0x80001000.toInt()).putInt(data.size).putInt(data.sumOf { it.toInt() and 0xFF }).put(data)
        image.putInt(0).putInt(0x80001000.toInt()).putInt(0)
        return image.array()
    }
}
