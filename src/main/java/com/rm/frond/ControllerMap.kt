package com.rm.frond

import android.content.Context
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent

/** Which controller key sends which palm button. */
data class ControllerMap(val keys: Map<Int, PalmButton>) {

    /** Every key bound to this button, in order. */
    fun keysFor(button: PalmButton): List<Int> =
        keys.filterValues { it == button }.keys.sorted()

    /**
     * Drops every key already on this button, so afterwards exactly one key sends it. If the key
     * was bound to another button, that binding is overwritten.
     */
    fun assign(button: PalmButton, key: Int): ControllerMap =
        ControllerMap(keys.filterValues { it != button } + (key to button))

    /**
     * Removes all keys for the button, including several from defaults, such as D-pad centre and A
     * for Centre.
     */
    fun clear(button: PalmButton): ControllerMap =
        ControllerMap(keys.filterValues { it != button })

    /** Serialised for SharedPreferences, which has no nested structure. */
    fun encode(): String = keys.entries.sortedBy { it.key }.joinToString(",") {
        "${it.key}:${it.value.id}"
    }

    companion object {
        /** Used when nothing has been saved for the device. */
        fun defaults(device: Device): ControllerMap {
            val keys = mutableMapOf(
                KeyEvent.KEYCODE_DPAD_UP to PalmButton.UP,
                KeyEvent.KEYCODE_DPAD_DOWN to PalmButton.DOWN,
                KeyEvent.KEYCODE_DPAD_LEFT to PalmButton.LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT to PalmButton.RIGHT,
                KeyEvent.KEYCODE_DPAD_CENTER to PalmButton.CENTRE,

                // D-pad centre and A both press Centre.
                KeyEvent.KEYCODE_BUTTON_A to PalmButton.CENTRE,

                KeyEvent.KEYCODE_BUTTON_L1 to PalmButton.APP1,
                KeyEvent.KEYCODE_BUTTON_X to PalmButton.APP2,
                KeyEvent.KEYCODE_BUTTON_Y to PalmButton.APP3,
                KeyEvent.KEYCODE_BUTTON_R1 to PalmButton.APP4,

                KeyEvent.KEYCODE_BUTTON_SELECT to PalmButton.MENU,
            )

            // Set after the map is built, so these replace any binding of the same key above.
            keys[KeyEvent.KEYCODE_BUTTON_L2] = PalmButton.JOG_UP
            keys[KeyEvent.KEYCODE_BUTTON_R2] = PalmButton.JOG_DOWN
            keys[KeyEvent.KEYCODE_BUTTON_THUMBR] = PalmButton.JOG_PRESS
            keys[KeyEvent.KEYCODE_BUTTON_THUMBL] = PalmButton.BACK

            // Start is Home where the device has one.
            keys[KeyEvent.KEYCODE_BUTTON_START] =
                if ("home" in device.buttons) PalmButton.HOME else PalmButton.APP1

            // Keys whose button is not in PalmButton.on(device) are dropped rather than kept
            // inactive.
            val permitted = PalmButton.on(device)
            return ControllerMap(keys.filterValues { it in permitted })
        }

        fun decode(text: String?, device: Device): ControllerMap {
            // Only null falls back to defaults. An empty string, which is what an empty map
            // encodes to, splits into one entry without ':', so it decodes to an empty map.
            if (text == null) return defaults(device)
            val permitted = PalmButton.on(device)
            val keys = text.split(',').mapNotNull { entry ->
                val parts = entry.split(':')
                // A malformed entry is skipped rather than failing the whole load.
                if (parts.size != 2) return@mapNotNull null
                val code = parts[0].toIntOrNull() ?: return@mapNotNull null
                // Unknown button ids are skipped.
                val button = PalmButton.byId(parts[1]) ?: return@mapNotNull null
                // Entries for a button the device lacks, or for a key code that is not
                // positive, are dropped.
                if (button !in permitted || code <= 0) null else code to button
            }.toMap()
            // If a key code appears twice, toMap keeps the later entry.
            return ControllerMap(keys)
        }

        fun load(context: Context, device: Device): ControllerMap =
            decode(context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key(device), null), device)

