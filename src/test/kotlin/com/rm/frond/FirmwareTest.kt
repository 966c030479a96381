package com.rm.frond

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** H10: the firmware page (home ⋮ → "SpiceMachine setup") imports an image, after which the device's machines start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FirmwareTest {
    @get:Rule val compose = homeRule()
    private val app get() = compose.activity.application

    @Test fun palmOs5NorIsDetectedImportedAndStarts() {
        openPage()
        tap("Choose"); pick(zire72(14_942_208))
        compose.onNodeWithText("Zire 72, from the firmware").assertExists()
        importAndClose()
        assertEquals(14_942_208L, File(app.filesDir, "firmware/palm-zire-72/nor.bin").length())
        assertFalse(File(app.filesDir, "firmware/picked-nor.bin").exists())
        // The imported device is now a recent one, offered before the groups.
        openPage(); tap("Change"); menuItem("Zire 72 · Work in progress").performClick()
        tap("Back")
        startMachine("Zire 72 · Work in progress", FrondActivity::class.java)
    }

    @Test fun nandDeviceFromItsGroupImportsBothImages() {
        openPage()
        tap("Change"); menuItem("Palm OS 5").performClick(); menuItem("Palm TX").performClick()
        tap("Choose"); pick(sized("nor.bin", 16L shl 20))
        tap("Choose", 1); pick(sized("nand.bin", 132L shl 20))
        importAndClose()
        assertEquals(132L shl 20, File(app.filesDir, "firmware/palm-tx/nand.bin").length())
        startMachine(null, FrondActivity::class.java)
    }

    /** Also the editor's "Import firmware": the kept draft comes back ready to add. */
    @Test fun rom68kFromTheMachineEditor() {
        tap("Add machine"); chooseDevice("Palm III")
        tap("Import firmware")
        tap("Choose"); pick(palmIIIRom())
        importAndClose("Add")
        tap("Add")
        assertStarted(Frond68kActivity::class.java, "palm-iii")
    }

    @Test fun zodiacUpdateIsConvertedToItsRom() {
        val rom = ByteArray(8_192_000).also { card(it, 0, 1416656758, 1297625441); card(it, 0x20000, 1416656758, 1297625441, it.size - 0x20000) }
        val pdb = ByteArray(86 + rom.size)
        "Zodiac update".toByteArray().copyInto(pdb)
        "ROM Tpwv".toByteArray().copyInto(pdb, 60)
        ByteBuffer.wrap(pdb).putShort(76, 1).putInt(78, 86)
        rom.copyInto(pdb, 86)
        openPage()
        tap("Choose"); pick(write("update.pdb", pdb))
        compose.onNodeWithText("Tapwave Zodiac 2, from the firmware").assertExists()
        importAndClose()
        assertEquals(8_192_000L, File(app.filesDir, "firmware/tapwave-zodiac-2/nor.bin").length())
    }

    @Test fun wrongImagesAreRefusedWithTheCodesMessage() {
        openPage()
        tap("Choose"); pick(zire72(14_942_208 - 4096))
        tap("Import"); waitFor("Choose a 14,942,208-byte NOR image for the Zire 72.")
        // Over the 32 MiB a NOR may have: refused when picked, and again when the device changes.
        tap("Choose"); pick(sized("big.bin", 0x2000001), Firmware.NOT_DETECTED)
        tap("Change"); menuItem("Palm OS 5").performClick(); menuItem("Palm TX").performClick()
        waitFor(Firmware.NOT_DETECTED)
        tap("Choose"); pick(sized("nor.bin", 16L shl 20))
        tap("Choose", 1); pick(sized("nand.bin", 1L shl 20))
        tap("Import"); waitFor("The Palm TX NAND image must be a raw 132 MiB file. This one is 1 MiB.")
        assertFalse(File(app.filesDir, "firmware/palm-tx/nor.bin").exists())
        // Leaving the page without importing drops the picked image.
        tap("Back")
        assertFalse(File(app.filesDir, "firmware/picked-nor.bin").exists())
    }

    private fun openPage() {
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("SpiceMachine setup").performClick()
    }

    private fun tap(text: String, index: Int = 0) {
        compose.onAllNodes(hasText(text) or hasContentDescription(text), true)[index].performClick()
        compose.waitForIdle()
    }

    private fun menuItem(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isPopup()))

    /** Answers the open document picker with [file], then waits until its name (or [orText]) shows. */
    private fun pick(file: File, orText: String = file.name) {
        val shadow = shadowOf(compose.activity)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor(file.name, orText)
    }

    private fun waitFor(vararg texts: String) = compose.waitUntil(20_000) {
        texts.any { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() } &&
            compose.onAllNodes(hasText("Copying")).fetchSemanticsNodes().isEmpty()
    }

    private fun importAndClose(shows: String = "Add machine") {
        tap("Import")
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(shows), true).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun chooseDevice(label: String) {
        compose.onNode(hasContentDescription("Device, ", substring = true)).performClick()
        menuItem(label).performScrollTo().performClick()
    }

    /** Adds a machine of that device from the home page; it starts as far as the emulator activity's intent. */
    private fun startMachine(label: String?, activity: Class<*>) {
        tap("Add machine")
        label?.let { chooseDevice(it) }
        tap("Add")
        assertStarted(activity, null)
    }

    private fun assertStarted(activity: Class<*>, device: String?) {
        val started = shadowOf(app).nextStartedActivity
        assertEquals(activity.name, started.component?.className)
        device?.let { assertEquals(it, started.getStringExtra("device")) }
        assertTrue(File(started.getStringExtra("nor")!!).isFile)
    }

    private fun write(name: String, bytes: ByteArray) = File(app.cacheDir, name).apply { writeBytes(bytes) }

    private fun sized(name: String, size: Long) =
        File(app.cacheDir, name).apply { RandomAccessFile(this, "rw").use { it.setLength(size) } }

    /** A NOR card header: the magic at +8 and the ids at +0x80 (little-endian), "PalmCard" at +16. */
    private fun card(b: ByteArray, at: Int, company: Int, hal: Int, size: Int = 0) {
        val buffer = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(at + 8, 0xFEEDBEEF.toInt()).putInt(at + 0x80, company).putInt(at + 0x84, hal).putInt(at + 108, size)
        "PalmCard\u0000".toByteArray().copyInto(b, at + 16)
    }

    /** A Zire 72 NOR: a small card at 0 and a big card at 0x20000 running to the end. */
    private fun zire72(size: Int) = write("zire72.bin", ByteArray(size).also {
        card(it, 0, 1348562029, 1633302322); card(it, 0x20000, 1348562029, 1633302322, size - 0x20000)
    })

    /** A version 3 EZ ROM header (big-endian): entry, magic, version, flags, "PalmCard", card size. */
    private fun palmIIIRom() = write("palm3.rom", ByteArray(0x100000).also {
        ByteBuffer.wrap(it).putInt(4, 0x10C00100).putInt(8, 0xFEEDBEEF.toInt()).putShort(12, 3).putShort(14, 0x20)
            .putInt(0x6C, it.size)
        "PalmCard\u0000".toByteArray().copyInto(it, 16)
    })
}
