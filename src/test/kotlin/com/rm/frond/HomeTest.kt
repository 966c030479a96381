/*
 * Compose tests that drive HomeActivity as a user would, through the menu, row menus, dialogs and
 * file answers. Each test puts sessions, firmware or cards in place directly through Sessions,
 * Firmware and Cards, and then calls resume() so that home reads them again. Results are checked
 * in on-screen text, in the files under the sessions and cards folders, in Sessions.read, or in
 * the intent of a started emulator. Free disk space is registered before each test because the
 * duplicate checks it.
 */
package com.rm.frond

import android.app.ActivityManager
import android.net.Uri
import android.view.KeyEvent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** The home page and what it opens (H1–H9, H11, H12), driven from HomeActivity as a user goes. */
class HomeTest : AppTest() {
    /**
     * These are getters, so each use reads compose.activity again and still sees the new activity
     * after the scenario is recreated.
     */
    private val home get() = compose.activity
    private val sessions get() = Sessions.folder(home)
    private val pocket = Device.byId("acorn-pocket-book")!!
    private val mc218 = Device.byId("psion-mc218")!!
    private val tx = Device.byId("palm-tx")!!

    /** The duplicate checks free space, which Robolectric reports as none unless told. */
    @Before fun disk() = ShadowStatFs.registerStats("/", 1 shl 20, 1 shl 20, 1 shl 20)

    /**
     * Travel gets an early modification time, and Spare is never saved. Rows are ordered by y
     * position, where smaller is higher: Desk, then Travel, then Spare. The 292 B is the size that
     * frond() writes.
     */
    @Test fun homeListsMachinesNewestFirstWithDeviceSaveDateAndSize() {
        assertShown("No machines yet. Add one to get started.")
        saved(mc218, "Travel").file.setLastModified(1_000_000_000_000)
        saved(pocket, "Desk")
        Sessions.create(home, pocket, "Spare")
        resume()
        assertTrue(top("Desk") < top("Travel") && top("Travel") < top("Spare"))
        assertShown("Ericsson MC218 · Saved ", substring = true)
        assertShown("Acorn Pocket Book · Saved ", substring = true)
        assertShown(" · 292 B", substring = true)
        assertShown("Acorn Pocket Book · Not saved")
    }

    @Test fun menuOpensEachPageAndBackReturnsHome() {
        // Each menu item should open a page that shows its text, and back should return home. The
        // About page shows its licences heading in upper case.
        for ((item, page) in listOf("Compatible cards" to "New card", "SpiceMachine setup" to "Import firmware",
            "Settings" to "gdb server", "About Frond" to "Licences".uppercase())) {
            tap("More"); tap(item)
            assertShown(page)
            back()
            assertShown("Add machine")
        }
    }

    @Test fun emulatorStoppedShowsOnce() {
        // home reads this start-error file when it resumes. After OK, the alert doesn't come back
        // on the next resume and the file is gone.
        File(home.filesDir, "start-error.txt").writeText("The core refused the ROM.")
        resume()
        assertShown("Emulator stopped"); assertShown("The core refused the ROM.")
        tap("OK")
        resume()
        assertGone("Emulator stopped")
        assertFalse(File(home.filesDir, "start-error.txt").exists())
    }

    @Test fun anUnfinishedExchangeComesBackAsASession() {
        // A recovery machine holds a session and its name from before the exchange. home offers it
        // back as "Desk before exchange" and leaves the recovery folder empty.
        val recovery = Sessions.recoveryMachine(home).apply { mkdirs() }
        File(recovery, "session.frond").writeBytes(frond(pocket.id))
        File(recovery, "before-exchange.json").writeText("""{"name":"Desk"}""")
        resume()
        assertShown("Exchange didn't finish")
        tap("OK")
        assertShown("Desk before exchange")
        assertTrue(Sessions.recoveryFolder(home).list().isNullOrEmpty())
    }

