/*
 * Manages Treo 650 firmware under the app's files directory: it identifies boot images through
 * native checks, validates flash images by exact size and fixed-offset signatures, imports
 * updaters into one directory per variant and records the chosen variant in a marker file. An
 * import extracts into a temporary stage, validates it, then, under a file lock, swaps it into
 * place and keeps the old copy until the move succeeds. Marker reads and writes use the same lock
 * as installation, so selectLocked may only run while that lock is held.
 */
package com.rm.frond

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.Comparator

object TreoFirmware {
  data class Variant(val key: String, val label: String)

  val gsm = Variant(
    "gsm",
    "GSM 1.20",
  )
  val sprint = Variant(
    "sprint",
    "Sprint 1.12",
  )
  val other = Variant(
    "other",
    "Other",
  )

  private val variants = listOf(gsm, sprint, other)

  fun identify(bytes: ByteArray): Variant? =
    when (TreoFirmwareNative.iplVariant(bytes)) {
      1 -> gsm
      2 -> sprint
      else -> null
    }

  fun variant(ipl: File): Variant? =
    runCatching {
      // Files that are not exactly 2048 bytes yield null without being read, and read errors also
      // yield null.
      if (ipl.length() != 2048L) null else identify(ipl.readBytes())
    }.getOrNull()

  fun updater(input: File): Boolean {
    val length = input.length()
    // The cheap length test runs first so SHA-256 is only computed for plausible files; a null
    // hash is passed as an empty string.
    return length in setOf(
      15_845_798L,
      15_945_263L,
      9_875_218L,
      9_976_547L,
    ) &&
      TreoFirmwareNative.knownUpdater(
        length,
        Firmware.sha256(input).orEmpty(),
      )
  }

  private fun root(context: Context) = File(File(context.filesDir, "firmware"), "palm-treo650")
  private fun marker(context: Context) = AtomicFile(File(root(context), "variant"))

  fun current(context: Context): Variant? =
    if (!root(context).isDirectory) {
      null
    } else {
      runCatching {
        withLock(root(context)) {
          // A missing marker makes openRead throw, which runCatching turns into null.
          val key = marker(context).openRead().bufferedReader().use {
            it.readLine()
          }
          variants.firstOrNull { it.key == key }
        }
      }.getOrNull()
    }

  /**
   * With no variant given or recorded, both paths point straight into the root directory.
   */
  fun pair(context: Context, variant: Variant? = current(context)): Pair<File, File> {
    val directory = variant?.let {
      File(root(context), it.key)
    } ?: root(context)
    return File(directory, "nor.bin") to File(directory, "nand.bin")
  }

  fun valid(ipl: File, flash: File?, anyIpl: Boolean = false): Boolean {
    // With anyIpl any 2048-byte boot image passes; otherwise identify must recognise it. The flash
    // image must then be exactly 0x4200000 (69,206,016) bytes.
    if (flash == null || !((anyIpl && ipl.length() == 2048L) || variant(ipl) != null)) return false
    if (flash.length() != 0x4200000L) return false
    // The flash image must carry both signatures at their fixed offsets.
    return runCatching {
      RandomAccessFile(flash, "r").use { file ->
        val path = ByteArray(6)
        file.seek(0xD6800L)
        file.readFully(path)
        val release = ByteArray(4)
        file.seek(0x52A00L)
        file.readFully(release)
        path.contentEquals("CNAND\u0000".toByteArray(Charsets.US_ASCII)) &&
          release.contentEquals("BIPO".toByteArray(Charsets.US_ASCII))
      }
    }.getOrDefault(false)
  }

  private fun installed(root: File, expected: Variant): Boolean {
    val directory = File(root, expected.key)
    val ipl = File(directory, "nor.bin")
    // The other variant skips identification, so any 2048-byte nor.bin with a valid nand.bin
    // counts as installed.
    val anyIpl = expected == other
    return (anyIpl || variant(ipl) == expected) && valid(ipl, File(directory, "nand.bin"), anyIpl)
  }

  fun ready(context: Context): Boolean {
    val expected = current(context) ?: return false
    return installed(root(context), expected)
  }

  /**
   * Results keep the order gsm, sprint, other.
   */
  fun installed(context: Context) = variants.filter { installed(root(context), it) }

  @Synchronized
  private fun <T> withLock(root: File, work: () -> T): T =
    RandomAccessFile(File(root, ".firmware.lock"), "rw").use { file ->
      file.channel.lock().use {
        work()
      }
    }

