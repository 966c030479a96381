package com.rm.frond

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.security.MessageDigest

/* The firmware a device boots: a NOR image (plus a NAND image where the device needs one) or a 68k ROM, kept per device. */
object Firmware {

    /**
     * Serializes recover and import, which both rename the same files.
     */
    private val lock = Any()

    enum class Header { NONE, E2, E2_WRONG_PLACE, ZIRE72, ZIRE72_BAD_LAYOUT, OTHER }

    data class NorInfo(
        val device: Device? = null,
        val hasHeader: Boolean = false,
        val validLayout: Boolean = true,
        val variant: FirmwareVariant? = null,
    )

    data class Rom68kInfo(
        val device: Device? = null,
        val hasHeader: Boolean = false,
    )

    /** A firmware file known by its name, its size in bytes and its SHA-256 (lowercase hex). */
    data class KnownFile(val name: String, val bytes: Long, val sha256: String)

    /** What an import came to: the fault, or null on success, and a warning to show after it. */
    data class ImportResult(val failure: String?, val warning: String?)

    /** Lets an import take images that fail the checks when [any] is set; [used] records that one did. */
    class Unsupported(val any: Boolean) {
        var used = false
    }

    const val NOT_DETECTED = "Frond can't tell which device this firmware is for. Choose the device."

    private const val IIIC = "palm-iiic"

    // Address the Dana and VZ ROM cards are linked at.
    private const val DANA_BASE = 0x10000000L

    // Address the EZ ROM cards are linked at.
    private const val ROM68K_EZ_BASE = 0x10C00000L

    private const val ROM68K_MAX_SIZE = 0x200000L
    private const val ROM68K_VZ_MAX_SIZE = 0x400000L

    // Largest file accepted when picking a NOR image.
    private const val PICK_LIMIT = 0x2000000L

    fun folder(context: Context, device: Device): File = File(File(context.filesDir, "firmware"), device.id)

    fun nor(context: Context, device: Device): File = File(folder(context, device), "nor.bin")
    fun nand(context: Context, device: Device): File = File(folder(context, device), "nand.bin")

    fun ready(context: Context, device: Device): Boolean {
        // A Treo 650 is also ready with an updater's variant selected, and the Device Emulator with
        // an image installed.
        if (device.treo650 && TreoFirmware.ready(context)) return true
        if (device.deviceEmulator) return DeviceEmulator.installed(folder(context, device)).isNotEmpty()
        val nor = nor(context, device); val nand = nand(context, device)
        // The NAND is passed to check only when its file exists.
        return nor.isFile && (nand.isFile || !device.nandRequired) &&
            check(device, nor, if (nand.isFile) nand else null) == null
    }

    fun inspect(nor: File, devices: List<Device> = Device.entries): NorInfo =
        RandomAccessFile(nor, "r").use { file ->
            inspect(file.length(), devices) { offset, length ->
                if (offset >= 0L && offset <= file.length() - length) {
                    file.seek(offset)
                    val bytes = ByteArray(length)
                    file.readFully(bytes)
                    bytes
                } else {
                    null
                }
            }
        }

