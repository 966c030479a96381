package com.rm.frond.host

import java.io.File
import org.robolectric.shadows.ShadowStatFs

/**
 * The host's part only: Robolectric's StatFs reports an empty disk unless told otherwise; [install] gives
 * it this machine's real size and free space for every path, as the phone's StatFs would.
 */
object HostDisk {
    fun install(dir: File = File("/tmp")) {
        fun blocks(bytes: Long) = (bytes / ShadowStatFs.BLOCK_SIZE).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        ShadowStatFs.registerStats("/", blocks(dir.totalSpace), blocks(dir.freeSpace), blocks(dir.usableSpace))
    }
}
