package com.rm.frond

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.rm.frond.host.HostDisk
import com.rm.frond.host.HostDocuments
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Cards page from the home page's ⋮ "Compatible cards" (C1–C7), and the rules behind it. */
class CardsTest : AppTest() {
    private val ui = CardsUi(compose)
    private val sessions get() = Sessions.folder(app)
    private val library get() = Cards.libraryFor(sessions)

    @Before fun host() = ui.host()

    @Test fun newCardsOfTwoKindsAreListedBySection() {
        ui.openCards()
        ui.tap("New card"); ui.tap("Make"); ui.waitFor("128 · Not in a machine")
        ui.tap("New card"); ui.tap("Type"); ui.menu("Memory Stick Pro"); ui.tap("Make")
        ui.waitFor("Pro · 256 · Not in a machine")
        ui.seen("SD CARDS", "MEMORY STICKS", "SD card")
        assertEquals(setOf("sd.frondsd", "ms.frondmsp"), Cards.entries(library).map { it.dir.list()!!.first { n -> n != "card.json" } }.toSet())
    }

    @Test fun anImageSeveralKindsFitAsksWhichAndKeepsItsBytes() {
        val image = ui.fatImage("pictures.img", 256)
        ui.openCards()
        ui.tap("Library"); ui.menu("Import card image"); ui.pick(image)
        ui.waitFor("Import card image"); ui.seen("SD card")
        ui.tap("Memory Stick Pro"); ui.tap("Import")
        ui.waitFor("Pro · 256 · Not in a machine")
        val card = Cards.entries(library).single()
        assertEquals("ms-pro", card.card.kind)
        assertEquals(512 + image.length(), File(card.dir, "ms.frondmsp").length())
        assertArrayEquals(ui.bytes(image, 0, 1 shl 20), ui.bytes(File(card.dir, "ms.frondmsp"), 512, 1 shl 20))
    }

    @Test fun aCardFileIsImportedAsAnSdCard() {
        Cards.makeCard(sessions, "Travel", "sd", 32)
        val file = File(Cards.entries(library).single().dir, "sd.frondsd").copyTo(File(app.cacheDir, "travel.frondsd"))
        ui.openCards()
        ui.tap("Library"); ui.menu("Import card image"); ui.pick(file)
        compose.waitUntil(20_000) { ui.settle(100); Cards.entries(library).size == 2 }
        assertEquals(listOf(file.length()), Cards.entries(library).map { File(it.dir, "sd.frondsd").length() }.distinct())
    }

    @Test fun aFolderBecomesACard() {
        val folder = ui.folder("holiday", "a.txt" to "one", "deep/b.txt" to "two")
        ui.openCards()
        ui.tap("Library"); ui.menu("Import cards from a folder"); ui.pick(folder)
        ui.waitFor("holiday: 1 in 2 files"); ui.tap("Make")
        ui.waitFor("32 · Not in a machine")
        val entry = Cards.entries(library).single()
        assertEquals("holiday", entry.card.name)
        assertEquals("two", ui.read(File(entry.dir, "sd.frondsd"), "/deep/b.txt"))
    }

    @Test fun aCardIsRenamedDuplicatedExportedAndDeleted() {
        Cards.makeCard(sessions, "Travel", "sd", 32)
        val out = File(app.cacheDir, "travel.img")
        ui.openCards()
        ui.rowMenu(0, "Rename"); ui.type("Trips"); ui.tap("Rename", last = true); ui.waitFor("Trips")
        ui.rowMenu(0, "Duplicate"); ui.waitFor("Trips 2")
        ui.rowMenu(0, "Export"); ui.pick(out); ui.waitFor("Card image exported")
        val trips = Cards.entries(library).first { it.card.name == "Trips" }
        assertArrayEquals(ui.bytes(File(trips.dir, "sd.frondsd"), 512, 32 shl 20), out.readBytes())
        ui.rowMenu(1, "Delete"); ui.tap("Delete", last = true); ui.waitGone("Trips 2")
        assertEquals(listOf("Trips"), Cards.entries(library).map { it.card.name })
    }

    @Test fun aCardIsLinkedToAMachine() {
        Cards.makeCard(sessions, "Shared", "sd", 64)
        val machine = ui.machine("Desk TX")
        ui.openCards()
        ui.rowMenu(0, "Link"); ui.tap("Desk TX · Palm TX"); ui.tap("Link", last = true)
        ui.waitFor("64 · Free · Linked to Desk TX")
        assertEquals(Cards.entries(library).single().card.id, Cards.readSlot(machine).link)
    }