    /* Scans for a card header every 32 KiB; `read` returns null for a range outside the image. */
    internal fun inspect(
        size: Long,
        devices: List<Device> = Device.entries,
        read: (Long, Int) -> ByteArray?,
    ): NorInfo {
        // Little-endian longword.
        fun read32(offset: Long): Long? {
            if (offset < 0L || offset > size - 4L) return null
            val bytes = read(offset, 4) ?: return null
            return bytes.indices.fold(0L) { acc, i -> ((bytes[i].toLong() and 0xFF) shl (i * 8)) or acc }
        }

        fun palmCard(offset: Long): Boolean {
            // The 9-byte tag at +16 needs 25 bytes from the offset.
            if (offset < 0L || offset > size - 25L) return false
            val bytes = read(offset + 16L, 9) ?: return false
            return bytes.contentEquals("PalmCard\u0000".toByteArray(Charsets.US_ASCII))
        }

        fun text(offset: Long, s: String): Boolean {
            // Needs 32 readable bytes. A string of 32 or more characters never matches, since with
            // its NUL it no longer fits.
            if (offset < 0L || offset > size - 32L) return false
            val bytes = read(offset, 32) ?: return false
            val wanted = (s + "\u0000").toByteArray(Charsets.US_ASCII)
            return wanted.size <= bytes.size && bytes.copyOfRange(0, wanted.size).contentEquals(wanted)
        }

        // Only the first header found decides the result. Steps are 0x8000, so a header is only
        // seen at a multiple of 32 KiB.
        var offset = 0L
        while (offset + 12L <= size) {
            // The magic is little-endian at +8: bytes EF BE ED FE read as 0xFEEDBEEF.
            if (read32(offset + 8L) != 0xFEEDBEEFL) {
                offset += 0x8000L
                continue
            }
            // A header too close to the end to hold its ids counts as no header at all.
            val companyId = read32(offset + 0x80L) ?: return NorInfo()
            val halId = read32(offset + 0x84L) ?: return NorInfo()
            // Only detectKind 0 devices are matched by header, and a device companyId of 0 accepts
            // any company. A header with no matching device still reports hasHeader.
            val device = devices.firstOrNull {
                it.detectKind == 0 && (it.companyId == 0L || it.companyId == companyId) && it.halId == halId
            } ?: return NorInfo(hasHeader = true)

            // With norLayout 0 any offset is valid; otherwise the header must sit at the device's
            // headerOffset.
            var valid = device.norLayout == 0 || offset == device.headerOffset
            if (device.norLayout == 2) {
                // A small card here and a big card at bigCardOffset running to the end of the image.
                val big = device.bigCardOffset
                // The big card's size is at +108. With bigCardOffset 0x20000 and a 0xE40000-byte
                // image, it must read 0xE20000.
                val bigSize = read32(big + 108L)
                valid = valid && palmCard(offset) && palmCard(big) &&
                    read32(big + 8L) == 0xFEEDBEEFL &&
                    read32(big + 0x80L) == companyId &&
                    read32(big + 0x84L) == halId &&
                    bigSize != null && big + bigSize == size
            }

            // A variant must match size, offset, both ids, the NUL-terminated card name and
            // manufacturer, and, when cardEndsAtEof, a card size reaching exactly the end of the
            // image.
            val variant = device.firmwareVariants.firstOrNull {
                it.norSize == size && it.headerOffset == offset && it.companyId == companyId && it.halId == halId &&
                    text(offset + 16L, it.cardName) && text(offset + 48L, it.manufacturer) &&
                    (!it.cardEndsAtEof || read32(offset + 108L)?.let { cardSize -> cardSize + offset == size } == true)
            }
            return NorInfo(device, true, valid, variant)
        }
        return NorInfo()
    }

    fun header(nor: File): Header {
        val info = inspect(nor)
        return when (info.device) {
            Device.E2 -> if (info.validLayout) Header.E2 else Header.E2_WRONG_PLACE
            Device.ZIRE72 -> if (info.validLayout) Header.ZIRE72 else Header.ZIRE72_BAD_LAYOUT
            else -> when {
                info.hasHeader -> Header.OTHER
                else -> Header.NONE
            }
        }
    }

    fun detect(nor: File): Device? = try {
        // Tried in order: NOR header, 68k ROM, then size alone for detectKind 1 devices, then the
        // files the other kinds are known by: a SIBO ROM, a Treo 650 updater, a Device Emulator image.
        inspect(nor).device ?: inspectRom68k(nor).device
            ?: Device.entries.firstOrNull { it.detectKind == 1 && nor.length() == it.norSize }
            ?: Device.entries.firstOrNull { d -> siboFirmware[d.id]?.let { matches(nor, it) } == true }
            ?: Device.entries.firstOrNull {
                it.treo650 && TreoFirmware.updater(nor) || it.deviceEmulator && DeviceEmulator.identify(nor) != null
            }
    } catch (_: IOException) {
        null
    }

    fun inspectRom68k(rom: File, devices: List<Device> = Device.entries): Rom68kInfo =
        RandomAccessFile(rom, "r").use { file ->
            fun be16(bytes: ByteArray, offset: Int): Int =
                ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)

            fun be32(bytes: ByteArray, offset: Int): Long =
                (be16(bytes, offset).toLong() shl 16) or be16(bytes, offset + 2).toLong()

            fun bword(bytes: ByteArray, offset: Int): Long =
                (0 until 4).fold(0L) { acc, i -> (acc shl 8) or (bytes[offset + i].toLong() and 0xFF) }

