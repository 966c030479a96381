package com.rm.frond

import android.view.KeyEvent
import kotlin.jvm.JvmStatic

/** Turns Android controller input into button and axis events for Zodiac titles. */
class ZodiacPad(private val send: (Event) -> Unit) {

    /** One thing the controller did, once it has been turned into something a
     *  title understands. */
    sealed class Event {
        data class Button(val device: Int, val button: Int, val down: Boolean) : Event()
        data class Axis(val device: Int, val axis: Int, val value: Int) : Event()
    }

    /**
     * One entry per device id, made on first input and dropped by release, so a device that comes
     * back starts from rest.
     */
    private val pads = mutableMapOf<Int, Pad>()

    /** Called when a key goes up or down. Returns whether the key is one this
     *  class handles. */
    fun key(device: Int, key: Int, down: Boolean): Boolean {
        val pad = pads.getOrPut(device) { Pad() }
        when (key) {
            // The D-pad drives the left stick; letting go of a direction only
            // clears it if it is still the one held.
            KeyEvent.KEYCODE_DPAD_UP -> { if (down) pad.dpadY = -1 else if (pad.dpadY == -1) pad.dpadY = 0 }
            // A release clears only its own direction: press up, then down, let go of up, and
            // dpadY stays 1 so down still steers.
            KeyEvent.KEYCODE_DPAD_DOWN -> { if (down) pad.dpadY = 1 else if (pad.dpadY == 1) pad.dpadY = 0 }
            KeyEvent.KEYCODE_DPAD_LEFT -> { if (down) pad.dpadX = -1 else if (pad.dpadX == -1) pad.dpadX = 0 }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { if (down) pad.dpadX = 1 else if (pad.dpadX == 1) pad.dpadX = 0 }
            // Every other key goes through the button table.
            else -> {
                // Unmapped keys return false and leave the stick untouched.
                val button = BUTTONS[key] ?: return false
                // The tag is per keycode, so BUTTON_A and DPAD_CENTER, or L1 and L2, hold the same
                // button as separate sources.
                hold(device, pad, button, "k$key", down)
                return true
            }
        }
        // Only D-pad keys reach here; button keys return above without touching the stick.
        updateStick(device, pad)
        return true
    }

    /** Called when a controller's axes move. */
    fun axes(
        device: Int,
        stickX: Float,
        stickY: Float,
        hatX: Float,
        hatY: Float,
        leftTrigger: Float,
        rightTrigger: Float,
    ) {
        val pad = pads.getOrPut(device) { Pad() }
        pad.stickX = stickX
        pad.stickY = stickY
        pad.hatX = hatX
        pad.hatY = hatY
        // Trigger tags "l" and "r" never collide with key tags, which all start with "k".
        trigger(device, pad, LEFT_SHOULDER, "l", leftTrigger)
        trigger(device, pad, RIGHT_SHOULDER, "r", rightTrigger)
        updateStick(device, pad)
    }

    /** A controller let go: anything it was holding lets go too, and its stick
     *  returns to center. */
    fun release(device: Int) {
        val pad = pads.remove(device) ?: return
        // Sorted so the release events go out in a fixed order; each axis is zeroed only if the
        // title last saw a nonzero value.
        for (button in pad.holds.keys.sorted()) send(Event.Button(device, button, false))
        if (pad.sentX != 0) send(Event.Axis(device, AXIS_LEFT_X, 0))
        if (pad.sentY != 0) send(Event.Axis(device, AXIS_LEFT_Y, 0))
    }

    fun releaseAll() {
        // Copied first because release removes from the map being walked.
        for (device in pads.keys.toList()) release(device)
    }

    // A trigger is an analog value, but a title listens for it the way it
    // listens for a key going down and up, so it is held past a threshold,
    // with slack either side so it does not stutter as it rests there.
    private fun trigger(device: Int, pad: Pad, button: Int, tag: String, value: Float) {
        val held = pad.holds[button]?.contains(tag) == true
        // Between 0.35 and 0.5 the state stays as it was: at 0.4 a held trigger stays held and a
        // released one stays up.
        if (held && value < ControllerInput.RELEASE) hold(device, pad, button, tag, false)
        else if (!held && value > ControllerInput.PRESS) hold(device, pad, button, tag, true)
    }

