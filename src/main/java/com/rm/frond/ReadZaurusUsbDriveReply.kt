/*
 * Sends the zaurus-usb-host request over the given link with timeout 5.
 */
package com.rm.frond

internal suspend fun readZaurusUsbDriveReply(link: ControlLink): ControlLink.Reply = link.request("zaurus-usb-host", timeout = 5L)
