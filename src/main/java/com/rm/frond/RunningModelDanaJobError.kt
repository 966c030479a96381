package com.rm.frond

// Runs one Dana card change, then refreshes the cards; the result is
// null on success or the failure message.
private class RunningModelDanaJobError(
	private val work: (DanaCards) -> Unit,
	private val cards: DanaCards
) {
	suspend fun run(): String? {
		val result = try {
			work(cards)
			null
		} catch (e: Exception) {
			e.message ?: "Couldn't change the card."
		}
		// The cards are refreshed whether the change succeeded or failed.
		cards.refresh()
		return result
	}
}
