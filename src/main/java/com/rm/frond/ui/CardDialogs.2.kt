package com.rm.frond.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Title, field and button labels shared by the card dialogs. */
internal val makeText: @Composable RowScope.() -> Unit = {
    Text("Make")
}

/**
 * The RowScope receiver matches the content slot of Material3 Button and TextButton, so these
 * labels can be passed to them directly.
 */
internal val cancelText: @Composable RowScope.() -> Unit =
    {
        Text("Cancel")
    }

/**
 * No receiver: this shape fits plain composable slots such as an AlertDialog title or a TextField
 * label, which a RowScope lambda cannot fill.
 */
internal val newCardText: @Composable () -> Unit =
    {
        Text("New card")
    }

internal val nameText: @Composable () -> Unit =
    {
        Text("Name")
    }

internal val makeTextButton: @Composable RowScope.() -> Unit =
    {
        Text("Make")
    }

internal val cancelTextButton: @Composable RowScope.() -> Unit =
    {
        Text("Cancel")
    }

/**
 * Top-level vals are built once, so every recomposition gets the same lambda instance.
 */
internal val okText: @Composable RowScope.() -> Unit = { Text("OK") }

internal val cancelButtonText: @Composable RowScope.() -> Unit =
    {
        Text("Cancel")
    }

internal val newCardOutlinedText: @Composable RowScope.() -> Unit =
    {
        Text("New card")
    }

internal val linkToMachinesText: @Composable RowScope.() -> Unit =
    {
        Text("Link to machines…")
    }

internal val okButtonText: @Composable RowScope.() -> Unit = { Text("OK") }

internal val cancelDialogText: @Composable RowScope.() -> Unit =
    {
        Text("Cancel")
    }

internal val nameFieldText: @Composable () -> Unit =
    {
        Text("Name")
    }

internal val renameText: @Composable () -> Unit =
    {
        Text("Rename")
    }

internal val renameButtonText: @Composable RowScope.() -> Unit =
    {
        Text("Rename")
    }

internal val cancelRenameText: @Composable RowScope.() -> Unit =
    {
        Text("Cancel")
    }

internal val cancelTextButtonAlt: @Composable RowScope.() -> Unit =
    {
        Text("Cancel")
    }

internal val importFolderAsCardText: @Composable () -> Unit =
    {
        Text("Import folder as card")
    }
