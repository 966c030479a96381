/*
 * Requests camera state over the model's link, with timeout 10; null when there is no link.
 */
package com.rm.frond

private fun cameraState(model: RunningModel): ControlLink.Reply? = model.link?.request("camera-state", timeout = 10)
