package com.rm.frond

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * File operations on an SD card image: naming helpers, paste, rename, delete, and copying
 * whole trees onto and off the card. [FatImage] does the reading and writing; name clashes
 * are settled through a [Resolver].
 *
 * Method map:
 *  - Naming/path helpers: [keepBothName], [realPath], [lastName], [parentOf], [names], [bytesIn].
 *  - Changes on the card: [rename], [delete], [paste] (card-internal move/copy).
 *  - Into the card: [addStream], [importTree].
 *  - Out of the card: [exportTree].
 */
object CardFiles {

  /** What to do when a name is already taken in the destination folder. */
  enum class Clash {
    REPLACE,
    SKIP,
    KEEP_BOTH,
    CANCEL,
  }

  /** An answer to a clash, and whether it holds for every later clash too. */
  class Decision(val clash: Clash, val all: Boolean = false)

  /** "cover.png" becomes "cover (2).png", and if that is taken too, (3). */
  fun keepBothName(name: String, taken: (String) -> Boolean): String {
    /**
     * A dot at index 0 is not an extension, so ".profile" becomes ".profile (2)" rather than "
     * (2).profile".
     */
    val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: -1
    val base = if (dot >= 0) name.substring(0, dot) else name
    val ext = if (dot >= 0) name.substring(dot) else ""
    for (n in 2..99999) {
      val mark = " ($n)$ext"
      // The base is cut so base and mark together stay within 255 characters, keeping at least one
      // character of the base. For example, the mark " (2).png" is 8 characters, so the base is
      // cut to 247.
      val fits = base.take(maxOf(1, 255 - mark.length)).let {
        // Never leave half a surrogate pair at the end of a name
        if (it.isNotEmpty() && it.last().isHighSurrogate()) it.dropLast(1) else it
      }.trimEnd() + mark
      if (!taken(fits)) return fits
    }
    throw FatImage.FatException("Too many similar names in this folder.")
  }

  /**
   * The real path behind a typed one. FAT matches names without case, so the folder that is
   * actually there is usually not the one that was typed.
   */
  fun realPath(fat: FatImage, path: String): String {
    var out = "/"
    for (part in FatImage.parts(path)) {
      // A part that isn't found keeps its typed spelling, and later parts are looked up under it.
      out = SdCard.joined(out, fat.find(SdCard.joined(out, part))?.name ?: part)
    }
    return out
  }

  private fun lastName(path: String) = FatImage.parts(path).last()

  private fun parentOf(path: String) = "/" + FatImage.parts(path).dropLast(1).joinToString("/")

  private fun names(fat: FatImage, folder: String) =
    fat.list(folder).map { it.name.lowercase() }.toSet()

  /**
   * Copies or moves the card paths [sources] into [destFolder], asking [resolver] about name
   * clashes as it goes.
   *
   * @param bytes fires as the data is copied, counted across all sources, not one at a time.
   * @return how many went in, and how many were skipped.
   */
  fun paste(
    fat: FatImage,
    sources: List<String>,
    destFolder: String,
    move: Boolean,
    resolver: Resolver,
    cancelled: () -> Boolean = { false },
    bytes: (Long) -> Unit = {},
  ): Report {
    // Every source is checked before anything is changed, so a missing path or a folder going into
    // itself fails with the card untouched.
    for (path in sources) {
      val entry = fat.find(path) ?: throw FatImage.FatException("${lastName(path)} isn't on the card.")
      if (entry.directory && FatImage.within(path, destFolder)) {
        throw FatImage.FatException("${entry.name} can't go into itself.")
      }
    }
    var done = 0
    var skipped = 0
    var queued = 0L
    for (path in sources) {
      if (cancelled()) throw FatImage.Cancelled()
      val name = lastName(path)
      // A move into its own folder is skipped; a copy there keeps both without asking
      val sameFolder = FatImage.parts(parentOf(path.lowercase())) ==
        FatImage.parts(destFolder.lowercase())
      // A move into its own folder is counted as skipped, not done.
      if (move && sameFolder) {
        skipped++
        continue
      }
      val clash = fat.list(destFolder).firstOrNull { it.name.equals(name, true) }
      val putAs = if (clash == null) name else {
          val choice = if (sameFolder) Clash.KEEP_BOTH else resolver.decide(name)
          when (choice) {
            Clash.CANCEL -> throw FatImage.Cancelled()
            Clash.SKIP -> {
              skipped++
              continue
            }
            Clash.KEEP_BOTH -> names(fat, destFolder).let { taken ->
                keepBothName(name) { it.lowercase() in taken }
              }
            Clash.REPLACE -> {
              // The one being replaced can't hold what replaces it
              val into = SdCard.joined(destFolder, clash.name)
              // Replacing a folder that contains the source would remove the source along with it.
              if (FatImage.within(into, path)) {
                throw FatImage.FatException("${clash.name} holds what you are replacing it with.")
              }
              // The copy or move runs through fat.replace, in place of the existing entry.
              val go: () -> Unit = {
                if (move) fat.move(path, destFolder, name) else fat.copy(
                  path, destFolder, name,
                  cancelled
                ) { b -> bytes(queued + b) }
              }
              fat.replace(into, go)
              // The size is read from the new path once the copy is done, so later copies report
              // on top of it.
              if (!move) queued += fat.sizeOf(SdCard.joined(destFolder, name))
              done++
              continue
            }
          }
        }
      // A snapshot of the bytes already copied. For example, after a 1000-byte copy, this copy
      // reports 1000 plus its own count.
      val base = queued
      val go: () -> Unit = {
        if (move) fat.move(path, destFolder, putAs)
        else fat.copy(path, destFolder, putAs, cancelled) { b -> bytes(base + b) }
      }
      go()
      // Only copies count towards the bytes already sent
      if (!move) queued += fat.sizeOf(SdCard.joined(destFolder, putAs))
      done++
    }
    return Report(done, skipped)
  }

