package com.rm.frond

/** Installs FrondBench on the device. Returns an error message, or null on success. */
private suspend fun installFrondBenchError(databases: PalmDatabases, model: RunningModel): String? = try {
    // Exceptions other than PalmDatabases.Failed get a fixed generic message instead.
    databases.install { FrondBench.open(model.activity.applicationContext) }
    null
} catch (e: Exception) { if (e is PalmDatabases.Failed) e.message else "Couldn't install FrondBench." }