    @Test fun addMachineStartsItAndImportFirmwareKeepsTheDraft() {
        // Sound is switched off in the draft before going to the firmware page. When back returns
        // to the editor, the switch is still off, so the draft was kept.
        tap("Add machine"); tap("Sound")
        tap("Import firmware")
        assertShown("NOR image")
        back()
        assertShown("Add device")
        compose.onNode(hasText("Sound")).assertIsOff()
        firmware(pocket); resume()
        chooseDevice("Acorn Pocket Book")
        tap("Add")
        assertStarted(pocket)
        resume()
        assertShown("Acorn Pocket Book · Not saved")
    }

    @Test fun editSavesTheSettings() {
        val desk = saved(pocket, "Desk")
        resume()
        rowMenu(0, "Edit"); assertShown("Edit settings")
        // One tap turns sound off, so the saved settings must read false.
        tap("Sound"); tap("Save")
        assertShown("Add machine")
        assertFalse(Sessions.read(home, desk.id)!!.settings.sound)
    }

    @Test fun editIsRefusedWhileACopyOrAnEmulatorRuns() {
        saved(pocket, "Desk")
        resume()
        // copying is a global flag, so the finally block resets it even when an assertion fails.
        HomeWork.copying = true
        try {
            compose.onNode(hasContentDescription("Machine menu")).performClick()
            menuItem("Edit").assertIsNotEnabled()
        } finally {
            HomeWork.copying = false
        }
        menuItem("Edit").performClick()
        assertShown("Edit settings")
        // A fake process named like the ARM emulator's makes home treat a machine as running.
        // Saving is then refused, and Edit no longer opens the editor.
        emulatorProcess(true)
        try {
            tap("Save")
            assertShown("Stop the machine before editing its settings.")
            tap("OK"); tap("Cancel")
            rowMenu(0, "Edit")
            assertGone("Edit settings")
        } finally {
            emulatorProcess(false)
        }
    }

    @Test fun renameFromTheMenuAndByLongPress() {
        val desk = saved(pocket, "Desk")
        resume()
        rowMenu(0, "Rename"); retype("Study")
        assertShown("Study")
        compose.onNodeWithText("Study").performTouchInput { longClick() }
        // The name is trimmed, so "  Office  " is stored as "Office".
        retype("  Office  ")
        assertShown("Office")
        assertEquals("Office", Sessions.read(home, desk.id)!!.name)
    }

    @Test fun duplicateCopiesTheCardIntoTheLibrary() {
        val (desk, card) = machineWithCard()
        rowMenu(0, "Duplicate")
        assertShown("The copy shares Desk card with Desk.")
        // By default the copy shares Desk's card. Choosing Copy gives it a new card, named with
        // the counter 2.
        tap("Copy"); assertShown("The copy gets its own card, Desk card 2.")
        tap("Duplicate")
        see("Desk 2")
        val copy = Sessions.list(home).first { it.name == "Desk 2" }
        assertEquals("Desk card 2", CardChoices.cardNameOf(sessions, copy.folder))
        assertEquals("Desk card", CardChoices.cardNameOf(sessions, desk.folder))
        assertTrue(File(copy.folder, "sd.frondsd").isFile)
        // The original card still reads from the library after the copy.
        assertTrue(Cards.readCard(Cards.entryDir(Cards.libraryFor(sessions), card)) != null)
    }

    @Test fun exportWritesTheSessionZip() {
        saved(mc218, "Travel")
        resume()
        rowMenu(0, "Export")
        val zip = File(home.cacheDir, "Travel.zip")
        answer(zip)
        see("Session exported")
        // The exported zip holds only session.frond.
        assertEquals(listOf("session.frond"), ZipFile(zip).use { z -> z.entries().toList().map { it.name } })
    }

