package com.rm.frond

suspend fun RunningModelPalmError(
    work: PalmDatabases.() -> Unit,
    d: PalmDatabases,
): String? = try {
    d.work()
    null
} catch (e: Exception) {
    // Failed keeps its own message; every other exception gets the generic one.
    if (e is PalmDatabases.Failed) e.message else "Couldn't read or write the file."
}
