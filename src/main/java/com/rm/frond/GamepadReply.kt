/*
 * Asks the control link for "gamepad-state", allowing a timeout of 30.
 */
package com.rm.frond

private suspend fun gamepadReply(link: ControlLink) = link.request("gamepad-state", timeout = 30)
