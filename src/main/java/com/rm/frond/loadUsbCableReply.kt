/*
 * Requests usb-state with a timeout of 5; anything thrown becomes null.
 */
package com.rm.frond

private suspend fun loadUsbCableReply(link: ControlLink): ControlLink.Reply? = runCatching { link.request("usb-state", timeout = 5L) }.getOrNull()
