/*
 * Drives a card's file browser as a user would: each test makes or imports one card image in the
 * sessions library, opens it from the first card row's "Files", and acts through CardsUi taps,
 * picks and typed names. Results are checked by opening the image directly with CardFile and
 * FatImage. Tests that then read the card call done() first, which waits until the browser has let
 * go of the image.
 */
package com.rm.frond

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** A card's files, from a card row's "Files" on the Cards page (C8). */
class CardFilesTest : AppTest() {
    private val ui = CardsUi(compose)
    private val sessions get() = Sessions.folder(app)
    /**
     * single() throws unless the library holds exactly one card, so each test makes or imports
     * just one.
     */
    private val card get() = File(Cards.entries(Cards.libraryFor(sessions)).single().dir, "sd.frondsd")

    @Before fun host() = ui.host()

    @Test fun filesAndFoldersAreAddedAndKeptAfterDone() {
        Cards.makeCard(sessions, "Walk", "sd", 32)
        val a = ui.folder("in", "a.txt" to "alpha").resolve("a.txt")
        val b = ui.folder("in", "b.bin" to "b".repeat(70_000)).resolve("b.bin")
        val photos = ui.folder("photos", "DSC1.jpg" to "jpeg", "notes/readme.txt" to "read me")
        openFiles("Empty folder")
        ui.tap("Add files"); ui.pick(a); ui.waitFor("a.txt")
        ui.tap("Add files"); ui.pick(b); ui.waitFor("b.bin")
        ui.tap("Add folder", scrolled = true); ui.pick(photos); ui.waitFor("photos")
        ui.tap("Folder"); ui.type("NEWDIR"); ui.tap("Create"); ui.waitFor("NEWDIR")
        done()
        assertEquals("read me", ui.read(card, "/photos/notes/readme.txt"))
        // Checking only the length confirms that the whole 70,000-byte file reached the card.
        assertEquals(70_000, ui.read(card, "/b.bin").length)
        ui.rowMenu(0, "Files"); ui.waitFor("NEWDIR")
        ui.seen("a.txt", "b.bin", "photos")
        ui.tap("photos"); ui.waitFor("DSC1.jpg"); ui.seen("notes")
    }

    @Test fun entriesAreSortedRenamedCopiedMovedAndDeleted() {
        Cards.makeCard(sessions, "Walk", "sd", 32)
        fill("/a.txt" to "alpha", "/b.bin" to "b".repeat(100), "/one/x" to "", "/two/y" to "")
        openFiles("a.txt")
        ui.tap("Sort"); ui.menu("Sort by size")
        // Folders come first, then files by size, largest first: b.bin at 100 bytes before a.txt
        // at 5 bytes.
        assertEquals(listOf("one", "two", "b.bin", "a.txt"), shownNames())
        // Two nodes read "Rename" while the dialog is open; last = true taps the dialog's button
        // rather than the toolbar's.
        select("a.txt"); ui.tap("Rename", scrolled = true); ui.type("c.txt"); ui.tap("Rename", last = true); ui.waitFor("c.txt")
        // "Paste 1" counts the one entry held by Copy; pasting into "one" leaves the original in
        // the root.
        select("b.bin"); ui.tap("Copy", scrolled = true); ui.tap("one"); ui.waitFor("x"); ui.tap("Paste 1"); ui.waitFor("b.bin")
        ui.tap("Back", last = true); ui.waitFor("c.txt")
        select("c.txt"); ui.tap("Move", scrolled = true); ui.tap("two"); ui.waitFor("y"); ui.tap("Paste 1"); ui.waitFor("c.txt")
        // Move, unlike Copy, takes c.txt out of the root, so the test waits for it to disappear.
        ui.tap("Back", last = true); ui.waitGone("c.txt")
        select("b.bin"); ui.tap("Delete", scrolled = true); ui.tap("Delete", last = true); ui.waitGone("b.bin")
        done()
        assertEquals(100, ui.read(card, "/one/b.bin").length)
        assertEquals("alpha", ui.read(card, "/two/c.txt"))
        assertEquals(listOf("one", "two"), names("/"))
    }

