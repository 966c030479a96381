package com.rm.frond

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** E4, E5: the Applications and Storage sheets of a running machine, on the core stand-in's files. */
class RunningSheetsTest : AppTest(composeIdle = false) {
    private val machine get() = Sessions.list(app).single().folder

    @Test fun palmApplicationsAreInstalledListedLaunchedDeletedAndExported() {
        addMachine("Tungsten E2", e2Nor()); openEmulator()
        bar("Applications"); waitFor("No applications")
        tap("Install"); answer(db("Hello.prc", "Hello", 1, "applHELO"), db("Notes.pdb", "Notes DB", 0, "DATANOTE"))
        waitFor("Launch Hello")
        tap("Launch Hello"); assertLog("launched Hello")
        // The machine runs on after a launch: only the sheet went.
        assertFalse(running.isFinishing)
        bar("Applications"); tap("Delete Hello"); tap("Delete", -1); waitFor("No applications")
        assertLog("delete-db Hello -> ok")
        // A database that isn't an application is reached by name and exported alone.
        tap("Other databases"); waitFor("Notes DB"); tap("Notes DB"); tap("Create")
        val one = File(app.cacheDir, "notes.zip"); answer(one); waitFor("the export") { one.length() > 0 }
        assertEquals(listOf("Notes DB.pdb"), ZipFile(one).use { z -> z.entries().toList().map { it.name } })
        tap("Install on This Device"); waitFor("Launch FrondBench")
        closeSheet()
        // The databases are the internal storage's files.
        bar("Storage"); tap("Files…", -1); waitFor("Notes DB.pdb")
    }

    /** A batch installs what it can and says what it couldn't; a database that isn't an application doesn't launch. */
    @Test fun installAndLaunchFailuresAreSaidAndTheRestGoesOn() {
        addMachine("Tungsten E2", e2Nor()); openEmulator()
        bar("Applications"); waitFor("No applications")
        tap("Install"); answer(write("Broken.prc", ByteArray(10)), db("Notes.pdb", "Notes DB", 0, "DATANOTE"))
        waitFor("Couldn't install")
        assertTrue(has("1 of 2 installed.", substring = true) && has("That file isn't a Palm database.", substring = true))
        tap("OK")
        tap("Other databases"); waitFor("Notes DB"); tap("Notes DB"); tap("Open")
        waitFor("Couldn't launch")
        assertTrue(has("Couldn't find an application with the database name \"Notes DB\"", substring = true))
        assertFalse(running.isFinishing)
    }

    @Test fun windowsMobileListsItsInstalledPrograms() {
        addMachine("HP iPAQ rx1950 · Work in progress", sized("rx1950.bin", 264_794L), sized("ceos.bin", 0x4200000L)); openEmulator()
        bar("Applications"); waitFor("No installed programs")
        File(machine, "core/packages").apply { mkdirs() }.resolve("Solitaire.cab").writeText("cab")
        tap("Refresh"); waitFor("Solitaire")
    }

    @Test fun aCardSlotTakesALibraryCardItsFilesChangeAndItIsEjectedProtectedExportedAndInserted() {
        addMachine("Sony CLIÉ TG50 · Work in progress", write("tg50-nor.bin", nor(13_041_664, 1936682617, 1987210849, 0, 0x20000))); openEmulator()
        // Saved once, the machine is one a card can be linked to.
        leaveEmulator(); tap("Sony CLIÉ TG50"); openEmulator()
        bar("Storage"); waitFor("No card"); tap("No card")
        tap("New card"); tap("Make"); waitFor("Memory Stick · 128")
        tap("Link cards"); tap("Link")
        val id = Cards.entries(Cards.libraryFor(Sessions.folder(app))).single().card.id
        waitFor("the link") { Cards.readSlot(machine).link == id }
        tap("Memory Stick · 128"); tap("OK"); waitFor("Eject"); assertLog("ms-put-in ")
        tap("Files…"); tap("Eject", -1); waitFor("Empty folder")
        tap("Add files"); answer(File(app.cacheDir, "hello.txt").apply { writeText("hello from the phone") })
        waitFor("hello.txt"); tap("Insert"); waitFor("the card back") { log.readText().split("ms-put-in ").size == 3 }
        bar("Storage"); tap("Eject"); tap("Eject", -1); waitFor("Ejected")
        ready(); compose.onNode(isToggleable()).performScrollTo().performClick(); assertLog("ms-read-only on -> ok")
        val image = File(app.cacheDir, "stick.img")
        tap("Export image"); answer(image); waitFor("the image") { image.length() == 129_990_656L }
        assertTrue(holds(image, "hello from the phone"))
        tap("Insert"); waitFor("Eject"); assertLog("ms-reinsert  -> ok ok inserted")
    }

