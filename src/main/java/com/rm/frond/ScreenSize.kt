/*
 * Screen scaling choices, each pairing a shown label with its argument word.
 */
package com.rm.frond

enum class ScreenSize(val label: String, val arg: String) {
    FIT("Fit", "fit"),
    WHOLE("Whole steps", "whole"),
    FILL("Fill", "fill"),
}
