/*
 * Builds the rows of the running-Palm menu from a Device's capability flags and the current State.
 * rows adds the Hold, keyboard, microphone and network rows only when the device qualifies, then
 * always adds the fixed action rows in groups 1 to 3. onOff and microphoneValue turn state into
 * the text of the value column. Other helpers read a gamepad reply and build a screenshot file
 * name.
 */
package com.rm.frond

/** What the running-Palm menu shows. */
object RunningMenu {
    enum class Id {
        HOLD, KEYBOARD, MICROPHONE, NETWORK,
        DISPLAY, CONNECTIONS, SCREENSHOT,
        HIDE_BAR, SAVE_COPY, LOG,
        RESET, HARD_RESET,
    }

    /**
     * Rows with the same group form one section; the feature rows keep the default group 0, ahead
     * of the action groups.
     */
    data class Row(
        val id: Id,
        val label: String,
        val value: String? = null,
        val enabled: Boolean = true,
        val destructive: Boolean = false,
        val group: Int = 0,
    )

    /**
     * A null hold, keyboard or network value disables its row, and busy disables Hold.
     */
    data class State(
        val hold: Boolean? = null,
        val keyboard: Boolean? = null,
        val beamOff: Boolean = true,
        val microphone: String = "off",
        val network: NetworkMode? = null,
        val busy: Boolean = false,
    )

    fun rows(device: Device, s: State): List<Row> = buildList {
        if (device.holdPresent) add(Row(Id.HOLD, "Hold", value = onOff(s.hold),
            enabled = device.holdSupported && s.hold != null && !s.busy))
        // On a 68k device a row appears only if the device has the feature;
        // otherwise it always appears.
        if (device.runs68k has device.keyboard)
            add(Row(Id.KEYBOARD, "Infrared keyboard", value = onOff(s.keyboard),
            enabled = device.keyboard && s.keyboard != null && s.beamOff))
        if (device.runs68k has device.microphone)
            add(Row(Id.MICROPHONE, "Microphone", value = microphoneValue(s.microphone),
            enabled = device.microphone))
        if (device.runs68k has device.network)
            add(Row(Id.NETWORK, "Network", value = s.network?.label,
            enabled = device.network && s.network != null))
        add(Row(Id.DISPLAY, "Display…", group = 1))
        add(Row(Id.CONNECTIONS, "Connections…", group = 1))
        add(Row(Id.SCREENSHOT, "Screenshot", group = 1))
        add(Row(Id.HIDE_BAR, "Hide bar", group = 2))
        add(Row(Id.SAVE_COPY, "Save a copy…", group = 2))
        add(Row(Id.LOG, "Emulator log", group = 2))
        add(Row(Id.RESET, "Reset", group = 3))
        add(Row(Id.HARD_RESET, "Hard reset…", destructive = true, group = 3))
    }

    private fun onOff(value: Boolean?): String? = when (value) {
        true -> "On"
        false -> "Off"
        null -> null
    }

    fun microphoneValue(state: String): String =
        when {
            state == "on" || state == "pending" -> "On"
            // For example, "off muted" shows "muted", while "pending" shows "On" and an unknown
            // state shows "Off".
            state.startsWith("off ") -> state.removePrefix("off ")
            else -> "Off"
        }

    /** The Clié gamepad's state from the core's `gamepad-state` reply: "on" or "off", null for anything else. */
    fun gamepadState(reply: String): String? =
        reply.trim().substringBefore(' ').takeIf { it == "on" || it == "off" }

    /** A device name turned into a PNG file name. */
    fun screenshotName(machine: String, stamp: String): String {
        // Characters in the set above become underscores, so "A/B" gives "A_B".
        val safe = machine.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
        // A name that is empty after trimming falls back to "Palm".
        return "Frond ${safe.ifEmpty { "Palm" }} $stamp.png"
    }

    /**
     * For example, `true has false` is false, so that row is left out.
     */
    private infix fun Boolean.has(present: Boolean): Boolean = !this || present
}
