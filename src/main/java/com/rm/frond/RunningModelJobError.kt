package com.rm.frond

// Runs one call on the card; returns the failure message, or null on
// success or when the call was cancelled.
private class RunningModelJobError(
	private val work: (SdCard) -> Unit,
	private val card: SdCard,
	private val model: RunningModel
) {
	suspend fun run(): String? {
		return try {
			work(card)
			null
		} catch (e: Exception) {
			// A cancelled call counts as no error: it sets a note and returns null, like success.
			if (e is SdCard.Failed && e.code == "cancelled") {
				model.activity.runOnUiThread {
					model.note = "Cancelled"
				}
				null
			} else SdCard.message(e)
		}
	}
}
