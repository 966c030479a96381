/*
 * Sends the zaurus-hardware request over the given link with timeout 5.
 */
package com.rm.frond

internal suspend fun readZaurusHardwareReply(link: ControlLink): ControlLink.Reply = link.request("zaurus-hardware", timeout = 5L)
