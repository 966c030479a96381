package com.rm.frond

/** Runs a file cancellation callback. */
internal fun RunningModelCancelFilesAction(action: () -> Unit) {
    // Exceptions from the callback are not caught here and reach the caller.
    action()
}
