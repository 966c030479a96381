package com.rm.frond

/**
 * The returned function stays bound to this model instance.
 */
fun pasteProgress(model: RunningModel): (Float) -> Unit = model::progressed
