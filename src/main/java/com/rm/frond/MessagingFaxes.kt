package com.rm.frond

import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes

/**
 * A session's incoming-fax pages: TIFF images kept in its `cards` folder.
 * This supplies the catalogue and page retrieval.
 */
object MessagingFaxes {
    /** One saved page image, tagged with the machine that received it. */
    data class Page(
            val machineId: String,
            val machineName: String,
            val name: String,
            val modified: Long,
    )

    /** Every page image in the session's `cards` folder. */
    fun pages(session: Session): List<Page> {
        val folder = folder(session) ?: return emptyList()
        return (folder.listFiles()
                ?: emptyArray()).mapNotNull { file ->
            val path = file.toPath()
            val attributes = attributes(path) ?: return@mapNotNull null
            if (!hasTiffSignature(path)) return@mapNotNull null
            Page(session.id, session.name, file.name, attributes.lastModifiedTime().toMillis())
        }
    }

    /** The raw bytes of one saved page. Only names accepted by `faxPageFile`. */
    fun read(session: Session, name: String): ByteArray? {
        if (!SiboAccessories.faxPageFile(name)) return null
        val folder = folder(session) ?: return null
        val path = folder.toPath().resolve(name)
        val attributes = attributes(path) ?: return null
        val size = attributes.size().toInt()
        return try {
            DataInputStream(Files.newInputStream(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)).use { stream
                ->
                val bytes = ByteArray(size)
                stream.readFully(bytes)
                if (!isTiff(bytes) || stream.read() != -1) return null
                bytes
            }
        } catch (_: IOException) {
            null
        }
    }

    /**
     * TIFF has a 2-byte byte-order mark and then the same 42 magic in that
     * byte order.
     */
    private fun hasTiffSignature(path: Path): Boolean =
            try {
                DataInputStream(Files.newInputStream(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)).use { stream
                    ->
                    val bytes = ByteArray(4)
                    stream.readFully(bytes)
                    isTiff(bytes)
                }
            } catch (_: IOException) {
                false
            }

    private fun isTiff(bytes: ByteArray): Boolean = (bytes[0] == 'I'.code.toByte() &&
            bytes[1] == 'I'.code.toByte() &&
            bytes[2] == 42.toByte() &&
            bytes[3] == 0.toByte()) ||
            (bytes[0] == 'M'.code.toByte() &&
                    bytes[1] == 'M'.code.toByte() &&
                    bytes[2] == 0.toByte() &&
                    bytes[3] == 42.toByte())

    private fun folder(session: Session): File? {
        val folder = File(session.folder, "cards")
        return if (!Files.isDirectory(session.folder.toPath(), LinkOption.NOFOLLOW_LINKS) ||
                        !Files.isDirectory(folder.toPath(), LinkOption.NOFOLLOW_LINKS)
        ) {
            null
        } else {
            folder
        }
    }

    /**
     * A saved page image is a regular file with an accepted page name.
     * Reject links and out-of-range sizes before anything is allocated.
     */
    private fun attributes(path: Path): BasicFileAttributes? {
        if (!SiboAccessories.faxPageFile(path.fileName.toString())) return null
        return try {
            val attributes =
                    Files.readAttributes(
                            path,
                            BasicFileAttributes::class.java,
                            LinkOption.NOFOLLOW_LINKS,
                    )
            if (attributes.isRegularFile &&
                            attributes.size() in 8L until 2097665L
            ) {
                attributes
            } else {
                null
            }
        } catch (_: IOException) {
            null
        }
    }
}
