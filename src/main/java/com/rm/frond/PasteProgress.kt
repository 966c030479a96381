/*
 * Builds a callback that passes each copied value to the model's progressed.
 */
package com.rm.frond

private fun pasteProgress(model: RunningModel): (Float) -> Unit = { copied -> model.progressed(copied) }