            // The 68k header is big-endian, unlike the NOR card header, and a file under 256 bytes
            // can't hold one.
            val size = file.length()
            if (size < 256L) return@use Rom68kInfo()
            val start = ByteArray(256)
            file.readFully(start)
            if (!start.copyOfRange(0x10, 0x19).contentEquals("PalmCard\u0000".toByteArray(Charsets.US_ASCII))) {
                return@use Rom68kInfo()
            }
            if (be32(start, 0x08) != 0xFEEDBEEFL) return@use Rom68kInfo()

            val version = be16(start, 0x0C)
            val flags = be16(start, 0x0E)
            val entry = be32(start, 0x04)
            val cardSize = be32(start, 0x6C)
            // Only version 5 headers carry ids; earlier ones leave both at 0.
            var companyId = if (version >= 5) be32(start, 0x7e) else 0L
            var halId = if (version >= 5) be32(start, 0x82) else 0L

            var info = Rom68kInfo(hasHeader = true)
            val dana = devices.firstOrNull { it.id == "alphasmart-dana" }
            // A ROM with the Dana ids is only tested as a Dana ROM. If the layout checks fail, it
            // keeps hasHeader with no device and never reaches the VZ branch.
            if (dana != null && version == 5 && companyId == dana.companyId && halId == dana.halId) {
                // The Dana ROM: a small card at 0 and a big card at 0x8000.
                if ((flags and 0x40) != 0 && (flags and 1) == 0 && size == dana.norSize &&
                    cardSize >= 256L && cardSize <= 0x8000L && entry >= DANA_BASE && entry - DANA_BASE < cardSize
                ) {
                    // The big card at 0x8000 must be version 5 with the same ids and flag rules.
                    // It must fit between 0x8000 and the end, with its entry inside itself counted
                    // from DANA_BASE + 0x8000.
                    val big = ByteArray(256)
                    file.seek(0x8000L)
                    file.readFully(big)
                    val bigSize = bword(big, 0x6C)
                    val bigEntry = bword(big, 0x04)
                    if (big.copyOfRange(0x10, 0x19).contentEquals("PalmCard\u0000".toByteArray(Charsets.US_ASCII)) &&
                        bword(big, 0x08) == 0xFEEDBEEFL && big[12] == 0.toByte() && big[13] == 5.toByte()
                    ) {
                        // Only the low flag byte is read; both bits tested lie in it.
                        val bigFlags = big[15].toInt()
                        if ((bigFlags and 0x40) != 0 && (bigFlags and 1) == 0 &&
                            bword(big, 0x7e) == companyId && bword(big, 0x82) == halId &&
                            bigSize >= 256L && bigSize <= size - 0x8000L &&
                            bigEntry >= DANA_BASE + 0x8000L && bigEntry - (DANA_BASE + 0x8000L) < bigSize
                        ) {
                            info = Rom68kInfo(dana, true)
                        }
                    }
                }
            } else if (version == 5 && (flags and 0x40) != 0 && (flags and 0x21) == 0) {
                // Accepts VZ images of at most 4 MiB in whole 4096-byte pages, with the entry
                // inside the image relative to DANA_BASE.
                if (size <= ROM68K_VZ_MAX_SIZE && size % 4096L == 0L && cardSize <= size &&
                    entry >= DANA_BASE && entry - DANA_BASE < size
                ) {
                    // A second card further in carries the ids the device is identified by.
                    val home = be32(start, 0x68) - DANA_BASE
                    // The second card must lie past the first and leave room for a 256-byte
                    // header; a longword of 0x10080000 gives home 0x80000. If it is absent or
                    // invalid, the ids from the first header are kept.
                    if (home >= cardSize && home <= size - 256L) {
                        val forward = ByteArray(256)
                        file.seek(home)
                        file.readFully(forward)
                        if (forward.copyOfRange(0x10, 0x19).contentEquals("PalmCard\u0000".toByteArray(Charsets.US_ASCII)) &&
                            bword(forward, 0x08) == 0xFEEDBEEFL && forward[12] == 0.toByte() && forward[13] == 5.toByte()
                        ) {
                            companyId = bword(forward, 0x7e); halId = bword(forward, 0x82)
                        }
                    }
                    info = Rom68kInfo(
                        devices.firstOrNull {
                            it.detectKind == 3 && isVzPalm(it) && it.companyId == companyId && it.halId == halId
                        },
                        true,
                    )
                }
            } else if (version in 3..5 && (flags and 1) == 0 && (flags and 0x20) != 0 && size <= ROM68K_MAX_SIZE &&
                size % 4096L == 0L && cardSize <= size && entry >= ROM68K_EZ_BASE && entry - ROM68K_EZ_BASE < size
            ) {
                // EZ ROMs before version 5 carry no ids. The clock text singles out the m100;
                // otherwise the first EZ device in the list is taken.
                if (version < 5 && hasText(file, size, "cclkPalmClock".toByteArray(Charsets.US_ASCII))) {
                    return@use Rom68kInfo(devices.firstOrNull { it.id == "palm-m100" }, true)
                }
                info = Rom68kInfo(
                    devices.firstOrNull {
                        it.detectKind == 3 && isEz(it) &&
                            (version < 5 || (it.companyId == companyId && it.halId == halId))
                    },
                    true,
                )
            }
            info
        }

    /* Searches the first `size` bytes in 64 KiB steps; each read overlaps the next by the text's length. */
    private fun hasText(file: RandomAccessFile, size: Long, bytes: ByteArray): Boolean {
        val needle = bytes.size
        // Each window holds 64 KiB plus the text's length while the start moves by 64 KiB, so a
        // match beginning near the end of a step is still whole in that window. For a 0x30000-byte
        // file, windows start at 0, 0x10000 and 0x20000, and the last reads only 0x10000 bytes.
        val wanted = ByteArray(64 * 1024 + needle)
        var offset = 0L
        while (offset < size) {
            val read = minOf(wanted.size.toLong(), size - offset).toInt()
            file.seek(offset)
            file.readFully(wanted, 0, read)
            // When fewer bytes than the text were read, the range is empty and nothing matches.
            for (i in 0..(read - needle)) if ((0 until needle).all { wanted[i + it] == bytes[it] }) return true
            offset += 64 * 1024
        }
        return false
    }

    private fun isEz(device: Device): Boolean = device.cohort == "ez68k-rom"

    private fun isVzPalm(device: Device): Boolean = device.cohort == "vz68k-rom" && !device.isDana()

    fun picked(context: Context): File = File(File(context.filesDir, "firmware"), "picked-nor.bin")

    /*
     * Copies a chosen NOR image into place for a later import. Returns null on success, the fault
     * otherwise. An [rx1950] image, taken with any firmware allowed, is copied as it is.
     */
    fun pick(context: Context, uri: Uri, device: Device? = null, rx1950: Boolean = false): String? {
        val file = picked(context)
        file.parentFile?.mkdirs()
        return try {
            (context.contentResolver.openInputStream(uri) ?: throw IOException("no stream")).use { ins ->
                FileOutputStream(file).use { out ->
                    val buffer = ByteArray(1 shl 20)
                    var carried = 0L
                    while (true) {
                        val n = ins.read(buffer); if (n < 0) break
                        carried += n
                        // The count is taken before writing, so the chunk that crosses the limit
                        // is never written. The partial file is deleted.
                        if (carried > PICK_LIMIT) {
                            file.delete()
                            return NOT_DETECTED
                        }
                        out.write(buffer, 0, n)
                    }
                }
            }
            // With no device or a zodiac device, a ZodiacRom result replaces the picked file and
            // NotUpdate leaves it as copied. The temporary ".rom" is deleted in every case.
            if (!rx1950 && (device == null || device.zodiac)) {
                val made = File(file.path + ".rom")
                try {
                    when (val result = ZodiacRom.make(file, made)) {
                        is ZodiacRom.Result.Made -> if (!made.renameTo(file)) throw IOException("rename")
                        is ZodiacRom.Result.Failed -> {
                            file.delete()
                            return result.message
                        }
                        is ZodiacRom.Result.NotUpdate -> Unit
                    }
                } finally {
                    made.delete()
                }
            }
            null
        } catch (_: Exception) {
            file.delete()
            "Couldn't read the NOR image."
        }
    }

    /**
     * Takes in the NOR image the user picked. Returns the error from picking it, if any, and
     * otherwise the device detected from the picked image.
     */
    fun importFile(context: Context, uri: Uri, forDevice: Device?, any: Boolean): Pair<String?, Device?> {
        // False whenever forDevice is null or any is off.
        val rx1950 = any && forDevice != null && forDevice.rx1950
        val failure = pick(context, uri, forDevice, rx1950)
        // Detection runs only after a successful pick, so a failure always comes back with a null
        // device.
        return failure to if (failure == null) detect(picked(context)) else null
    }

    /**
     * 0x800000 gives "8 MiB"; 14,942,208 bytes is not whole MiB and prints as "14,942,208 bytes".
     */
    private fun mib(bytes: Long): String =
        if (bytes % 0x100000L == 0L) "${bytes shr 20} MiB" else "%,d bytes".format(bytes)

    /* Returns null when the images suit the device, the fault otherwise. */
    fun check(device: Device, nor: File, nand: File?): String? {
        if (device.runs68k) return checkRom68k(device, nor, nand)
        if (!nor.canRead()) return "Couldn't read the NOR image."
        val rom = try { inspectRom68k(nor) } catch (_: IOException) {
            return "Couldn't read the NOR image."
        }
        // A 68k ROM given to a NOR device is rejected by name before any NOR check.
        rom.device?.let { return "This is a ${it.label} ROM. Choose ${it.label}." }
        val (header, info) = try {
            // The chosen device is appended so it still matches when it isn't in Device.entries.
            // Entries come first, so an equal entry wins.
            header(nor) to inspect(nor, Device.entries + device)
        } catch (_: IOException) {
            return "Couldn't read the NOR image."
        }
        val found = info.device
        // E2 and Zire 72 are left to the per-device messages below.
        if (found != null && found != device && found != Device.E2 && found != Device.ZIRE72) {
            return "This is a ${found.label} NOR image. Choose ${found.label}."
        }
        val norSize = nor.length()
        val nandSize = nand?.length()
        when (device) {
            Device.TX -> {
                if (header == Header.E2 || header == Header.E2_WRONG_PLACE) {
                    return "This is a Tungsten E2 NOR image. Choose Tungsten E2."
                }
                if (header == Header.ZIRE72 || header == Header.ZIRE72_BAD_LAYOUT) {
                    return "This is a Zire 72 NOR image. Choose Zire 72."
                }
                if (nand == null) return "Choose a NAND image for the Palm TX."
                // The swapped pair is tested before the size checks so it gets its own message.
                // The NAND size used below is non-null because a missing NAND returned already.
                if (norSize == device.nandSize && nandSize == device.norSize) {
                    return "The NOR and NAND images are the wrong way round."
                }
                if (norSize != device.norSize) {
                    return "The Palm TX NOR image must be ${mib(device.norSize)}. This one is ${mib(norSize)}."
                }
                if (nandSize != device.nandSize) {
                    return "The Palm TX NAND image must be a raw ${mib(device.nandSize)} file. This one is ${mib(nandSize!!)}."
                }
            }
            Device.E2 -> when (header) {
                Header.E2 -> {
                    // A recognized variant may allow a NOR size other than the device's.
                    if (norSize != (info.variant?.norSize ?: device.norSize)) {
                        return "Choose an 8 MiB NOR image or a supported de-NVFS image for the Tungsten E2."
                    }
                    if (nandSize != null && nandSize != device.nandSize) {
                        return "The Tungsten E2 NAND image must be a raw ${mib(device.nandSize)} file. This one is ${mib(nandSize)}."
                    }
                }
                Header.E2_WRONG_PLACE -> return "This E2 NOR image doesn't have its header at 0x20000."
                Header.ZIRE72, Header.ZIRE72_BAD_LAYOUT -> return "This is a Zire 72 NOR image. Choose Zire 72."
                Header.OTHER -> return info.device?.let { "This is a ${it.label} NOR image. Choose ${it.label}." }
                    ?: "This NOR image isn't for a Tungsten E2."
                Header.NONE -> return if (norSize == Device.TX.norSize) {
                    "This looks like a Palm TX NOR image. Choose a Tungsten E2 one."
                } else {
                    "This NOR image has no Tungsten E2 header."
                }
            }
            Device.ZIRE72 -> {
                if (norSize != device.norSize) return "Choose a 14,942,208-byte NOR image for the Zire 72."
                when (header) {
                    Header.ZIRE72 -> if (nand != null) return "The Zire 72 has no NAND. Leave the NAND image empty."
                    Header.ZIRE72_BAD_LAYOUT ->
                        return "This Zire 72 NOR image doesn't have a small card at 0x0 and a big card at 0x20000."
                    Header.NONE -> return "This NOR image has no Zire 72 header. Check the device choice."
                    else -> return "This NOR image is not for a Zire 72."
                }
            }
            else -> {
                if (info.device == Device.E2) return "This is a Tungsten E2 NOR image. Choose Tungsten E2."
                if (norSize != device.norSize) return "The ${device.label} NOR image must be ${mib(device.norSize)}."
                if (device.detectKind == 0 && info.device != device) return "This NOR image has no ${device.label} header."
                if (!info.validLayout) return "This ${device.label} NOR image has an invalid card layout."
                if (!device.hasNand && nand != null) return "This device has no NAND. Leave the NAND image empty."
                if (device.nandRequired && nand == null) return "Choose a NAND image for the ${device.label}."
                if (nand != null && nandSize != device.nandSize) {
                    return "The ${device.label} NAND image must be a raw ${mib(device.nandSize)} file."
                }
            }
        }
        return null
    }

    private fun checkRom68k(device: Device, rom: File, nand: File?): String? {
        if (!rom.canRead()) return "Couldn't read the ROM image."
        val raw = try { inspectRom68k(rom, Device.entries + device) } catch (_: IOException) {
            return "Couldn't read the ROM image."
        }
        if (!raw.hasHeader) return "This file isn't a ${device.label} ROM."
        val found = raw.device ?: return "This ROM isn't one the ${device.label} can run."
        // The Dana Wireless runs the Dana ROM.
        val wireless = device.id == "alphasmart-dana-wireless" && found.id == "alphasmart-dana"
        // EZ devices share one ROM, except the IIIc.
        val ezSame = isEz(device) && isEz(found) && device.id != IIIC && found.id != IIIC
        val visorSame = isVzPalm(device) && isVzPalm(found) &&
            device.companyId == found.companyId && device.halId == found.halId
        // A different ROM is still accepted for the Dana Wireless with a Dana ROM, between EZ
        // devices other than the IIIc, and between VZ devices sharing both ids.
        return when {
            found != device && !wireless && !ezSame && !visorSame -> "This is a ${found.label} ROM. Choose ${found.label}."
            else -> when {
                nand != null -> "The ${device.label} has no NAND. Leave the NAND image empty."
                else -> null
            }
        }
    }

    /* Finishes or rolls back an import that stopped part way. */
    fun recover(context: Context): Unit = synchronized(lock) {
        Device.entries.forEach { device ->
            recover(listOf(nor(context, device), nand(context, device)))
        }
    }

    /**
     * Repairs one set of files after an interrupted swap. A ".old" file beside a missing target
     * means the swap stopped after moving aside and before moving in. In that case every target
     * that has a ".old" is reset to it. If all targets exist, the new files were all placed, so
     * the ".old" copies are only leftovers and are dropped.
     */
    internal fun recover(targets: List<File>) {
        val marks = targets.map { File("${it.path}.old") }.filter { it.isFile }
        if (marks.isEmpty()) return
        if (targets.any { File("${it.path}.old").isFile && !it.exists() }) { // a target was moved aside but not replaced: restore every old file
            marks.forEach { File(it.path.removeSuffix(".old")).delete() }
            marks.forEach { it.renameTo(File(it.path.removeSuffix(".old"))) }
            return
        }
        marks.forEach { it.delete() } // every target is in place: drop the old copies
    }

    /**
     * The installed primary image of [device]: its NOR, or its ROM on a 68k device; for the Device
     * Emulator, the first image installed.
     */
    fun primaryFirmware(context: Context, device: Device): File =
        (if (device.deviceEmulator) DeviceEmulator.installed(folder(context, device)).firstOrNull() else null)
            ?.let { DeviceEmulator.imageFile(folder(context, device), it.id) } ?: nor(context, device)

    /**
     * Imports the chosen firmware: the picked NOR image ([norUri] set; a Treo 650 updater or a
     * Device Emulator image is installed the way those keep theirs), else a Treo 650 [variant]
     * already installed, else the installed primary image again with a new NAND. With
     * [anyFirmware], images that fail the checks are imported anyway and the result warns.
     */
    fun import(
        context: Context, device: Device, norUri: Uri?, nandUri: Uri?,
        variant: TreoFirmware.Variant?, anyFirmware: Boolean,
    ): ImportResult {
        // Only an rx1950 with any firmware allowed gets this flag passed to importWarning.
        val unrecognised = anyFirmware && device.rx1950
        // Handed to import_ and read afterwards through its used flag to choose the warning.
        val recognised = Unsupported(anyFirmware)
        // A Treo 650 without its own NOR takes one of the known variants instead.
        val message = if (device.treo650 && norUri == null) {
            // With no variant chosen this fails with a message, so nothing is selected.
            if (variant == null) "Import firmware first." else TreoFirmware.select(context, variant)
        } else if (device.treo650 && picked(context).length() != device.norSize) {
            // Anything but a 2048-byte IPL is taken as an updater, which carries its own flash.
            TreoFirmware.install(context, picked(context), anyFirmware)
        } else if (device.deviceEmulator) {
            DeviceEmulator.install(folder(context, device), picked(context))
        } else {
            // The secondary NAND is passed only when the device has one; otherwise it is null.
            import_(
                context, device,
                if (device.hasSecondaryNand) nandUri else null,
                anyFirmware,
                norUri != null, recognised,
            )
        }
        // A warning is produced only on success, so a failure never shows a notice.
        val warning = if (message == null) {
            when {
                recognised.used && !device.rx1950 -> "Frond doesn't recognize this ROM. It may not start."
                else -> importWarning(context, device, unrecognised)
            }
        } else null
        return ImportResult(message, warning)
    }

    /** The warning after an import that let [unrecognised] images through, when the installed ones don't pass the checks. */
    fun importWarning(context: Context, device: Device, unrecognised: Boolean): String? =
        if (unrecognised && !ready(context, device)) "Frond doesn't recognize this firmware. It may not start." else null

    /*
     * Imports the picked NOR image, or the installed one again when [hasPickedNor] is false, with a
     * NAND image if given. With [anyFirmware] a failed check doesn't stop the import; [recognised]
     * records that it was let through. Returns null on success, the fault otherwise.
     */
    fun import_(
        context: Context, device: Device, nandUri: Uri?,
        anyFirmware: Boolean, hasPickedNor: Boolean, recognised: Unsupported,
    ): String? = synchronized(lock) {
        if (!hasPickedNor && !copyFile(primaryFirmware(context, device), picked(context))) {
            return@synchronized "Couldn't read the NOR image."
        }
        importLocked(context, device, picked(context), nandUri, anyFirmware, recognised)
    }

    /**
     * Order matters. Leftovers from an interrupted import are repaired first. The new images are
     * copied to ".new" files and checked there, and only then are the live files swapped, so a
     * failed copy or check never touches the current firmware. The ".new" files are always removed
     * on the way out; the picked NOR is removed only on success.
     */
    private fun importLocked(
        context: Context, device: Device, pickedNor: File, nandUri: Uri?,
        anyFirmware: Boolean, recognised: Unsupported,
    ): String? {
        val folder = folder(context, device)
        folder.mkdirs()
        recover(listOf(nor(context, device), nand(context, device)))

        val newNor = File(folder, "nor.bin.new"); val newNand = File(folder, "nand.bin.new")
        try {
            if (!pickedNor.isFile) return "Couldn't read the NOR image."
            if (!copyFile(pickedNor, newNor)) return "Couldn't read the NOR image."
            if (nandUri != null && !copy(context, nandUri, newNand)) return "Couldn't read the NAND image."

            // The copies are checked rather than the sources, so the files that get installed are
            // exactly the ones that passed.
            check(device, newNor, if (nandUri != null) newNand else null)?.let {
                if (!anyFirmware) return it
                recognised.used = true
            }

            val files = listOfNotNull(
                newNor to nor(context, device),
                if (nandUri != null) newNand to nand(context, device) else null,
            )
            // An optional NAND left from an earlier import is moved aside too.
            val retainedNand = nand(context, device).takeIf { nandUri == null && !device.nandRequired && it.exists() }
            // Move the current files aside as .old, then move the new ones in; on failure put everything back.
            val rolled = mutableListOf<File>(); val placed = mutableListOf<File>()
            // Deletes whatever was already moved in, then renames each moved-aside file back,
            // returning the folder to its state before the swap.
            fun undo(): String { placed.forEach { it.delete() }; rolled.forEach { File("${it.path}.old").renameTo(it) }; return "Couldn't save the firmware." }
            for (f in files.map { it.second } + listOfNotNull(retainedNand)) {
                // A stale ".old" is removed first so the rename below has a free target.
                val old = File("${f.path}.old"); old.delete()
                if (f.exists()) {
                    if (!f.renameTo(old)) return undo()
                    rolled += f
                }
            }
            for ((from, to) in files) { if (!from.renameTo(to)) return undo(); placed += to }
            // The ".old" copies are dropped only once every new file is in place; until then
            // recover can still roll back. A retained optional NAND goes with them, so importing
            // without a NAND removes an earlier one.
            files.map { it.second }.plus(listOfNotNull(retainedNand)).forEach { File("${it.path}.old").delete() }
            pickedNor.delete()
            return null
        } finally { newNor.delete(); newNand.delete() }
    }

    private fun copyFile(from: File, to: File): Boolean = try {
        from.copyTo(to, true)
        true
    } catch (_: IOException) {
        to.delete()
        false
    }

    /* The device as its firmware runs it: read from the session when there is one, else from the imported NOR. */
    fun runningDevice(device: Device, session: File?, nor: File): Device {
        // When every variant is power-supported, or there are none, there is nothing to resolve.
        if (device.firmwareVariants.all { it.powerSupported }) return device
        val info = try {
            if (session != null && (session.isFile || session.isDirectory)) {
                Sessions.firmwareInfo(session, device)
            } else if (nor.length() in device.firmwareVariants.map { it.norSize } + device.norSize) {
                inspect(nor, listOf(device)).takeIf {
                    // The result counts only with a valid layout and either the base size or a
                    // recognized variant.
                    it.validLayout && (nor.length() == device.norSize || it.variant != null)
                }
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
        return if (info != null && info.device?.id == device.id) {
            device.withFirmware(info.variant)
        } else {
            device.unresolvedFirmware()
        }
    }

    /* Whether the firmware is one known to run fast audio, by the MD5 of its NOR. */
    fun fastAudioQualified(device: Device, session: File?, nor: File): Boolean {
        // This device never qualifies, whatever its MD5.
        if (device.id == "sony-clie-tg50") return false
        val expected = listOfNotNull(device.fastAudioNorMd5) + device.firmwareVariants.mapNotNull { it.fastAudioNorMd5 }
        if (expected.isEmpty()) return false
        val md5 = if (session != null && (session.isFile || session.isDirectory)) {
            Sessions.norMd5(session, (device.firmwareVariants.map { it.norSize } + device.norSize).toSet())
        } else {
            md5(nor)
        }
        return md5 != null && md5 in expected
    }

    fun md5(file: File): String? = try {
        val digest = MessageDigest.getInstance("MD5")
        FileInputStream(file).use { ins ->
            val buffer = ByteArray(1 shl 20)
            while (true) {
                val n = ins.read(buffer); if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        // Lowercase hex, 32 characters, so expected values must be lowercase to match.
        digest.digest().joinToString("") { "%02x".format(it) }
    } catch (_: IOException) {
        null
    }

    /** SHA-256 of a file as lowercase hex, or null when it can't be read. */
    fun sha256(file: File): String? = try {
        FileInputStream(file).use { sha256(it, file.length()) }
    } catch (_: IOException) {
        null
    }

    /** The SHA-256 of the next [size] bytes of [input], in hex; null when it ends before them. */
    fun sha256(input: InputStream, size: Long): String? {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(1 shl 20); var left = size
        while (left > 0) {
            val n = input.read(buffer, 0, minOf(left, buffer.size.toLong()).toInt())
            if (n < 0) return null; digest.update(buffer, 0, n); left -= n
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Whether [file] is [known]: the same size and the same SHA-256. */
    fun matches(file: File, known: KnownFile): Boolean =
        file.isFile && file.length() == known.bytes && sha256(file) == known.sha256

    fun copy(context: Context, uri: Uri, to: File): Boolean = try {
        (context.contentResolver.openInputStream(uri) ?: throw IOException("no stream")).use { ins ->
            FileOutputStream(to).use { out -> ins.copyTo(out, 1 shl 20) }
        }
        true
    } catch (_: Exception) { to.delete(); false }
}
