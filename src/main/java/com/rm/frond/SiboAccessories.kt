package com.rm.frond

import android.content.ContentResolver
import android.net.Uri
import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

/** Optional expansion ROM and SSD images that are staged into a launch's SSD directory. */
object SiboAccessories {
    /** 3-Link ROM image, 128 KiB. */
    const val LINK_FILE = "3link.rom"
    /**
     * 0x20000 is 131072 bytes; it is held as a Long and narrowed with toInt() where it is read,
     * which fits.
     */
    const val LINK_BYTES = 0x20000L

    /** 3Fax ROM image, 1 MiB. */
    const val FAX_FILE = "3fax.rom"
    const val FAX_BYTES = 0x100000L
    const val FAX_PAGE_BYTES = 2_097_664L

    /** The stock Acorn Spell SSD image, accepted only with this exact SHA-256. */
    private const val SPELL_FILE = "acorn-spell.frondssd"
    /**
     * 512 * 1024 = 524288 bytes, the exact length the SHA-256 check is taken over.
     */
    private const val SPELL_BYTES = 512 * 1024
    private const val SPELL_HASH =
        "d7209759e69162940bbcd51b1d0092629fdfd19617374df230b0832ec80924e1"

    /** Fax page files are named fax-XXXXXX.tif. */
    private val faxPageName = Regex("fax-[A-Za-z0-9]{6}\\.tif")

    /** Content URIs the user picked for one SIBO launch. */
    data class Picks(val link: String? = null, val spell: String? = null, val fax: String? = null) {
        // With nothing picked, stage() returns before creating the SSD directory.
        val empty get() = link == null && spell == null && fax == null

        /** Keeps only the picks the given device supports. */
        fun forDevice(device: Device) = Picks(
            link = link.takeIf { device.threeLinkRom },
            spell = spell.takeIf { device.acornSpell },
            fax = fax.takeIf { device.threeFax },
        )

        // org.json drops the key when put() gets a null value, so an absent pick leaves no entry.
        // from() reads that back as null through optString's empty default.
        fun putInto(json: org.json.JSONObject) {
            json.put("threeLinkRomPick", link)
            json.put("acornSpellPick", spell)
            json.put("threeFaxRomPick", fax)
        }

        companion object {
            fun from(json: org.json.JSONObject) = Picks(
                link = json.optString("threeLinkRomPick").takeIf { it.isNotEmpty() },
                spell = json.optString("acornSpellPick").takeIf { it.isNotEmpty() },
                fax = json.optString("threeFaxRomPick").takeIf { it.isNotEmpty() })
        }
    }

    /**
     * The whole name must match: "fax-a1B2c3.tif" passes, while "fax-a1B2c3.tiff" and
     * "x/fax-a1B2c3.tif" do not.
     */
    fun faxPageFile(name: String) = faxPageName.matches(name)

    /** Whether the folder already contains the 3Fax ROM under `cards/`. */
    fun faxFitted(folder: File?) = folder?.resolve("cards/$FAX_FILE")?.isFile == true

    /** Reads exactly [size] bytes. A missing, shorter or longer image fails
        with an [IOException] carrying [error]; reading one byte past the end
        detects an oversized image. */
    internal fun readImage(input: InputStream?, size: Int, error: String): ByteArray {
        val bytes = ByteArray(size)
        try {
            input ?: throw IOException(error)
            DataInputStream(input).use {
                it.readFully(bytes)
                // A short image already failed in readFully with an EOFException; this catches
                // anything longer than size.
                if (it.read() != -1) throw IOException(error)
            }
        } catch (e: IOException) {
            // Every read failure is rewrapped so the caller sees the same user-facing message,
            // with the original kept as the cause.
            throw IOException(error, e)
        }
        return bytes
    }

    /** Copies the picks into the freshly created [folder]. 3-Link and 3Fax
        are mutually exclusive. */
    internal fun stage(resolver: ContentResolver, picks: Picks, folder: File) {
        if (picks.empty) return
        // This is checked before mkdir, so this error never leaves a directory behind.
        if (picks.link != null && picks.fax != null) {
            throw IOException("Choose either 3-Link or 3Fax.")
        }
        // The directory must not exist yet.
        if (!folder.mkdir()) {
            throw IOException("Couldn't create the SSD directory.")
        }
        // The 3-Link ROM is copied verbatim.
        picks.link?.let {
            val bytes = readImage(
                resolver.openInputStream(Uri.parse(it)), SiboAccessories.LINK_BYTES.toInt(),
                "Choose a 128 KiB 3-Link ROM image."
            )
            File(folder, SiboAccessories.LINK_FILE).writeBytes(bytes)
        }
        // The 3Fax ROM is copied verbatim.
        picks.fax?.let {
            val bytes = readImage(
                resolver.openInputStream(Uri.parse(it)), SiboAccessories.FAX_BYTES.toInt(),
                "Choose a 1 MiB 3Fax ROM image."
            )
            File(folder, SiboAccessories.FAX_FILE).writeBytes(bytes)
        }
        // The Acorn Spell image must match the stock hash; it is written with
        // a header and selected for slot A.
        picks.spell?.let {
            val bytes = readImage(
                resolver.openInputStream(Uri.parse(it)), SPELL_BYTES,
                "Choose the stock 512 KiB Acorn Spell SSD image."
            )
            // Each byte becomes two lowercase hex digits (-1 gives "ff"), so the string is 64
            // characters long like SPELL_HASH.
            val hash = MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { byte -> "%02x".format(byte) }
            // The comparison is exact and case-sensitive against the lowercase constant.
            if (hash != SPELL_HASH) {
                throw IOException("Choose the stock 512 KiB Acorn Spell SSD image.")
            }
            // "FRSSD" magic followed by three header bytes, then the raw image.
            FileOutputStream(File(folder, SPELL_FILE)).use { out ->
                val header = byteArrayOf(0x46, 0x52, 0x53, 0x53, 0x44, 0x01, 0x00, 0x03)
                // The staged file is 8 header bytes plus the image: 524296 bytes.
                out.write(header)
                out.write(bytes)
            }
            File(folder, "slot-a").writeText("$SPELL_FILE\n")
        }
    }
}