  class Report(val done: Int, val skipped: Int)

  /**
   * Renames [path] to the trimmed [newName] within its own folder; nothing happens when the
   * name is unchanged.
   */
  fun rename(fat: FatImage, path: String, newName: String) {
    val name = newName.trim()
    FatImage.checkName(name)
    /**
     * The comparison is case-sensitive, so a case-only change like "a.txt" to "A.TXT" still goes
     * through move.
     */
    if (lastName(path) == name) return
    fat.move(path, parentOf(path), name)
  }

  /** Can stop between paths; those removed before a cancel stay removed. */
  fun delete(fat: FatImage, paths: List<String>, cancelled: () -> Boolean = { false }): Int {
    var done = 0
    for (path in paths) {
      if (cancelled()) throw FatImage.Cancelled()
      fat.remove(path)
      done++
    }
    return done
  }

  /** Total size of the given paths. */
  fun bytesIn(fat: FatImage, paths: List<String>) = paths.sumOf { fat.sizeOf(it) }

  // ----- Into the card -----

  /**
   * Adds one file read from [open] into [folder], asking [resolver] first if the name is
   * already there. Hands back the name it went in under, or null when it was skipped.
   */
  fun addStream(
    fat: FatImage,
    folder: String,
    name: String,
    size: Long,
    open: () -> InputStream,
    resolver: Resolver,
  ): String? {
    FatImage.checkName(name)
    // Clashes are found without case, as FAT matches names.
    val clash = fat.list(folder).firstOrNull { it.name.equals(name, true) }
    var old: String? = null
    val putAs = if (clash == null) name else {
        val choice = resolver.decide(name)
        when (choice) {
          Clash.CANCEL -> throw FatImage.Cancelled()
          Clash.SKIP -> return null
          Clash.KEEP_BOTH -> names(fat, folder).let { taken ->
              keepBothName(name) { it.lowercase() in taken }
            }
          Clash.REPLACE -> {
            // A folder can't be replaced by a file
            if (clash.directory) throw FatImage.FatException("$name is a folder on the card.")
            old = SdCard.joined(folder, clash.name)
            name
          }
        }
      }
    // The stream is opened only when writing starts, which for a replace is inside fat.replace.
    val go: () -> Unit = {
      // Close what was opened, whatever happens
      open().use {
        fat.add(
          folder, putAs, it,
          size
        )
      }
    }
    // old is set only by the REPLACE answer.
    if (old == null) go() else fat.replace(old, go)
    return putAs
  }

