package com.rm.frond

import android.util.Log
import kotlin.jvm.internal.Ref

/** The installed-application list. On failure the list is empty; a sleeping device also leaves a note. */
private suspend fun loadAppsList(databases: PalmDatabases, note: Ref.ObjectRef<String?>): List<PalmDatabases.Info> =
    try {
        RunningSheets.applications(databases.list())
    } catch (e: Exception) {
        Log.w("Frond", "application list: ${e.message}")
        // Only a Failed coded "asleep" sets the note; otherwise it keeps its prior value.
        if (e is PalmDatabases.Failed && e.code == "asleep") note.element = "The device is asleep"
        emptyList()
    }
