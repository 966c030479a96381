package com.rm.frond

// Runs a device query against the link and returns its text.
private class RunningModelDeviceError(
	private val work: (ControlLink) -> String,
	private val link: ControlLink
) {
	/**
	 * Exceptions from work are not caught here and reach the caller.
	 */
	suspend fun run() = work(link)
}