  /**
   * Copies the host tree [root] into [folder], asking about clashes file by file. Folders
   * that are already there are merged into.
   *
   * @param bytes fires as it goes, counted against the whole tree.
   * @return how many files went in, and how many were skipped.
   */
  fun importTree(
    fat: FatImage,
    root: FolderCard.Node,
    folder: String,
    resolver: Resolver,
    cancelled: () -> Boolean = { false },
    bytes: (Long) -> Unit = {},
  ): Report {
    var done = 0
    var skipped = 0
    var copied = 0L

    fun into(node: FolderCard.Node, parent: String) {
      if (cancelled()) throw FatImage.Cancelled()
      var name = node.name
      // A bad name stops the import, but siblings already written stay on the card.
      if (!FolderCard.nameUsable(name)) {
        throw FatImage.FatException("\"${node.name}\" can't be used on a card.")
      }
      val clash = fat.list(parent).firstOrNull { it.name.equals(name, true) }
      if (node.isDirectory) {
        // Folders never go to the resolver: a missing one is made, and an existing one is merged
        // into.
        if (clash == null) fat.makeFolder(parent, name)
        else if (clash.directory) {
          // FAT matches names without case, so the folder already there is used under its own spelling
          name = clash.name
        } else {
          // A file holds the folder's name, so the folder comes in under a new one
          name = names(fat, parent).let { taken ->
            keepBothName(name) { it.lowercase() in taken }
          }
          fat.makeFolder(parent, name)
        }
        val childFolder = SdCard.joined(parent, name)
        node.children().forEach { into(it, childFolder) }
      } else {
        val size = node.size
        // A negative size means the size couldn't be read.
        if (size < 0) throw FatImage.FatException("Couldn't read the size of ${node.name}.")
        val base = copied
        // base is fixed now, because the stream is only opened later inside addStream.
        val open = { Counting(node.open(), cancelled) { b -> bytes(base + b) } }
        if (addStream(fat, parent, name, size, open, resolver) == null) {
          skipped++
        } else {
          done++
        }
        // Skipped files still add their size, so the count ends at the whole tree's total.
        copied += size
      }
    }

    into(root, folder)
    return Report(done, skipped)
  }

  // ----- Out of the card -----

  /** Somewhere on the host that files and folders can be written to. */
  interface HostFolder {
    fun file(name: String): OutputStream

    @Throws(IOException::class)
    fun folder(name: String): HostFolder
  }

  /** Card paths -> host folder; cancel between writes and show bytes against the tree. */
  fun exportTree(
    fat: FatImage,
    paths: List<String>,
    to: HostFolder,
    cancelled: () -> Boolean = { false },
    bytes: (Long) -> Unit = {},
  ): Int {
    var done = 0
    var copied = 0L

    fun out(path: String, entry: FatImage.Entry, folder: HostFolder) {
      if (cancelled()) throw FatImage.Cancelled()
      if (entry.directory) {
        val inside = folder.folder(entry.name)
        fat.list(path).forEach { out(SdCard.joined(path, it.name), it, inside) }
        return
      }
      folder.file(entry.name).use { f ->
        fat.read(entry, object : OutputStream() {
          override fun write(b: Int) = f.write(b)
          override fun write(b: ByteArray, off: Int, len: Int) {
            if (cancelled()) throw FatImage.Cancelled()
            f.write(b, off, len)
            // copied runs across every exported file, not per file.
            copied += len
            bytes(copied)
          }
        })
      }
      done++
    }

    // A path missing from the card throws, and paths already exported stay written.
    paths.forEach { path -> out(path, fat.find(path) ?: throw IOException("${lastName(path)} isn't on the card."), to) }
    return done
  }

  /**
   * Reads through to its input, stopping when [cancelled] says so and reporting the running
   * byte count to [onBytes].
   */
  private class Counting(
    input: InputStream,
    val cancelled: () -> Boolean,
    val onBytes: (Long) -> Unit,
  ) : FilterInputStream(input) {
    private var total = 0L
    override fun read(): Int {
      if (cancelled()) throw FatImage.Cancelled()
      val b = super.read()
      // -1 marks the end of the stream and is not counted.
      if (b >= 0) onBytes(++total)
      return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
      if (cancelled()) throw FatImage.Cancelled()
      val n = super.read(b, off, len)
      // Neither end of stream (-1) nor a zero-length read is reported.
      if (n > 0) {
        total += n
        onBytes(total)
      }
      return n
    }
  }

  /** Asks about each clash, remembering the answer when it was meant for all of them. */
  class Resolver(private val ask: (String) -> Decision) {
    private var remembered: Clash? = null
    fun decide(name: String): Clash {
      // Once an answer is remembered, ask is never called again.
      return remembered ?: ask(name).also {
        // CANCEL is never remembered, even when meant for all.
        if (it.all && it.clash != Clash.CANCEL) remembered = it.clash
      }.clash
    }
  }
}
