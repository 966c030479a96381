package com.rm.frond

/** Marks the running file copy as no longer cancellable. */
internal fun RunningModel.endCancellableCopy() { canCancelFiles = false }
