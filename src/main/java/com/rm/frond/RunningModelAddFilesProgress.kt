package com.rm.frond

// Forwards add-files progress to the model.
private class RunningModelAddFilesProgress(private val model: RunningModel) : (Float) -> Unit {
	/**
	 * p1 is passed on unchanged, so its range is whatever the caller reports.
	 */
	override fun invoke(p1: Float) = model.progressed(p1)
}
