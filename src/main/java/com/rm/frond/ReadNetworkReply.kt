package com.rm.frond

/** Requests the network state over [link]. */
internal fun readNetworkReply(link: ControlLink) =
    link.request("network-state", timeout = 30L)
