package com.rm.frond

// Forwards export-entries progress to the model.
private class RunningModelExportEntriesProgress(private val model: RunningModel) : (Float) -> Unit {
	/**
	 * The fraction is passed on unchanged, so its range is whatever the caller reports.
	 */
	override fun invoke(fraction: Float) = model.progressed(fraction)
}
