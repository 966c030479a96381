/*
 * Copies each emitted link status into the running model's serial field.
 */
package com.rm.frond

import kotlinx.coroutines.flow.FlowCollector

internal class LinksCollector(private val model: RunningModel) : FlowCollector<CoreLink.Status> {
	override suspend fun emit(value: CoreLink.Status) {
		model.serial = value
	}
}