    @Test fun aCardIsTakenOutOfAStoppedMachine() {
        Cards.makeCard(sessions, "Inside", "sd", 32)
        val machine = ui.machine("Pocket TX")
        val id = Cards.entries(library).single().card.id
        // Where the running machine's picker leaves a card it put in
        assertEquals(null, Cards.toRunning(sessions, machine, id).second)
        ui.openCards()
        ui.waitFor("32 · In Pocket TX")
        ui.rowMenu(0, "Take out of Pocket TX"); ui.waitFor("32 · Not in a machine")
        assertTrue(File(Cards.entryDir(library, id), "sd.frondsd").isFile)
        assertFalse(File(machine, "sd.frondsd").exists())
        assertEquals(null, Cards.readSlot(machine).card)
    }

    @Test fun aCardInAStoppedMachineIsDuplicatedIntoTheLibrary() {
        Cards.makeCard(sessions, "Inside", "sd", 32)
        val machine = ui.machine("Pocket TX")
        assertEquals(null, Cards.toRunning(sessions, machine, Cards.entries(library).single().card.id).second)
        ui.openCards()
        ui.rowMenu(0, "Duplicate"); ui.waitFor("Inside 2")
        ui.seen("32 · In Pocket TX", "32 · Not in a machine")
        assertEquals(null, Cards.entries(library).single { it.card.name == "Inside 2" }.card.machine)
    }

    @Test fun theAppAndThePageFileCardsOnlyAMachineKnows() {
        val old = ui.looseCard("Old TX")
        // A fresh start of the app tidies the library off the main thread
        ActivityScenario.launch(HomeActivity::class.java).use {
            compose.waitUntil(20_000) { Cards.entries(library).any { it.card.machine == old.name } }
        }
        val new = ui.looseCard("New TX")
        ui.openCards()
        ui.waitFor("32 · In Old TX"); ui.waitFor("32 · In New TX")
        assertEquals(new.name, Cards.entries(library).single { it.card.machine != old.name }.card.machine)
    }

    @Test fun takenNamesAndTooSmallSizesAreRefused() {
        Cards.makeCard(sessions, "Taken", "sd", 32)
        Cards.makeCard(sessions, "Other", "sd", 32)
        ui.openCards()
        ui.tap("New card"); ui.type("Taken", field = 0); ui.tap("Make")
        ui.waitFor("There's already a card called Taken."); ui.tap("OK")
        ui.rowMenu(0, "Rename"); ui.type("Taken"); ui.tap("Rename", last = true)
        ui.waitFor("There's already a card called Taken."); ui.tap("OK")
        // 40 MB of files: a 32 MB card is offered but can't be picked, and is refused if asked for
        val big = ui.folder("big", "film.bin" to "x".repeat(40 shl 20))
        ui.tap("Library"); ui.menu("Import cards from a folder"); ui.pick(big)
        ui.waitFor("big: 40 in 1 files"); ui.tap("Size"); ui.seen("32 · Too small")
        ui.tap("Cancel")
        val root = FolderCard.Document.root(app.contentResolver, HostDocuments.treeUri(big))
        assertEquals("The folder doesn't fit on a 32 card.", Cards.importFolderCard(sessions, root, "Big", "sd", 32))
        assertEquals("There's already a card called Taken.", Cards.importFolderCard(sessions, root, "Taken", "sd", 64))
        assertEquals(setOf("Taken", "Other"), Cards.entries(library).map { it.card.name }.toSet())
    }
}

/** Drives the home activity the way a user does, for the cards tests. */
class CardsUi(private val compose: AndroidComposeTestRule<ActivityScenarioRule<HomeActivity>, HomeActivity>) {
    private val app get() = compose.activity.application

    /** The phone's folder picker and its disk, as the start command has them. */
    fun host() {
        HostDocuments.install()
        HostDisk.install()
        // The app keeps one file browser per process; each test has a data folder of its own
        CardImageFiles::class.java.getDeclaredField("current").apply { isAccessible = true }.set(null, null)
        // A spinning progress or a blinking cursor never lets Compose idle: time moves on only here
        compose.mainClock.autoAdvance = false
    }

    /** Lets the app work for [ms] of its time. */
    fun settle(ms: Long = 500) = repeat((ms / 50).toInt()) {
        compose.mainClock.advanceTimeBy(50)
        compose.waitForIdle()
    }

    fun openCards() {
        tap("More")
        tap("Compatible cards")
        waitFor("SD CARDS")
    }

    private fun nodes(text: String) = compose.onAllNodes(hasText(text) or hasContentDescription(text), true)

