/*
 * Holds fixed-text composable lambdas as top-level values, each emitting one Material 3 Text when
 * invoked, so every caller reuses the same lambda object.
 */
package com.rm.frond.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver gives these labels the type that Material 3 Button content parameters
 * take; the Text inside uses nothing from the row scope.
 */
internal val okButtonLabel: @Composable RowScope.() -> Unit = { Text("OK") }

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val importImageButtonLabel: @Composable RowScope.() -> Unit = { Text("Import image") }

/**
 * Unlike the button labels, this one has no RowScope receiver, so it fits plain composable slots
 * rather than row-content slots.
 */
internal val folderShareLabel: @Composable () -> Unit = { Text("Folder share") }

internal val useAppFolderButtonLabel: @Composable RowScope.() -> Unit = { Text("Use app folder") }

internal val importFilesButtonLabel: @Composable RowScope.() -> Unit = { Text("Import files") }

internal val exportFilesButtonLabel: @Composable RowScope.() -> Unit = { Text("Export files") }

internal val clearThreeLinkRomButtonLabel: @Composable RowScope.() -> Unit = { Text("Clear 3-Link ROM") }

internal val clearThreeFaxRomButtonLabel: @Composable RowScope.() -> Unit = { Text("Clear 3Fax ROM") }

internal val clearAcornSpellSsdButtonLabel: @Composable RowScope.() -> Unit = { Text("Clear Acorn Spell SSD") }

internal val serialConnectorLabel: @Composable () -> Unit = { Text("Serial connector") }

internal val syncSettingsButtonLabel: @Composable RowScope.() -> Unit = { Text("Sync settings") }
