package com.rm.frond

/** Sends the phone-power control request to the connected device. */
internal fun RunningModelChangePhonePower(link: ControlLink, on: Boolean) =
    link.request("phone-power", if (on) "on" else "off", 5L)
