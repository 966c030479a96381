package com.rm.frond

// Turns the microphone mode off through the control link, if there is one.
private class RunningModelChangeMicrophone(private val model: RunningModel) {
	suspend fun run() {
		// Without a link the request is skipped silently.
		model.link?.request("microphone-mode", "off", 10)
	}
}
