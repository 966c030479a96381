/*
 * Sends a camera-state request over the link with timeout 10, or yields null when there is no
 * link.
 */
package com.rm.frond

suspend fun readCameraState(model: RunningModel): ControlLink.Reply? =
    model.link?.request("camera-state", timeout = 10L)