  fun select(context: Context, variant: Variant): String? {
    if (!root(context).isDirectory) return "Import this firmware first."
    return runCatching {
      withLock(root(context)) {
        selectLocked(context, variant)
      }
    }.getOrElse {
      // Only I/O failures become a message; any other exception propagates.
      it as? IOException ?: throw it
      "Couldn't save the firmware choice."
    }
  }

  private fun selectLocked(context: Context, variant: Variant): String? {
    if (!installed(root(context), variant)) return "Import this firmware first."
    val file = marker(context)
    return try {
      // AtomicFile commits on finishWrite; failWrite drops the partial write, so the earlier
      // marker stays readable.
      val stream = file.startWrite()
      try {
        stream.write(variant.key.toByteArray())
        file.finishWrite(stream)
        null
      } catch (error: Exception) {
        file.failWrite(stream)
        throw error
      }
    } catch (error: Exception) {
      "Couldn't save the firmware choice."
    }
  }

  fun install(context: Context, updater: File, anyUpdater: Boolean = false): String? =
    install(root(context), updater, anyUpdater) { variant ->
      selectLocked(context, variant)
    }

  internal fun install(
    root: File,
    updater: File,
    anyUpdater: Boolean = false,
    selectVariant: (Variant) -> String?,
  ): String? {
    // mkdirs returns false when the directory already exists, hence the isDirectory fallback.
    if (!root.mkdirs() && !root.isDirectory) return "Couldn't save the firmware."
    val stage = runCatching {
      Files.createTempDirectory(root.toPath(), ".import-")
    }.getOrElse {
      return "Couldn't stage the firmware."
    }
    // Set when the previous firmware could not be moved back, so the stage must be kept.
    var keepStage = false
    // Paths are deleted in reverse order so children go before their directories; failures are
    // ignored.
    fun discard() {
      if (keepStage) return
      runCatching {
        Files.walk(stage).use { paths ->
          paths.sorted(Comparator.reverseOrder()).forEach(Files::delete)
        }
      }
    }
    return try {
      val next = stage.resolve("pair").toFile()
      if (!next.mkdir()) {
        discard()
        return "Couldn't stage the firmware."
      }
      val nor = File(next, "nor.bin")
      val nand = File(next, "nand.bin")
      // A one-element array serves as an out parameter for the native import.
      val needsPassword = BooleanArray(1)
      val importError = TreoFirmwareNative.importUpdater(
        updater.path,
        nor.path,
        nand.path,
        anyUpdater,
        needsPassword,
      )
      val unlock = needsPassword[0]
      if (importError.isNotEmpty()) {
        discard()
        return importError
      }
      // When the native import sets the flag, the boot image must identify as gsm or sprint;
      // otherwise anyUpdater files it as other, and anything else fails.
      val expected = if (unlock) variant(nor) else if (anyUpdater) other else null
      if (expected == null) {
        discard()
        return "Couldn't read the Treo 650 firmware."
      }
      if (!valid(nor, nand, expected == other)) {
        discard()
        return "Couldn't read the Treo 650 firmware."
      }
      withLock(root) {
        // An already installed gsm or sprint copy is only reselected and the staged copy is
        // discarded, while other is always replaced.
        if (expected != other && installed(root, expected)) {
          return@withLock selectVariant(expected)
        }
        val final = File(root, expected.key)
        val previous = stage.resolve("previous").toFile()
        val hadPrevious = Files.exists(final.toPath(), LinkOption.NOFOLLOW_LINKS)
        // The existing directory is moved into the stage first; if that fails, nothing has changed
        // yet.
        if (hadPrevious && !final.renameTo(previous)) {
          return@withLock "Couldn't save the firmware."
        }
        if (!next.renameTo(final)) {
          // If the new copy can't be moved in, the old one is moved back; when that also fails,
          // keepStage stops discard from deleting the only surviving copy.
          keepStage = hadPrevious && !previous.renameTo(final)
          if (keepStage) {
            return@withLock "Couldn't restore the previous firmware. It is in ${previous.path}."
          }
          return@withLock "Couldn't save the firmware."
        }
        // The choice is saved only once the new directory is in place; the trailing discard then
        // removes the stage, including the replaced copy.
        selectVariant(expected)
      }.also { discard() }
    } catch (error: IOException) {
      discard()
      "Couldn't save the firmware."
    } catch (error: Throwable) {
      discard()
      throw error
    }
  }

  /** The firmware page tells the variant it picked and hasn't imported yet; nothing here keeps it. */
  fun setSelected(context: Context, variant: Variant?) {}

  /**
   * Saved sessions use the variant stored with the session, and unsaved ones use the current
   * choice.
   */
  fun forSession(context: Context, session: Session): Variant? =
    if (session.saved) {
      Sessions.treoVariant(session.file)
    } else {
      current(context)
    }
}
