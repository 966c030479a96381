/*
 * Sends the phone-state request over the given link with timeout 5.
 */
package com.rm.frond

internal suspend fun refreshPhoneResponse(link: ControlLink): ControlLink.Reply = link.request("phone-state", timeout = 5L)
