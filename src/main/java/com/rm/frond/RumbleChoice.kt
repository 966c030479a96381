/*
 * Pure decisions for Rumble: which output gets rumble, which pad, and when to choose again.
 */
package com.rm.frond

/** Decides where rumble goes and which connected controller carries it. */
internal object RumbleChoice {
    fun target(
        enabled: Boolean,
        controllerConnected: Boolean,
        controllerVibrates: Boolean,
        phoneVibrates: Boolean,
    ) = when {
        !enabled -> RumbleTarget.NONE
        // Connected pads block falling back to the phone.
        controllerConnected -> RumbleTarget.CONTROLLER.takeIf { controllerVibrates } ?: RumbleTarget.NONE
        phoneVibrates -> RumbleTarget.PHONE
        else -> RumbleTarget.NONE
    }

    fun pick(
        connected: List<Int>,
        vibrates: (Int) -> Boolean,
        last: Int?,
    ) = last?.takeIf { it in connected && vibrates(it) } ?: connected.firstOrNull(vibrates)

    fun repick(on: Boolean, runningPad: Int?, gone: Int?) =
        on && (runningPad == null || runningPad == gone)
}
