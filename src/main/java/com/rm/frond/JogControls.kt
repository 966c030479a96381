package com.rm.frond

/** Where the jog-dial controls sit on screen. */
enum class JogControls(val label: String, val arg: String) {
    HIDDEN("Hidden", "hidden"),
    SCREEN("Left of screen", "screen"),
    /**
     * Only KEYBOARD's label changes beside the buttons; its arg stays "keyboard".
     */
    KEYBOARD("Left of keyboard", "keyboard");

    /** The label, read as "Beside the buttons" for KEYBOARD when [besideButtons]. */
    fun label(besideButtons: Boolean): String =
        if (this == KEYBOARD && besideButtons) "Beside the buttons" else label
}
