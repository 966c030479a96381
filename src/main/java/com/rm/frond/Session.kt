/*
 * Records a session's identity, device and settings. file, saved, savedAt and size are recomputed
 * from folder on each access, and savedAt is 0 when no saved file exists.
 */
package com.rm.frond

import java.io.File

data class Session(
    val id: String,
    val name: String,
    val device: Device?,
    val created: Long,
    val used: Long,
    val folder: File,
    val old: Boolean = false,
    val settings: MachineSettings = MachineSettings(),
) {
    val file: File get() = sessionPathIn(folder)
    val saved: Boolean get() = file.isFile
    val savedAt: Long get() = file.lastModified()
    val size: Long get() = packableSize(folder)
}
