package com.rm.frond

/** An emulation engine, with its display label and its argument value. */
enum class Engine(val label: String, val arg: String) {
    /**
     * The label is shown to the user, and arg is the value passed as the argument.
     */
    EXACT("Exact", "exact"), FAST("Fast", "fast")
}
