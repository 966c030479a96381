package com.rm.frond

/** Requests the keyboard state over [link]. */
internal fun readKeyboardReply(link: ControlLink) =
    link.request("keyboard-state", timeout = 30L)
