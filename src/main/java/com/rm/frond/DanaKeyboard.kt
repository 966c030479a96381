/*
 * Keyboard modes, each with a display label and an argument string.
 */
package com.rm.frond

enum class DanaKeyboard(val label: String, val arg: String) {
    AUTO("Automatic", "auto"),
    COMPACT("Compact", "compact"),
    FULL("Full Dana", "full"),
    HIDDEN("Hidden", "hidden"),
}
