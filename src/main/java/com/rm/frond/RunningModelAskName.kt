package com.rm.frond

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Fetches the device's database list off the main thread, keeps only
// applications when launching, and hands the result to the model
// unless a newer request has been made meanwhile.
private class RunningModelAskName(
	private val asked: Int,
	private val model: RunningModel,
	private val what: String,
	private val databases: PalmDatabases
) {
	suspend fun run() {
		val list = withContext(Dispatchers.IO) {
			try {
				databases.list()
			} catch (e: Exception) {
				// A failed listing is logged and treated as empty.
				Log.w("Frond", "database list: " + e.message)
				listOf<PalmDatabases.Info>()
			}
		}
		// A newer request changes model.asks, so a stale list must not replace its result or end
		// its listing state.
		if (asked != model.asks) return
		val found = if (what == "launch") list.filter { it.application } else list
		model.found = found
		model.listing = false
	}
}
