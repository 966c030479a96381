package com.rm.frond

import android.content.ContentResolver
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Builds the Zaurus CF card image from an HDD1 archive and an optional font file.
 * The image itself is written by the native "frondcard" library; this class opens the
 * descriptors and maps the native progress, cancellation and error replies.
 */
object ZaurusCf {
    /** The default card size in GB. */
    const val DEFAULT_GB = 4

    /** The default card size for [deviceId]: 6 GB for the SL-C3200, otherwise 4 GB. */
    fun defaultSizeGb(deviceId: String): Int =
        if (deviceId == "sharp-zaurus-sl-c3200") 6 else DEFAULT_GB

    /** The CF card sizes we offer, from the device's default up to 32 GB. */
    fun sizes(deviceId: String = "sharp-zaurus-sl-c3000"): IntRange = defaultSizeGb(deviceId)..32

    /** Byte size of an N GB card, rounded down to 512 bytes, or 0 for an unsupported size.
     *  The default size keeps its fixed device-specific byte count. */
    fun imageBytes(sizeGb: Int, deviceId: String = "sharp-zaurus-sl-c3000"): Long =
        if (sizeGb !in sizes(deviceId)) 0L
        else if (sizeGb == defaultSizeGb(deviceId))
            if (deviceId == "sharp-zaurus-sl-c3200") 6_144_122_880L else 4_095_737_856L
        else sizeGb * 1_000_000_000L / 512L * 512L

    /** The display name of a card size. */
    fun sizeName(sizeGb: Int): String = "$sizeGb GB"

    /** Free space the build needs: three times the archive size plus 64 MiB. */
    fun neededNow(archiveBytes: Long?): Long =
        (archiveBytes ?: 0L).coerceAtLeast(0L) * 3 + (64L shl 20)

    /** The "not enough space" message when a build wouldn't fit, or null when it would. */
    fun shortOfSpace(free: Long, archiveBytes: Long?): String? =
        if (free >= neededNow(archiveBytes)) null
        else "Not enough free space to create the CF image. It needs about ${neededNow(archiveBytes) / 1_000_000} MB."

    /** A note when the free space is smaller than the chosen card, or null. */
    fun fillWarning(free: Long, sizeGb: Int, deviceId: String = "sharp-zaurus-sl-c3000"): String? =
        if (free >= imageBytes(sizeGb, deviceId)) null
        else "Only ${"%.1f".format(Locale.ROOT, free / 1e9)} GB free here, so the card can't fill up."

    /** Build the image from an already-opened HDD1 fd into [outFd], reporting progress
     *  and polling [cancelled]. Throws CancellationException on cancel, IOException
     *  otherwise. */
    internal fun buildFds(
        hdd1Fd: Int, hdd1Size: Long, fontFd: Int, sizeGb: Int, outFd: Int,
        cancelled: () -> Boolean, progress: (Long, Long) -> Unit,
        requireFonts: Boolean = true,
        deviceId: String = "sharp-zaurus-sl-c3000"
    ) {
        // Native code calls this object back: it reports progress and polls cancelled() during the
        // build.
        val reply = object : Listener {
            override fun progress(done: Long, total: Long) = progress.invoke(done, total)
            override fun cancelled() = cancelled.invoke()
        }
        val error = build(
            hdd1Fd,
            hdd1Size,
            fontFd,
            requireFonts,
            sizeGb,
            outFd,
            deviceId,
            reply
        )
        // The native reply "ok" means success. "cancelled" maps to CancellationException, and
        // "error <text>" to IOException(<text>). Null or any other reply gives the generic
        // message.
        when {
            error == "ok" -> {}
            error == "cancelled" -> throw CancellationException()
            error != null && error.startsWith("error ") -> throw IOException(error.removePrefix("error "))
            else -> throw IOException("Couldn't create the CF image.")
        }
    }

    /** Creates the CF image at [target] from the selected HDD1 archive and optional font file. */
    fun create(
        resolver: ContentResolver,
        hdd1: Uri,
        font: File?,
        sizeGb: Int,
        target: File,
        cancelled: () -> Boolean,
        progress: (Long, Long) -> Unit,
        deviceId: String
    ) {
        // imageBytes returns 0 for any size outside sizes(deviceId), so an unsupported size is
        // rejected before any file is touched.
        if (imageBytes(sizeGb, deviceId) == 0L) {
            throw IOException("Choose a size from ${defaultSizeGb(deviceId)} to 32 GB.")
        }
        // A negative reported size counts as unknown, so the space check then asks only for the
        // fixed 64 MiB.
        val archiveBytes = HostFiles.size(resolver, hdd1)?.takeIf { it >= 0 }
        // A target with no parent directory throws IllegalArgumentException rather than
        // IOException.
        shortOfSpace(requireNotNull(target.parentFile).usableSpace, archiveBytes)?.let {
            throw IOException(it)
        }
        if (target.exists() && !target.delete()) throw IOException("Couldn't create the CF image.")

        // A thrown exception and a null descriptor both end in the same IOException.
        val descriptor = try {
            resolver.openFileDescriptor(hdd1, "r")
        } catch (_: Exception) {
            null
        } ?: throw IOException("Couldn't read the selected CF archive.")

        // statSize is not positive when the size can't be read, so the resolver's size is used
        // next, and -1 if that is unknown too.
        descriptor.use { source ->
            val sourceSize = source.statSize.takeIf { it > 0L } ?: archiveBytes ?: -1L
            // With no font the descriptor is null and -1 goes to native code. Only the SL-C3000
            // requires fonts. The nested use blocks close the output, then the font, then the
            // source, also when buildFds throws.
            font?.let { ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_ONLY) }
                .use { fontDescriptor ->
                    ParcelFileDescriptor.open(
                        target,
                        ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or
                            ParcelFileDescriptor.MODE_TRUNCATE
                    ).use { output ->
                        buildFds(source.fd, sourceSize, fontDescriptor?.fd ?: -1, sizeGb, output.fd,
                            cancelled, progress, requireFonts = deviceId == "sharp-zaurus-sl-c3000",
                            deviceId = deviceId)
                    }
                }
        }
    }

    interface Listener {
        fun progress(done: Long, total: Long)
        fun cancelled(): Boolean
    }

    /**
     * As a static method of the object's class, build is bound as a static native method.
     */
    @JvmStatic
    private external fun build(
        hdd1Fd: Int, hdd1Size: Long, fontFd: Int, requireFonts: Boolean, sizeGb: Int, outFd: Int,
        deviceId: String, listener: Listener
    ): String?

    init {
        // The library loads when ZaurusCf is first used, so every call to build comes after it.
        System.loadLibrary("frondcard")
    }
}
