package com.rm.frond

import android.content.pm.ActivityInfo

/**
 * How the emulator window's orientation is driven, with the activity orientation request for each.
 */
enum class Orientation(val label: String, val request: Int) {
    /**
     * PROGRAM and PHONE make the same request and differ only as enum values.
     */
    PROGRAM("Follow the program", ActivityInfo.SCREEN_ORIENTATION_FULL_USER),

    PHONE("Follow the phone", ActivityInfo.SCREEN_ORIENTATION_FULL_USER),

    PORTRAIT("Portrait", ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT),
    LANDSCAPE("Landscape", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

    companion object {
        /**
         * The request for a guest's orientation code: 1 and 3 are portrait, 2 and 4 landscape,
         * anything else null.
         */
        fun programRequest(guest: Int): Int? = when (guest) {
            2, 4 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            1, 3 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else -> null
        }
    }
}
