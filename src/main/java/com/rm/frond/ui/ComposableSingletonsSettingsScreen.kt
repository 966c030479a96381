/*
 * Holds fixed @Composable lambdas for the settings screen's title, back icons, button labels, port
 * label and dropdown arrows as top-level values. Each lambda object is built once, when this
 * file's JVM class loads, so callers can pass the same instance on every recomposition. The
 * JvmName annotation sets that class's name.
 */
@file:JvmName("ComposableSingletonsSettingsScreenValues")

package com.rm.frond.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Singletons for SettingsScreen.kt. Static, non-capturing @Composable lambdas. */

internal val settingsTitleText: @Composable () -> Unit = {
    Text("Settings")
}

internal val settingsBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
}

/**
 * The RowScope receiver fits row-based slots such as a material3 Button's content.
 */
internal val setControlsButtonContent: @Composable RowScope.() -> Unit = {
    Text("Set controls")
}

internal val portLabel: @Composable () -> Unit = {
    Text("Port")
}

internal val controlsBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
}

internal val resetToDefaultsButtonContent: @Composable RowScope.() -> Unit = {
    Text("Reset to defaults")
}

/**
 * With a null content description, accessibility services get no label for the arrow.
 */
internal val firstDropDownIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowDropDown, null)
}

internal val secondDropDownIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowDropDown, null)
}
