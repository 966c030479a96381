/*
 * Copies each emitted relay status into the running model's beamRelay field.
 */
package com.rm.frond

import kotlinx.coroutines.flow.FlowCollector

internal class BeamRelayCollector(private val model: RunningModel) : FlowCollector<NetRelay.Status> {
	override suspend fun emit(value: NetRelay.Status) {
		model.beamRelay = value
	}
}
