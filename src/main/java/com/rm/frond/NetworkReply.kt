/*
 * Network state is fetched as a "network-state" request with timeout 30.
 */
package com.rm.frond

private suspend fun networkReply(link: ControlLink) = link.request("network-state", timeout = 30)
