/*
 * Hands out the model's progressed method as a Float callback for paste progress.
 */
package com.rm.frond

fun RunningModelPasteProgress(model: RunningModel): (Float) -> Unit = model::progressed
