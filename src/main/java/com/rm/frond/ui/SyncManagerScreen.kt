/*
 * Holds fixed English captions as stored composable lambdas, so screens can pass them straight
 * into Compose slot parameters instead of writing a Text call inline each time.
 */
package com.rm.frond.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Has no receiver, so it fits slots typed as a plain composable function, such as a dialog or app
 * bar title.
 */
internal val syncManagerTitleText: @Composable () -> Unit = { Text("Sync Manager") }

/**
 * The RowScope receiver matches the content slot of Material 3 buttons, which lay their content
 * out in a row; a lambda of this type cannot go into a plain composable slot.
 */
internal val okButtonText: @Composable RowScope.() -> Unit = { Text("OK") }

/**
 * Plain composable shape, as a text field label slot expects.
 */
internal val profileNameLabel: @Composable () -> Unit = { Text("Profile name") }

internal val createAndAssignText: @Composable RowScope.() -> Unit = { Text("Create and assign") }

internal val newProfileText: @Composable RowScope.() -> Unit = { Text("New profile") }

internal val addProfileFileText: @Composable RowScope.() -> Unit = { Text("Add profile file") }

internal val enableFileExchangeText: @Composable RowScope.() -> Unit = { Text("Enable file exchange") }

internal val cancelText: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val chooseInstallFilesText: @Composable () -> Unit = { Text("Choose install files") }

internal val doneText: @Composable RowScope.() -> Unit = { Text("Done") }

/**
 * Renders the same caption as newProfileText; each val is its own object, so callers pick one by
 * name.
 */
internal val newProfileText2: @Composable RowScope.() -> Unit = { Text("New profile") }

internal val renameText: @Composable RowScope.() -> Unit = { Text("Rename") }

internal val deleteText: @Composable RowScope.() -> Unit = { Text("Delete") }

internal val deviceSettingsText: @Composable RowScope.() -> Unit = { Text("Device settings") }

internal val newProfileText3: @Composable RowScope.() -> Unit = { Text("New profile") }

/**
 * Same text and same plain type as syncManagerTitleText, so either one fits a title slot.
 */
internal val syncManagerTitle: @Composable () -> Unit = { Text("Sync Manager") }

internal val backText: @Composable RowScope.() -> Unit = { Text("Back") }

internal val addText: @Composable RowScope.() -> Unit = { Text("Add") }

internal val importText: @Composable RowScope.() -> Unit = { Text("Import") }

internal val exportCsvText: @Composable RowScope.() -> Unit = { Text("Export CSV") }

internal val queueInstallText: @Composable RowScope.() -> Unit = { Text("Queue install") }

internal val saveText: @Composable RowScope.() -> Unit = { Text("Save") }

internal val restoreText: @Composable RowScope.() -> Unit = { Text("Restore") }

internal val removeText: @Composable RowScope.() -> Unit = { Text("Remove") }

internal val nameLabel: @Composable () -> Unit = { Text("Name") }

internal val saveText2: @Composable RowScope.() -> Unit = { Text("Save") }

internal val cancelText2: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val continueText: @Composable RowScope.() -> Unit = { Text("Continue") }

internal val cancelText3: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val anyDeviceText: @Composable RowScope.() -> Unit = { Text("Any device in this profile") }

internal val cancelText4: @Composable RowScope.() -> Unit = { Text("Cancel") }

/**
 * Like nameLabel and profileNameLabel, this one has no RowScope receiver and so suits label slots.
 */
internal val categoryLabel: @Composable () -> Unit = { Text("Category") }

internal val deleteText2: @Composable RowScope.() -> Unit = { Text("Delete") }

internal val saveTextFileText: @Composable RowScope.() -> Unit = { Text("Save text file") }

internal val saveText3: @Composable RowScope.() -> Unit = { Text("Save") }

/**
 * The last of five lambdas that each render the same Cancel caption in the RowScope shape.
 */
internal val cancelText5: @Composable RowScope.() -> Unit = { Text("Cancel") }
