package com.rm.frond

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** H10: the firmware page (home ⋮ → "SpiceMachine setup") imports an image, after which the device's machines start. */
class FirmwareTest : AppTest() {
    @Test fun palmOs5NorIsDetectedImportedAndStarts() {
        openPage()
        chooseFile(zire72())
        compose.onNodeWithText("Zire 72, from the firmware").assertExists()
        importAndClose()
        assertEquals(14_942_208L, File(app.filesDir, "firmware/palm-zire-72/nor.bin").length())
        assertFalse(File(app.filesDir, "firmware/picked-nor.bin").exists())
        // The imported device is now a recent one, offered before the groups.
        openPage(); tap("Change"); menuItem("Zire 72 · Work in progress").performClick()
        tap("Back")
        addMachine("Zire 72 · Work in progress"); started()
    }

    @Test fun nandDeviceFromItsGroupImportsBothImages() {
        openPage()
        tap("Change"); menuItem("Palm OS 5").performClick(); menuItem("Palm TX").performClick()
        chooseFile(sized("nor.bin", 16L shl 20))
        chooseFile(sized("nand.bin", 132L shl 20), index = 1)
        importAndClose()
        assertEquals(132L shl 20, File(app.filesDir, "firmware/palm-tx/nand.bin").length())
        addMachine(null); started()
    }

    /** Also the editor's "Import firmware": the kept draft comes back ready to add. */
    @Test fun rom68kFromTheMachineEditor() {
        addMachine("Palm III", write("palm3.rom", rom68k(0x100000, 3)))
        started(Frond68kActivity::class.java, "palm-iii")
    }

    @Test fun zodiacUpdateIsConvertedToItsRom() {
        val rom = nor(8_192_000, 1416656758, 1297625441, 0, 0x20000)
        val pdb = ByteArray(86 + rom.size)
        "Zodiac update".toByteArray().copyInto(pdb)
        "ROM Tpwv".toByteArray().copyInto(pdb, 60)
        ByteBuffer.wrap(pdb).putShort(76, 1).putInt(78, 86)
        rom.copyInto(pdb, 86)
        openPage()
        chooseFile(write("update.pdb", pdb))
        compose.onNodeWithText("Tapwave Zodiac 2, from the firmware").assertExists()
        importAndClose()
        assertEquals(8_192_000L, File(app.filesDir, "firmware/tapwave-zodiac-2/nor.bin").length())
    }

    @Test fun wrongImagesAreRefusedWithTheCodesMessage() {
        openPage()
        chooseFile(zire72(14_942_208 - 4096))
        tap("Import"); see("Choose a 14,942,208-byte NOR image for the Zire 72.")
        // Over the 32 MiB a NOR may have: refused when picked, and again when the device changes.
        chooseFile(sized("big.bin", 0x2000001), "big.bin", Firmware.NOT_DETECTED)
        tap("Change"); menuItem("Palm OS 5").performClick(); menuItem("Palm TX").performClick()
        see(Firmware.NOT_DETECTED)
        chooseFile(sized("nor.bin", 16L shl 20))
        chooseFile(sized("nand.bin", 1L shl 20), index = 1)
        tap("Import"); see("The Palm TX NAND image must be a raw 132 MiB file. This one is 1 MiB.")
        assertFalse(File(app.filesDir, "firmware/palm-tx/nor.bin").exists())
        // Leaving the page without importing drops the picked image.
        tap("Back")
        assertFalse(File(app.filesDir, "firmware/picked-nor.bin").exists())
    }
}
