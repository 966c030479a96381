/*
 * Stages either a Series 5mx Pro OS image or a CompactFlash boot card image in a folder, under a
 * fixed file name per source, and turns what is staged into emulator options. stage copies the
 * picked content URI into the folder and then checks the copy with imageError. arguments later
 * reads the same folder, and discard deletes both staged names. Pick stores the chosen source and
 * URI in JSON.
 */
package com.rm.frond

import android.content.ContentResolver
import android.net.Uri
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import org.json.JSONObject

/**
 * Stages the Series 5mx Pro OS image or a CompactFlash boot card image in a folder
 * and builds the emulator arguments for whichever one is staged there.
 */
internal object PsionProImages {
    fun arguments(folder: File): List<String> {
        // singleOrNull yields null when both files or neither exist, so options are produced only
        // when exactly one source is staged; with only psion-pro-boot.img present the result is
        // "--cf" followed by its path.
        val source = Source.entries.singleOrNull { File(folder, it.file).isFile }
            ?: return emptyList()
        return listOf(source.option, File(folder, source.file).path)
    }

    fun discard(folder: File) {
        Source.entries.forEach { File(folder, it.file).delete() }
    }

    /**
     * Returns null when the image is acceptable, otherwise a message meant for the user.
     */
    internal fun imageError(source: Source, image: File) = when (source) {
        Source.OS_IMAGE ->
            if (Firmware.matches(image, psionProGermanOs) ||
                Firmware.matches(image, psionProEnglishOs)
            ) null else "Choose an intact Series 5mx Pro 1.05 (319) OS image."
        Source.BOOT_CARD -> {
            // Whole 512-byte sectors up to the cap, inclusive: 1,048,576 bytes (2048 sectors)
            // passes, while 1000 bytes fails both the minimum and the multiple rule.
            val rawSectors = image.isFile &&
                image.length() in 512L..MAX_BOOT_CARD_BYTES &&
                image.length() % 512L == 0L
            // An image that starts with a FRONDCF or FRONDSD header is refused.
            val filesystem = rawSectors && RandomAccessFile(image, "r").use { raw ->
                ByteArray(7).also(raw::readFully)
                    .toString(Charsets.US_ASCII) in setOf("FRONDCF", "FRONDSD")
            }
            if (rawSectors && !filesystem) null else
                "Choose a raw CompactFlash image with 512-byte sectors, up to 2 GiB."
        }
    }

    internal fun stage(
        resolver: ContentResolver,
        pick: Pick,
        folder: File,
        cancelled: () -> Boolean,
        progress: (done: Long, total: Long?) -> Unit,
    ) {
        // requireNotNull throws IllegalArgumentException, not IOException, when the pick has no
        // URI.
        val source = Uri.parse(requireNotNull(pick.uri))
        val destination = File(folder, pick.source.file)
        val boot = pick.source == Source.BOOT_CARD
        // The OS cap is the larger of the two accepted firmware sizes, so either language fits.
        val maximum = if (boot) MAX_BOOT_CARD_BYTES else
            maxOf(psionProGermanOs.bytes, psionProEnglishOs.bytes)
        val message = if (boot) {
            "Choose a raw CompactFlash image no larger than 2 GiB."
        } else {
            "Choose an intact Series 5mx Pro 1.05 (319) OS image."
        }
        val declared = HostFiles.size(resolver, source)?.takeIf { it >= 0 }
        // A declared size over the cap fails before any copying; an unknown or negative size skips
        // this check and leaves the limit to the copy.
        if (declared != null && declared > maximum) throw IOException(message)
        resolver.openInputStream(source)?.use { input ->
            ZaurusImages.copyImage(
                input,
                destination,
                maximum,
                declared,
                boot,
                message,
                cancelled,
                progress,
            )
        } ?: throw IOException("Couldn't read the selected file.")
        // The check runs on the staged destination, since imageError reads by path with random
        // access.
        imageError(pick.source, destination)?.let { throw IOException(it) }
    }

    data class Pick(
        val source: Source = Source.OS_IMAGE,
        val uri: String? = null,
    ) {
        /**
         * JSONObject.put with a null value removes the key, so from reads a missing URI back as
         * null.
         */
        fun putInto(json: JSONObject) = json.put("psionBootSource", source.name)
            .put("psionBootUri", uri)

        companion object {
            // An unknown or missing source name falls back to OS_IMAGE, and optString's empty
            // result for a missing URI becomes null.
            fun from(json: JSONObject) = Pick(
                source = Source.entries.firstOrNull {
                    it.name == json.optString("psionBootSource")
                } ?: Source.OS_IMAGE,
                uri = json.optString("psionBootUri").takeIf(String::isNotEmpty),
            )
        }
    }

    /**
     * file is the staged name inside the folder; option is the emulator flag that precedes its
     * path.
     */
    enum class Source(
        val label: String,
        val inputLabel: String,
        val file: String,
        val option: String,
    ) {
        OS_IMAGE(
            "OS image",
            "OS image (SYS\$ROM.BIN)",
            "psion-pro-os.bin",
            "--psion-os",
        ),
        BOOT_CARD(
            "CompactFlash boot card",
            "CompactFlash boot card image",
            "psion-pro-boot.img",
            "--cf",
        ),
    }

    /**
     * 2 GiB, used as an inclusive upper bound.
     */
    private const val MAX_BOOT_CARD_BYTES = 0x80000000L
}