    /** Taps [text]; one [scrolled] out of its bar is scrolled to first, as a user would. */
    fun tap(text: String, last: Boolean = false, scrolled: Boolean = false) {
        val all = nodes(text)
        val node = all[if (last) all.fetchSemanticsNodes().size - 1 else 0]
        if (scrolled) {
            compose.mainClock.autoAdvance = true
            node.performScrollTo()
            compose.mainClock.autoAdvance = false
        }
        node.performClick()
        settle()
    }

    fun menu(text: String) {
        compose.onNode(hasText(text) and hasAnyAncestor(isPopup())).performClick()
        settle()
    }

    /** Opens the actions of the [row]th card and picks [item]. */
    fun rowMenu(row: Int, item: String) {
        compose.onAllNodes(hasContentDescription("Actions"))[row].performClick()
        settle()
        menu(item)
    }

    fun type(text: String, field: Int = -1) {
        val all = compose.onAllNodes(hasSetTextAction())
        all[if (field >= 0) field else all.fetchSemanticsNodes().size - 1].performTextReplacement(text)
        settle()
    }

    fun seen(vararg texts: String) = texts.forEach { assertTrue("no '$it'", nodes(it).fetchSemanticsNodes().isNotEmpty()) }

    /** Waits until [text] shows and no job runs (unless the job is [busy] asking). */
    fun waitFor(text: String, busy: Boolean = false): SemanticsNodeInteraction {
        compose.waitUntil(20_000) { settle(100); (busy || !HomeWork.copying) && nodes(text).fetchSemanticsNodes().isNotEmpty() }
        return nodes(text)[0]
    }

    fun toast(text: String) = compose.waitUntil(20_000) { settle(100); ShadowToast.getTextOfLatestToast() == text }

    fun waitGone(text: String) = compose.waitUntil(20_000) { settle(100); !HomeWork.copying && nodes(text).fetchSemanticsNodes().isEmpty() }

    /** Answers the open picker with [file]: a folder picker gets a tree URI, as on a phone. */
    fun pick(file: File) {
        val shadow = shadowOf(compose.activity as Activity)
        val request = shadow.nextStartedActivityForResult
        val tree = request.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE
        shadow.receiveResult(request.intent, Activity.RESULT_OK,
            Intent().setData(if (tree) HostDocuments.treeUri(file) else Uri.fromFile(file)))
        settle()
    }

    /** A raw FAT image of [mb] MB: the payload of a card the card tool makes. */
    fun fatImage(name: String, mb: Int): File {
        val card = File(app.cacheDir, "$name.frondsd")
        assertEquals("ok", Cards.runTool(arrayOf("make", "sd", "$mb", card.path)).code)
        return File(app.cacheDir, name).apply {
            RandomAccessFile(this, "rw").use { out ->
                out.setLength(mb.toLong() shl 20)
                for (at in 0 until mb) bytes(card, 512 + (at.toLong() shl 20), 1 shl 20).takeIf { b -> b.any { it != 0.toByte() } }
                    ?.let { out.seek(at.toLong() shl 20); out.write(it) }
            }
            card.delete()
        }
    }

    fun bytes(file: File, at: Long, n: Int) = RandomAccessFile(file, "r").use { ByteArray(n).apply { it.seek(at); it.readFully(this) } }

    /** A folder in the cache holding [files] (path to content). */
    fun folder(name: String, vararg files: Pair<String, String>) = File(app.cacheDir, name).apply {
        files.forEach { (path, text) -> File(this, path).apply { parentFile!!.mkdirs() }.writeText(text) }
    }

    /** A stopped Palm TX machine, set up as Sessions.create does, with the session file a run leaves. */
    fun machine(name: String): File {
        val dir = Sessions.create(app, Device.TX, name).let { Sessions.machine(app, it.id) }
        // A version 8 machine file with no card records: magic, version, and the count at 88
        val head = java.nio.ByteBuffer.allocate(92).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(0x19800819).putInt(8)
        sessionPathIn(dir).writeBytes(head.array())
        return dir
    }

    /** A machine holding a card file the library has no entry for. */
    fun looseCard(machine: String): File {
        val sessions = Sessions.folder(app)
        val made = ArrayList<String>()
        Cards.makeCard(sessions, "Loose", "sd", 32, made = { made += it })
        val entry = Cards.entryDir(Cards.libraryFor(sessions), made.single())
        return machine(machine).also { dir ->
            assertTrue(File(entry, "sd.frondsd").renameTo(File(dir, "sd.frondsd")))
            entry.deleteRecursively()
        }
    }

    /** The text of the file at [path] on the card [card]. */
    fun read(card: File, path: String): String = CardFile.open(card, false).use { file ->
        FatImage.over(file).use { fat ->
            java.io.ByteArrayOutputStream().also { fat.read(fat.find(path)!!, it) }.toString(Charsets.UTF_8)
        }
    }
}
