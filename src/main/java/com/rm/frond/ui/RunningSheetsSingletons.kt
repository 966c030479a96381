/*
 * Holds ready-made composable lambdas for button labels, dialog titles and body texts, one icon
 * and one empty slot. Because each is a val in an object, every lambda is created once and the
 * same instance is passed on every recomposition, so Compose can see that content parameter as
 * unchanged. Lambdas with a RowScope receiver fit the content slot of Material 3 buttons, and the
 * plain ones fit slots that take no receiver.
 */
package com.rm.frond.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Internal, so these shared lambdas are visible only inside this module.
 */
internal object RunningSheetsSingletons {
    val installTextButton: @Composable RowScope.() -> Unit = { Text("Install…") }

    val exportAllTextButton: @Composable RowScope.() -> Unit = { Text("Export all…") }

    val otherTextButton: @Composable RowScope.() -> Unit = { Text("Other…") }

    val itsDataGoesTooText: @Composable () -> Unit = { Text("Its data goes too.") }

    /**
     * The label takes the theme's error colour to mark the destructive action, and it follows the
     * active colour scheme when the theme changes.
     */
    val deleteTextButton: @Composable RowScope.() -> Unit = {
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }

    val cancelTextButton: @Composable RowScope.() -> Unit = { Text("Cancel") }

    val restoreCText: @Composable () -> Unit = { Text("Restore C:?") }

    val filesReplacedText: @Composable () -> Unit = {
        Text("The files on C: are replaced with the backup's.")
    }

    /**
     * Like the Delete label, this uses the error colour because confirming replaces the files on
     * C:.
     */
    val restoreTextButton: @Composable RowScope.() -> Unit = {
        Text("Restore", color = MaterialTheme.colorScheme.error)
    }

    /**
     * Each Cancel shows the same text but is its own instance, so one label can change for a
     * single dialog without touching the others.
     */
    val cancelRestoreTextButton: @Composable RowScope.() -> Unit = { Text("Cancel") }

    val installTextButtonAfterRestore: @Composable RowScope.() -> Unit = { Text("Install…") }

    val refreshTextButton: @Composable RowScope.() -> Unit = { Text("Refresh") }

    val otherDatabaseText: @Composable () -> Unit = { Text("Other database") }

    val databaseNameText: @Composable () -> Unit = { Text("Database name") }

    val launchTextButton: @Composable RowScope.() -> Unit = { Text("Launch") }

    val exportTextButton: @Composable RowScope.() -> Unit = { Text("Export…") }

    val cancelLaunchTextButton: @Composable RowScope.() -> Unit = { Text("Cancel") }

    val readOnlyText: @Composable () -> Unit = { Text("Read-only") }

    val cancelSsdTextButton: @Composable RowScope.() -> Unit = { Text("Cancel") }

    val newSsdText: @Composable () -> Unit = { Text("New SSD") }

    val nameText: @Composable () -> Unit = { Text("Name") }

    val createTextButton: @Composable RowScope.() -> Unit = { Text("Create") }

    val cancelCreateTextButton: @Composable RowScope.() -> Unit = { Text("Cancel") }

    val ejectedText: @Composable () -> Unit = { Text("Ejected") }

    val writeProtectedText: @Composable () -> Unit = { Text("Write protected") }

    /**
     * A null content description marks the lock as decorative, so accessibility services skip it
     * and any meaning must come from nearby text.
     */
    val lockIcon: @Composable () -> Unit = { Icon(Icons.Default.Lock, contentDescription = null) }

    /**
     * Emits nothing, for slots that require a composable but should render no content.
     */
    val emptyContent: @Composable () -> Unit = {}

    val cancelEmptyTextButton: @Composable RowScope.() -> Unit = { Text("Cancel") }

    val exportFirstText: @Composable () -> Unit = {
        Text("Export the current image first to keep its files.")
    }

    val chooseImageTextButton: @Composable RowScope.() -> Unit = { Text("Choose image") }

    val cancelImageTextButton: @Composable RowScope.() -> Unit = { Text("Cancel") }

    val enterBarcodeText: @Composable () -> Unit = { Text("Enter barcode") }

    val barcodeText: @Composable () -> Unit = { Text("Barcode") }

    val enterTextButton: @Composable RowScope.() -> Unit = { Text("Enter") }

    val cancelBarcodeTextButton: @Composable RowScope.() -> Unit = { Text("Cancel") }

    val resetToDefaultsTextButton: @Composable RowScope.() -> Unit = {
        Text("Reset to defaults")
    }
}
