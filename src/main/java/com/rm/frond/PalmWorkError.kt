/*
 * Runs work on the databases and returns null on success, otherwise Failed's message or a generic
 * one.
 */
package com.rm.frond

suspend fun palmWorkError(
    work: PalmDatabases.() -> Unit,
    databases: PalmDatabases,
): String? = try {
    databases.work()
    null
} catch (e: Exception) {
    if (e is PalmDatabases.Failed) e.message else "Couldn't read or write the file."
}
