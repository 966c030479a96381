/*
 * Sends the "hold-state" request over the control link, with timeout 30.
 */
package com.rm.frond

private suspend fun holdReply(link: ControlLink) = link.request("hold-state", timeout = 30)