        fun save(context: Context, device: Device, map: ControllerMap) {
            context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key(device), map.encode()).apply()
        }

        /**
         * With the entry removed, the next load returns defaults(device).
         */
        fun reset(context: Context, device: Device) {
            context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().remove(key(device)).apply()
        }

        private const val FILE = "settings"
        /**
         * One entry per device id, so each device keeps its own map.
         */
        private fun key(device: Device) = "controller.${device.id}"

        /**
         * The specific cases are matched before the numbered-button range and the "Key <code>"
         * fallback.
         */
        fun keyName(key: Int): String = when (key) {
            KeyEvent.KEYCODE_DPAD_CENTER -> "D-pad centre"
            KeyEvent.KEYCODE_BUTTON_A -> "A"
            KeyEvent.KEYCODE_BUTTON_B -> "B"
            KeyEvent.KEYCODE_BUTTON_C -> "C"
            KeyEvent.KEYCODE_BUTTON_X -> "X"
            KeyEvent.KEYCODE_BUTTON_Y -> "Y"
            KeyEvent.KEYCODE_BUTTON_Z -> "Z"
            KeyEvent.KEYCODE_BUTTON_L1 -> "L1"
            KeyEvent.KEYCODE_BUTTON_R1 -> "R1"
            KeyEvent.KEYCODE_BUTTON_L2 -> "L2"
            KeyEvent.KEYCODE_BUTTON_R2 -> "R2"
            KeyEvent.KEYCODE_BUTTON_THUMBL -> "L3"
            KeyEvent.KEYCODE_BUTTON_THUMBR -> "R3"
            KeyEvent.KEYCODE_BUTTON_START -> "Start"
            KeyEvent.KEYCODE_BUTTON_SELECT -> "Select"
            KeyEvent.KEYCODE_BUTTON_MODE -> "Mode"
            KeyEvent.KEYCODE_DPAD_UP -> "D-pad up"
            KeyEvent.KEYCODE_DPAD_DOWN -> "D-pad down"
            KeyEvent.KEYCODE_DPAD_LEFT -> "D-pad left"
            KeyEvent.KEYCODE_DPAD_RIGHT -> "D-pad right"
            in KeyEvent.KEYCODE_BUTTON_1..KeyEvent.KEYCODE_BUTTON_16 -> "Button ${key - KeyEvent.KEYCODE_BUTTON_1 + 1}"
            else -> "Key $key"
        }

        /**
         * Whether an event came from a game controller rather than a keyboard or the
         * phone's own system keys.
         */
        fun fromController(event: InputEvent): Boolean {
            // System keys are ruled out before isGamepadButton, so a gamepad reporting them still
            // yields false.
            if (event is KeyEvent) {
                // System keys never count as a controller's.
                if (event.keyCode == KeyEvent.KEYCODE_HOME || event.keyCode == KeyEvent.KEYCODE_BACK
                    || event.keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || event.keyCode == KeyEvent.KEYCODE_APP_SWITCH) return false
                if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP || event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                    || event.keyCode == KeyEvent.KEYCODE_POWER) return false
                if (KeyEvent.isGamepadButton(event.keyCode)) return true
            }
            val source = event.source
            // Requires every bit of the source constant, not just a shared class bit.
            if (source and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD) return true
            if (source and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK) return true
            // A D-pad counts unless it belongs to an alphabetic keyboard.
            if (source and InputDevice.SOURCE_DPAD == InputDevice.SOURCE_DPAD) {
                // When the event has no device, the comparison is true, so the D-pad counts.
                return event.device?.keyboardType != InputDevice.KEYBOARD_TYPE_ALPHABETIC
            }
            return false
        }

        /** The key code that stands for pushing stick [stick] (0 left, 1 right) towards [direction]. */
        fun stickKey(stick: Int, direction: StickDirection): Int = STICK_KEYS + stick * 4 + direction.ordinal

        /** Above every Android key code, so a stick direction never shares a code with a key. */
        private const val STICK_KEYS = 0x10000
    }
}
