/*
 * Keeps the PC Link screen's fixed title, navigation, refresh, close and folder icons and send and
 * receive button labels as top-level @Composable lambdas. Each is created once, when the class
 * loads, and callers share that one instance rather than building a fresh lambda per composition.
 */
package com.rm.frond.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.rm.frond.R

/** Singletons for ZaurusPcLinkScreen.kt. Static, non-capturing @Composable lambdas. */

internal val pcLinkTitleText: @Composable () -> Unit = {
    Text("PC Link")
}

internal val parentFolderIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Parent folder")
}

/**
 * The RowScope receiver lets this serve as a material3 Button's content slot.
 */
internal val sendFileButtonContent: @Composable RowScope.() -> Unit = {
    Text("Send file…")
}

internal val refreshIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, "Refresh")
}

internal val closePcLinkIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Close PC Link")
}

/**
 * painterResource resolves the drawable during composition, so this icon is loaded only when the
 * lambda runs.
 */
internal val folderIcon: @Composable () -> Unit = {
    Icon(painterResource(R.drawable.ic_folder), null)
}

internal val receiveButtonContent: @Composable RowScope.() -> Unit = {
    Text("Receive…")
}
