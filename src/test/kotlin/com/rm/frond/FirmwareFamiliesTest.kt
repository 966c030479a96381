package com.rm.frond

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * H10 for the families whose firmware isn't a plain Palm NOR: each is imported on the firmware page and its
 * machine then starts as far as the emulator activity's intent.
 */
class FirmwareFamiliesTest : AppTest() {
    /** An updater is detected, installed as its variant, selected again from the chooser, and its pair is started. */
    @Test fun treoUpdaterInstallsItsVariant() {
        openPage()
        tap("Change"); menuItem("Palm OS 5").performClick(); menuItem("Palm Treo 650").performClick()
        chooseFile(treoUpdater(9_000_000))
        tap("Import"); see("This isn't a Treo 650 updater Frond knows.")
        tap("Change"); menuItem("Detect from the firmware").performClick()
        chooseFile(treoUpdater(9_875_218), "Palm Treo 650, from the firmware")
        importAndClose()
        openPage(); tap("Change"); menuItem("Palm Treo 650").performClick()
        compose.onNodeWithText("GSM 1.20").assertExists()
        importAndClose()
        addMachine("Palm Treo 650")
        val started = started()
        assertTrue(started.getStringExtra("nor")!!.endsWith("firmware/palm-treo650/gsm/nor.bin"))
        assertEquals(0x4200000L, File(started.getStringExtra("nand")!!).length())
    }

    @Test fun deviceEmulatorImageIsInstalledUnderItsCatalogId() {
        openPage()
        tap("Change"); menuItem("Microsoft").performClick(); menuItem("Microsoft Device Emulator").performClick()
        chooseFile(write("broken.bin", mdeImage(1)))
        tap("Import"); see("Choose a supported Microsoft Device Emulator image.")
        tap("Change"); menuItem("Detect from the firmware").performClick()
        chooseFile(write("image.bin", mdeImage()), "Microsoft Device Emulator, from the firmware")
        importAndClose()
        addMachine("Microsoft Device Emulator")
        val nor = File(started().getStringExtra("nor")!!)
        assertTrue(nor.name, nor.name.matches(Regex("mde-rom-[0-9a-f]{16}\\.bin")) && nor.isFile)
    }

    /** Left out of the page's device menu, a Zaurus comes to the page from the machine editor. */
    @Test fun zaurusFromTheMachineEditor() {
        tap("Add machine"); chooseDevice("Sharp Zaurus SL-C3000")
        tap("Import firmware")
        compose.onNodeWithText("Sharp Zaurus SL-C3000").assertExists()
        chooseFile(sized("prom.bin", 8L shl 20))
        // A NAND backup (DBK) is not a raw NAND image
        chooseFile(sized("SYSTC300.DBK", 17_301_504L + 16_400), index = 1)
        tap("Import"); see("The Sharp Zaurus SL-C3000 NAND image must be a raw 17,301,504 bytes file.")
        chooseFile(sized("nand.bin", 17_301_504L), index = 1)
        importAndClose("Add")
        tap("Add")
        assertEquals(17_301_504L, File(started(device = "sharp-zaurus-sl-c3000").getStringExtra("nand")!!).length())
    }

    /** The rx1950 is told by its size, and its second image is the OS image. */
    @Test fun rx1950TakesItsOsImage() {
        openPage()
        chooseFile(sized("rx1950.bin", 264_794L), "HP iPAQ rx1950, from the firmware")
        compose.onNodeWithText("OS image (CEOS.nbf)").assertExists()
        chooseFile(sized("CEOS.nbf", 30_000_000L), index = 1)
        tap("Import"); see("The HP iPAQ rx1950 NAND image must be a raw 66 MiB file.")
        chooseFile(sized("ceos.bin", 0x4200000L), index = 1)
        importAndClose()
        addMachine("HP iPAQ rx1950 · Work in progress")
        assertEquals(0x4200000L, File(started().getStringExtra("nand")!!).length())
    }

    /** SIBO, EPOC and HP 360LX ROMs are imported by their size alone once the device is chosen. */
    @Test fun siboRomGoesByItsSize() {
        openPage()
        tap("Change"); menuItem("Psion").performClick(); menuItem("Psion Series 3").performClick()
        chooseFile(sized("short.bin", 524_288L - 1024))
        tap("Import"); see("The Psion Series 3 NOR image must be 524,288 bytes.")
        chooseFile(sized("psion3.bin", 524_288L))
        importAndClose()
        addMachine("Psion Series 3")
        assertEquals(524_288L, File(started().getStringExtra("nor")!!).length())
    }

    /** Taps [text] once it is enabled: the page disables its buttons while it loads a pick. */
    override fun tap(text: String, index: Int) {
        compose.waitUntil(60_000) { compose.onAllNodes((hasText(text) or hasContentDescription(text)) and isNotEnabled()).fetchSemanticsNodes().isEmpty() }
        super.tap(text, index)
    }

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
}