    @Test fun aFileAndASelectionAreExported() {
        Cards.makeCard(sessions, "Walk", "sd", 32)
        fill("/a.txt" to "alpha", "/pics/p1.jpg" to "p".repeat(50_000), "/pics/sub/p2.jpg" to "two")
        val one = File(app.cacheDir, "a-out.txt")
        val into = File(app.cacheDir, "out").apply { mkdirs() }
        openFiles("a.txt")
        ui.tap("a.txt"); ui.pick(one); ui.toast("a.txt exported")
        assertEquals("alpha", one.readText())
        // Two files under pics plus a.txt give the toast's count of 3.
        select("pics"); select("a.txt"); ui.tap("Export", scrolled = true); ui.pick(into); ui.toast("3 files copied")
        assertEquals("p".repeat(50_000), File(into, "pics/p1.jpg").readText())
        assertEquals("two", File(into, "pics/sub/p2.jpg").readText())
        assertEquals("alpha", File(into, "a.txt").readText())
    }

    @Test fun aNameClashIsAnsweredBothWays() {
        Cards.makeCard(sessions, "Walk", "sd", 32)
        fill("/a.txt" to "old")
        val a = ui.folder("in", "a.txt" to "new").resolve("a.txt")
        openFiles("a.txt")
        ui.tap("Add files"); ui.pick(a); ui.waitFor("a.txt is already here", busy = true); ui.tap("Replace"); ui.toast("1 added")
        // Keep both stores the second copy as "a (2).txt". Because the first pick replaced a.txt,
        // both files hold "new".
        ui.tap("Add files"); ui.pick(a); ui.waitFor("a.txt is already here", busy = true); ui.tap("Keep both"); ui.waitFor("a (2).txt")
        done()
        assertEquals("new", ui.read(card, "/a.txt"))
        assertEquals("new", ui.read(card, "/a (2).txt"))
    }

    @Test fun anUnformattedCardIsFormattedThenOpens() {
        // 32L shl 20 is 33,554,432 zero bytes, with no file system on them.
        val blank = sized("blank.img", 32L shl 20)
        // The test expects null from the import, then expects the browser to call the card not
        // formatted.
        assertEquals(null, Cards.importCard(sessions, blank, "sd", "Blank"))
        ui.openCards()
        ui.rowMenu(0, "Files"); ui.waitFor("Card not formatted")
        ui.tap("Format"); ui.tap("Format the card")
        ui.waitFor("Empty folder")
    }

    private fun openFiles(shows: String) {
        ui.openCards()
        ui.rowMenu(0, "Files")
        ui.waitFor(shows)
    }

    private fun done() {
        ui.tap("Done")
        // Each poll settles the UI for 100 and then passes only once no CardImageFiles is open and
        // the card file is not in use.
        compose.waitUntil(20_000) { ui.settle(100); CardImageFiles.getCurrent()?.isOpen != true && !CardFile.inUse(card) }
    }

    private fun select(name: String) {
        // A row's selection toggle is the toggleable node that sits beside the row's name.
        compose.onNode(isToggleable() and hasAnySibling(hasText(name)), true).performClick()
        ui.settle()
    }

    /** The entries' names in the order the screen shows them. */
    private fun shownNames() = CardImageFiles.getCurrent()!!.entries.map { it.name }
        .sortedBy { compose.onAllNodes(hasText(it), true).fetchSemanticsNodes().last().positionInRoot.y }

    private fun names(path: String) = CardFile.open(card, false).use { f -> FatImage.over(f).use { fat -> fat.list(path).map { it.name } } }

    /** Puts files on the card through the app's own FAT calls, before the page opens. */
    private fun fill(vararg files: Pair<String, String>) = CardFile.open(card, true).use { f ->
        FatImage.over(f).use { fat ->
            for ((path, text) in files) {
                // Builds the folder chain: "/pics/sub/p2.jpg" makes pics under "/" and sub under
                // "/pics" when they are missing, then adds p2.jpg to "/pics/sub".
                var at = "/"
                val parts = FatImage.parts(path)
                for (dir in parts.dropLast(1)) {
                    if (fat.find(SdCard.joined(at, dir)) == null) fat.makeFolder(at, dir)
                    at = SdCard.joined(at, dir)
                }
                val bytes = text.toByteArray()
                // The byte count is passed alongside the stream, so an empty text such as "/one/x"
                // adds a zero-length file.
                fat.add(at, parts.last(), bytes.inputStream(), bytes.size.toLong())
            }
        }
    }
}
