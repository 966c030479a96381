/*
 * Fetches the "geofox-modem-state" reply through the control link, timeout 10.
 */
package com.rm.frond

private suspend fun geofoxModemReply(link: ControlLink) = link.request("geofox-modem-state", timeout = 10)
