package com.rm.frond

/** Reads the Bluetooth radio state over [link]. */
internal fun readRadioReply(link: ControlLink) = link.readBluetoothState()
