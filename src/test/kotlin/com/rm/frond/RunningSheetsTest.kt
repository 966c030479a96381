package com.rm.frond

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/** E4, E5: the Applications and Storage sheets of a running machine, on the core stand-in's files. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunningSheetsTest {
    @get:Rule val compose = homeRule()
    private val app get() = compose.activity.application
    private val log get() = File(app.filesDir, "core.log")
    private val machine get() = Sessions.list(app).single().folder
    private var emulator: ActivityController<out FrondActivity>? = null

    @After fun endEmulator() {
        emulator?.let { if (!it.get().isDestroyed) { it.get().finish(); it.pause().stop().destroy() } }
        waitFor("the core to stop") { FrondActivity.running == null && (!log.isFile || log.readText().contains("core stopped")) }
    }

    @Test fun palmApplicationsAreInstalledListedLaunchedDeletedAndExported() {
        addMachine("Tungsten E2", e2Nor())
        bar("Applications"); waitFor("No applications")
        tap("Install"); pick(db("Hello.prc", "Hello", 1, "applHELO"), db("Notes.pdb", "Notes DB", 0, "DATANOTE"))
        waitFor("Launch Hello")
        tap("Launch Hello"); assertLog("launched Hello")
        // The machine runs on after a launch: only the sheet went.
        assertFalse(emulator!!.get().isFinishing)
        bar("Applications"); tap("Delete Hello"); tapLast("Delete"); waitFor("No applications")
        assertLog("delete-db Hello -> ok")
        // A database that isn't an application is reached by name and exported alone.
        tap("Other databases"); waitFor("Notes DB"); tap("Notes DB"); tap("Create")
        val one = File(app.cacheDir, "notes.zip"); pick(one); waitFor("the export") { one.length() > 0 }
        assertEquals(listOf("Notes DB.pdb"), ZipFile(one).use { z -> z.entries().toList().map { it.name } })
        tap("Install on This Device"); waitFor("Launch FrondBench")
        closeSheet()
        // The databases are the internal storage's files.
        bar("Storage"); tap("Files…", last = true); waitFor("Notes DB.pdb")
    }

    /** A batch installs what it can and says what it couldn't; a database that isn't an application doesn't launch. */
    @Test fun installAndLaunchFailuresAreSaidAndTheRestGoesOn() {
        addMachine("Tungsten E2", e2Nor())
        bar("Applications"); waitFor("No applications")
        tap("Install"); pick(write("Broken.prc", ByteArray(10)), db("Notes.pdb", "Notes DB", 0, "DATANOTE"))
        waitFor("Couldn't install")
        assertTrue(has("1 of 2 installed.", substring = true) && has("isn't a Palm database.", substring = true))
        tap("OK")
        tap("Other databases"); waitFor("Notes DB"); tap("Notes DB"); tap("Open")
        waitFor("Couldn't launch")
        assertTrue(has("Couldn't find an application with the database name \"Notes DB\"", substring = true))
        assertFalse(emulator!!.get().isFinishing)
    }

    @Test fun windowsMobileListsItsInstalledPrograms() {
        addMachine("HP iPAQ rx1950 · Work in progress", sized("rx1950.bin", 264_794L), sized("ceos.bin", 0x4200000L))
        bar("Applications"); waitFor("No installed programs")
        File(machine, "core/packages").apply { mkdirs() }.resolve("Solitaire.cab").writeText("cab")
        tap("Refresh"); waitFor("Solitaire")
    }

    @Test fun aCardSlotTakesALibraryCardItsFilesChangeAndItIsEjectedProtectedExportedAndInserted() {
        addMachine("Sony CLIÉ TG50 · Work in progress", tg50Nor())
        // Saved once, the machine is one a card can be linked to.
        leaveEmulator(); tap("Sony CLIÉ TG50"); openEmulator(FrondActivity::class.java)
        bar("Storage"); waitFor("No card"); tap("No card")
        tap("New card"); tap("Make"); waitFor("Memory Stick · 128")
        tap("Link cards"); tap("Link")
        val id = Cards.entries(Cards.libraryFor(Sessions.folder(app))).single().card.id
        waitFor("the link") { Cards.readSlot(machine).link == id }
        tap("Memory Stick · 128"); tap("OK"); waitFor("Eject"); assertLog("ms-put-in ")
        tap("Files…"); tapLast("Eject"); waitFor("Empty folder")
        tap("Add files"); pick(File(app.cacheDir, "hello.txt").apply { writeText("hello from the phone") })
        waitFor("hello.txt"); tap("Insert"); waitFor("the card back") { log.readText().split("ms-put-in ").size == 3 }
        bar("Storage"); tap("Eject"); tapLast("Eject"); waitFor("Ejected")
        ready(); compose.onNode(isToggleable()).performScrollTo().performClick(); assertLog("ms-read-only on -> ok")
        val image = File(app.cacheDir, "stick.img")
        tap("Export image"); pick(image); waitFor("the image") { image.length() == 129_990_656L }
        assertTrue(holds(image, "hello from the phone"))
        tap("Insert"); waitFor("Eject"); assertLog("ms-reinsert  -> ok ok inserted")
    }

    @Test fun aPsionsDriveListsAndCopiesFiles() {
        addMachine("Psion Revo", sized("revo.bin", 8_388_608L))
        bar("Storage"); tap("Files…"); waitFor("Documents"); tap("Documents"); waitFor("Empty folder")
        tap("Add files"); pick(File(app.cacheDir, "memo.txt").apply { writeText("to the Psion") })
        waitFor("memo.txt")
        assertEquals("to the Psion", File(machine, "core/psion/Documents/memo.txt").readText())
        val out = File(app.cacheDir, "back.txt")
        tap("memo.txt"); pick(out); waitFor("the copy") { out.isFile && out.length() > 0 }
        assertEquals("to the Psion", out.readText())
    }

    @Test fun aDanaShowsItsCards() {
        addMachine("AlphaSmart Dana", danaRom())
        bar("Storage"); waitFor("No card")
        tap("Choose card"); tap("New SD 32 MB"); waitFor("SD · Inserted")
        assertLog("sd-attach ")
    }

    /** The m500 family's 68k core answers in the linked cards' grammar, which its slot follows. */
    @Test fun a68kSdSlotReadsItsLinkedCardAndTakesItBackAfterItsFilesChange() {
        addMachine("Palm m500", m500Rom())
        leaveEmulator()
        val sessions = Sessions.folder(app)
        assertEquals(null, Cards.makeCard(sessions, "Linked", "sd", 64))
        val id = Cards.entries(Cards.libraryFor(sessions)).single().card.id
        assertEquals(null, Cards.setLinksFolders(sessions, id, listOf(machine)))
        tap("Palm m500"); openEmulator(Frond68kActivity::class.java)
        bar("Storage"); waitFor("Eject")
        assertLog("sd-attach ", "sd-state -> ok ok inserted ")
        // Its files change with the card out of the machine, which takes it back under its identity.
        tap("Files…"); tapLast("Eject"); waitFor("Empty folder")
        tap("Add files"); pick(File(app.cacheDir, "m.txt").apply { writeText("m500") })
        waitFor("m.txt"); tap("Insert")
        assertLog("sd-card put back", "sd-put-in ")
        assertEquals("m500", CardFile.open(File(machine, "sd.frondsd"), false).use { file ->
            FatImage.over(file).use { fat -> java.io.ByteArrayOutputStream().also { fat.read(fat.find("/m.txt")!!, it) }.toString() }
        })
    }

    /** Adds a machine of [device] from the home page with its [firmware] files; it starts at once. */
    private fun addMachine(device: String, vararg firmware: File) {
        tap("Add machine")
        compose.onNode(hasContentDescription("Device, ", substring = true)).performClick()
        compose.onNode(hasText(device) and hasAnyAncestor(isPopup()), true).performScrollTo().performClick()
        tap("Import firmware")
        firmware.forEachIndexed { i, file ->
            compose.onAllNodes(hasText("Choose"), true)[i].performClick(); pick(file); waitFor(file.name)
        }
        tap("Import"); waitFor("Add")
        tap("Add")
        val device68k = Device.entries.first { it.listLabel == device }.runs68k
        openEmulator(if (device68k) Frond68kActivity::class.java else FrondActivity::class.java)
    }

    /** Brings up the emulator activity the home page started, as Android would, with home behind it. */
    private fun <T : FrondActivity> openEmulator(type: Class<T>) {
        val started = shadowOf(app).nextStartedActivity
        assertEquals(type.name, started.component?.className)
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        emulator = Robolectric.buildActivity(type, started).setup()
        assertLog("control: connected")
    }

    private fun leaveEmulator() {
        val controller = emulator!!
        bar("Back")
        waitFor("the emulator to finish") { controller.get().isFinishing }
        controller.pause().stop().destroy()
        emulator = null
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("the core to stop") { FrondActivity.running == null && log.readText().contains("core stopped") }
    }

    private fun bar(description: String) {
        compose.onNode(hasContentDescription(description), true).performClick()
        idle()
    }

    private fun closeSheet() { emulator!!.get().onBackPressed(); idle() }

    /** As a user waits for the busy dialog to go: the running job ends. */
    private fun ready() = emulator?.let { e -> waitFor("the job to end") { e.get().bar.model?.busy == null } }

    private fun tap(text: String, last: Boolean = false) {
        ready()
        val all = compose.onAllNodes(hasText(text) or hasContentDescription(text), true)
        waitFor(text) { all.fetchSemanticsNodes().isNotEmpty() }
        all[if (last) all.fetchSemanticsNodes().size - 1 else 0].apply { runCatching { performScrollTo() } }.performClick()
        idle()
    }

    private fun tapLast(text: String) = tap(text, last = true)

    /** Answers the open document picker with [files], several as ClipData. */
    private fun pick(vararg files: File) {
        val shadow = shadowOf(emulator?.get() ?: compose.activity)
        val request = shadow.nextStartedActivityForResult
        val data = if (files.size == 1) Intent().setData(Uri.fromFile(files[0])) else Intent().apply {
            clipData = ClipData.newRawUri(null, Uri.fromFile(files[0])).also { clip ->
                files.drop(1).forEach { clip.addItem(ClipData.Item(Uri.fromFile(it))) }
            }
        }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, data)
        idle()
    }

    private fun has(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring) or hasContentDescription(text, substring), true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = waitFor(text) { has(text) }

    private fun assertLog(vararg lines: String) =
        lines.forEach { line -> waitFor("core.log: $line") { log.isFile && log.readText().contains(line) } }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the app's threads and the core work until [done], as the screen would wait. */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            assertTrue("waited for $what; the core's log ends: ${if (log.isFile) log.readLines().takeLast(8) else ""}", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(20)
        }
        idle()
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

    private fun write(name: String, bytes: ByteArray) = File(app.cacheDir, name).apply { writeBytes(bytes) }

    private fun sized(name: String, size: Long) = File(app.cacheDir, name).apply { java.io.RandomAccessFile(this, "rw").use { it.setLength(size) } }

    /** A Palm database: its name, attributes (1: resource), then type and creator. */
    private fun db(file: String, name: String, attributes: Int, typeCreator: String) = write(file, ByteArray(80).also {
        name.toByteArray().copyInto(it)
        ByteBuffer.wrap(it).putShort(32, attributes.toShort())
        typeCreator.toByteArray().copyInto(it, 60)
    })

    /** A Tungsten E2 NOR: 8 MiB, its card header at 0x20000 with the E2's ids. */
    private fun e2Nor() = write("e2-nor.bin", ByteArray(8 shl 20).also {
        ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).putInt(0x20008, 0xFEEDBEEF.toInt())
            .putInt(0x20080, 1348562029).putInt(0x20084, 1752395890)
    })

    /** A CLIÉ TG50 NOR: a small card at 0 and the big card at 0x20000 running to the end. */
    private fun tg50Nor() = write("tg50-nor.bin", ByteArray(13_041_664).also {
        val b = ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN)
        for ((at, size) in listOf(0 to 0x20000, 0x20000 to it.size - 0x20000)) {
            b.putInt(at + 8, 0xFEEDBEEF.toInt()).putInt(at + 0x80, 1936682617).putInt(at + 0x84, 1987210849).putInt(at + 108, size)
            "PalmCard\u0000".toByteArray().copyInto(it, at + 16)
        }
    })

    /** A 68k ROM of two version 5 cards (big-endian) with these ids, the second at [second]. */
    private fun rom68k(name: String, size: Int, company: Int, hal: Int, second: Int, home: Boolean) = write(name, ByteArray(size).also {
        val b = ByteBuffer.wrap(it)
        for ((at, cardSize) in listOf(0 to 0x8000, second to size - second)) {
            b.putInt(at + 4, 0x10000100 + at).putInt(at + 8, 0xFEEDBEEF.toInt()).putShort(at + 12, 5).putShort(at + 14, 0x40)
                .putInt(at + 0x6C, cardSize).putInt(at + 0x7E, company).putInt(at + 0x82, hal)
            "PalmCard\u0000".toByteArray().copyInto(it, at + 16)
        }
        if (home) b.putInt(0x68, 0x10000000 + second)
    })

    private fun danaRom() = rom68k("dana.rom", 6_291_456, 1634954612, 1147235937, 0x8000, false)

    private fun m500Rom() = rom68k("m500.rom", 4 shl 20, 1885432941, 1987342958, 0x8000, true)
}
