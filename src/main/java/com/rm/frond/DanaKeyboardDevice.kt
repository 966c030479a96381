/*
 * Holds three flags: virtual, alphabetic and enabled.
 */
package com.rm.frond

internal data class DanaKeyboardDevice(
    val virtual: Boolean,
    val alphabetic: Boolean,
    val enabled: Boolean,
)
