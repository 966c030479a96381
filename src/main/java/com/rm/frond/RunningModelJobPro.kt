package com.rm.frond

// Asks whether the card is a Memory Stick Pro.
private class RunningModelJobPro(private val card: SdCard) {
	/**
	 * Exceptions from the query are not caught here.
	 */
	suspend fun run(): Boolean = card.memoryStickPro()
}
