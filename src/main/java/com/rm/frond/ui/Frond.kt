/*
 * Keeps six fixed colours in one object, so every composable reads the same values by name.
 */
package com.rm.frond.ui

import androidx.compose.ui.graphics.Color

/** The app's colour palette. */
object Frond {
    val ink = Color(0xFF1E2A22)
    val leaf = Color(0xFF9CCB8E)
    val leafDeep = Color(0xFF356B3A)
    val palmBlue = Color(0xFF3A5A94)
    val palmBlueLight = Color(0xFFAFC2E8)
    val lcd = Color(0xFFE9ECE2)
}
