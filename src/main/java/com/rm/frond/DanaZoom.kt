/*
 * Zoom levels, each with a display label and the arg parse matches.
 */
package com.rm.frond

enum class DanaZoom(val label: String, val arg: String) {
    FIT("Fit", "fit"),
    ONE("1×", "1"),
    ONE_HALF("1.5×", "1.5"),
    TWO("2×", "2"),
    THREE("3×", "3")
}
