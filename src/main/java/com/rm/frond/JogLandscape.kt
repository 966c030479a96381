package com.rm.frond

// The same choice for landscape layouts.
enum class JogLandscape(val label: String, val arg: String) {
    /**
     * As with JogControls, arg is passed on and label is only shown.
     */
    HIDDEN("Hidden", "hidden"),
    BESIDE("Left of controller", "beside"), UNDER("Under screen", "under"), OVER("Over screen", "over");
}
