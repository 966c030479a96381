/*
 * Lists the gamepad axes, each with an id for lookup and a display label, and derives the key
 * codes that drive each axis.
 */
package com.rm.frond

/** A logical gamepad axis. */
enum class PadAxis(val id: String, val label: String) {
    NONE("none", "None"),
    LEFT_X("leftx", "Left stick X"),
    LEFT_Y("lefty", "Left stick Y"),
    RIGHT_X("rightx", "Right stick X"),
    RIGHT_Y("righty", "Right stick Y"),
    LEFT_TRIGGER("lefttrigger", "L2"),
    RIGHT_TRIGGER("righttrigger", "R2");

    /** Keys that drive this axis. */
    val keys: Set<Int>
        get() = when (this) {
            NONE -> emptySet()
            // Each stick axis pairs the two opposite directions of one dimension, with stick index
            // 0 for LEFT axes and 1 for RIGHT axes; for example, LEFT_Y holds stick 0's UP and
            // DOWN keys.
            LEFT_X -> setOf(
                ControllerMap.stickKey(0, StickDirection.LEFT),
                ControllerMap.stickKey(0, StickDirection.RIGHT),
            )
            LEFT_Y -> setOf(
                ControllerMap.stickKey(0, StickDirection.UP),
                ControllerMap.stickKey(0, StickDirection.DOWN),
            )
            RIGHT_X -> setOf(
                ControllerMap.stickKey(1, StickDirection.LEFT),
                ControllerMap.stickKey(1, StickDirection.RIGHT),
            )
            RIGHT_Y -> setOf(
                ControllerMap.stickKey(1, StickDirection.UP),
                ControllerMap.stickKey(1, StickDirection.DOWN),
            )
            // Triggers map to one fixed key code each instead of stick-direction keys.
            LEFT_TRIGGER -> setOf(104)
            RIGHT_TRIGGER -> setOf(105)
        }

    companion object {
        /**
         * Matching is exact and case-sensitive, and an unknown id returns null rather than NONE.
         */
        fun byId(id: String): PadAxis? = entries.find { it.id == id }
    }
}
