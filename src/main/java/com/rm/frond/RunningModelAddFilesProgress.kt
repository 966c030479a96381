package com.rm.frond

// Forwards add-files progress to the model.
private class RunningModelAddFilesProgress(private val model: RunningModel) : (Float) -> Unit {
	/**
	 * The fraction is passed on unchanged, so its range is whatever the caller reports.
	 */
	override fun invoke(fraction: Float) = model.progressed(fraction)
}
