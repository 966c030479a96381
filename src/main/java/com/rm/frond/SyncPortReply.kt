/*
 * Builds the request name from the port, e.g. "usb" gives "usb-state", timeout 5.
 */
package com.rm.frond

internal suspend fun syncPortReply(link: ControlLink, port: String) = link.request("$port-state", timeout = 5)
