/*
 * Sends the zaurus-sd-family request over the given link with timeout 5.
 */
package com.rm.frond

internal suspend fun readZaurusSdFamilyReply(link: ControlLink): ControlLink.Reply = link.request("zaurus-sd-family", timeout = 5L)
