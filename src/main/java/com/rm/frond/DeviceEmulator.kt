package com.rm.frond

import android.content.ContentResolver
import android.net.Uri
import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files

/**
 * Microsoft Device Emulator images: identifying them through the native
 * catalog, installing them and moving files to and from a cards folder.
 */
object DeviceEmulator {
    const val ID = "microsoft-device-emulator"

    const val MAX_IMAGE_BYTES = 96L * 1024 * 1024

    const val NO_BLUETOOTH = "No Bluetooth controller in the SDK images"
    const val NO_RADIO = "This image has no cellular radio driver"
    const val NO_MMS = "No MMS client in the SDK images"

    data class Image(
        val id: String,
        val label: String,
        val cellular: Boolean,
    )

    /**
     * The library is loaded on first catalog use; a load failure is rethrown to that caller.
     */
    private val loaded by lazy {
        System.loadLibrary("frondcard")
        true
    }

    private external fun identifyNative(path: String): String?
    private external fun lookupNative(id: String): String?
    private external fun lookupHashNative(sha256: String): String?

    /** Parses a tab-separated catalog record: id, label, cellular flag. */
    private fun image(record: String?): Image? {
        val parts = record?.split('\t') ?: return null
        // The native record must hold at least three tab-separated fields.
        return Image(parts[0], parts[1], parts[2] == "1")
    }

    /** Identifies an image file through the native catalog, or returns null. */
    fun identify(file: File): Image? {
        // At least 7 bytes are needed for the header read; the upper bound is 96 MiB (100,663,296
        // bytes).
        if (file.length() !in 7..MAX_IMAGE_BYTES) return null
        val header = ByteArray(7)
        try {
            DataInputStream(file.inputStream()).use { it.readFully(header) }
        } catch (e: IOException) {
            return null
        }
        // Accept a "B000FF\n" header, or a file of exactly MAX_IMAGE_BYTES
        // with 0xEA at byte 3.
        if (!header.contentEquals("B000FF\n".toByteArray()) &&
            (file.length() != MAX_IMAGE_BYTES ||
                header.getOrNull(3) != 0xea.toByte())
        ) {
            return null
        }
        if (!loaded) return null
        return image(identifyNative(file.path))
    }

    /** The catalog image with this id, or null. */
    fun lookup(id: String): Image? {
        if (id.isEmpty() || !loaded) return null
        return image(lookupNative(id))
    }

    /** The catalog image with this SHA-256, or null. */
    fun lookupHash(sha256: String): Image? {
        if (!loaded) return null
        return image(lookupHashNative(sha256))
    }

    /** The images installed in a cards folder, ordered by id. */
    fun installed(folder: File): List<Image> =
        folder.listFiles().orEmpty()
            .mapNotNull { file ->
                if (file.isFile && file.extension == "bin") lookup(file.nameWithoutExtension)
                else null
            }
            .sortedBy { it.id }

    /** Where an installed image lives: the file name *is* the catalog id. */
    fun imageFile(folder: File, id: String): File? =
        lookup(id)?.let { File(folder, "${it.id}.bin") }

    /** Copies each picked file into [folder] under its display name. */
    fun importFiles(resolver: ContentResolver, folder: File, sources: List<Uri>) {
        if (!folder.isDirectory) throw IOException("Choose a readable folder.")
        for (source in sources) {
            val src = HostFiles.displayName(resolver, source)
                ?.takeIf(FolderCard::nameUsable)
                ?: throw IOException("This file name can't be used on a Storage Card.")
            val dst = File(folder, src)
            // The copy goes to a hidden temporary file in the same folder first, so an interrupted
            // copy never appears under the real name.
            val work = File.createTempFile(".frond-", ".part", folder)
            try {
                (resolver.openInputStream(source)
                    ?: throw IOException("Couldn't read $src.")).use { input ->
                        FileOutputStream(work).use { input.copyTo(it) }
                    }
                // Without REPLACE_EXISTING this move throws if a file with that name is already in
                // the folder, so imports never overwrite existing files.
                Files.move(work.toPath(), dst.toPath())
            } finally {
                // After a successful move the temporary file is gone and this does nothing;
                // otherwise it removes the partial copy.
                work.delete()
            }
        }
    }

    fun exportFiles(folder: File, target: CardFiles.HostFolder) {
        val entries = folder.listFiles() ?: throw IOException("Couldn't read the folder.")
        for (entry in entries) {
            // Symbolic links are skipped, so export stays inside the folder tree and cannot loop
            // through a link to an ancestor.
            if (Files.isSymbolicLink(entry.toPath())) continue
            if (entry.isDirectory) exportFiles(entry, target.folder(entry.name))
            else if (entry.isFile) entry.inputStream().use { input ->
                target.file(entry.name).use { input.copyTo(it) }
            }
        }
    }

    /** Returns an error message, or null once the image is installed. */
    fun install(folder: File, source: File): String? {
        val image = identify(source) ?: return "Choose a supported Microsoft Device Emulator image."
        if (!folder.isDirectory && !folder.mkdirs()) return "Couldn't save the firmware."
        val out = File(folder, "${image.id}.bin")
        val work = File(folder, "${image.id}.part")
        return try {
            source.copyTo(work, overwrite = true)
            // The finally block still runs on this early return and removes the .part file.
            if (!work.renameTo(out)) return "Couldn't save the firmware."
            // The source file is deleted only once it is installed.
            source.delete()
            null
        } catch (e: IOException) {
            "Couldn't save the firmware."
        } finally {
            // Deletes the partial copy on failure; after a successful rename there is no .part
            // file left.
            work.delete()
        }
    }
}
