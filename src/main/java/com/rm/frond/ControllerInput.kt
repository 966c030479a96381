package com.rm.frond

/**
 * Turns controller input into palm button presses, on top of a [ControllerMap].
 *
 * Releases are reference-counted per button rather than per source: several sources may
 * hold the same button, and it is only lifted once none of them is holding it any more.
 */
class ControllerInput(
    var map: ControllerMap,
    private val send: (PalmButton, Boolean) -> Unit,
) {

    /**
     * Tags are "k<device>:<key>" for keys and "a<device>:<button id>" for axis directions;
     * release() reads the device back out of them.
     */
    private val holds = LinkedHashMap<String, PalmButton>()   // tag -> button, only while held

    /** Returns whether the key was ours to keep. */
    fun key(device: Int, key: Int, down: Boolean): Boolean {
        val tag = "k$device:$key"
        if (down) {
            val button = map.keys[key] ?: return false
            hold(tag, button)
        } else if (unhold(tag) == null) {
            // A mapped key's release is claimed even if its press was never seen.
            return key in map.keys
        }
        return true
    }

    /**
     * Axes are levels rather than switches, so each direction is pressed and released
     * with hysteresis rather than one threshold: an axis hovering at the threshold would
     * press and release many times a second otherwise.
     */
    fun axes(device: Int, stickX: Float, stickY: Float, hatX: Float, hatY: Float) {
        // A hat that is off-centre takes precedence over the stick.
        val x = if (hatX != 0f) hatX else stickX
        val y = if (hatY != 0f) hatY else stickY

        direction(device, PalmButton.LEFT, x, -1)
        direction(device, PalmButton.RIGHT, x, 1)
        direction(device, PalmButton.UP, y, -1)
        direction(device, PalmButton.DOWN, y, 1)
    }

    private fun direction(device: Int, button: PalmButton, value: Float, sign: Int) {
        val tag = "a$device:${button.id}"
        val pushed = value * sign

        // Between RELEASE and PRESS the state is left as it is. For LEFT: x = -0.6 presses, -0.4
        // keeps it held, -0.3 releases it.
        if (tag in holds) {
            if (pushed < RELEASE) unhold(tag)
        } else if (pushed > PRESS) {
            hold(tag, button)
        }
    }

    private fun hold(tag: String, button: PalmButton) {
        // A repeated down for the same tag, such as key auto-repeat, sends nothing more.
        if (tag in holds) return
        // Checked before inserting this tag, so the tag's own entry is not counted.
        val someoneElseIsHolding = holds.values.any { it == button }
        holds[tag] = button
        if (!someoneElseIsHolding) send(button, true)
    }

    /**
     * The button this tag was holding, or null if it held none. The button is only sent
     * as released once no other source is still holding it.
     */
    private fun unhold(tag: String): PalmButton? {
        // Removed before the check, so only other tags holding the button keep it down.
        val button = holds.remove(tag) ?: return null
        if (holds.values.any { it == button }) return button
        send(button, false)
        return button
    }

    /** Lets go of everything one device is holding. */
    fun release(device: Int) {
        // For "k3:96", substring(1) drops the prefix and substringBefore(':') gives "3". filter
        // builds a list first, so unhold can change holds during forEach.
        holds.keys.filter { it.substring(1).substringBefore(':') == device.toString() }
            .forEach(::unhold)
    }

    /** Lets go of everything. */
    fun releaseAll() = holds.keys.toList().forEach(::unhold)

    /** The buttons currently held. */
    val held: Set<PalmButton> get() = holds.values.toSet()

    companion object {
        // PRESS must stay above RELEASE, or the hysteresis gap is lost.
        const val PRESS = 0.5f
        const val RELEASE = 0.35f
    }
}
