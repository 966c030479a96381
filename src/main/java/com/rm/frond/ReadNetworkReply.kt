package com.rm.frond

/** Requests the network state over [link]. */
internal fun readNetworkReply(link: ControlLink) =
    link.request("network-state", timeoutMillis = 30L)
