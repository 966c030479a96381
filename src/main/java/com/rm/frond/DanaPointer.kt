/*
 * Pointer modes, each with a display label and an argument string.
 */
package com.rm.frond

enum class DanaPointer(val label: String, val arg: String) {
    TOUCH("Touch", "touch"),
    PAN("Pan", "pan"),
}
