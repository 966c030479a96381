package com.rm.frond

/** Requests the hold state over [link]. */
internal fun readHoldReply(link: ControlLink) =
    link.request("hold-state", timeout = 30L)
