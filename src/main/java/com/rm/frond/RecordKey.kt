package com.rm.frond

import android.view.KeyEvent

/**
 * A key that can be bound to recording, matched by its Android key code.
 * [NONE] matches no key.
 */
internal enum class RecordKey(
    val label: String,
    val arg: String,
    val keyCode: Int,
) {
    NONE("None", "none", KeyEvent.KEYCODE_UNKNOWN),
    VOLUME_DOWN("Volume down", "volume-down", KeyEvent.KEYCODE_VOLUME_DOWN),
    VOLUME_UP("Volume up", "volume-up", KeyEvent.KEYCODE_VOLUME_UP),
    L3("Gamepad L3", "l3", KeyEvent.KEYCODE_BUTTON_THUMBL),
    SELECT("Gamepad Select", "select", KeyEvent.KEYCODE_BUTTON_SELECT);

    /**
     * Without the KEYCODE_UNKNOWN check, NONE would match events that report an unknown key code.
     */
    fun matches(code: Int) = keyCode != KeyEvent.KEYCODE_UNKNOWN && code == keyCode

    companion object {
        /**
         * A null or unrecognised argument selects NONE.
         */
        fun byArg(arg: String?) = entries.find { it.arg == arg } ?: NONE
    }
}
