/*
 * Supplies the title, the back and share icons, and the Copy caption for an emulator log screen as
 * shared composable lambdas.
 */
package com.rm.frond.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val emulatorLogTitle: @Composable () -> Unit = { Text("Emulator log") }

internal val logBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
}

internal val copyButtonLabel: @Composable RowScope.() -> Unit = { Text("Copy") }

/**
 * Icons.Default is the same set as Icons.Filled. The content description lets accessibility
 * services announce this icon, which has no visible text.
 */
internal val shareIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Share, contentDescription = "Share")
}
