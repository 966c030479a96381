/*
 * Sends the zaurus-cf-network request over the given link with timeout 5.
 */
package com.rm.frond

internal suspend fun readZaurusCfNetworkReply(link: ControlLink): ControlLink.Reply = link.request("zaurus-cf-network", timeout = 5L)
