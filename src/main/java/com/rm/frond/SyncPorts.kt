package com.rm.frond

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ask for each supported sync port's state (serial, then USB) and apply every
 *  successful reply as that port's sync route. Unsupported ports are not asked. */
private suspend fun RunningModel.syncPorts(link: ControlLink, serialSupported: Boolean, usbSupported: Boolean) {
    for ((port, supported) in listOf("serial" to serialSupported, "usb" to usbSupported)) {
        if (!supported) continue
        // Each request runs on the IO dispatcher, and serial is always asked before usb.
        val reply = withContext(Dispatchers.IO) { syncPortReply(link, port) }
        // A failed reply is dropped, leaving that port's sync route unchanged.
        if (reply.ok) acceptSyncRoute(port, reply.message)
    }
}
