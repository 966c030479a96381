/*
 * Holds fixed composable lambdas for a firmware screen: text labels, a back-arrow icon and button
 * captions. Because each is a top-level val, every caller passes the same lambda instance rather
 * than building a new one at each call site.
 */
package com.rm.frond.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val importFirmwareLabel: @Composable () -> Unit = { Text("Import firmware") }

internal val firmwareBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
}

internal val deviceLabel: @Composable () -> Unit = { Text("Device") }

/**
 * The RowScope receiver matches the type of a Material3 button's content slot, so this caption and
 * the other RowScope ones below can be passed there directly.
 */
internal val changeButtonLabel: @Composable RowScope.() -> Unit = { Text("Change") }

internal val chooseButtonLabel: @Composable RowScope.() -> Unit = { Text("Choose") }

internal val firmwareVariantLabel: @Composable () -> Unit = { Text("Firmware variant") }

internal val changeVariantLabel: @Composable RowScope.() -> Unit = { Text("Change") }

internal val chooseVariantLabel: @Composable RowScope.() -> Unit = { Text("Choose") }