    // A button can be held by several sources at once, such as a key and a
    // trigger; it is released only once all of them have let go.
    private fun hold(device: Int, pad: Pad, button: Int, tag: String, down: Boolean) {
        if (down) {
            val holds = pad.holds.getOrPut(button) { mutableSetOf() }
            // A repeated down from the same source adds nothing, and only the first source to hold
            // sends the press.
            if (holds.add(tag) && holds.size == 1) send(Event.Button(device, button, true))
        } else {
            val holds = pad.holds[button] ?: return
            // An up from a source that is not holding the button is ignored.
            if (holds.remove(tag) && holds.isEmpty()) {
                pad.holds.remove(button)
                send(Event.Button(device, button, false))
            }
        }
    }

    // The D-pad wins over the hat, and the hat over the stick; only values
    // that changed are sent.
    private fun updateStick(device: Int, pad: Pad) {
        // The hat wins at any nonzero value, so only a hat reporting exactly 0 hands control to
        // the stick.
        val x = if (pad.dpadX != 0) pad.dpadX.toFloat() else if (pad.hatX != 0f) pad.hatX else pad.stickX
        val y = if (pad.dpadY != 0) pad.dpadY.toFloat() else if (pad.hatY != 0f) pad.hatY else pad.stickY
        // -1 and below give -32768, 1 and above give 32767; 0.5 gives 16383 and -0.5 gives -16383,
        // since toInt truncates toward zero.
        val left = axisValue(x)
        val up = axisValue(y)
        if (left != pad.sentX) send(Event.Axis(device, AXIS_LEFT_X, left))
        if (up != pad.sentY) send(Event.Axis(device, AXIS_LEFT_Y, up))
        pad.sentX = left
        pad.sentY = up
    }

    private class Pad {
        var stickX = 0f; var stickY = 0f
        var hatX = 0f; var hatY = 0f
        var dpadX = 0; var dpadY = 0
        var sentX = 0; var sentY = 0
        val holds = mutableMapOf<Int, MutableSet<String>>()
    }

    companion object {
        // Button ids carried by Event.Button.
        const val BUTTON_A = 0
        const val BUTTON_B = 1
        const val BUTTON_X = 2
        const val BUTTON_Y = 3
        const val BUTTON_BACK = 4
        const val BUTTON_GUIDE = 5
        const val BUTTON_START = 6
        const val LEFT_STICK = 7
        const val LEFT_SHOULDER = 9
        const val RIGHT_SHOULDER = 10

        // Axis ids carried by Event.Axis.
        const val AXIS_LEFT_X = 0
        const val AXIS_LEFT_Y = 1

        // Which button each Android keycode becomes.
        private val BUTTONS = mapOf(
            KeyEvent.KEYCODE_BUTTON_A to BUTTON_A,
            KeyEvent.KEYCODE_DPAD_CENTER to BUTTON_A,
            KeyEvent.KEYCODE_BUTTON_B to BUTTON_B,
            KeyEvent.KEYCODE_BUTTON_X to BUTTON_X,
            KeyEvent.KEYCODE_BUTTON_Y to BUTTON_Y,
            KeyEvent.KEYCODE_BUTTON_SELECT to BUTTON_BACK,
            KeyEvent.KEYCODE_BUTTON_MODE to BUTTON_GUIDE,
            KeyEvent.KEYCODE_BUTTON_START to BUTTON_START,
            KeyEvent.KEYCODE_BUTTON_THUMBL to LEFT_STICK,
            KeyEvent.KEYCODE_BUTTON_L1 to LEFT_SHOULDER,
            KeyEvent.KEYCODE_BUTTON_R1 to RIGHT_SHOULDER,
            KeyEvent.KEYCODE_BUTTON_L2 to LEFT_SHOULDER,
            KeyEvent.KEYCODE_BUTTON_R2 to RIGHT_SHOULDER,
        )

        /** Scales a value from -1 to 1 into a signed 16-bit axis value. */
        fun axisValue(value: Float): Int =
            if (value <= -1f) Short.MIN_VALUE.toInt()
            else (value.coerceAtMost(1f) * Short.MAX_VALUE).toInt()

        /** Hands an event to the native side. */
        fun push(event: Event) = when (event) {
            is Event.Button -> pushButton(event.device, event.button, event.down)
            is Event.Axis -> pushAxis(event.device, event.axis, event.value)
        }

        @JvmStatic external fun pushButton(device: Int, button: Int, down: Boolean)
        @JvmStatic external fun pushAxis(device: Int, axis: Int, value: Int)
    }
}
