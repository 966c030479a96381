/*
 * Stores each status as model.beam, rereading the keyboard only when active differs from before.
 */
package com.rm.frond

import kotlinx.coroutines.flow.FlowCollector

internal class BeamStatusCollector(private val model: RunningModel) : FlowCollector<CoreLink.Status> {
	override suspend fun emit(value: CoreLink.Status) {
		val tunnelChanged = value.active != model.beam.active
		model.beam = value
		if (tunnelChanged) model.readKeyboard()
	}
}
