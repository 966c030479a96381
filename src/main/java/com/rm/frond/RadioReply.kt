/*
 * Radio state comes from the link's Bluetooth read, not a named request.
 */
package com.rm.frond

private suspend fun radioReply(link: ControlLink) = link.readBluetoothState()
