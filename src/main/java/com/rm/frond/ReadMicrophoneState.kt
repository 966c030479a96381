package com.rm.frond

/** Requests the microphone state, or nothing when no link is attached. */
internal fun readMicrophoneState(model: RunningModel): ControlLink.Reply? =
    model.link?.request("microphone-state", timeout = 10L)