    @Test fun aPsionsDriveListsAndCopiesFiles() {
        addMachine("Psion Revo", sized("revo.bin", 8_388_608L)); openEmulator()
        bar("Storage"); tap("Files…"); waitFor("Documents"); tap("Documents"); waitFor("Empty folder")
        tap("Add files"); answer(File(app.cacheDir, "memo.txt").apply { writeText("to the Psion") })
        waitFor("memo.txt")
        assertEquals("to the Psion", File(machine, "core/psion/Documents/memo.txt").readText())
        val out = File(app.cacheDir, "back.txt")
        tap("memo.txt"); answer(out); waitFor("the copy") { out.isFile && out.length() > 0 }
        assertEquals("to the Psion", out.readText())
        // A folder that can't be read says so, and the browser stays where it was.
        tap("Back", -1); waitFor("C: /")
        File(machine, "core/psion/Documents").deleteRecursively()
        tap("Documents"); waitFor("Couldn't read the folder"); tap("OK")
        assertTrue(has("C: /"))
    }

    @Test fun aDanaShowsItsCards() {
        addMachine("AlphaSmart Dana", write("dana.rom", rom68k(6_291_456, 5, 1634954612, 1147235937))); openEmulator()
        bar("Storage"); waitFor("No card")
        tap("Choose card")
        // A 1 GB card is 4096 × 2^9 blocks of 512 bytes, the most the card's size field holds.
        waitFor("New SD 1024 MB"); tap("New SD 32 MB"); waitFor("SD · Inserted")
        assertLog("sd-attach ")
        // The exported image holds the card's files.
        val card = File(app.filesDir, "dana-cards").listFiles { f -> f.extension == "frondsd" }!!.single()
        CardFile.open(card, true).use { FatImage.over(it).use { fat -> fat.add("/", "d.txt", "on the Dana card".byteInputStream(), 16) } }
        val image = File(app.cacheDir, "dana.img")
        tap("Export"); answer(image); ready()
        assertTrue(holds(image, "on the Dana card"))
    }

    /** The m500 family's 68k core answers in the linked cards' grammar, which its slot follows. */
    @Test fun a68kSdSlotReadsItsLinkedCardAndTakesItBackAfterItsFilesChange() {
        addMachine("Palm m500", write("m500.rom", rom68k(4 shl 20, 5, 1885432941, 1987342958, home = true))); openEmulator()
        leaveEmulator()
        val sessions = Sessions.folder(app)
        assertEquals(null, Cards.makeCard(sessions, "Linked", "sd", 64))
        val id = Cards.entries(Cards.libraryFor(sessions)).single().card.id
        assertEquals(null, Cards.setLinksFolders(sessions, id, listOf(machine)))
        tap("Palm m500"); openEmulator()
        bar("Storage"); waitFor("Eject")
        assertLog("sd-attach ", "sd-state -> ok ok inserted ")
        // Its files change with the card out of the machine, which takes it back under its identity;
        // a card left out for another machine stays for that machine.
        val exchange = File(app.filesDir, "sd-exchange").apply { mkdirs() }
        File(exchange, "card.img").writeText("the other machine's card")
        File(exchange, "pending").writeText(write("other.frond", ByteArray(0)).path)
        tap("Files…"); tap("Eject", -1); waitFor("Empty folder")
        assertEquals("the other machine's card", File(exchange, "card.img").readText())
        tap("Add files"); answer(File(app.cacheDir, "m.txt").apply { writeText("m500") })
        waitFor("m.txt"); tap("Insert")
        assertLog("sd-card put back", "sd-put-in ")
        assertEquals("m500", CardFile.open(File(machine, "sd.frondsd"), false).use { file ->
            FatImage.over(file).use { fat -> java.io.ByteArrayOutputStream().also { fat.read(fat.find("/m.txt")!!, it) }.toString() }
        })
    }

    private fun closeSheet() { running.onBackPressed(); idle() }

    /** As a user waits for the busy dialog to go: the running job ends. */
    private fun ready() = emulator?.let { e -> waitFor("the job to end") { e.get().bar.model?.busy == null } }

    override fun tap(text: String, index: Int) {
        ready()
        super.tap(text, index)
    }

    /** Whether [file] holds [text]'s bytes, read a megabyte at a time. */
    private fun holds(file: File, text: String): Boolean = file.inputStream().use { input ->
        val buffer = ByteArray(1 shl 20)
        var seen = ""
        var n = 0
        while (!seen.contains(text) && n >= 0) {
            seen = seen.takeLast(text.length) + String(buffer, 0, n, Charsets.ISO_8859_1)
            n = input.read(buffer)
        }
        seen.contains(text)
    }

    /** A Palm database: its name, attributes (1: resource), then type and creator. */
    private fun db(file: String, name: String, attributes: Int, typeCreator: String) = write(file, ByteArray(80).also {
        name.toByteArray().copyInto(it)
        ByteBuffer.wrap(it).putShort(32, attributes.toShort())
        typeCreator.toByteArray().copyInto(it, 60)
    })
}
