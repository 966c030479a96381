/*
 * Turns a hat's x and y axes into DPAD arrow press and release callbacks, tracked per device. A
 * key goes down once its value exceeds PRESS and is released once it drops below RELEASE.
 */
package com.rm.frond

import android.view.KeyEvent

/** Paired axis thresholds for a hat projected as arrow keys. */
class HatKeys {
    /**
     * Per device id, the arrow key codes currently reported as down.
     */
    private val held = mutableMapOf<Int, MutableSet<Int>>()

    fun update(device: Int, x: Float, y: Float, change: (Int, Boolean) -> Unit) {
        val activeKeys = held.getOrPut(device) { mutableSetOf() }
        // Negating the axis gives each direction a positive value, so x = -0.8 gives LEFT 0.8 and
        // RIGHT -0.8.
        for ((keyCode, value) in listOf(
            KeyEvent.KEYCODE_DPAD_LEFT to -x,
            KeyEvent.KEYCODE_DPAD_RIGHT to x,
            KeyEvent.KEYCODE_DPAD_UP to -y,
            KeyEvent.KEYCODE_DPAD_DOWN to y,
        )) {
            if (keyCode in activeKeys) {
                // A NaN value fails the comparison, so the key is released.
                if (!(value >= ControllerInput.RELEASE)) {
                    activeKeys -= keyCode
                    change(keyCode, false)
                }
            } else if (value > ControllerInput.PRESS) {
                activeKeys += keyCode
                change(keyCode, true)
            }
        }
    }
}
