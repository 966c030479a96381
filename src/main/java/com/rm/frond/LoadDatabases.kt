package com.rm.frond

import android.util.Log
import kotlin.jvm.internal.Ref

/**
 * Lists the device's databases. On failure the error is logged, a sleeping device
 * is recorded in [note], and an empty list is returned.
 */
internal fun loadDatabases(
    databases: PalmDatabases,
    note: Ref.ObjectRef<String?>
): List<PalmDatabases.Info> {
    return try {
        databases.list()
    } catch (failure: Exception) {
        Log.w("Frond", "database list: ${failure.message}")
        // Only the asleep code sets the note; other failures just yield an empty list.
        if (failure is PalmDatabases.Failed && failure.code == "asleep")
            note.element = "The device is asleep"
        emptyList()
    }
}
