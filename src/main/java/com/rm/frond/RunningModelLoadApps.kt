/*
 * Lists the databases and keeps only the applications; any failure is logged as a warning and
 * yields an empty list.
 */
package com.rm.frond

import android.util.Log

suspend fun loadApps(databases: PalmDatabases): List<PalmDatabases.Info> = try {
    RunningSheets.applications(databases.list())
} catch (e: Exception) {
    Log.w("Frond", "application list: ${e.message}")
    emptyList()
}
