package com.rm.frond

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * H10 for the families whose firmware isn't a plain Palm NOR: each is imported on the firmware page and its
 * machine then starts as far as the emulator activity's intent.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FirmwareFamiliesTest {
    @get:Rule val compose = homeRule()
    private val app get() = compose.activity.application

    /** An updater is detected, installed as its variant, selected again from the chooser, and its pair is started. */
    @Test fun treoUpdaterInstallsItsVariant() {
        openPage()
        tap("Change"); menuItem("Palm OS 5").performClick(); menuItem("Palm Treo 650").performClick()
        tap("Choose"); pick(treoUpdater(9_000_000))
        tap("Import"); waitFor("This isn't a Treo 650 updater Frond knows.")
        tap("Change"); menuItem("Detect from the firmware").performClick()
        tap("Choose"); pick(treoUpdater(9_875_218), "Palm Treo 650, from the firmware")
        importAndClose()
        openPage(); tap("Change"); menuItem("Palm Treo 650").performClick()
        compose.onNodeWithText("GSM 1.20").assertExists()
        importAndClose()
        val started = startMachine("Palm Treo 650")
        assertTrue(started.getStringExtra("nor")!!.endsWith("firmware/palm-treo650/gsm/nor.bin"))
        assertEquals(0x4200000L, File(started.getStringExtra("nand")!!).length())
    }

    @Test fun deviceEmulatorImageIsInstalledUnderItsCatalogId() {
        openPage()
        tap("Change"); menuItem("Microsoft").performClick(); menuItem("Microsoft Device Emulator").performClick()
        tap("Choose"); pick(mdeImage("broken.bin", 1))
        tap("Import"); waitFor("Choose a supported Microsoft Device Emulator image.")
        tap("Change"); menuItem("Detect from the firmware").performClick()
        tap("Choose"); pick(mdeImage("image.bin"), "Microsoft Device Emulator, from the firmware")
        importAndClose()
        val nor = File(startMachine("Microsoft Device Emulator").getStringExtra("nor")!!)
        assertTrue(nor.name, nor.name.matches(Regex("mde-rom-[0-9a-f]{16}\\.bin")) && nor.isFile)
    }

    /** Left out of the page's device menu, a Zaurus comes to the page from the machine editor. */
    @Test fun zaurusFromTheMachineEditor() {
        tap("Add machine"); chooseDevice("Sharp Zaurus SL-C3000")
        tap("Import firmware")
        compose.onNodeWithText("Sharp Zaurus SL-C3000").assertExists()
        tap("Choose"); pick(sized("prom.bin", 8L shl 20))
        // A NAND backup (DBK) is not a raw NAND image
        tap("Choose", 1); pick(sized("SYSTC300.DBK", 17_301_504L + 16_400))
        tap("Import"); waitFor("The Sharp Zaurus SL-C3000 NAND image must be a raw 17,301,504 bytes file.")
        tap("Choose", 1); pick(sized("nand.bin", 17_301_504L))
        importAndClose("Add")
        tap("Add")
        assertEquals(17_301_504L, File(started("sharp-zaurus-sl-c3000").getStringExtra("nand")!!).length())
    }

    /** The rx1950 is told by its size, and its second image is the OS image. */
    @Test fun rx1950TakesItsOsImage() {
        openPage()
        tap("Choose"); pick(sized("rx1950.bin", 264_794L), "HP iPAQ rx1950, from the firmware")
        compose.onNodeWithText("OS image (CEOS.nbf)").assertExists()
        tap("Choose", 1); pick(sized("CEOS.nbf", 30_000_000L))
        tap("Import"); waitFor("The HP iPAQ rx1950 NAND image must be a raw 66 MiB file.")
        tap("Choose", 1); pick(sized("ceos.bin", 0x4200000L))
        importAndClose()
        assertEquals(0x4200000L, File(startMachine("HP iPAQ rx1950 · Work in progress").getStringExtra("nand")!!).length())
    }

    /** SIBO, EPOC and HP 360LX ROMs are imported by their size alone once the device is chosen. */
    @Test fun siboRomGoesByItsSize() {
        openPage()
        tap("Change"); menuItem("Psion").performClick(); menuItem("Psion Series 3").performClick()
        tap("Choose"); pick(sized("short.bin", 524_288L - 1024))
        tap("Import"); waitFor("The Psion Series 3 NOR image must be 524,288 bytes.")
        tap("Choose"); pick(sized("psion3.bin", 524_288L))
        importAndClose()
        assertEquals(524_288L, File(startMachine("Psion Series 3").getStringExtra("nor")!!).length())
    }

    private fun openPage() {
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("SpiceMachine setup").performClick()
    }

    /** Taps [text] once it is enabled: the page disables its buttons while it loads a pick. */
    private fun tap(text: String, index: Int = 0) {
        val matches = hasText(text) or hasContentDescription(text)
        compose.waitUntil(60_000) { compose.onAllNodes(matches and isNotEnabled()).fetchSemanticsNodes().isEmpty() }
        compose.onAllNodes(matches, true)[index].performClick()
        compose.waitForIdle()
    }

    private fun menuItem(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isPopup()))

    /** Answers the open document picker with [file], then waits until its name (or [orText]) shows. */
    private fun pick(file: File, orText: String = file.name) {
        val shadow = shadowOf(compose.activity)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor(orText)
    }

    private fun waitFor(text: String) = compose.waitUntil(60_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() &&
            compose.onAllNodes(hasText("Copying")).fetchSemanticsNodes().isEmpty()
    }

    private fun importAndClose(shows: String = "Add machine") {
        tap("Import")
        compose.waitUntil(60_000) { compose.onAllNodes(hasText(shows), true).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun chooseDevice(label: String) {
        compose.onNode(hasContentDescription("Device, ", substring = true)).performClick()
        menuItem(label).performScrollTo().performClick()
    }

    /** Adds a machine of that device from the home page and returns the emulator activity's intent. */
    private fun startMachine(label: String): Intent {
        tap("Add machine"); chooseDevice(label); tap("Add")
        return started(null)
    }

    private fun started(device: String?): Intent {
        val started = shadowOf(app).nextStartedActivity
        assertEquals(FrondActivity::class.java.name, started.component?.className)
        device?.let { assertEquals(it, started.getStringExtra("device")) }
        assertTrue(File(started.getStringExtra("nor")!!).isFile)
        return started
    }

    private fun write(name: String, bytes: ByteArray) = File(app.cacheDir, name).apply { writeBytes(bytes) }

    private fun sized(name: String, size: Long) =
        File(app.cacheDir, name).apply { RandomAccessFile(this, "rw").use { it.setLength(size) } }

    /**
     * A Treo 650 updater of [size] bytes as the frondcard stand-in reads one: a Palm database whose 2048-byte
     * record is the IPL (naming ROM 1.20, GSM) and whose later records are flash chunks (a big-endian offset,
     * then the bytes), here the two signatures the flash must carry and padding.
     */
    private fun treoUpdater(size: Int): File {
        fun chunk(at: Int, bytes: ByteArray) = ByteBuffer.allocate(4 + bytes.size).putInt(at).put(bytes).array()
        val records = mutableListOf(
            ByteArray(2048).also { "1.20".toByteArray().copyInto(it, 16) },
            chunk(0x52A00, "BIPO".toByteArray()), chunk(0xD6800, "CNAND\u0000".toByteArray()),
        )
        val head = 78 + 8 * (records.size + 1)
        records += chunk(0x200000, ByteArray(size - head - records.sumOf { it.size } - 4))
        val pdb = ByteBuffer.allocate(size).put("Treo 650 Updater".toByteArray())
        pdb.position(60); pdb.put("UpdtPalm".toByteArray()).putShort(76, records.size.toShort())
        pdb.position(head)
        records.forEachIndexed { i, record -> pdb.putInt(78 + 8 * i, pdb.position()); pdb.put(record) }
        return write("updater-$size.pdb", pdb.array())
    }

    /** A "B000FF" image: its header, one record (address, length, byte sum off by [sumOff], data) and the end record. */
    private fun mdeImage(name: String, sumOff: Int = 0): File {
        val data = ByteArray(1024) { 0xEA.toByte() }
        val image = ByteBuffer.allocate(15 + 12 + data.size + 12).order(ByteOrder.LITTLE_ENDIAN)
        image.put("B000FF\n".toByteArray()).putInt(0x80001000.toInt()).putInt(data.size)
        image.putInt(0x80001000.toInt()).putInt(data.size).putInt(data.sumOf { it.toInt() and 0xFF } + sumOff).put(data)
        image.putInt(0).putInt(0x80001000.toInt()).putInt(0)
        return write(name, image.array())
    }
}
