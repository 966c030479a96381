package com.rm.frond

// Refreshes the Dana cards, ignoring failures.
private class RunningModelJobRefresh(private val cards: DanaCards) {
	suspend fun run() {
		// Failures are dropped, so a refresh error never reaches the caller.
		try { cards.refresh() } catch (_: Exception) {}
	}
}
