package com.rm.frond

// Where the bar sits. The label is its name for people, and arg is the short word
// used as an argument.
enum class BarMode(val label: String, val arg: String) {
    /**
     * Each arg is a single lowercase word, distinct from the other.
     */
    AUTO_HIDE("Auto-hide", "autohide"),
    OWN_SPACE("Own space", "space"),
}
