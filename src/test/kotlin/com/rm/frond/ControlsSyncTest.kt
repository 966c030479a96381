package com.rm.frond

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * E8 and E10: a running machine's own hardware (the Hardware rows of the Connections sheet, the SSD
 * drives of the Storage sheet) and its sync from the bar, each through the core stand-in.
 */
class ControlsSyncTest : AppTest(composeIdle = false) {
    /** The screen's clock works too while waiting. */
    override fun step() = compose.waitForIdle()

    /** The Treo's radio, SIM and signal, then a HotSync from the bar whose status shows until it ends. */
    @Test fun treoPhoneAndHotSync() {
        val treo = start("Palm Treo 650")
        pick("Connections…")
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
        val tx = start("Palm TX")
        bar("HotSync")
        assertLog("sync-start 127.0.0.1:14238 -> ok started")
        waitFor("the sync to end") { tx.bar.syncStatus == null && has("Palm TX") }
    }

    /** Every Zaurus control, the USB flash drive and the PC Link page, then update mode. */
    @Test fun zaurusHardwareUsbDriveAndPcLink() {
        val zaurus = start("Sharp Zaurus SL-C3000")
        val model = zaurus.menuModel!!
        pick("Connections…")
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
        tap("Insert image"); answer(write("drive.img", ByteArray(4096) { 7 }))
        assertLog("zaurus-usb-drive  -> ok ok off", "-> ok ok drive 4096")
        waitFor("the drive attached") { has("Attached") }
        // While the drive holds the USB port, PC Link stays shut.
        assertTrue(has("The USB port is in use"))
        tap("Eject"); assertLog("zaurus-usb-host off -> ok ok off"); waitFor("no drive") { has("None") }

        tap("PC Link…")
        waitFor("the PC Link page") { has("No files") }
        assertLog("zaurus-pc-link-open -> ok ok internal", "zaurus-pc-link-list  -> ok started")
        tap("Send"); answer(write("notes.txt", "Zaurus notes".toByteArray()))
        waitFor("the file on the Zaurus") { has("notes.txt") && !has("Sending file") }
        tap("Save")
        val saved = File(app.cacheDir, "saved.txt")
        answer(saved)
        waitFor("the file saved") { saved.isFile && saved.readText() == "Zaurus notes" }
        zaurus.menuModel!!.pcLink!!.close()
        waitFor("the page closed") { model.pcLink == null }
        assertLog("zaurus-pc-link-close -> ok")

        pick("Connections…")
        tap("Update mode")
        assertLog("zaurus-update-mode -> ok")
        waitFor("the sheet to close") { !has("HARDWARE") }
    }

    /** The HP 360LX's PC Card adapter and card, and its panel keys. */
    @Test fun hpPcCardAndPanelKeys() {
        start("HP 360LX")
        pick("Connections…")
        waitFor("the CF slot read") { has("PC Card adapter in the CF slot") }
        assertTrue(!has("PC Card"))
        tap("PC Card adapter in the CF slot"); assertLog("hp-cf-socket pc-card -> ok ok pc-card")
        tap("PC Card"); choose("Ethernet"); assertLog("hp-pc-card ethernet -> ok ok ethernet")
        waitFor("the card shown") { has("Ethernet") }
        tap("Calendar"); assertLog("hp-panel-key calendar -> ok")
    }

    /** A Psion Series 5's case, then the Psion sync from the bar: its status shows while it runs. */
    @Test fun psionCaseAndSync() {
        val psion = start("Psion Series 5")
        pick("Connections…")
        tap("Case open"); assertLog("psion-case closed -> ok ok closed")
        waitFor("the case closed") { psion.menuModel?.psionCase == "closed" }
        psion.onBackPressed()
        bar("Sync")
        waitFor("the sync in the bar") { has("Psion: syncing contacts") }
        assertLog("psion-sync -> ok done Contacts synced")
        waitFor("the sync to end") { psion.bar.syncStatus == null && has("Psion Series 5") }
        // A sync that runs can be cancelled.
        bar("Sync"); tap("Cancel")
        assertLog("psion-sync -> fail cancelled")
    }

    /** The Geofox's PC Card modem, which stands where other EPOC machines have a case. */
    @Test fun geofoxModem() {
        val geofox = start("Geofox One")
        pick("Connections…")
        assertLog("geofox-modem-state -> ok ok off")
        assertTrue(!has("Case open"))
        tap("PC Card modem"); assertLog("geofox-modem modem -> ok ok modem inserted")
        waitFor("the modem in") { geofox.menuModel?.geofoxModem == "modem" }
    }

    /** A Workabout's application keys and barcode, and its SSD drives in the Storage sheet. */
    @Test fun siboKeysBarcodeAndSsd() {
        val sibo = start("Psion Workabout")
        pick("Connections…")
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
        val image = write("image.bin", mdeImage())
        val folder = File(File(app.filesDir, "firmware"), "microsoft-device-emulator")
        assertEquals(null, DeviceEmulator.install(folder, image))
        val mde = start("Microsoft Device Emulator")
        bar("ActiveSync")
        assertLog("activesync-start ask -> ok started")
        waitFor("the question") { has("Set up an ActiveSync partnership with this device?") }
        tap("Set up")
        assertLog("activesync-answer partnership -> ok")
        waitFor("the sync in the bar") { has("ActiveSync: synchronizing") }
        waitFor("the sync to end") { mde.bar.syncStatus == null && !has("Set up") }
        // Set up once, the machine syncs without the question.
        bar("ActiveSync")
        assertLog("activesync-start ask -> ok started ActiveSync started")
        waitFor("the sync to end") { mde.bar.syncStatus == null && !has("Set up") }
    }

    /** The Clié TG50's game controller: plugged in, it is saved with the machine. */
    @Test fun clieGameController() {
        val clie = start("Sony CLIÉ TG50 · Work in progress")
        pick("Connections…")
        tap("Game controller"); assertLog("gamepad on -> ok ok on")
        waitFor("the controller saved") { Sessions.list(app).single().settings.gamepad && clie.menuModel?.gamepad == "on" }
    }

    private fun choose(text: String) {
        menuItem(text).performClick()
        idle()
    }

    private fun type(text: String) {
        waitFor("a text field") { compose.onAllNodes(hasSetTextAction(), true).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasSetTextAction(), true)[0].performTextInput(text)
        idle()
    }
}
