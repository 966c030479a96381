/*
 * Reads and writes a session's JSON metadata file while holding both this object's monitor and an
 * exclusive lock on .metadata.lock in the same folder. read fills in missing settings from the
 * supplied defaults and saves them. update reads, changes and rewrites the file under one lock.
 * Every write goes through writeUnlocked's temporary file and rename.
 */
package com.rm.frond

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile

import org.json.JSONObject

object SessionMetadata {
    // Serializes access within the process and, via a lock file in the same folder, across processes.
    @Synchronized
    fun <T> locked(file: File, work: () -> T): T {
        file.parentFile!!.mkdirs()
        // The channel lock waits until other processes release it, and use releases it before the
        // lock file is closed.
        return RandomAccessFile(File(file.parentFile, ".metadata.lock"), "rw")
            .use { lock -> lock.channel.lock().use { work() } }
    }

    fun read(file: File, defaults: () -> MachineSettings): JSONObject = locked(file) {
        val json = JSONObject(file.readText())
        if (!json.has("settings")) {
            json.put("settings", defaults().json())
            writeUnlocked(file, json)
        }
        json
    }

    fun write(file: File, json: JSONObject) {
        locked(file) { writeUnlocked(file, json) }
    }

    fun update(file: File, change: (JSONObject) -> Unit) {
        locked(file) {
            // Reading inside the lock keeps a concurrent update from being lost between the read
            // and the write.
            val json = JSONObject(file.readText())
            change(json)
            writeUnlocked(file, json)
        }
    }

    // Writes to a synced temporary file first and renames it over the target.
    private fun writeUnlocked(file: File, json: JSONObject) {
        val tmp = File(file.path + ".tmp")
        try {
            FileOutputStream(tmp).use { out ->
                out.write(json.toString().toByteArray(Charsets.UTF_8))
                out.fd.sync()
            }
            if (!tmp.renameTo(file)) throw IOException("can't write ${file.name}")
        } finally {
            // After a successful rename the temporary file is already gone and this delete does
            // nothing; after a failure it removes the leftover file.
            tmp.delete()
        }
    }
}
