package com.rm.frond

import android.content.Context

/**
 * One shared CoreLink instance whose four strings are fixed for the serial link.
 */
object SerialLink : CoreLink("serial", "serial-mode", "Serial", "serial") {
    /**
     * [apply] as the running machine asks it, for a [retry] of the same choice or a 68k session's
     * [beam]. Applying again replaces the attach, which is what a retry needs; a retry, as a port
     * routed to HotSync, switches the core even with nothing attached here.
     */
    fun apply(
        context: Context,
        control: ControlLink,
        choice: String,
        machine: String,
        device: String,
        retry: Boolean,
        beam: Boolean,
    ): String? = apply(context, control, choice, machine, device, retry)
}
