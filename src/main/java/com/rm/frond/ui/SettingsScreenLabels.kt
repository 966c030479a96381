/*
 * Holds fixed Compose content lambdas for the settings screen: text labels and back or dropdown
 * icons, each stored once as a val on a singleton object so every caller passes the same lambda
 * instance.
 */
package com.rm.frond.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by SettingsScreen's Composable call sites.
 */
internal object SettingsScreenLabels {
    internal val settingsTitle: @Composable () -> Unit = {
        Text("Settings")
    }

    /**
     * Draws the same ArrowBack icon as backIconTopBar, but the two are separate lambda instances.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    /**
     * The RowScope receiver matches the content slot type of Material3 buttons, so this lambda can
     * be passed straight in as button content.
     */
    internal val setControlsButton: @Composable RowScope.() -> Unit = {
        Text("Set controls")
    }

    internal val portLabel: @Composable () -> Unit = {
        Text("Port")
    }

    internal val backIconTopBar: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    internal val resetDefaultsButton: @Composable RowScope.() -> Unit = {
        Text("Reset to defaults")
    }

    internal val clearButton: @Composable RowScope.() -> Unit = {
        Text("Clear")
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it.
     */
    internal val dropdownIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowDropDown, contentDescription = null)
    }
}
