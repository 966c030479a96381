/*
 * Runs work on the databases and returns null on success; Failed keeps its own message, and any
 * other exception gets a generic message.
 */
package com.rm.frond

private fun palmError(work: (PalmDatabases) -> Unit, databases: PalmDatabases): String? = try { work(databases); null } catch (e: Exception) {
    when (e) { is PalmDatabases.Failed -> e.message; else -> "Couldn't read or write the file." }
}
