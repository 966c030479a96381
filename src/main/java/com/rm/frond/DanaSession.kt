/*
 * Recognises session files by one of two 13-byte magic headers, one for linked and one for
 * portable cards. wrapped only checks the magic, while inspect checks the size, the manifest
 * length and hash, the manifest text, a hash over the whole body and then the body header, and
 * returns a Header only if all of them pass.
 */
package com.rm.frond

import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile

object DanaSession {
  private val magics = listOf("FRONDLINKSD1\n", "FRONDPORTSD1\n")

  /**
   * A file shorter than 13 bytes makes readFully throw EOFException, which the catch turns into
   * false.
   */
  fun wrapped(file: File): Boolean = try {
    FileInputStream(file).use {
      val bytes = ByteArray(magics[0].length)
      DataInputStream(it).readFully(bytes)
      bytes.toString(Charsets.US_ASCII) in magics
    }
  } catch (_: IOException) {
    false
  }

  fun inspect(file: File): Header? = try {
    RandomAccessFile(file, "r").use { input ->
      val length = input.length()
      // Accepts lengths from 64 to 536870912 bytes inclusive, since the range end is exclusive.
      if (length !in 64 until 536870913) return null
      val bytes = ByteArray(13)
      input.readFully(bytes)
      val portable = when (bytes.toString(Charsets.US_ASCII)) {
        magics[0] -> false
        magics[1] -> true
        else -> return null
      }
      // Little-endian unsigned 32-bit value.
      fun u32() = Integer.reverseBytes(input.readInt()).toUInt().toLong()
      val manifestLength = u32()
      val bodyHash = u32()
      val manifestHash = u32()
      // The magic and three 4-byte fields take 25 bytes. Adding the manifest and a 40-byte body
      // header (two u32 values and a 32-byte name) gives 65 + manifestLength, so a 100-byte
      // manifest needs at least 165 bytes.
      if (manifestLength !in 1..8192 || input.length() < 65 + manifestLength) return null
      val manifestBytes = ByteArray(manifestLength.toInt())
      input.readFully(manifestBytes)
      if (hash(manifestBytes) != manifestHash) return null
      if (!validManifest(manifestBytes.toString(Charsets.UTF_8), portable)) return null
      val offset = input.filePointer
      val buffer = ByteArray(65536)
      var actual = 0x811c9dc5L
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        repeat(read) { actual = 0xffffffffL and ((actual xor (buffer[it].toLong() and 0xff)) * 0x01000193L) }
      }
      if (actual != bodyHash) return null
      // The body runs from the end of the manifest to the end of the file, and hashing it leaves
      // the pointer at the end, so the pointer must return to the body start.
      input.seek(offset)
      if (u32() != 427821081L) return null
      val version = u32()
      if (version < 6) return null
      val nameBytes = ByteArray(32)
      input.readFully(nameBytes)
      // The name is NUL-padded, so only the text before the first NUL is compared.
      val device = nameBytes.toString(Charsets.US_ASCII).substringBefore('\u0000')
      if (Device.entries.none { it.id == device && it.linkedCards }) return null
      Header(offset, version, portable, device)
    }
  } catch (_: Exception) {
    null
  }

  data class Header(val offset: Long, val version: Long, val portable: Boolean, val device: String)

  /**
   * Bytes are xored in as unsigned values, and each product is cut to 32 bits so the result
   * compares with u32 values read from the file.
   */
  private fun hash(bytes: ByteArray, seed: Long = 0x811c9dc5L) =
    bytes.fold(seed) { value, byte -> (value xor (byte.toLong() and 0xff)) * 0x01000193 and 0xffffffffL }

  /**
   * A valid manifest is a header line naming the mode, then one or two entry lines. Each entry is
   * split into quoted tokens, which may hold backslash escapes, or runs of non-whitespace.
   */
  private fun validManifest(text: String, portable: Boolean): Boolean {
    if ('\u0000' in text || '\r' in text) return false
    val lines = text.removeSuffix("\n").split('\n')
    if (lines.size !in 2..3 || lines[0] != "frond-${if (portable) "portable" else "linked"}-sd 3") return false
    val slots = mutableSetOf<String>()
    val uuids = mutableSetOf<String>()
    val roots = mutableSetOf<String>()
    return lines.drop(1).all { line ->
      val fields = Regex("\"(?:[^\"\\\\]|\\\\.)*\"|[^\\s]+")
        .findAll(line).map { it.value }.toList()
      if (fields.size != if (portable) 10 else 13) return@all false
      val slot = fields[0]
      val main = slot == "1" && fields[1] == "ms"
      val partition = (slot in listOf("0", "2") && fields[1] == "sd") || main
      // Slot "1" must be typed "ms" and slots "0" and "2" must be typed "sd", and a repeated slot
      // fails.
      if (!partition || !slots.add(slot)) return@all false
      if (main && portable) return@all false
      if (portable && fields[2] != if (slot == "0") "sd0.frondsd" else "sd2.frondsd") return@all false
      if (!portable && (!fields[2].startsWith("\"/") || !fields[2].endsWith('"'))) return@all false
      if (!fields[3].matches(Regex("[0-9a-f]{32}")) || !uuids.add(fields[3]) ||
        !roots.add(fields[3].take(8))) return@all false
      // The 32-char lowercase hex id and its first 8 chars must be unique, and field 4 must be
      // those 8 chars in decimal, so "0000001a…" needs "26".
      if (fields[4].toLongOrNull() != fields[3].take(8).toLong(16)) return@all false
      if (fields[6] !in listOf("0", "1") || fields[7] !in listOf("0", "1")) return@all false
      val target = fields[if (portable) 9 else 11]
      if (target !in listOf("sd", "mmc")) return@all false
      if (main) {
        return@all (fields[5].toLongOrNull() ?: return@all false) > 0 &&
          listOf(8, 9, 10, 12).all { fields[it].toULongOrNull() != null }
      }
      val family = CardFamily(
        if (target == "mmc") "legacy-mmc-spi" else "sdsc",
        33_554_432,
        2_147_483_648,
        "legacy-csd-fixed-512",
        if (target == "mmc") listOf(32L, 64L, 128L, 256L).map { it shl 20 } else emptyList()
      )
      family.accepts(fields[5].toLongOrNull() ?: return@all false) &&
        (if (portable) listOf(8) else listOf(8, 9, 10, 12)).all { fields[it].toULongOrNull() != null }
    }
  }
}
