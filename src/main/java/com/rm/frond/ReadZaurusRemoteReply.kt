/*
 * Sends the zaurus-remote-state request over the given link with timeout 5.
 */
package com.rm.frond

internal suspend fun readZaurusRemoteReply(link: ControlLink): ControlLink.Reply = link.request("zaurus-remote-state", timeout = 5L)