    @Test fun importTakesAFrondFileAndAnExportedZip() {
        tap("More"); tap("Import session")
        answer(write("Travel.frond", frond(mc218.id)))
        see("Ericsson MC218 · Saved ", substring = true)
        val zip = File(home.cacheDir, "Desk.zip")
        // A zip holding session.frond is imported just like a bare .frond file.
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("session.frond")); it.write(frond(pocket.id)) }
        tap("More"); tap("Import session")
        answer(zip)
        see("Acorn Pocket Book · Saved ", substring = true)
        assertEquals(2, Sessions.list(home).size)
    }

    @Test fun deleteKeepsTheCardInTheLibrary() {
        val (desk, card) = machineWithCard()
        rowMenu(0, "Delete")
        // Deleting removes the machine's folder but keeps its card file in the library entry.
        assertShown("Delete Desk?"); assertShown("Its card Desk card stays in Cards.")
        tap("Delete")
        see("No machines yet. Add one to get started.")
        assertFalse(desk.folder.exists())
        assertTrue(File(Cards.entryDir(Cards.libraryFor(sessions), card), "sd.frondsd").isFile)
    }

    @Test fun tappingAMachineStartsItsEmulatorWithTheExtras() {
        firmware(tx)
        val desk = Sessions.create(home, tx, "Desk")
        resume()
        tap("Desk")
        val started = assertStarted(tx)
        // The extras carry the session path, the NAND path, the PROGRAM orientation and gdb port
        // 3333. Tapping the row also marks the session as used.
        assertEquals(desk.file.path, started.getStringExtra("session"))
        assertEquals(Firmware.nand(home, tx).path, started.getStringExtra("nand"))
        assertEquals("PROGRAM", started.getStringExtra("orientation"))
        assertEquals(3333, started.getIntExtra("debuggerPort", 0))
        assertTrue(Sessions.read(home, desk.id)!!.used > 0)
    }

    @Test fun aNewMachineWithoutFirmwareIsRefused() {
        Sessions.create(home, pocket, "Desk")
        resume()
        tap("Desk")
        assertShown("Import the Acorn Pocket Book firmware first.")
        // Without firmware no activity starts, and only a message is shown.
        assertNull(shadowOf(home.application).nextStartedActivity)
    }

    @Test fun settingsChangeAndSurviveARestart() {
        Sessions.create(home, tx, "Desk")
        resume()
        tap("More"); tap("Settings")
        compose.onNode(hasContentDescription("Orientation, Follow the program")).performClick()
        menuItem("Landscape").performClick()
        tap("gdb server")
        // The port field is found by its value 3333 and replaced with 4444.
        compose.onNode(hasText("3333")).performTextReplacement("4444")
        see("This device: ", "No network address", substring = true)
        tap("Set controls")
        tap("Centre"); assertShown("Press a controller button")
        key(KeyEvent.KEYCODE_BUTTON_B)
        assertShown("B")
        // Recreating the activity shows that the orientation, the port and the B assigned to
        // Centre were stored rather than only held in memory.
        compose.activityRule.scenario.recreate()
        tap("More"); tap("Settings")
        assertShown("Landscape"); assertShown("4444")
        tap("Set controls")
        assertShown("B")
        tap("Centre"); tap("Clear")
        assertGone("B")
        tap("Reset to defaults")
        // Reset puts Centre back to its default, shown as "D-pad centre, A".
        assertShown("D-pad centre, A")
    }

    @Test fun aboutShowsVersionLicencesAndTheSource() {
        tap("More"); tap("About Frond")
        assertShown("Frond 1.0")
        assertShown("GNU General Public License 3")
        tap("Kotlin standard library")
        assertShown("TERMS AND CONDITIONS FOR USE, REPRODUCTION, AND DISTRIBUTION", substring = true)
        tap("GNU General Public License 3")
        assertShown("GNU GENERAL PUBLIC LICENSE", substring = true)
        tap("https://frond.example/source.")
        // The source link is opened as an activity whose data is the link's Uri.
        assertEquals(Uri.parse("https://frond.example/source"), shadowOf(home.application).nextStartedActivity.data)
    }

    // Rules the jobs rest on

    @Test fun badImportsAreRefusedWithTheirReasons() {
        // Version 9 is frond()'s default, so 10 is newer and 5 is older. Each bad file shows its
        // own reason, and the sessions folder stays empty afterwards.
        for ((file, reason) in listOf(
            write("notes.txt", "not a session at all".toByteArray()) to "That isn't a Frond session.",
            write("newer.frond", frond(mc218.id, 10)) to "That session is from a newer Frond.",
            write("older.frond", frond(mc218.id, 5)) to "That session is from an older Frond and can't be opened.",
            write("other.frond", frond("no-such-device")) to "That session is for a device Frond can't run here yet.",
        )) {
            tap("More"); tap("Import session")
            answer(file)
            see(reason)
            tap("OK")
        }
        assertEquals(listOf<String>(), sessions.list()!!.toList())
    }

    @Test fun takenNamesGetACounterAndBlankRenamesAreIgnored() {
        firmware(pocket); resume()
        // Adding a second machine of the same device gives the second one the name "Acorn Pocket
        // Book 2". Renaming it to blanks leaves that name in place.
        repeat(2) {
            addMachine("Acorn Pocket Book")
            resume()
        }
        assertShown("Acorn Pocket Book 2")
        compose.onNodeWithText("Acorn Pocket Book 2").performTouchInput { longClick() }
        retype("   ")
        assertShown("Acorn Pocket Book 2")
    }

    @Test fun aCancelledDuplicateLeavesNothingBehind() {
        val desk = saved(pocket, "Desk")
        // The cancel check answers true at once, so the duplicate reports COPY_CANCELLED and only
        // the original's folder is left.
        assertEquals(COPY_CANCELLED, Sessions.duplicate(home, desk, { true }))
        assertEquals(listOf(desk.id), sessions.list()!!.toList())
    }

    // Helpers

    /** A session file as the emulator saves it: magic, version, the device's id, no card records. */
    private fun frond(device: String, version: Int = 9): ByteArray =
        ByteBuffer.allocate(292).order(ByteOrder.LITTLE_ENDIAN).putInt(427821081).putInt(version)
            .put(device.toByteArray()).array()

    /** A machine added and then saved by its emulator. */
    private fun saved(device: Device, name: String): Session =
        Sessions.create(home, device, name).also { File(it.folder, "session.frond").writeBytes(frond(device.id)) }

    /** A saved machine holding a card from the library, as a running machine takes one. */
    private fun machineWithCard(): Pair<Session, String> {
        // makeCard returns null on success and passes the new card's id to made. A null second
        // value from toRunning means the card was put into the machine without error.
        val desk = saved(tx, "Desk")
        var id = ""
        assertNull(Cards.makeCard(sessions, "Desk card", "sd", 8, made = { id = it }))
        assertNull(Cards.toRunning(sessions, desk.folder, id).second)
        resume()
        return desk to id
    }

    private fun back() {
        // Back goes through the dispatcher on the UI thread, and the test then waits for compose
        // to settle.
        compose.runOnUiThread { home.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    private fun key(code: Int) {
        // Sends a down and then an up, as a real key press does. The controller-binding screen
        // listens for these.
        compose.runOnUiThread {
            home.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            home.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        compose.waitForIdle()
    }

    private fun rowMenu(row: Int, item: String) {
        // Opens the row menu of the machine at index row (0 is the top row) and picks item.
        compose.onAllNodes(hasContentDescription("Machine menu"))[row].performClick()
        menuItem(item).performClick()
        compose.waitForIdle()
    }

    private fun retype(name: String) {
        compose.onNode(hasText("Rename machine")).assertExists()
        // The rename dialog's text field is taken as the first node that can take text.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(name)
        tap("Rename")
    }

    private fun emulatorProcess(running: Boolean) {
        // Sets the shadow ActivityManager's process list to either one process named like the ARM
        // emulator's or none at all.
        val processes = if (!running) emptyList() else listOf(ActivityManager.RunningAppProcessInfo().apply {
            processName = home.packageName + Emulators.ARM_PROCESS
        })
        shadowOf(home.getSystemService(ActivityManager::class.java)).setProcesses(processes)
    }

    private fun assertStarted(device: Device) =
        started(Emulators.activity(device), device.id).also { assertEquals(Firmware.nor(home, device).path, it.getStringExtra("nor")) }

    private fun assertShown(text: String, substring: Boolean = false) = assertTrue("'$text' shown", has(text, substring))
    private fun assertGone(text: String) = assertFalse("'$text' gone", has(text))

    /**
     * The y position of the text's node in the root, used to compare the order of rows.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y
}
