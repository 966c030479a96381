/*
 * Sends the zaurus-update-state request over the given link with timeout 5.
 */
package com.rm.frond

internal suspend fun readZaurusUpdateModeReply(link: ControlLink): ControlLink.Reply = link.request("zaurus-update-state", timeout = 5L)
